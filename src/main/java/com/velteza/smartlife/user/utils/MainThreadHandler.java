/*
 * Lazily creates a Handler on the main looper and returns that stored instance on later calls.
 */
package com.velteza.smartlife.user.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {

    private static Handler mainHandler;

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            // Bound to the main looper, so posted work runs on the UI thread whichever thread
            // posts it.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

}
