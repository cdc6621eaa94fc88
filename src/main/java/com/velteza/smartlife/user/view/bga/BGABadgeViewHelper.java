/*
 * Keeps a host view's badge state and paints it: the host forwards dispatchDraw to drawBadge and
 * touch events to onTouchEvent. When dragging is enabled, a press near the badge copies it into a
 * bitmap and hands it to a DragBadgeView shown in a DismissedPopup; while that drag view exists
 * the host skips its own badge. The popup's dismissal calls onDismiss, which clears the drag view
 * and hides the badge only after a burst.
 */
package com.velteza.smartlife.user.view.bga;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velteza.smartlife.user.R;

/**
 * Draws a red dot or a text badge at the top-right corner of its host view. With badge_dragable the
 * badge can be dragged off and burst, which hides it.
 */
public class BGABadgeViewHelper implements PopupDismissListener {
    private final View host;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();
    private final int padding;
    private final int dotRadius;
    private boolean showBg;
    private boolean showDot;
    private String text;
    private boolean dragable;
    private DragBadgeView dragView;
    /**
     * Result of the last release. A release that does not burst dismisses the popup inside
     * release, before this is assigned, so the reset in startDrag is what makes onDismiss see
     * false then.
     */
    private boolean burst;

    public BGABadgeViewHelper(View host, AttributeSet attrs) {
        this.host = host;
        TypedArray a = host.getContext().obtainStyledAttributes(attrs, R.styleable.BGABadgeView);
        bgPaint.setColor(a.getColor(R.styleable.BGABadgeView_badge_bgColor, Color.parseColor("#FFF44336")));
        textPaint.setColor(a.getColor(R.styleable.BGABadgeView_badge_textColor, Color.WHITE));
        textPaint.setTextSize(a.getDimension(R.styleable.BGABadgeView_badge_textSize, DensityUtils.sp2px(host.getContext(), 10)));
        dragable = a.getBoolean(R.styleable.BGABadgeView_badge_dragable, false);
        a.recycle();
        padding = DensityUtils.dp2px(host.getContext(), 4);
        dotRadius = DensityUtils.dp2px(host.getContext(), 5);
    }

    /** Whether a badge (dot or text) is showing. */
    public boolean isShowBg() {
        return showBg;
    }

    public void showCirclePointBadge() {
        showBg = true;
        showDot = true;
        host.postInvalidate();
    }

    public void showTextBadge(String badgeText) {
        showBg = true;
        // An empty or null text falls back to the dot shape.
        showDot = TextUtils.isEmpty(badgeText);
        text = badgeText;
        host.postInvalidate();
    }

    public void hiddenBadge() {
        showBg = false;
        host.postInvalidate();
    }

    private void measureBadge() {
        int w = host.getWidth();
        if (showDot) {
            // A square of side 2 * dotRadius flush with the top-right corner; a 5dp radius at
            // density 2 gives 20 by 20 pixels.
            badgeRect.set(w - 2 * dotRadius, 0, w, 2 * dotRadius);
        } else {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float h = fm.descent - fm.ascent + padding / 2f;
            // The width is at least the height, so a single short character gives a circle rather
            // than a narrow pill.
            float tw = Math.max(textPaint.measureText(text) + padding * 2, h);
            badgeRect.set(w - tw, 0, w, h);
        }
    }

    public void drawBadge(Canvas canvas) {
        if (!showBg || dragView != null) {
            return;
        }
        measureBadge();
        drawBadgeAt(canvas, badgeRect);
    }

    private void drawBadgeAt(Canvas canvas, RectF rect) {
        float r = rect.height() / 2;
        canvas.drawRoundRect(rect, r, r, bgPaint);
        if (!showDot) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float tx = rect.centerX() - textPaint.measureText(text) / 2;
            float ty = rect.centerY() - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, tx, ty, textPaint);
        }
    }

    /**
     * Call from the host's onTouchEvent; true when the badge takes the event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragable || !showBg) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (dragView != null) {
                    return false;
                }
                measureBadge();
                RectF touch = new RectF(badgeRect);
                // Negative insets grow the hit area by two paddings on each side, making the small
                // badge easier to grab.
                touch.inset(-padding * 2, -padding * 2);
                if (!touch.contains(event.getX(), event.getY())) {
                    return false;
                }
                startDrag();
                // Stops the parent from intercepting the rest of the gesture, for example to
                // scroll, while the badge is dragged.
                host.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragView == null) return false;
                // Raw screen coordinates, since the drag view lives in a separate popup window and
                // converts them itself.
                dragView.moveTo(event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragView == null) return false;
                burst = dragView.release();
                host.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions during a drag, such as extra pointers, are consumed so they do not reach
        // the host.
        return dragView != null;
    }

    private void startDrag() {
        // At least 1 by 1 because createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) badgeRect.width()), Math.max(1, (int) badgeRect.height()), Bitmap.Config.ARGB_8888);
        drawBadgeAt(new Canvas(bitmap), new RectF(0, 0, badgeRect.width(), badgeRect.height()));
        int[] loc = new int[2];
        host.getLocationInWindow(loc);
        dragView = new DragBadgeView(host.getContext(), bitmap, loc[0] + badgeRect.centerX(), loc[1] + badgeRect.centerY(), bgPaint.getColor());
        DismissedPopup popup = new DismissedPopup(dragView, this);
        dragView.setPopup(popup);
        burst = false;
        popup.show(host);
        host.invalidate();
    }

    @Override
    public void onDismiss(DismissedPopup popup) {
        dragView = null;
        if (burst) {
            showBg = false;
        }
        host.invalidate();
    }
}
