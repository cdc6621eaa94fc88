/*
 * GridView adapter for square photo tiles, with an optional camera tile at position 0 that shifts
 * every photo index by one. In select mode 1, each tile's click toggles its path in
 * activity.mSelectList, up to maxNum entries, after ImageUtils.checkImage accepts the file, and
 * then notifies the callback. The path reaches the click listener through the image view's tag,
 * which getView sets. The options are plain fields read in getView and on each click, so they
 * should be set before the grid is bound. The context must be a PhotoActivity.
 */
package com.velteza.smartlife.user.photoselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.utils.ImageUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

    private int itemSize;
    private List<Photo> photos;
    private Context context;
    private PhotoActivity activity;
    private View.OnClickListener itemClickListener;
    private PhotoClickListener clickCallback;
    private boolean showCamera = false;
    private int selectMode = 0;
    private int maxNum = 9;
    private List<String> selectedPaths;


    public PhotoGridAdapter(Context context, List<Photo> mDatas) {
        photos = mDatas;
        this.context = context;
        activity = (PhotoActivity) context;
        int t = ScreenUtils.getScreanWidth();
        // Three columns sharing 4dp of spacing. For example, with a width of 1080 and dip2px(4.0F)
        // of 12, itemSize = (1080 - 12) / 3 = 356.
        itemSize = (t - ScreenUtils.dip2px(4.0F)) / 3;
    }

    /**
     * Two view types keep recycled camera and photo tiles apart; the camera tile is type 0.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 && showCamera) ? 0 : 1;
    }

    @Override
    public int getCount() {
        // One extra slot for the camera tile: 5 photos give 6 items, and position 3 maps to
        // photos.get(2).
        return showCamera ? photos.size() + 1 : photos.size();
    }

    @Override
    public Photo getItem(int position) {
        if (showCamera) {
            return position == 0 ? null : photos.get(position - 1);
        } else {
            return photos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        Photo photo = getItem(position);
        // The camera tile has no Photo, so it reports INVALID_ROW_ID.
        return photo == null ? AdapterView.INVALID_ROW_ID : photo.getId();
    }

    /**
     * Only swaps the reference; nothing here refreshes the grid.
     */
    public void setDatas(List<Photo> mDatas) {
        photos = mDatas;
    }

    public void setIsShowCamera(boolean isShowCamera) {
        showCamera = isShowCamera;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public void setPhotoClickCallBack(PhotoClickListener callback) {
        this.clickCallback = callback;
    }

    /**
     * Only mode 1 builds the listener; in other modes itemClickListener stays null and getView
     * never attaches it.
     */
    public void setSelectMode(int mode) {
        this.selectMode = mode;
        if (selectMode == 1) {
            //初始化点击监听器
            initClickListener();
        }
    }


    private void initClickListener() {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the tile's wrap layout, and the path comes from the tag set on its image
                // view in getView.
                String path = v.findViewById(R.id.imageview_photo).getTag().toString();

                // A file that fails the check is rejected before the selection changes.
                if (!ImageUtils.checkImage(path)) {
                    ToastUtils.showToast(SmartApplication.application.getString(R.string.picker_image_error_damage));
                    return;
                }

                // A path already selected is removed and its mask and check cleared. Deselecting
                // is always allowed, even at the cap.
                if (activity.mSelectList.contains(path)) {
                    v.findViewById(R.id.mask).setVisibility(View.GONE);
                    v.findViewById(R.id.checkmark).setSelected(false);
                    activity.mSelectList.remove(path);
                } else {
                    // 判断选择数量问题
                    if (activity.mSelectList.size() >= maxNum) {
                        // The cap applies only to adds: with maxNum 1 and one path selected, a
                        // second tile is refused until the first is deselected.
                        ToastUtils.showToast("已达到照片选择上限");
                        return;
                    }

                    activity.mSelectList.add(path);
                    v.findViewById(R.id.mask).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.checkmark).setSelected(true);
                }
                // Lets the fragment refresh its counter after each change.
                if (clickCallback != null) {
                    clickCallback.onPhotoClick();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        PhotoViewHolder holder;

        if (type == 0) {
            // The camera tile is inflated fresh on every call rather than reused, and its tag is
            // cleared.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_camera_layout, null);
            convertView.setTag(null);
            // 设置高度等于宽度
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemSize, itemSize);
            convertView.setLayoutParams(lp);
        } else {
            if (convertView == null) {
                holder = new PhotoViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_layout, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_photo);
                holder.checkView = (ImageView) convertView.findViewById(R.id.checkmark);
                holder.maskView = convertView.findViewById(R.id.mask);
                holder.wrapLayout = (FrameLayout) convertView.findViewById(R.id.wrap_layout);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }

            //加载前先显示占位图
            holder.imageView.setImageResource(R.mipmap.ic_camera_hui);

            final Photo photo = getItem(position);

            if (this.selectMode == 1) {
                holder.wrapLayout.setOnClickListener(itemClickListener);
                // Stored for the click listener, which reads the path back from this tag.
                holder.imageView.setTag(photo.getPath());
                holder.checkView.setVisibility(View.VISIBLE);
                if (selectedPaths != null && selectedPaths.contains(photo.getPath())) {
                    holder.checkView.setSelected(true);
                    holder.maskView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkView.setSelected(false);
                    holder.maskView.setVisibility(View.GONE);
                }
            } else {
                holder.checkView.setVisibility(View.GONE);
            }

            // Decoded to an itemSize square and center-cropped to fill the tile.
            Picasso.with(context)
                    .load(new File(photo.getPath()))
                    .resize(itemSize, itemSize)
                    .centerCrop()
                    .into(holder.imageView);
            // Selection in activity.mSelectList is applied last, so a chosen path shows as
            // selected whatever the earlier branch set.
            if (activity.mSelectList.contains(photo.getPath())) {
                holder.checkView.setSelected(true);
                holder.maskView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    private class PhotoViewHolder {
        private ImageView imageView;
        private ImageView checkView;
        private View maskView;
        private FrameLayout wrapLayout;
    }

    public interface PhotoClickListener {
        void onPhotoClick();
    }
}
