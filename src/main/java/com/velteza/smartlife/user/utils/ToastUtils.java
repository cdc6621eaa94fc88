/*
 * Shows a short toast with the application context. On the main thread it is shown at once; from
 * any other thread it is posted to the main handler.
 */
package com.velteza.smartlife.user.utils;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.velteza.smartlife.user.SmartApplication;

/**
 * Short toasts from any thread.
 */
public class ToastUtils {

    public static void showToast(final String text) {
        // null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A Toast needs a Looper thread, so calls from background threads are posted to the main
        // thread instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(SmartApplication.application, text, Toast.LENGTH_SHORT).show();
        } else {
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SmartApplication.application, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
