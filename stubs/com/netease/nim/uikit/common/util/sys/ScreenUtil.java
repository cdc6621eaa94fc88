// Stand-in for the NetEase NIM UIKit's ScreenUtil (no registry serves the UIKit): screen size from the
// display (set before NimUIKit.init too, as thumbnail sizes must never be 0).
package com.netease.nim.uikit.common.util.sys;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    static {
        read(Resources.getSystem().getDisplayMetrics());
    }

    public static void init(Context context) {
        read(context.getResources().getDisplayMetrics());
    }

    private static void read(DisplayMetrics dm) {
        screenWidth = Math.min(dm.widthPixels, dm.heightPixels) > 0 ? dm.widthPixels : 720;
        screenHeight = dm.heightPixels > 0 ? dm.heightPixels : 1280;
        density = dm.density > 0 ? dm.density : 1;
    }

    public static int dip2px(float dp) {
        return (int) (dp * density + 0.5f);
    }
}
