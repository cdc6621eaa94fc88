/*
 * Wraps LinearLayout's measure and layout with PercentLayoutHelper: percentages are written into
 * the children's params before measuring, and the saved values are restored after layout.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children may also be sized by percentages of it (see PercentLayoutHelper).
 */
public class PercentLinearLayout extends LinearLayout {

    public PercentLinearLayout(Context context) {
        super(context);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Inflated children get this LayoutParams, which carries the PercentInfo read from their
        // attributes.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run before super.onMeasure so children are measured with the percentage sizes.
        PercentLayoutHelper.adjustChildren(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restoring after layout leaves the XML values in place for the next measure, which
        // recomputes percentages from the new parent size.
        PercentLayoutHelper.restoreChildren(this);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentParams {
        private PercentLayoutHelper.PercentInfo percentInfo;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            percentInfo = PercentLayoutHelper.read(c, attrs);
        }

        /**
         * Params from this constructor and the copying one have no PercentInfo, so the helper
         * skips the child.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        @Override
        public PercentLayoutHelper.PercentInfo getPercentInfo() {
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // Replaces the superclass reading, which fails on a missing dimension, so that an
            // absent dimension becomes 0.
            PercentLayoutHelper.setBaseAttributes(this, a, widthAttr, heightAttr);
        }
    }
}
