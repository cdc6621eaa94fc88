/*
 * Builds a dialog whose content is a padded, rounded, translucent dark box holding a platform
 * ProgressBar. Its sizes are in density-independent units, and taps outside it do not dismiss it.
 */
package com.velteza.smartlife.user.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Small spinner dialog shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sizes are scaled by screen density, so at a density of 2.0 the padding is 40 px and the
        // corner radius is 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);
        FrameLayout box = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        box.setPadding(pad, pad, pad, pad);
        box.addView(new ProgressBar(context));
        setContentView(box);
        if (getWindow() != null) {
            // A transparent window background lets only the rounded box show, while a light dim of
            // 0.2 darkens the screen behind it.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setDimAmount(0.2f);
        }
        setCanceledOnTouchOutside(false);
    }
}
