// Stand-in for the NetEase NIM UIKit's TViewHolder (no registry serves the UIKit): a list row built by TAdapter.
package com.netease.nim.uikit.common.adapter;

import android.content.Context;
import android.view.View;

/**
 * TAdapter creates a holder with the no-arg constructor, sets context, adapter and view (inflated from
 * getResId()), calls inflate() once and refresh(item) on every bind.
 */
public abstract class TViewHolder {
    protected Context context;
    protected TAdapter adapter;
    protected View view;
    protected int position;

    protected abstract int getResId();

    protected abstract void inflate();

    protected abstract void refresh(Object item);

    protected TAdapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int resId) {
        return (T) view.findViewById(resId);
    }
}
