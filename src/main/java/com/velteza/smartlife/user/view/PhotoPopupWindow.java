/*
 * Shows a full-screen popup over a translucent dark backdrop with take-photo, pick-photo and
 * cancel buttons, and reports the choice to a PhotoActionListener. The constructor inflates the
 * layout, routes all three buttons to onClick and adds a touch handler on the root view that
 * closes the window when a finger lifts above the pop_layout panel. onClick closes the window
 * first and then calls the listener for take or pick, while cancel only closes it. With a null
 * listener, every button just closes the window.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velteza.smartlife.user.R;

public class PhotoPopupWindow extends PopupWindow implements View.OnClickListener {

    private Button takePhotoButton;
    private Button pickPhotoButton;
    private Button cancelButton;
    private View popupView;
    private PhotoActionListener listener;

    public PhotoPopupWindow(Context context, PhotoActionListener l) {
        super(context);
        listener = l;
        popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pic_alert_dialog, null);

        takePhotoButton = (Button) popupView.findViewById(R.id.btn_take_photo);
        pickPhotoButton = (Button) popupView.findViewById(R.id.btn_pick_photo);
        cancelButton = (Button) popupView.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(this);
        pickPhotoButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);

        setContentView(popupView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // 0xb0000000 is black at alpha 0xb0 (176 of 255), so the screen behind stays visible but
        // dimmed.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
        // 点击弹出框以外区域时关闭
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the panel's top edge with the touch y: with the top at 1200, a release
                // at y 800 closes the window and one at y 1300 leaves it open.
                int height = popupView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Consuming every event, ACTION_DOWN included, keeps the gesture on this view, so
                // the later ACTION_UP reaches this listener.
                return true;
            }
        });
    }

    /**
     * Callbacks run after the window is already dismissed, and cancel has no callback.
     */
    public interface PhotoActionListener {
        void onTakePhoto();
        void onPickPhoto();
    }

    @Override
    public void onClick(View view) {
        // Dismissing before calling the listener closes the popup before whatever the callback
        // opens.
        dismiss();
        if (listener != null) {
            if (view == pickPhotoButton) {
                listener.onPickPhoto();
            } else if (view == takePhotoButton) {
                listener.onTakePhoto();
            }
        }
    }
}
