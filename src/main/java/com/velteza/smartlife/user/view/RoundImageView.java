/*
 * Clips the image drawing to a shape rebuilt from the current size on every draw: a rounded
 * rectangle when the riv_cornerRadius attribute is positive, otherwise the largest circle centred
 * in the view.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velteza.smartlife.user.R;

/**
 * ImageView clipped to a circle, or to rounded corners when riv_cornerRadius is set.
 */
public class RoundImageView extends AppCompatImageView {
    private final Path clip = new Path();
    private final RectF rect = new RectF();
    private float cornerRadius;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        cornerRadius = a.getDimension(R.styleable.RoundImageView_riv_cornerRadius, 0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        rect.set(0, 0, getWidth(), getHeight());
        if (cornerRadius > 0) {
            clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        } else {
            // The diameter is the shorter side, so a 200 by 100 view gets a circle of radius 50 at
            // (100, 50) and its sides are cut off.
            clip.addCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2, Path.Direction.CW);
        }
        // Restoring to the saved count keeps the clip from reaching anything drawn after this
        // view's content.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
