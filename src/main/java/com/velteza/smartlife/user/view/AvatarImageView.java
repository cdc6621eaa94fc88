/*
 * Draws a round avatar in one of two modes chosen by textMode. Image mode clips the ImageView's
 * own drawing to the largest centred circle. Text mode fills that circle with bgPaint and centres
 * a string on it. setTextAndColor enters text mode and each image setter leaves it, so the last of
 * those calls decides what is shown; either way an optional border ring and then the badge are
 * painted on top.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.view.bga.BGABadgeViewHelper;

/**
 * Round avatar. Shows the image clipped to a circle, or (after setTextAndColor) a letter on a
 * coloured circle; carries a badge helper for the unread dot.
 */
public class AvatarImageView extends AppCompatImageView {
    public BGABadgeViewHelper mBadgeViewHeler;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private String text;
    private boolean textMode;

    public AvatarImageView(Context context) {
        this(context, null);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarImageView);
        textPaint.setColor(a.getColor(R.styleable.AvatarImageView_aiv_textColor, Color.WHITE));
        // A size of 0, the default, makes onDraw derive one from the radius.
        textPaint.setTextSize(a.getDimension(R.styleable.AvatarImageView_aiv_textSize, 0));
        borderPaint.setColor(a.getColor(R.styleable.AvatarImageView_aiv_borderColor, Color.WHITE));
        // Width 0, the default, means onDraw draws no ring.
        borderPaint.setStrokeWidth(a.getDimension(R.styleable.AvatarImageView_aiv_borderWidth, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        a.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
        mBadgeViewHeler = new BGABadgeViewHelper(this, attrs);
    }

    /** Shows text (usually the first letter of a name) on a circle of the given colour. */
    public void setTextAndColor(String text, int color) {
        // Null becomes empty, which onDraw shows as a plain coloured circle with no text.
        this.text = text == null ? "" : text;
        bgPaint.setColor(color);
        textMode = true;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void showCirclePointBadge() {
        mBadgeViewHeler.showCirclePointBadge();
    }

    public void hiddenBadge() {
        mBadgeViewHeler.hiddenBadge();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        textMode = false;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        textMode = false;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        textMode = false;
        super.setImageResource(resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The badge helper gets each event first; when it returns true, the ImageView's own
        // handling, such as clicks, never sees that event.
        return mBadgeViewHeler.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // r is half the shorter side, e.g. a 120×80 view gives a circle of radius 40 centred at
        // (60, 40).
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
        if (textMode) {
            canvas.drawCircle(cx, cy, r, bgPaint);
            if (!TextUtils.isEmpty(text)) {
                // An unset or too large size becomes 0.9 of the radius and stays on the paint,
                // e.g. r = 40 gives 36 px; later draws keep it while it stays within r.
                if (textPaint.getTextSize() <= 0 || textPaint.getTextSize() > r) {
                    textPaint.setTextSize(r * 0.9f);
                }
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // ascent is negative, so subtracting half of ascent + descent lowers the baseline
                // until the glyphs' vertical middle sits on cy.
                canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
            }
        } else {
            clip.reset();
            clip.addCircle(cx, cy, r, Path.Direction.CW);
            // Saving and restoring around the clip confines it to the image, so the border and
            // badge drawn below are not cut to the circle.
            int save = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
        if (borderPaint.getStrokeWidth() > 0) {
            // The ring is drawn inward by half the stroke so it stays inside the circle, e.g. r =
            // 40 and width 4 give radius 38, covering 36 to 40.
            canvas.drawCircle(cx, cy, r - borderPaint.getStrokeWidth() / 2, borderPaint);
        }
        mBadgeViewHeler.drawBadge(canvas);
    }
}
