/*
 * A Drawable that paints a track ring, a coloured progress arc and a centred percentage. It
 * removes itself from its host view's overlay once the value reaches the maximum. inject adds it
 * to a view's overlay and keeps its bounds equal to the view's size through a layout listener.
 * Progress then comes in through Drawable.setLevel, which calls onLevelChange, optionally after
 * setMaxValue. host is set in inject and cleared on completion, so later levels only redraw.
 */
package com.velteza.smartlife.user.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Download progress ring with a percentage, drawn over a view (its overlay) until the level reaches
 * the maximum.
 */
public class ProgressIndicator extends Drawable {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float radius;
    private View host;
    private View.OnLayoutChangeListener layoutListener;
    /**
     * The default of 100 lets setLevel(0..100) read as a percentage.
     */
    private long maxValue = 100;
    private long value;

    private ProgressIndicator(Builder b) {
        radius = b.radius;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(b.strokeWidth);
        // The track colour is fixed: setAlpha and setColorFilter change only the arc and text
        // paints, never this one.
        trackPaint.setColor(0x66FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(b.strokeWidth);
        arcPaint.setColor(b.color);
        textPaint.setColor(b.color);
        // The text size follows the radius; the default 60 px gives 36 px text.
        textPaint.setTextSize(radius * 0.6f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static class Builder {
        /**
         * build() uses these defaults: radius 60 px, stroke 8, white.
         */
        private float radius = 60;
        private float strokeWidth = 8;
        private int color = Color.WHITE;

        public ProgressIndicator build() {
            return new ProgressIndicator(this);
        }
    }

    /** Shows the indicator over the view, centred, until done. */
    public void inject(final View view) {
        host = view;
        view.getOverlay().add(this);
        // The size is taken at once, which is 0×0 if the view is not laid out yet. The listener
        // corrects it on every layout.
        setBounds(0, 0, view.getWidth(), view.getHeight());
        view.addOnLayoutChangeListener(layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                setBounds(0, 0, r - l, b - t);
            }
        });
    }

    public void setMaxValue(long max) {
        // Clamped to at least 1 so that draw never divides by zero; setMaxValue(0) becomes 1.
        maxValue = Math.max(1, max);
        invalidateSelf();
    }

    /** setLevel(int) (Drawable's) gives the progress in units of the maximum value. */
    @Override
    protected boolean onLevelChange(int level) {
        // The level is taken as raw units of maxValue, not as a fraction of 10000.
        // Drawable.setLevel calls this only when the level changes.
        value = level;
        // On completion it detaches from the overlay and stops following layout. It returns false
        // because nothing left on screen needs a redraw.
        if (host != null && value >= maxValue) {
            host.getOverlay().remove(this);
            host.removeOnLayoutChangeListener(layoutListener);
            host = null;
            return false;
        }
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, trackPaint);
        // Clamped to 1. For value 45 and max 180, fraction is 0.25: a 90° arc starting at 12
        // o'clock (-90°) and the text "25%".
        float fraction = Math.min(1f, value / (float) maxValue);
        canvas.drawArc(oval, -90, 360 * fraction, false, arcPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
        // cy.
        canvas.drawText((int) (fraction * 100) + "%", cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        arcPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
