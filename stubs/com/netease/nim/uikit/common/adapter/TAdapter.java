// Stand-in for the NetEase NIM UIKit's TAdapter (no registry serves the UIKit): a ListView adapter whose rows are TViewHolders chosen by a delegate.
package com.netease.nim.uikit.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> items;
    private final TAdapterDelegate delegate;
    private final LayoutInflater inflater;
    private final Map<Class<?>, Integer> viewTypes = new HashMap<>();

    public TAdapter(Context context, List<T> items, TAdapterDelegate delegate) {
        this.context = context;
        this.items = items;
        this.delegate = delegate;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, delegate.getViewTypeCount());
    }

    @Override
    public int getItemViewType(int position) {
        Class<?> cls = delegate.viewHolderAtPosition(position);
        Integer type = viewTypes.get(cls);
        if (type == null) {
            if (viewTypes.size() >= getViewTypeCount()) {
                return 0;
            }
            type = viewTypes.size();
            viewTypes.put(cls, type);
        }
        return type;
    }

    @Override
    public boolean isEnabled(int position) {
        return delegate.enabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Class<? extends TViewHolder> cls = delegate.viewHolderAtPosition(position);
        TViewHolder holder = convertView == null ? null : (TViewHolder) convertView.getTag();
        if (holder == null || holder.getClass() != cls) {
            try {
                holder = cls.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("cannot create " + cls, e);
            }
            holder.context = context;
            holder.adapter = this;
            holder.view = inflater.inflate(holder.getResId(), parent, false);
            holder.view.setTag(holder);
            holder.position = position;
            holder.inflate();
        }
        holder.position = position;
        holder.refresh(getItem(position));
        return holder.view;
    }
}
