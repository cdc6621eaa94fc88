package com.gallera.nativedoorguard.DoorManager;

/**
 * Logging for the door client's Java side, over android.util.Log. The e(tag, format, args) form
 * fills a String.format pattern.
 */
class Log {

    static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, String.format(format, args));
    }
}
