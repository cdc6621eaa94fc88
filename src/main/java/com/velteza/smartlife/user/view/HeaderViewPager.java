/*
 * Scrolls itself between 0 and maxY, the header's height minus topOffset, to hide the header
 * before the current page scrolls and to show it again once that page is at its top.
 * dispatchTouchEvent locks each gesture as horizontal or vertical. While a vertical gesture drives
 * the header, it keeps the moves from the children, cancelling their gesture first and restarting
 * it with a synthetic down when the page should take over. A fling after a header drag runs
 * through the Scroller in computeScroll. Every offset change goes through scrollTo, which clamps
 * it and reports it.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.view.scrollable.ScrollableContainer;

/**
 * Vertical layout whose first child is a header that scrolls away before the current page's
 * scrollable view (see setCurrentScrollableContainer) scrolls, and comes back once that view is at
 * its top again.
 */
public class HeaderViewPager extends LinearLayout {
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFling, maxFling;
    private VelocityTracker velocity;
    /**
     * Pixels of the header that remain on screen when it is fully scrolled away.
     */
    private int topOffset;
    private int maxY;
    /**
     * The scroll offset: 0 with the header fully shown and maxY with it hidden; only scrollTo
     * writes it.
     */
    private int currentY;
    private float downX, downY, lastY;
    private boolean verticalDrag, horizontalDrag, selfScrolling;
    private ScrollableContainer container;
    private OnScrollListener onScrollListener;

    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }

    public HeaderViewPager(Context context) {
        this(context, null);
    }

    public HeaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeaderViewPager);
        topOffset = a.getDimensionPixelSize(R.styleable.HeaderViewPager_hvp_topOffset, 0);
        a.recycle();
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setCurrentScrollableContainer(ScrollableContainer container) {
        this.container = container;
    }

    /** Whether a pull-to-refresh may start: header fully shown and the page at its top. */
    public boolean canPtr() {
        return currentY == 0 && isPageTop();
    }

    private boolean isPageTop() {
        View v = container == null ? null : container.getScrollableView();
        // A missing container or view counts as being at the top.
        return v == null || !v.canScrollVertically(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildCount() > 0 ? getChildAt(0) : null;
        if (header == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // An unspecified height lets the header take its natural height, e.g. a 600 px header with
        // topOffset 150 gives maxY 450.
        measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
        maxY = Math.max(0, header.getMeasuredHeight() - topOffset);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // taller than the window by the header's scroll range, so the pages fill it when scrolled
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getRawX(), y = ev.getRawY();
        // Created on the first event and recycled at up or cancel, so each gesture gets its own
        // tracker.
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = lastY = y;
                verticalDrag = horizontalDrag = selfScrolling = false;
                // A new touch stops any running fling, so the finger catches the header where it
                // is.
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is positive when the finger moves up.
                float dy = lastY - y;
                lastY = y;
                // The direction is decided once per gesture, when movement first passes the touch
                // slop, and kept until the next down; horizontal gestures are only passed through.
                if (!verticalDrag && !horizontalDrag) {
                    float ax = Math.abs(x - downX), ay = Math.abs(y - downY);
                    if (ax > touchSlop && ax > ay) horizontalDrag = true;
                    else if (ay > touchSlop) verticalDrag = true;
                }
                if (verticalDrag) {
                    // The header takes the move when the finger goes up while the header is not
                    // fully hidden, or down while it is not fully shown and the page is at its
                    // top.
                    boolean self = (dy > 0 && currentY < maxY) || (dy < 0 && currentY > 0 && isPageTop());
                    if (self) {
                        if (!selfScrolling) {
                            selfScrolling = true;
                            // The first header move sends children a cancel so they drop their own
                            // gesture before this layout starts consuming moves.
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                        }
                        scrollTo(0, currentY + Math.round(dy));
                        return true;
                    } else if (selfScrolling) {
                        // hand the rest of the gesture to the page
                        selfScrolling = false;
                        MotionEvent down = MotionEvent.obtain(ev);
                        down.setAction(MotionEvent.ACTION_DOWN);
                        super.dispatchTouchEvent(down);
                        down.recycle();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasSelf = selfScrolling;
                selfScrolling = false;
                if (wasSelf) {
                    velocity.computeCurrentVelocity(1000, maxFling);
                    int vy = (int) velocity.getYVelocity();
                    if (Math.abs(vy) > minFling) {
                        // Velocity is in pixels per second, capped at maxFling. Its sign is
                        // flipped because a downward finger lowers the offset, e.g. vy −3000
                        // flings at +3000 toward maxY.
                        scroller.fling(0, currentY, 0, -vy, 0, 0, 0, maxY);
                        postInvalidate();
                    }
                }
                velocity.recycle();
                velocity = null;
                // The up or cancel is withheld from children, which were already cancelled when
                // the header drag began.
                if (wasSelf) return true;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // x is ignored and y is clamped, e.g. with maxY 450, an offset of 440 plus a dy of 30
        // stops at 450.
        y = Math.max(0, Math.min(y, maxY));
        currentY = y;
        super.scrollTo(0, y);
        if (onScrollListener != null) {
            onScrollListener.onScroll(currentY, maxY);
        }
    }
}
