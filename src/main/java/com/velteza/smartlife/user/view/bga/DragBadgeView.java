package com.velteza.smartlife.user.view.bga;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * The badge while it is dragged out of its view (in window coordinates). Far enough from where it
 * started, a release bursts it; nearer, it springs back.
 */
public class DragBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bitmap;
    private final float startX, startY;
    private final float maxDistance;
    private float x, y;
    private BadgeBurstAnimator burst;
    private DismissedPopup popup;

    public DragBadgeView(Context context, Bitmap bitmap, float startX, float startY, int color) {
        super(context);
        this.bitmap = bitmap;
        this.startX = x = startX;
        this.startY = y = startY;
        paint.setColor(color);
        maxDistance = DensityUtils.dp2px(context, 60);
    }

    void setPopup(DismissedPopup popup) {
        this.popup = popup;
    }

    public void moveTo(float rawX, float rawY) {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        x = rawX - loc[0];
        y = rawY - loc[1];
        invalidate();
    }

    public boolean isBeyondRange() {
        return Math.hypot(x - startX, y - startY) > maxDistance;
    }

    /**
     * Ends the drag: a burst (then dismiss) when beyond range, else dismiss at once.
     * Returns whether the badge burst.
     */
    public boolean release() {
        if (!isBeyondRange()) {
            popup.dismiss();
            return false;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Rect bounds = new Rect((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);
        burst = new BadgeBurstAnimator(this, bounds, bitmap);
        burst.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                popup.dismiss();
            }
        });
        burst.start();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (burst != null) {
            burst.draw(canvas);
            return;
        }
        if (!isBeyondRange()) {
            // the stretched tail between the origin and the finger
            float d = (float) Math.hypot(x - startX, y - startY);
            float r = bitmap.getHeight() / 2f * (1 - d / maxDistance * 0.7f);
            canvas.drawCircle(startX, startY, r, paint);
            paint.setStrokeWidth(r * 1.6f);
            canvas.drawLine(startX, startY, x, y, paint);
        }
        canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
    }
}
