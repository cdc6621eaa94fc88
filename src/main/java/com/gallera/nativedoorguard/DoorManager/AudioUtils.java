package com.gallera.nativedoorguard.DoorManager;

import android.os.Build;

/**
 * Small helpers for the audio output.
 */
class AudioUtils {

    /** The current thread's name and id, for log lines. */
    static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    static boolean runningOnLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
