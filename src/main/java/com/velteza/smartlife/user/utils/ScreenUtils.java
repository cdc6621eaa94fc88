/*
 * Reads the application's DisplayMetrics on every call to report the screen size in pixels and to
 * convert dp to pixels.
 */
package com.velteza.smartlife.user.utils;

import android.util.DisplayMetrics;

import com.velteza.smartlife.user.SmartApplication;

/**
 * Screen size and dp conversions.
 */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return SmartApplication.application.getResources().getDisplayMetrics();
    }

    public static int getScreanWidth() {
        return metrics().widthPixels;
    }

    public static int getScreanHeight() {
        return metrics().heightPixels;
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 3
        // dp at density 1.5 is 4.5 + 0.5, which gives 5.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int fromDPToPix(int dp) {
        return dip2px(dp);
    }
}
