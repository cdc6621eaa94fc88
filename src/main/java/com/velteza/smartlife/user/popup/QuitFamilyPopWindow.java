package com.velteza.smartlife.user.popup;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;

/**
 * Bottom sheet that confirms leaving the family: tv_ensureQuite confirms, tv_cancel and the dimmed
 * area view_bg cancel; all go to the given listener.
 */
public class QuitFamilyPopWindow extends PopupWindow {

    public QuitFamilyPopWindow(View.OnClickListener listener) {
        super(SmartApplication.application);
        View content = LayoutInflater.from(SmartApplication.application).inflate(R.layout.vw_popup_quit_family, null);
        content.findViewById(R.id.tv_ensureQuite).setOnClickListener(listener);
        content.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        content.findViewById(R.id.view_bg).setOnClickListener(listener);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }
}
