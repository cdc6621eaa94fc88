/*
 * Supports percentage layout params for a parent. read turns the percent attributes into a
 * PercentInfo kept on the child's params. adjustChildren overwrites size and margins from the
 * parent's measure specs before measuring, and restoreChildren puts the saved values back
 * afterwards. The parent must call adjustChildren and then restoreChildren on each pass, because
 * the saved array carries the original values between them.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velteza.smartlife.user.R;

/**
 * Sizes the children of PercentRelativeLayout / PercentLinearLayout by percentages of the parent
 * (app:layout_widthPercent="50%" and friends) before the normal measure, and restores their
 * params after it.
 */
class PercentLayoutHelper {

    interface PercentParams {
        PercentInfo getPercentInfo();
    }

    static class PercentInfo {
        /**
         * -1 means not set; any value from 0 up is a fraction of the parent's content width or
         * height.
         */
        float width = -1, height = -1, left = -1, top = -1, right = -1, bottom = -1;
        /**
         * The original width, height and left, top, right and bottom margins, kept only between
         * adjustChildren and restoreChildren.
         */
        int[] saved;
    }

    static PercentInfo read(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
        PercentInfo info = new PercentInfo();
        // With both bases at 1, a value of "50%" reads as 0.5 and an absent one as -1.
        info.width = a.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
        info.height = a.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
        info.left = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, -1f);
        info.top = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, -1f);
        info.right = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginRightPercent, 1, 1, -1f);
        info.bottom = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginBottomPercent, 1, 1, -1f);
        a.recycle();
        boolean any = info.width >= 0 || info.height >= 0 || info.left >= 0 || info.top >= 0 || info.right >= 0 || info.bottom >= 0;
        // Null when no percentage is given, so such children are skipped later.
        return any ? info : null;
    }

    /** Reads layout_width/height as 0 when absent, because a percentage may stand in for them. */
    static void setBaseAttributes(ViewGroup.LayoutParams lp, TypedArray a, int widthAttr, int heightAttr) {
        lp.width = a.getLayoutDimension(widthAttr, 0);
        lp.height = a.getLayoutDimension(heightAttr, 0);
    }

    static void adjustChildren(ViewGroup parent, int widthMeasureSpec, int heightMeasureSpec) {
        // Percentages apply to the space inside the parent's padding, e.g. a spec of 400 with 20
        // padding per side gives 360, and a widthPercent of 50% becomes 180.
        int w = View.MeasureSpec.getSize(widthMeasureSpec) - parent.getPaddingLeft() - parent.getPaddingRight();
        int h = View.MeasureSpec.getSize(heightMeasureSpec) - parent.getPaddingTop() - parent.getPaddingBottom();
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = parent.getChildAt(i).getLayoutParams();
            if (!(lp instanceof PercentParams)) continue;
            PercentInfo info = ((PercentParams) lp).getPercentInfo();
            if (info == null) continue;
            // PercentParams are taken to be MarginLayoutParams as well.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            // Saving only when nothing is saved keeps the XML values if measure runs more than
            // once before layout, rather than saving the percentage results.
            if (info.saved == null) {
                info.saved = new int[]{lp.width, lp.height, mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin};
            }
            if (info.width >= 0) lp.width = Math.round(w * info.width);
            if (info.height >= 0) lp.height = Math.round(h * info.height);
            if (info.left >= 0) mlp.leftMargin = Math.round(w * info.left);
            if (info.top >= 0) mlp.topMargin = Math.round(h * info.top);
            if (info.right >= 0) mlp.rightMargin = Math.round(w * info.right);
            if (info.bottom >= 0) mlp.bottomMargin = Math.round(h * info.bottom);
        }
    }

    static void restoreChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = parent.getChildAt(i).getLayoutParams();
            if (!(lp instanceof PercentParams)) continue;
            PercentInfo info = ((PercentParams) lp).getPercentInfo();
            if (info == null || info.saved == null) continue;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            lp.width = info.saved[0];
            lp.height = info.saved[1];
            mlp.leftMargin = info.saved[2];
            mlp.topMargin = info.saved[3];
            mlp.rightMargin = info.saved[4];
            mlp.bottomMargin = info.saved[5];
            // Clearing the array lets the next adjustChildren save fresh values.
            info.saved = null;
        }
    }
}
