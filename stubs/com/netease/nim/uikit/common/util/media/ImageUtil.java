// Stand-in for the NetEase NIM UIKit's ImageUtil (no registry serves the UIKit): display sizes of
// thumbnails.
package com.netease.nim.uikit.common.util.media;

import android.graphics.BitmapFactory;

import com.netease.nim.uikit.NimUIKit;

import java.io.File;

public class ImageUtil {

    public static class ImageSize {
        public int width;
        public int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Keeps the aspect with the longer side at most maxEdge; the shorter side is raised to minEdge (capped at maxEdge). */
    public static ImageSize getThumbnailDisplaySize(int srcWidth, int srcHeight, int maxEdge, int minEdge) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return new ImageSize(minEdge, minEdge);
        }
        float longer = Math.max(srcWidth, srcHeight), shorter = Math.min(srcWidth, srcHeight);
        float scale = Math.min(1f, maxEdge / longer);
        if (shorter * scale < minEdge) {
            scale = minEdge / shorter;
        }
        return new ImageSize((int) Math.min(srcWidth * scale, maxEdge), (int) Math.min(srcHeight * scale, maxEdge));
    }

    /**
     * {width, height} of a picture (a resource id or a file path) scaled so its longer side is maxLength;
     * without resizeToDefault a smaller picture keeps its size.
     */
    public static int[] getBoundWithLength(int maxLength, Object imageObject, boolean resizeToDefault) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        if (imageObject instanceof Integer && NimUIKit.getContext() != null) {
            BitmapFactory.decodeResource(NimUIKit.getContext().getResources(), (Integer) imageObject, o);
        } else if (imageObject instanceof String && new File((String) imageObject).exists()) {
            BitmapFactory.decodeFile((String) imageObject, o);
        }
        int w = o.outWidth, h = o.outHeight;
        if (w <= 0 || h <= 0) {
            return new int[]{maxLength, maxLength / 2};
        }
        int longer = Math.max(w, h);
        if (resizeToDefault || longer > maxLength) {
            return new int[]{w * maxLength / longer, h * maxLength / longer};
        }
        return new int[]{w, h};
    }
}
