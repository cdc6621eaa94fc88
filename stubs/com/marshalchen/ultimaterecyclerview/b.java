// Stand-in for UltimateRecyclerView's row holder, under the obfuscated name the app uses (no registry
// serves the library).
package com.marshalchen.ultimaterecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class b extends RecyclerView.ViewHolder {
    public b(View itemView) {
        super(itemView);
    }
}
