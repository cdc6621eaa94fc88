/*
 * Drives an SMS code button's countdown: each tick writes the whole seconds left into a TextView,
 * and finishing restores the prompt text and re-enables the view.
 */
package com.velteza.smartlife.user.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class SmsCodeCountDownTimer extends CountDownTimer {

    /**
     * Weak, so the timer does not keep the view alive; each callback skips updating once it is
     * gone.
     */
    private WeakReference<TextView> textViewRef;

    public SmsCodeCountDownTimer(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.textViewRef = new WeakReference<>(textView);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        TextView textView = textViewRef.get();
        if (textView != null) {
            // Integer division floors, e.g. 59,999 ms left shows as "59秒".
            textView.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    @Override
    public void onFinish() {
        this.cancel();
        TextView textView = textViewRef.get();
        if (textView != null) {
            textView.setText("获取验证码");
            textView.setEnabled(true);
        }
    }
}
