/*
 * Draws an index strip of labels beside a RecyclerView and scrolls the list when the user touches
 * or drags over a label. setupWithRecycler must run after the RecyclerView has an adapter
 * implementing IndexAdapter; it registers an observer so each data change rebuilds indexMap, which
 * maps the position where each new label starts to that label. onDraw lays out one slot per entry
 * and stores itemHeight and offsetY. dispatchTouchEvent reads those two fields to turn a touch y
 * into a slot and scroll to that slot's position.
 */
package com.velteza.smartlife.user.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.adapter.ContactAdapter2;
import com.velteza.smartlife.user.ui.HomeActivity;

public class ZSideBar extends View {
    /**
     * set<int:index, string:content>
     */
    private SimpleArrayMap<Integer, String> indexMap;
    private RecyclerView recyclerView;
    /**
     * Top padding that centres the slots vertically; written in onDraw, read by touch handling.
     */
    private int offsetY;
    /**
     * Pixel height of one slot, capped at 24dp; stays zero until a draw with entries.
     */
    private int itemHeight;
    /**
     * Slot under the finger, or -1 when nothing is highlighted.
     */
    private int selectedIndex;
    private Paint paint;
    /**
     * Non-null only when the context is a HomeActivity and the adapter is a ContactAdapter2.
     */
    HomeActivity activity;

    public ZSideBar(Context context) {
        this(context, null);
    }

