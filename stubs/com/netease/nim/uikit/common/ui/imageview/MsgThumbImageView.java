// Stand-in for the NetEase NIM UIKit's MsgThumbImageView (no registry serves the UIKit): a picture
// thumbnail (the bubble-shaped mask is not applied).
package com.netease.nim.uikit.common.ui.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.nim.uikit.common.util.media.BitmapDecoder;

public class MsgThumbImageView extends ImageView {
    public MsgThumbImageView(Context context) {
        super(context);
    }

    public MsgThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsgThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Decodes the file near width x height. */
    public void loadAsPath(String path, int width, int height, int maskRes) {
        Bitmap bitmap = BitmapDecoder.decodeSampled(path, width, height);
        if (bitmap != null) {
            setScaleType(ScaleType.CENTER_CROP);
            setImageBitmap(bitmap);
        } else {
            setImageDrawable(null);
        }
    }

    public void loadAsResource(int resId, int width, int height, int maskRes) {
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(resId);
    }
}
