// Stand-in for ShareSDK's entry class (no registry serves ShareSDK; social platforms are not rebuilt):
// there is nothing to start or stop.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}
