/*
 * Hands out drawables by resource id. The single static ResourceCache keeps each loaded drawable's
 * ConstantState, so later requests build a new drawable from the kept state instead of loading the
 * resource again. recycleAllResourceCache empties it, and the setBackground helpers put either a
 * given drawable or a cached one on a view.
 */
package com.velteza.smartlife.user.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;

/**
 * A cache of drawables loaded from resources, shared by the screens and emptied when they close.
 */
public class CacheUtils {

    private static final ResourceCache cache = new ResourceCache();

    /**
     * The context is not used; every caller gets the same cache.
     */
    public static ResourceCache getResourceCache(Context context) {
        return cache;
    }

    public static void recycleAllResourceCache() {
        cache.recycleAll();
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackground(View view, int resId) {
        view.setBackground(cache.get(view.getContext(), resId));
    }

    public static class ResourceCache {
        private final SparseArray<Drawable.ConstantState> states = new SparseArray<>();

        /** A new drawable for resId, made from the cached one when there is one. */
        public synchronized Drawable get(Context context, int resId) {
            Drawable.ConstantState state = states.get(resId);
            if (state != null) {
                // Each hit returns a fresh drawable built with this context's resources.
                return state.newDrawable(context.getResources());
            }
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // A drawable without a ConstantState is returned but not kept, so it loads again on
            // every call.
            if (drawable != null && drawable.getConstantState() != null) {
                states.put(resId, drawable.getConstantState());
            }
            return drawable;
        }

        public synchronized void recycleAll() {
            // Only forgets the kept states; drawables already set on views stay as they are.
            states.clear();
        }
    }
}
