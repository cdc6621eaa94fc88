/*
 * Inflates a layout holding a MySwipeRefreshLayout and a BridgeWebView into this vertical
 * LinearLayout and exposes the web view directly; callers supply the refresh behaviour through
 * setRefresh.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.velteza.smartlife.user.BridgeWebView;
import com.velteza.smartlife.user.R;

/**
 * The app's web page holder: a pull-to-refresh (refresh_layout) around a BridgeWebView
 * (webview_life) with JavaScript and DOM storage on for the local H5 pages.
 */
public class BrowserLayout extends LinearLayout {
    public BridgeWebView mWebView;
    private MySwipeRefreshLayout refreshLayout;

    public BrowserLayout(Context context) {
        this(context, null);
    }

    public BrowserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot is true, so the inflated views become children here, and the casts below
        // rely on vw_browser declaring these exact types.
        LayoutInflater.from(context).inflate(R.layout.vw_browser, this, true);
        refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mWebView = (BridgeWebView) findViewById(R.id.webview_life);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Only stores the listener; this class never clears the refreshing state itself.
     */
    public void setRefresh(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setOnRefreshListener(listener);
    }
}
