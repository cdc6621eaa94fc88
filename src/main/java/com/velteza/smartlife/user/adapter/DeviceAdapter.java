/*
 * Shows device pictures as square cells half the screen width, each loaded through Picasso. Each
 * cell is tagged with its DeviceModen, so the listener set through setOnClickListener can tell
 * which device was tapped. With no devices, a single door-icon cell is shown instead.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.bean.DeviceModen;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {
    private int imageSize;//裁剪的宽
    private android.view.View.OnClickListener clickListener;

    private List<DeviceModen> devices;

    public DeviceAdapter(List<DeviceModen> devices) {
        this.devices = devices;
        // Computed once at construction: a 1080-pixel-wide screen gives 540. Both the cell size
        // and the Picasso resize use it.
        imageSize = ScreenUtil.screenWidth / 2;
    }

    /**
     * Swaps the list reference without notifying; call notifyDataSetChanged afterwards for the
     * view to refresh.
     */
    public void resetDatas(List<DeviceModen> devices) {
        this.devices = devices;
    }

    /**
     * The listener is read at bind time, so only rows bound after this call receive it.
     */
    public void setOnClickListener(android.view.View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_list, parent, false), imageSize);
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        // With a null or empty list, getItemCount still reports 1, so one cell is bound with the
        // door icon and no tag or listener.
        if (devices != null && devices.size() != 0) {
            // Picasso's centerCrop needs the resize target, so the image fills the square and its
            // overflow is trimmed. RGB_565 uses two bytes per pixel instead of four.
            Picasso.with(holder.imageView.getContext())
                    .load(devices.get(position).getImgPic())
                    .centerCrop()
                    .error(R.mipmap.load_failure)
                    .resize(imageSize, imageSize)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imageView);
            holder.imageView.setTag(devices.get(position));
            holder.imageView.setOnClickListener(clickListener);
        } else {
            // Cancelling any pending load keeps an earlier request from replacing the door icon
            // when it finishes.
            Picasso.with(holder.imageView.getContext()).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.mipmap.door_icon);
            holder.imageView.setTag(null);
            holder.imageView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return devices != null && devices.size() != 0 ? devices.size() : 1;
    }

    public static class DeviceHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        /**
         * Sets the image's layout width and height both to item_width, which keeps each cell
         * square.
         */
        public DeviceHolder(View itemView, int item_width) {
            super(itemView);
            imageView = itemView.findViewById(R.id.record_img);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = item_width;
            params.height = item_width;
        }
    }
}
