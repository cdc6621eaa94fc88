/*
 * Draws section headers for a vertical RecyclerView. getItemOffsets reserves space above each row
 * that starts a new header id, and onDrawOver paints the header views into that space, pinning the
 * first visible child's header at the top. Header views come from the adapter through a cache
 * keyed by id that measures them to the list's inner width; offsets and drawing both use that
 * cached height. Nothing applies unless the layout is vertical and not reversed, and cached views
 * stay until invalidateHeaders is called.
 */
package com.velteza.smartlife.user.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velteza.smartlife.user.adapter.StickyHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts a header above the first row of each header id (adapter.getHeaderId) of a vertical list,
 * and keeps the current one pinned at the top until the next header pushes it away.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeader adapter;
    private final HeaderProvider headers;
    /**
     * Layout managers other than LinearLayoutManager count as vertical and not reversed, so the
     * decoration applies to them too.
     */
    private final OrientationProvider orientation = new OrientationProvider() {
        @Override
        public int getOrientation(RecyclerView parent) {
            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            return lm instanceof LinearLayoutManager ? ((LinearLayoutManager) lm).getOrientation() : LinearLayoutManager.VERTICAL;
        }

        @Override
        public boolean isReverseLayout(RecyclerView parent) {
            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            return lm instanceof LinearLayoutManager && ((LinearLayoutManager) lm).getReverseLayout();
        }
    };

    public StickyHeaderDecoration(StickyHeader adapter) {
        this.adapter = adapter;
        this.headers = new HeaderCache();
    }

    /** Drops the cached header views, e.g. after the data changed. */
    public void invalidateHeaders() {
        headers.invalidate();
    }

    /**
     * A row starts a group when it is the first row or its id differs from the previous row's; ids
     * 3,3,5 give headers at positions 0 and 2 only. Position must be a valid adapter index, since
     * position - 1 is read.
     */
    private boolean hasHeader(int position) {
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private boolean applies(RecyclerView parent) {
        return orientation.getOrientation(parent) == LinearLayoutManager.VERTICAL && !orientation.isReverseLayout(parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Rows with no adapter position, such as ones being removed, or positions past the item
        // count get no offset.
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount() && applies(parent) && hasHeader(position)) {
            // The reserved space is the header's measured height, so the row is pushed down by
            // exactly the header drawn above it.
            outRect.set(0, headers.getHeader(parent, position).getHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!applies(parent)) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) continue;
            // The first visible child always gets a header, even mid-group, because that one is
            // the pinned header; other children get one only where a group starts.
            if (i != 0 && !hasHeader(position)) continue;
            View header = headers.getHeader(parent, position);
            // The header sits its own height above the child, and any running item animation's
            // translation is included so the header moves with the row.
            int top = child.getTop() - header.getHeight() + Math.round(child.getTranslationY());
            if (i == 0) {
                // pinned; pushed up by the next group's header
                top = Math.max(0, top);
                // Finds the first later child with a different header id, whose header the pinned
                // one may not overlap. Example: header height 40 and next child top 60 give
                // nextTop 20, so top becomes at most -20 and the pinned header slides partly off.
                for (int j = 1; j < parent.getChildCount(); j++) {
                    View next = parent.getChildAt(j);
                    int nextPos = parent.getChildAdapterPosition(next);
                    if (nextPos != RecyclerView.NO_POSITION && nextPos < adapter.getItemCount()
                            && adapter.getHeaderId(nextPos) != adapter.getHeaderId(position)) {
                        int nextTop = next.getTop() - headers.getHeader(parent, nextPos).getHeight();
                        top = Math.min(top, nextTop - header.getHeight());
                        break;
                    }
                }
            }
            // The header was laid out at (0,0), so the canvas is shifted to the list's left
            // padding and the computed top; save and restore keep that shift from reaching later
            // draws.
            c.save();
            c.translate(parent.getPaddingLeft(), top);
            header.draw(c);
            c.restore();
        }
    }

    /** Header views by header id, created and bound once, laid out to the list's width. */
    private class HeaderCache implements HeaderProvider {
        private final Map<Long, RecyclerView.ViewHolder> cache = new HashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public View getHeader(RecyclerView parent, int position) {
            // A holder is created and bound only for the first position seen with an id; later
            // positions with the same id reuse that binding.
            long id = adapter.getHeaderId(position);
            RecyclerView.ViewHolder holder = cache.get(id);
            if (holder == null) {
                holder = adapter.onCreateHeaderViewHolder(parent);
                adapter.onBindHeaderViewHolder(holder, position);
                // Default full-width, wrap-height params are set because the measure below reads
                // the height from them.
                if (holder.itemView.getLayoutParams() == null) {
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                cache.put(id, holder);
            }
            View v = holder.itemView;
            // The inner width leaves out horizontal padding; a 1080 px list with 16 px padding on
            // each side gives 1048, and it is clamped at 0.
            int width = Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
            // Remeasuring happens only when a layout was requested or the inner width changed, so
            // a stable header is not measured on every frame.
            if (v.isLayoutRequested() || v.getWidth() != width) {
                int ws = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                // The height spec is derived from the params' height under an unspecified parent,
                // so WRAP_CONTENT gets the content's natural height and a fixed height is used
                // exactly.
                int hs = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, v.getLayoutParams().height);
                v.measure(ws, hs);
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
            return holder.itemView;
        }

        @Override
        public void invalidate() {
            cache.clear();
        }
    }
}
