/*
 * Binds each PhotoFloder to a list row showing its name, photo count, a check mark when selected
 * and a cover thumbnail. Rows are reused through a holder kept in the view tag. The adapter reads
 * the same list object it was given, so selection flags changed elsewhere appear once the list
 * redraws. Cover images load through Picasso with a transformation that scales them to a fixed
 * width while keeping their aspect ratio.
 */
package com.velteza.smartlife.user.photoselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class PhotoFloderAdapter extends BaseAdapter{
    List<PhotoFloder> floders;
    Context context;
    int itemSize;
    private Transformation transform;
    public PhotoFloderAdapter(Context context, List<PhotoFloder> mDatas) {
        floders = mDatas;
        this.context = context;
        // Fixed thumbnail width of 90dp in pixels, used as the target width in the transformation
        // below.
        itemSize = ScreenUtils.dip2px(90.0F);
    }
    @Override
    public int getCount() {
        return floders.size();
    }

    @Override
    public Object getItem(int position) {
        return floders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FloderViewHolder holder;
        if (convertView == null){
            holder = new FloderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_floder_layout,null);
            holder.imageView = (ImageView)convertView.findViewById(R.id.imageview_floder_img);
            holder.nameText = (TextView)convertView.findViewById(R.id.textview_floder_name);
            holder.countText = (TextView)convertView.findViewById(R.id.textview_photo_num);
            holder.checkView = (ImageView)convertView.findViewById(R.id.imageview_floder_select);
            convertView.setTag(holder);
        }else{
            holder = (FloderViewHolder)convertView.getTag();
        }
        // Hidden first because a recycled row may still show the check from the folder it drew
        // before.
        holder.checkView.setVisibility(View.GONE);
        final PhotoFloder floder = floders.get(position);

        if(floder.isSelected()){
            holder.checkView.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(floder.getName());
        // Count text is the list size followed by a unit suffix.
        holder.countText.setText(floder.getPhotoList().size()+"张");
        // Scales to itemSize wide and keeps the ratio: a 1000x750 source with itemSize 270 gives
        // ratio 0.75 and height (int) 202.5 = 202. The key is constant, so Picasso treats every
        // use of this transformation as the same one when it builds cache keys.
        transform = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int targetWidth = itemSize;
                double aspectRatio = (double) source.getHeight() / source.getWidth();
                int targetHeight = (int) (targetWidth * aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                return "transformation desiredWidth";
            }
        };
        // The folder's first photo is its cover; a null or empty list shows the placeholder
        // instead.
        if (floder.getPhotoList ()!= null && floder.getPhotoList().size() > 0) {
            // A file that fails to load falls back to the placeholder. RGB_565 drops alpha and
            // uses two bytes per pixel.
            Picasso.with(context).load(new File(floder.getPhotoList().get(0).getPath())).transform(transform).error(R.mipmap.ic_placeholderimg).config(Bitmap.Config.RGB_565).into(holder.imageView);
        }else{
            Picasso.with(context).load(R.mipmap.ic_placeholderimg).transform(transform).config(Bitmap.Config.RGB_565).into(holder.imageView);
        }
        return convertView;
    }
    private class FloderViewHolder{
        private ImageView imageView;
        private TextView nameText;
        private TextView countText;
        private ImageView checkView;
    }
}
