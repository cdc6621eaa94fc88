/*
 * Loads the address-management H5 page into a BridgeWebView for a HomeActivity host. onAttach
 * stores the host. onViewCreated then builds the page URL from H5ResourceManager.HTML_ROOT_DIR and
 * query values read from UserPrefs, loads it, and copies page titles into the toolbar through a
 * WebChromeClient. The back button reuses the host's onClickListener, so the host must be stored
 * before the view is created, which the Fragment lifecycle does by calling onAttach first.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.smartlife.user.BridgeWebView;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.UserPrefs;

public class AddressManagerFragment extends Fragment {

    /**
     * Set in onAttach by a direct cast, so attaching to any other activity type throws
     * ClassCastException.
     */
    private HomeActivity homeActivity;
    public BridgeWebView webView;
    String addressUrl;
    ImageView backView;
    TextView titleView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backView = view.findViewById(R.id.back);
        titleView = view.findViewById(R.id.tool_title);
        webView = view.findViewById(R.id.webview_addressmanager);

        // The five query values are read from UserPrefs once, here, so a later change to them
        // reaches the page only when the view is created again.
        addressUrl = H5ResourceManager.HTML_ROOT_DIR +
                "html/address.html?userId=" + UserPrefs.getInstance().get("memberId") +
                "&mobile=" + UserPrefs.getInstance().get("mobile") +
                "&appkey=" + UserPrefs.getInstance().get("appkey") +
                "&accessToken=" + UserPrefs.getInstance().get("accessToken") +
                "&communityId=" + UserPrefs.getInstance().get("communityId");
        webView.loadUrl(addressUrl);

        // chromeClient is a field initializer, so it already exists when it is installed here.
        webView.setWebChromeClient(chromeClient);

        backView.setOnClickListener(homeActivity.onClickListener);
    }

    /**
     * Titles that fail CommonUtils.isChinese are ignored, and the toolbar keeps whatever text it
     * showed before.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (CommonUtils.isChinese(title)) {
                titleView.setText(title);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_addressmanager, container, false);
    }
}
