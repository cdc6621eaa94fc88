// Stand-in for the NetEase NIM UIKit's NimUIKit (no registry serves the UIKit): the kit's context and session listener.
package com.netease.nim.uikit;

import android.content.Context;

import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.netease.nim.uikit.session.SessionEventListener;

public final class NimUIKit {
    private static Context context;
    private static SessionEventListener sessionListener;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        ScreenUtil.init(context);
    }

    public static Context getContext() {
        return context;
    }

    /** May be null: then bubbles keep their own avatar clicks. */
    public static SessionEventListener getSessionListener() {
        return sessionListener;
    }
}
