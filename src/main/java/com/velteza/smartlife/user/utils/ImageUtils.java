package com.velteza.smartlife.user.utils;

import android.graphics.BitmapFactory;

/**
 * Image file checks.
 */
public class ImageUtils {

    /** Whether the file at path decodes as an image. */
    public static boolean checkImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