    public ZSideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        indexMap = new SimpleArrayMap<>();
        selectedIndex = -1;
        paint = new Paint();
        // With a HomeActivity host the index follows that activity's contact adapter; other hosts
        // (and other adapters, see setupWithRecycler) use the adapter's rows as they are.
        activity = context instanceof HomeActivity ? (HomeActivity) context : null;
    }

    @Override
    protected void onAttachedToWindow() {
        // The parent stops clipping children so the enlarged label, drawn at x = -56dp in onDraw,
        // stays visible outside this view.
        super.onAttachedToWindow();
        ((ViewGroup) getParent()).setClipChildren(false);
    }

    /**
     * Throws IllegalArgumentException when no adapter is set or it does not implement
     * IndexAdapter.
     */
    public void setupWithRecycler(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            throw new IllegalArgumentException("recyclerView do not set adapter");
        }

        if (!(adapter instanceof IndexAdapter)) {
            throw new IllegalArgumentException("recyclerView adapter not implement IndexAdapter");
        }
        if (!(adapter instanceof ContactAdapter2)) activity = null; // rows = data positions
        // Every kind of change rebuilds the whole index, since label start positions shift after
        // any insert, move or removal.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                rebuildIndex(adapter);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                rebuildIndex(adapter);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                rebuildIndex(adapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                rebuildIndex(adapter);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                rebuildIndex(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                rebuildIndex(adapter);
            }
        });

        // Builds the index now, because the observer only fires on later changes.
        rebuildIndex(adapter);
    }

    /**
     * Consumes every event so the bar keeps receiving the gesture. Casting truncates toward zero:
     * with offsetY 20 and itemHeight 30, y = 95 gives 2.5, slot 2, and y = 10 gives -0.33, slot 0.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = selectedIndex;
        final int c = (int) ((y - offsetY) / itemHeight);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the tint and highlight; the list stays where the
                // last scroll left it.
                setBackgroundColor(0);
                selectedIndex = -1;
                invalidate();
                break;

            default:
                setBackgroundColor(0x66000000);

                // Scrolls only when the finger enters a different slot inside the index;
                // out-of-range slots keep the previous selection.
                if (oldChoose != c) {
                    if (c >= 0 && c < indexMap.size()) {
                        // SimpleArrayMap orders Integer keys by hash, which equals their value, so
                        // slot c maps to the c-th smallest start position.
                        final int position = indexMap.keyAt(c);

                        if(activity != null && activity.contactFragment.contactAdapter.fmList.size()>0){
                            recyclerView.getLayoutManager().scrollToPosition(position);
                        }else{
                            recyclerView.getLayoutManager().scrollToPosition(position);
                        }
                        // Stored so further moves within this slot do not scroll again, and so
                        // onDraw highlights it.
                        selectedIndex = c;
                        invalidate();
                    }
                }
                break;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indexMap.isEmpty()) {
            return;
        }
        final int viewH = getHeight();
        final int viewWidth = getWidth();
        // With a 600px view, 5 entries and density 2.0: 600 / 5 = 120 exceeds the 48px cap, so
        // slots are 48px and offsetY = (600 - 240) / 2 = 180.
        itemHeight = viewH / indexMap.size();
        final int textSize = dpToPx(12);
        final int highLightTextSize = dpToPx(24);
        itemHeight = itemHeight > highLightTextSize ? highLightTextSize : itemHeight;
        offsetY = (viewH - itemHeight * indexMap.size()) / 2;

        for (int i = 0; i < indexMap.size(); i++) {
            // The paint is shared by all entries, so its state is reset each pass; the selected
            // entry leaves fake-bold on for its strip copy.
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setFakeBoldText(false);
            final int resId = i == selectedIndex ? R.color.blue_main_bg : R.color.side_bar_text;
            paint.setColor(ContextCompat.getColor(getContext(), resId));
            final float xPos = viewWidth / 2 - paint.measureText(indexMap.get(indexMap.keyAt(i))) / 2;
            // drawText treats yPos as the baseline, set at slot i's middle: slot 2 with 48px slots
            // and offsetY 180 gives 300.
            final float yPos = offsetY + itemHeight * (i + 0.5f);
            if (i == selectedIndex) {
                // 只绘制选中的那个
                paint.setFakeBoldText(true);
                paint.setTextSize(highLightTextSize);
                canvas.drawText(indexMap.get(indexMap.keyAt(i)), dpToPx(-56), yPos, paint);

                // Restores the normal size so the strip copy matches the width used for xPos.
                paint.setTextSize(textSize);
            }

            canvas.drawText(indexMap.get(indexMap.keyAt(i)), xPos, yPos, paint);
        }
    }

    /**
     * 重新构建IndexItem
     */
    private void rebuildIndex(@NonNull RecyclerView.Adapter adapter) {
        // Records an entry wherever a row's label differs from the previous row's, so labels A, A,
        // B, C, C give {0:A, 2:B, 3:C}. With an activity, the loop length comes from mLists and
        // keys shift by 1, or by 2 plus fmList's size when fmList is non-empty: three fmList items
        // turn those labels into {5:A, 7:B, 8:C}. Any exception is printed and skips the redraw,
        // leaving the entries added so far.
        try {
        // Cleared first so positions from older data never survive a change.
        indexMap.clear();
        // If the activity's mLists is null the map stays empty and onDraw draws nothing.
        if(activity == null || activity.contactFragment.contactAdapter.mLists!=null){
            for (int i = 0; i < (activity == null ? adapter.getItemCount() : activity.contactFragment.contactAdapter.mLists.size()); i++) {
                final IndexItem currentItem = ((IndexAdapter) adapter).getItem(i);
                if (i == 0) {
                    if (activity == null) indexMap.put(i, currentItem.getIndex()); else
                    if(activity.contactFragment.contactAdapter.fmList.size() == 0){
                        indexMap.put(i + 1, currentItem.getIndex());
                    }else{
                        indexMap.put(i + 2+activity.contactFragment.contactAdapter.fmList.size(), currentItem.getIndex());
                    }
                } else {
                    final IndexItem preItem = ((IndexAdapter) adapter).getItem(i - 1);
                    // Only adjacent rows are compared, so a label that reappears after a different
                    // one gets a second entry.
                    if (!preItem.getIndex().equals(currentItem.getIndex())) {
                        if (activity == null) indexMap.put(i, currentItem.getIndex()); else
                        if(activity.contactFragment.contactAdapter.fmList.size() == 0){
                            indexMap.put(i + 1, currentItem.getIndex());
                        }else{
                            indexMap.put(i + 2+activity.contactFragment.contactAdapter.fmList.size(), currentItem.getIndex());
                        }
                    }
                }
            }
        }
        invalidate();
    }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the system density rather than the view's context; +0.5 rounds up positives (12dp at
     * 1.33 is 15.96, giving 16), while -56dp at 2.0 gives -111.5, truncated to -111.
     */
    private static int dpToPx(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
