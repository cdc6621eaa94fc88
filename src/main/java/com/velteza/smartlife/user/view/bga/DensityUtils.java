/*
 * Converts dp and sp values to whole pixels with the given context's display metrics, truncating
 * fractions: 5dp at density 1.5 gives 7.5, returned as 7.
 */
package com.velteza.smartlife.user.view.bga;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp/sp to px for the badge classes.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    public static int sp2px(Context context, float spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }
}
