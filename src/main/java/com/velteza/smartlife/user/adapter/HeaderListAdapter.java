package com.velteza.smartlife.user.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items; subclasses create and bind the rows (and may add
 * sticky headers through StickyHeader).
 */
public abstract class HeaderListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<T> items = new ArrayList<>();

    /** The first list given is used as the data itself (not copied); later ones are appended. */
    public void addAll(List<T> list) {
        if (list == null) {
            return;
        }
        if (items.isEmpty()) {
            items = list;
        } else {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
