/*
 * Draws a round avatar in one of two modes picked by isDefault: a filled circle in the background
 * colour with the title text centred on it, or the ImageView content clipped to the same circle.
 * Setting rlv_titleText in XML starts the view in letter mode; setTitleText, setIsDefault and
 * setBackgroundColor change state and request a redraw.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velteza.smartlife.user.R;

/**
 * Round view that shows either its image (setIsDefault(false)) or a title letter on a coloured
 * circle (setIsDefault(true)).
 */
public class RoundedLetterView extends AppCompatImageView {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private String titleText = "";
    private boolean isDefault;

    public RoundedLetterView(Context context) {
        this(context, null);
    }

    public RoundedLetterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedLetterView);
        String t = a.getString(R.styleable.RoundedLetterView_rlv_titleText);
        if (t != null) {
            titleText = t;
            isDefault = true;
        }
        textPaint.setColor(a.getColor(R.styleable.RoundedLetterView_rlv_titleColor, Color.WHITE));
        textPaint.setTextSize(a.getDimension(R.styleable.RoundedLetterView_rlv_titleSize, 0));
        bgPaint.setColor(a.getColor(R.styleable.RoundedLetterView_rlv_backgroundColor, Color.GRAY));
        a.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitleText(String title) {
        // Null becomes an empty string so drawText in letter mode never receives null.
        titleText = title == null ? "" : title;
        invalidate();
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
        invalidate();
    }

    /** The colour of the letter circle (the view keeps no plain background). */
    @Override
    public void setBackgroundColor(int color) {
        // super is not called, so the colour goes only to the circle's paint and no view
        // background is painted behind it.
        bgPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        if (isDefault) {
            canvas.drawCircle(cx, cy, r, bgPaint);
            // An unset size (0) or one larger than the radius becomes 90% of the radius; an 80 by
            // 80 view has r = 40 and gets size 36, which the paint then keeps for later draws.
            if (textPaint.getTextSize() <= 0 || textPaint.getTextSize() > r) {
                textPaint.setTextSize(r * 0.9f);
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative, so subtracting the average of ascent and descent moves the
            // baseline down until the glyphs sit centred on cy.
            canvas.drawText(titleText, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
            return;
        }
        clip.reset();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
