// Stand-in for UltimateRecyclerView's DividerItemDecoration (no registry serves the library): the theme's
// list divider between rows, as the support library's decoration draws it.
package com.marshalchen.ultimaterecyclerview.ui;

import android.content.Context;

public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    /** orientation: 0 horizontal, 1 vertical list. */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
