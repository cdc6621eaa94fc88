/*
 * Reports how a RecyclerView lays out items: its orientation, and whether that layout runs
 * reversed.
 */
package com.velteza.smartlife.user.widget;

import android.support.v7.widget.RecyclerView;

public interface OrientationProvider {
    // 获取RecyclerView的显示方向，PS:可以通过LayoutManager获取
    int getOrientation(RecyclerView parent);

    // 获取RecyclerView的布局（当RecyclerView被反向布局时isReverseLayout返回true）
    boolean isReverseLayout(RecyclerView parent);
}
