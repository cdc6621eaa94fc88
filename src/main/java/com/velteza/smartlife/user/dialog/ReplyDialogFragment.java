/*
 * Presents a reply box pinned to the bottom of the screen at full width, whose comment button
 * carries a listener, tag and reply-to label supplied by the caller. The setters work before or
 * after the dialog exists. Each stores its value in a field, and onCreateDialog applies the stored
 * values when it builds the views. When the fragment resumes, a delayed task toggles the soft
 * keyboard. Hiding the fragment hides the keyboard, and a touch released above the reply-to label
 * dismisses the dialog. Dismissals are forwarded to the listener given to setOnDissmissListener.
 */
package com.velteza.smartlife.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;

public class ReplyDialogFragment extends DialogFragment {
    View rootView;
    EditText replyEdit;
    /**
     * Applied to the views by onCreateDialog; both strings start empty.
     */
    String replyTo = "", text = "";
    TextView replyToText;
    View commentButton;
    AppCompatActivity activity;
    View.OnClickListener commentClickListener;
    Object tag;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires an AppCompatActivity host; any other context type throws ClassCastException.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard task is posted with a delay rather than run directly. It checks isAdded in
        // case the fragment is removed within the 200 ms.
        MainThreadHandler.getMainHandler().postDelayed(showKeyboardTask, 200);
    }

    DialogInterface.OnDismissListener dismissListener;

    public void setOnDissmissListener(DialogInterface.OnDismissListener dissmissListener) {
        this.dismissListener = dissmissListener;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideInput();
        }
    }

    public void hideInput() {
        InputMethodUtils.hideSoftInput(replyEdit);
    }

    Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                InputMethodManager imm = (InputMethodManager) SmartApplication.application.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the current keyboard state, so a keyboard that is already
                // open would be closed rather than shown.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    };

    public void setText(String replyTo) {
        // Before onCreateDialog the label does not exist yet. In that case only the field is
        // updated, and onCreateDialog applies it later.
        if (replyToText != null) {
            replyToText.setText(replyTo);
        }
        this.replyTo = replyTo;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so this style is already set when the dialog is
        // built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_DialogWhenLarge_NoActionBar);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.commentClickListener = onClickListener;
    }

    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_reply, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.transparent)));

        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity combined with MATCH_PARENT width anchors the box along the bottom edge,
        // across the whole screen.
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        replyEdit = ((EditText) rootView.findViewById(R.id.pinlun_et));
        replyEdit.setFocusable(true);
        replyEdit.setFocusableInTouchMode(true);
        replyEdit.requestFocus();
        replyEdit.setText(text);
        replyToText = ((TextView) rootView.findViewById(R.id.replyto_tv));
        replyToText.setText(replyTo);
        commentButton = rootView.findViewById(R.id.pinlun_tv);
        // commentClickListener is read only here, so setOnClickListener must be called before the
        // dialog is created to take effect.
        commentButton.setOnClickListener(commentClickListener);
        // The tag travels on the button, so the click listener can read it from the clicked view
        // with getTag.
        commentButton.setTag(tag);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch released above the label's top dismisses the dialog; for example, an
                // event at y=40 when the top is 120. Returning true consumes every touch on the
                // root view.
                int top = rootView.findViewById(R.id.replyto_tv).getTop();
                int y = (int) (event.getY());
                if (event.getAction() == MotionEvent.ACTION_UP
                        && y < top) {

                    dismiss();
                }
                return true;
            }
        });
        dialog.setOnDismissListener(dismissListener);

        return dialog;
    }

    public void setTag(Object tag) {
        this.tag = tag;
        if (commentButton != null) {
            commentButton.setTag(tag);
        }
    }

    /**
     * Forwards each dismissal to dismissListener when one has been set.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

}
