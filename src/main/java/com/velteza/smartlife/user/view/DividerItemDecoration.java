/*
 * Reserves a gap of fixed height below every item except the adapter's last and paints a rectangle
 * into it, narrowed by the list's horizontal padding plus the given margins.
 */
package com.velteza.smartlife.user.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Line of the given colour and height under each row but the last, inset from the left and right.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height, leftMargin, rightMargin;

    public DividerItemDecoration(String color, int height, int leftMargin, int rightMargin) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a bad
        // colour fails at construction.
        paint.setColor(Color.parseColor(color));
        // Heights below 1 are raised to 1.
        this.height = Math.max(1, height);
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The last item is position itemCount − 1; only that item gets a zero bottom offset.
        outRect.set(0, 0, 0, position < state.getItemCount() - 1 ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + leftMargin;
        int right = parent.getWidth() - parent.getPaddingRight() - rightMargin;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) continue;
            // Starting below the item's bottom margin and following its translationY keeps the bar
            // attached to the row while items animate.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
