/*
 * Builds a password input from a row of equal-width bordered cells with an EditText stacked over
 * them. The EditText takes focus, touches and digits but shows nothing; its text watcher copies
 * the typed length into the cells as dots and reports each change to the listener. The cell count
 * comes from gpv_passwordLength, default 6, and also caps the input length.
 */
package com.velteza.smartlife.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;

/**
 * Row of password cells (six by default) over one transparent EditText (inputView) that takes the
 * digits; each cell shows a dot for a typed digit.
 */
public class GridPasswordView extends FrameLayout {
    public EditText inputView;
    private TextView[] cells;
    private OnPasswordChangedListener listener;

    public interface OnPasswordChangedListener {
        void onChanged(String psw);

        void onMaxLength(String psw);
    }

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridPasswordView);
        int length = a.getInt(R.styleable.GridPasswordView_gpv_passwordLength, 6);
        int lineColor = a.getColor(R.styleable.GridPasswordView_gpv_lineColor, Color.parseColor("#FFCCCCCC"));
        int textColor = a.getColor(R.styleable.GridPasswordView_gpv_textColor, Color.parseColor("#FF333333"));
        a.recycle();
        float density = getResources().getDisplayMetrics().density;

        LinearLayout row = new LinearLayout(context);
        cells = new TextView[length];
        for (int i = 0; i < length; i++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(textColor);
            cell.setTextSize(20);
            GradientDrawable border = new GradientDrawable();
            // The stroke is the density truncated to whole pixels but at least 1, so a 0.75
            // density screen still gets a 1 pixel border.
            border.setStroke(Math.max(1, (int) density), lineColor);
            border.setColor(Color.WHITE);
            cell.setBackground(border);
            row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            cells[i] = cell;
        }
        // The input is added after the row, so it lies on top and receives the taps.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        inputView = new EditText(context);
        inputView.setBackground(null);
        // Transparent text, no cursor and no long-press keep the typed digits out of sight; only
        // the cells show anything.
        inputView.setTextColor(Color.TRANSPARENT);
        inputView.setCursorVisible(false);
        inputView.setLongClickable(false);
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Caps the text at the cell count, so the cell loop below never sees more characters than
        // cells.
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String psw = s.toString();
                for (int i = 0; i < cells.length; i++) {
                    // Cells up to the text length show a dot and the rest are emptied; with 3 of 6
                    // digits typed, cells 0 to 2 show dots.
                    cells[i].setText(i < psw.length() ? "●" : "");
                }
                if (listener != null) {
                    listener.onChanged(psw);
                    // onMaxLength follows onChanged only when every cell is filled, e.g. on the
                    // sixth digit of six.
                    if (psw.length() == cells.length) {
                        listener.onMaxLength(psw);
                    }
                }
            }
        });
        addView(inputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    public String getPassWord() {
        return inputView.getText().toString();
    }

    public void setPassword(String password) {
        inputView.setText(password);
        // Moves the caret to the end so typing continues after the set text; setText also fires
        // the watcher, so clearPassword reports an empty password to the listener.
        inputView.setSelection(inputView.getText().length());
    }

    public void clearPassword() {
        setPassword("");
    }
}
