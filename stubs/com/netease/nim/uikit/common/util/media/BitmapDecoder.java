// Stand-in for the NetEase NIM UIKit's BitmapDecoder (no registry serves the UIKit): picture bounds,
// sampled decoding and video thumbnails.
package com.netease.nim.uikit.common.util.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapDecoder {

    /** {width, height}, or null when the file is no picture. */
    public static int[] decodeBound(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o.outWidth > 0 && o.outHeight > 0 ? new int[]{o.outWidth, o.outHeight} : null;
    }

    /** The picture, halved while it stays at least width x height. */
    public static Bitmap decodeSampled(String path, int width, int height) {
        int[] bound = path == null ? null : decodeBound(new File(path));
        if (bound == null) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        while (width > 0 && height > 0 && bound[0] / (o.inSampleSize * 2) >= width
                && bound[1] / (o.inSampleSize * 2) >= height) {
            o.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, o);
    }

    /** Writes a frame of the video as a JPEG to thumbPath. */
    public static boolean extractThumbnail(String videoPath, String thumbPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return false;
            }
            new File(thumbPath).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(thumbPath);
            boolean ok = frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return ok;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // already released
            }
        }
    }
}
