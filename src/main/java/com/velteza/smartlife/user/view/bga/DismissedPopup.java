package com.velteza.smartlife.user.view.bga;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Full-window popup that carries a DragBadgeView above everything while a badge is dragged, and
 * tells its listener when it goes away.
 */
public class DismissedPopup extends PopupWindow {
    private final PopupDismissListener listener;

    public DismissedPopup(DragBadgeView dragView, PopupDismissListener listener) {
        super(dragView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.listener = listener;
        setBackgroundDrawable(new ColorDrawable(0));
        setClippingEnabled(false);
        setTouchable(false);
    }

    public void show(View anchor) {
        showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, 0, 0);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
