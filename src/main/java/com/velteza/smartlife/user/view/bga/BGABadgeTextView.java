/*
 * Passes badge requests, touches and drawing from a TextView to a BGABadgeViewHelper created in
 * the constructor, which holds all badge state.
 */
package com.velteza.smartlife.user.view.bga;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * TextView with a dot or text badge at its top-right corner.
 */
public class BGABadgeTextView extends AppCompatTextView {
    public BGABadgeViewHelper mBadgeViewHeler;

    public BGABadgeTextView(Context context) {
        this(context, null);
    }

    public BGABadgeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BGABadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBadgeViewHeler = new BGABadgeViewHelper(this, attrs);
    }

    public void showCirclePointBadge() {
        mBadgeViewHeler.showCirclePointBadge();
    }

    public void showTextBadge(String badgeText) {
        mBadgeViewHeler.showTextBadge(badgeText);
    }

    public void hiddenBadge() {
        mBadgeViewHeler.hiddenBadge();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper sees each event first; only events it does not take reach the normal TextView
        // handling, so a drag on the badge does not also click the text.
        return mBadgeViewHeler.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the view's own content so the badge sits above the text.
        mBadgeViewHeler.drawBadge(canvas);
    }
}
