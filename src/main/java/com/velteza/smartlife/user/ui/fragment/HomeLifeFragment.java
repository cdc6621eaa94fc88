/*
 * Runs the home "life" tab. It hosts a BridgeWebView that loads a local H5 index page, with the
 * member, community, appkey and token from UserPrefs in its query string. Whether the web view or
 * a "not joined" placeholder is shown depends on the HomeActivity toolbar title text. Bridge
 * handlers let the page open LifeActivity, overlay a WebShowFragment, and read or write one cached
 * "html" string. The host's cart icon is also switched, based on a local Shop query. onAttach must
 * come first, because onCreateView and every later method use homeActivity.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.BridgeHandler;
import com.velteza.smartlife.user.BridgeWebView;
import com.velteza.smartlife.user.CallBackFunction;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.H5Bus;
import com.velteza.smartlife.user.bean.Shop;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LifeActivity;
import com.velteza.smartlife.user.utils.CacheManager;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.BrowserLayout;
import com.velteza.smartlife.user.view.MySwipeRefreshLayout;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

/***
 *  首页---生活
 */


public class HomeLifeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Public so the host can reach it. It is null while the placeholder is shown or after
     * refreshView destroys it.
     */
    public BridgeWebView webView;

    /**
     * Non-null exactly while the "not joined" placeholder is in the container; refreshView uses
     * this to decide whether to swap views.
     */
    RelativeLayout noMessageView;
    String url;
    private HomeActivity homeActivity;
    BrowserLayout browserLayout;
    private LinearLayout container;

    /**
     * Passed to every startActivityForResult call made from the bridge handlers.
     */
    int requestCode = 4627;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // view is the container built in onCreateView, so initWebView finds the web view inside
        // its BrowserLayout child.
        initWebView(view);

    }

    /**
     * 初始化webview
     */
    private void initWebView(View view) {
        // Gating on the toolbar title keeps this in step with onCreateView, which shows the
        // placeholder for the same title.
        if (!TextUtils.equals(homeActivity.tool_title.getText().toString().trim(), "未加入社区")) {
            getShopCart();
            webView = (BridgeWebView) view.findViewById(R.id.webview_life);
            // With recreate false, the URL loads into the view just found, without rebuilding it.
            reloadCommunity(false);
            registerHandlers();
        } else {
            homeActivity.right_icon.setImageDrawable(null);
        }

    }

    /**
     * After 1.5 s, sends the BrowserLayout's web view a synthetic ACTION_DOWN (action 0) at x 300,
     * y 0 with no meta state. It does nothing if the layout or its mWebView is null.
     */
    public void deleyTouch(){
        if (browserLayout!=null&&browserLayout.mWebView!=null){
            browserLayout.mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    browserLayout.mWebView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),  System.currentTimeMillis(), 0,  300, 0, 0));
                }
            }, 1500);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        //当fragment显示的时候进行刷新页面
        if (!hidden) {
            // Being offline only raises a toast; the cart refresh below still runs.
            if (!CommonUtils.isConnected()) {
                ToastUtils.showToast("无网络");
            }
            if (!TextUtils.equals(homeActivity.tool_title.getText().toString().trim(), "未加入社区")) {
                getShopCart();
            } else {
                homeActivity.right_icon.setImageDrawable(null);
            }

        }

    }

    /**
     * Id of the community whose page is loaded. reloadCommunity loads only when the stored id
     * differs from it.
     */
    private String currentCommunityId = "";

    /**
     * 切换社区加载H5
     */
    public void reloadCommunity(boolean recreate) {
        // The offline toast does not stop the reload that follows.
        if (!CommonUtils.isConnected()) {
            ToastUtils.showToast("无网络");
        }
        if (webView != null) {
            String newCommunityId = UserPrefs.getInstance().get("communityId");

            // An unchanged community returns without reloading, so repeated calls with the same
            // stored id are cheap.
            if (!TextUtils.equals(newCommunityId, currentCommunityId)) {
                currentCommunityId = newCommunityId;
                // For example, with memberId "7" and communityId "3", the URL ends
                // "index.html?userId=7&communityId=3&appkey=…&accessToken=…". The values are
                // appended as stored.
                url = H5ResourceManager.HTML_ROOT_DIR + "index.html" + "?userId=" + UserPrefs.getInstance().get("memberId") + "&communityId=" + currentCommunityId + "&appkey=" + UserPrefs.getInstance().get("appkey") + "&accessToken=" + UserPrefs.getInstance().get("accessToken");

                // Recreate drops the old view and destroys it, then builds a fresh BrowserLayout
                // with the application context at MATCH_PARENT (-1) in both directions. Handlers
                // must be registered again because they are bound to the web view instance.
                if (recreate) {
                    container.removeAllViews();
                    webView.destroy();
                    browserLayout = new BrowserLayout(homeActivity.getApplicationContext());
                    browserLayout.setRefresh(this);
                    browserLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                    container.addView(browserLayout);
                    webView = (BridgeWebView) browserLayout.findViewById(R.id.webview_life);
                    webView.loadUrl(url);
                    registerHandlers();
                } else {
                    webView.loadUrl(url);
                }
                // The synthetic touch is scheduled after every actual load, whether or not the
                // view was rebuilt.
                deleyTouch();
            }

        }
    }

    /**
     * 重新加载webview
     */
    public void reload() {
        if (webView != null) {
            webView.reload();

        }
    }

    /***
     * 根据页面交互，获取消息
     */
    void registerHandlers() {
        /**
         * 跳转到店铺列表页面的具体获取方法
         */
        webView.registerHandler("tonewweb", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The fast-click check and the connectivity check guard all three navigation
                // handlers. Their callback function is never invoked.
                if (!CommonUtils.isFastClick() && CommonUtils.isConnected()) {
                    JSONObject mObject = JSON.parseObject(data);
                    Intent mIntent = new Intent(homeActivity.getApplicationContext(), LifeActivity.class);
                    // LifeActivity gets a type extra of "shoptype" here and "shop" in the next
                    // handler, plus the matching id and the current community.
                    mIntent.putExtra("shoptypeid", mObject.getString("shoptypeId"));
                    mIntent.putExtra("communityId", currentCommunityId);
                    mIntent.putExtra("type", "shoptype");
                    startActivityForResult(mIntent, requestCode);
                }

            }
        });

        /**
         * 根据社区id、店铺id调用h5页面的具体获取数据方法
         */
        webView.registerHandler("to_newweb", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (!CommonUtils.isFastClick() && CommonUtils.isConnected()) {
                    JSONObject mObject = JSON.parseObject(data);
                    Intent mIntent = new Intent(homeActivity.getApplicationContext(), LifeActivity.class);
                    mIntent.putExtra("shopId", mObject.getString("shopId"));
                    mIntent.putExtra("communityId", currentCommunityId);
                    mIntent.putExtra("type", "shop");
                    startActivityForResult(mIntent, requestCode);
                }

            }
        });
        /**
         * 跳转到相应广告的h5页
         */
        webView.registerHandler("toAdvWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (!CommonUtils.isFastClick() && CommonUtils.isConnected()) {
                    JSONObject mObject = JSON.parseObject(data);
                    // The new WebShowFragment is stored on the host and added over
                    // android.R.id.content while lifeFragment is hidden. commitAllowingStateLoss
                    // lets the commit go through even after the host's state is saved.
                    homeActivity.webShowFragment = new WebShowFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("link",mObject.getString("link"));
                    homeActivity.webShowFragment.setArguments(bundle);
                    homeActivity.fragmentManager.beginTransaction().add(android.R.id.content,homeActivity.webShowFragment).
                            hide(homeActivity.lifeFragment).commitAllowingStateLoss();
                }
            }
        });

        /**
         * 获取数据缓存
         */
        webView.registerHandler("getDataCache", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Returns the single cached "html" string to the page through the callback.
                function.onCallBack(CacheManager.get(SmartApplication.application).getAsString("html"));
            }
        });
        /**
         * 保存数据缓存
         */
        webView.registerHandler("dataCache", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject jsonObject = JSON.parseObject(data);
                // Only the "data" value is stored, under the fixed key "html", so each save
                // replaces the previous one; removing datakey does not change what is stored.
                jsonObject.remove("datakey");
                CacheManager.get(SmartApplication.application).put("html", jsonObject.getString("data"));
            }
        });

    }

    /***
     * 查询购物车是否有商品
     */
    public void getShopCart() {
        // Null while not attached, in which case the icon is left as it is.
        if (homeActivity != null) {
            if (!TextUtils.equals(homeActivity.tool_title.getText().toString().trim(), "未加入社区")) {
                // Counts cart rows for the stored mobile number and the stored community together.
                // Any match shows the badged cart icon; otherwise the plain one is shown.
                QueryBuilder<Shop> queryBuilder = new QueryBuilder<Shop>(Shop.class);
                queryBuilder.whereEquals("myMobile", UserPrefs.getInstance().get("mobile")).whereAppendAnd()//必须的谓词，必须添加上
                        .whereEquals("communityId", UserPrefs.getInstance().get("communityId"));
                List<Shop> lishoppos = DatabaseHolder.getDbUtil().query(queryBuilder);
                if (lishoppos.size() > 0) {
                    homeActivity.right_icon.setImageResource(R.mipmap.ic_shopcart_toast);
                } else {
                    homeActivity.right_icon.setImageResource(R.mipmap.ic_shopcart);
                }
            }
        }
    }

    /**
     * 刷新页面
     */
    public void refreshView() {
        // Joined with the placeholder showing swaps in a new web view. Joined without a
        // placeholder does nothing. Not joined with a BrowserLayout destroys the web view and
        // shows the placeholder.
        if (!TextUtils.equals("未加入社区", homeActivity.tool_title.getText().toString().trim())) {
            if (noMessageView != null) {
                container.removeView(noMessageView);
                noMessageView = null;
                browserLayout = new BrowserLayout(homeActivity.getApplicationContext());
                browserLayout.setRefresh(this);
                browserLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                container.addView(browserLayout);
                // currentCommunityId is reset so the new web view loads the stored community.
                currentCommunityId = "";
                initWebView(browserLayout);
            }
        } else {
            if (this.browserLayout != null) {
                container.removeView(this.browserLayout);
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
                noMessageView = (RelativeLayout) homeActivity.getLayoutInflater().inflate(R.layout.no_message, container, false);
                noMessageView.setBackgroundColor(Color.WHITE);
                ((TextView) noMessageView.findViewById(R.id.noMessage)).setText("您还没有加入社区");
                container.addView(noMessageView);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is built in code rather than inflated, so refreshView and reloadCommunity
        // can swap its single child.
        this.container = new LinearLayout(homeActivity);
        this.container.setOrientation(LinearLayout.VERTICAL);
        if (TextUtils.equals(homeActivity.tool_title.getText().toString().trim(), "未加入社区")) {
            // inflate uses the parent parameter, which shadows the container field, only for
            // layout params; attach is false.
            noMessageView = (RelativeLayout) inflater.inflate(R.layout.no_message, container, false);
            noMessageView.setBackgroundColor(Color.WHITE);
            ((TextView) noMessageView.findViewById(R.id.noMessage)).setText("您还没有加入社区");
            this.container.addView(noMessageView);
        } else {
            browserLayout = new BrowserLayout(homeActivity.getApplicationContext());
            browserLayout.setRefresh(this);
            browserLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            this.container.addView(browserLayout);
        }
        return this.container;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers on the bus before the cast below, which needs a HomeActivity host.
        Bus.getDefault().register(this);
        homeActivity = (HomeActivity) context;
    }

    @BusReceiver
    public void onEvent(H5Bus h5Bus) {
        // An H5Bus event reloads the page, if one is loaded.
        if (webView != null) webView.reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering balances the register in onAttach, so bus events stop reaching a destroyed
        // fragment.
        Bus.getDefault().unregister(this);
        if (webView != null) {
            // The web view is paused and emptied before destroy, then the container's children are
            // cleared and the container is released.
            webView.onPause();
            webView.removeAllViews();
            webView.destroy();
            container.removeView(webView);
        }
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh reloads the page and stops the spinner at once, without waiting for the
        // load to finish. It needs webView to be non-null.
        webView.reload();
        ((MySwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout)).setRefreshing(false);
    }
}
