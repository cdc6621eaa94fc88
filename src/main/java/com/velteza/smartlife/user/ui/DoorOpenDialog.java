/*
 * Shows a centred dialog with the door_open layout and the alert_dialog style, and closes it by
 * itself 2000 ms after each call to show.
 */
package com.velteza.smartlife.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.velteza.smartlife.user.R;

/**
 * 开门成功dialog
 */
public class DoorOpenDialog extends Dialog {

    public DoorOpenDialog(Context context) {
        super(context, R.style.alert_dialog);
        setContentView(R.layout.door_open);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void show() {
        super.show();
        // The Handler binds to the looper of the thread that calls show, so show must be called on
        // a looper thread such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // If the dialog was already dismissed, the delayed run does nothing.
                if(isShowing()) {
                    dismiss();
                }
            }
        }, 2000);
    }

}
