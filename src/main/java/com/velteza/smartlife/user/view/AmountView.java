/*
 * A compound LinearLayout inflated from vw_amount. Its minus and plus buttons step the public
 * amount by one within MIN..MAX, write the new value into etAmount and notify the optional
 * listener. A click at a bound changes nothing and sends no callback.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velteza.smartlife.user.R;

/**
 * Minus / amount / plus control for a quantity from 1 to 99. Each step reports the new amount and
 * its direction to the AmountChangeListener, with this view as the source.
 */
public class AmountView extends LinearLayout implements View.OnClickListener {
    public static final int MIN = 1;
    public static final int MAX = 99;

    public EditText etAmount;
    /**
     * The value the buttons step from. This class never reads etAmount's text back into it.
     */
    public int amount = MIN;
    private AmountChangeListener listener;

    public interface AmountChangeListener {
        void onAmountChange(View view, int amount, boolean increase);
    }

    public AmountView(Context context) {
        this(context, null);
    }

    public AmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.vw_amount, this, true);
        etAmount = (EditText) findViewById(R.id.amount_et);
        findViewById(R.id.amount_minus).setOnClickListener(this);
        findViewById(R.id.amount_plus).setOnClickListener(this);
        // The field shows MIN from the start.
        etAmount.setText(String.valueOf(amount));
    }

    public void setOnAmountChangeListener(AmountChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the minus and plus buttons use this listener, so any id other than plus counts as
        // minus.
        boolean increase = v.getId() == R.id.amount_plus;
        // At 99, plus returns here with no change and no callback; at 1, minus does the same. From
        // 5, plus gives 6, sets the text to "6" and reports (this, 6, true).
        if (increase ? amount >= MAX : amount <= MIN) {
            return;
        }
        amount += increase ? 1 : -1;
        etAmount.setText(String.valueOf(amount));
        if (listener != null) {
            listener.onAmountChange(this, amount, increase);
        }
    }
}
