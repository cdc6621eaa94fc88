package com.velteza.smartlife.user.scancode;

import android.app.Activity;

/**
 * Finishes the activity on its main thread (run by InactivityTimer after the idle period).
 */
public final class ActivityFinisher implements Runnable {
    private final Activity activity;

    public ActivityFinisher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
