// Stand-in for the NetEase NIM UIKit's ListViewUtil (no registry serves the UIKit).
package com.netease.nim.uikit.common.ui.listview;

import android.widget.ListView;

public class ListViewUtil {
    public static void scrollToBottom(final ListView listView) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                    listView.setSelection(listView.getAdapter().getCount() - 1);
                }
            }
        });
    }
}
