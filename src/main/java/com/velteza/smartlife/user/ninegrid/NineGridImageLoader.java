package com.velteza.smartlife.user.ninegrid;

import android.content.Context;
import android.widget.ImageView;

import com.velteza.smartlife.user.R;
import com.squareup.picasso.Picasso;

/**
 * Loads grid thumbnails with Picasso.
 */
public class NineGridImageLoader implements NineGridView.ImageLoader {

    @Override
    public void onDisplayImage(Context context, ImageView imageView, String url) {
        Picasso.with(context).load(url)
                .placeholder(R.mipmap.ic_placeholderimg)
                .error(R.mipmap.ic_placeholderimg)
                .fit().centerCrop()
                .into(imageView);
    }
}
