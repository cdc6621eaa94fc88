/*
 * Opens a stream for the output URI and compresses the bitmap into it as JPEG at the given quality
 * (0 to 100), reporting success as a boolean.
 */
package com.velteza.smartlife.user.view.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cropped bitmap as a JPEG to the output Uri.
 */
public class ImageSaver {

    public static boolean saveOutput(Context context, Uri output, Bitmap bitmap, int quality) {
        if (output == null || bitmap == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // file URIs are written through their path; other schemes go through the content
            // resolver, and a null stream counts as failure.
            out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : context.getContentResolver().openOutputStream(output);
            return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
