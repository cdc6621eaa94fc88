package com.velteza.smartlife.user.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter side of sticky headers. Positions are data positions, and items with the same header id
 * belong under one header.
 */
public interface StickyHeader<VH extends RecyclerView.ViewHolder> {

    /**
     * @param position of item in data set
     * @return id for item
     */
    long getHeaderId(int position);

    /**
     * @param parent ViewGroup for ViewHolder's view
     * @return ViewHolder that you want
     */
    VH onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * @param holder   ViewHolder that you want to render
     * @param position of item in data set
     */
    void onBindHeaderViewHolder(VH holder, int position);

    /**
     * Has the same signature as RecyclerView.Adapter's method, so an adapter satisfies it as is.
     */
    int getItemCount();
}
