/*
 * Declares a source of header views for RecyclerView positions, plus invalidation.
 */
package com.velteza.smartlife.user.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface HeaderProvider {

    View getHeader(RecyclerView parent, int position);

    void invalidate();
}
