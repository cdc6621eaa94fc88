/*
 * Runs a search screen whose mode is fixed in onViewCreated from the host activity and its
 * arguments. bridgeWebView doubles as the mode flag: null means local chat search, non-null means
 * web order search. handle runs a search from the Enter key or from callers. It either queries
 * RecentBean rows through LiteOrm into the result list, or loads the order search page with an
 * encoded keyword and registers JavaScript bridge handlers. In web mode, page titles reported to
 * webChromeClient swap between the search toolbar and titleBar, and onRefresh and back use the
 * latest title to choose between reloading, calling into the page, or handing control to the
 * host's backSeek.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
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
import com.velteza.smartlife.user.adapter.RecentMessageAdapter;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LifeActivity;
import com.velteza.smartlife.user.ui.MyOrderActivity;
import com.velteza.smartlife.user.ui.OrderStateActivity;
import com.velteza.smartlife.user.ui.ShopCartActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.view.BrowserLayout;
import com.velteza.smartlife.user.view.MyLinearLayoutManager;
import com.velteza.smartlife.user.view.MySwipeRefreshLayout;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Search screen shared by several host activities. In a HomeActivity opened without arguments it
 * searches recent chats in the local database. In the order-related hosts, and in a HomeActivity
 * given arguments, it replaces the result list with a BridgeWebView showing the HTML order search
 * page.
 */
public class SearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    RelativeLayout titleBar;
    Toolbar toolBar;
    LinearLayout mainContent;
    public EditText seek_et;
    private UltimateRecyclerView resultList;
    private LiteOrm liteOrm;
    private RecentMessageAdapter adapter;
    private List<RecentBean> recentList;
    private AppCompatActivity activity;
    /**
     * Created only in onViewCreated's order-search branch; handle, onResume and back rely on
     * whether it is null to tell the modes apart.
     */
    public BridgeWebView bridgeWebView;
    public BrowserLayout browserLayout;
    /**
     * Holds the last title accepted by onReceivedTitle and is read by onRefresh; it stays null
     * until the first such title arrives.
     */
    public String web_title;

    WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String s) {
            super.onReceivedTitle(view, s);
            // Titles that CommonUtils.isChinese rejects are ignored entirely, which leaves
            // web_title, the title text and both bars unchanged.
            if (CommonUtils.isChinese(s)) {
                web_title = s;
                ((TextView) titleBar.findViewById(R.id.tool_title)).setText(s);
                // For these titles, titleBar replaces the search toolbar and the keyboard is
                // hidden; back reverses this when the title reads 详情.
                if (s.equals("商品评论") || s.equals("详情")) {
                    titleBar.setVisibility(View.VISIBLE);
                    InputMethodUtils.hideSoftInput(seek_et);
                    toolBar.setVisibility(View.GONE);
                } else if (s.equals("全部订单")) {
                    ///选择订单界面---回退
                    if (activity instanceof MyOrderActivity) {
                        ((MyOrderActivity) activity).backSeek();
                    } else {
                        // Triggers whatever listener onViewCreated attached to backseek, which for
                        // the order hosts is the host's onClickListener.
                        titleBar.findViewById(R.id.backseek).performClick();
                    }
                    ///订单搜索消费清单界面---刷新
                    if (activity instanceof MyOrderActivity) {
                        ((MyOrderActivity) activity).webView.reload();
                    }
                } else if (s.equals("申请退货") || s.equals("申请投诉") || s.equals("支付方式")) {
                    titleBar.setVisibility(View.VISIBLE);
                    InputMethodUtils.hideSoftInput(seek_et);
                    toolBar.setVisibility(View.GONE);
                } else if (s.equals("支付成功")) {
                    // Only the back button is hidden here; both bars keep the visibility set by
                    // the previous title.
                    titleBar.findViewById(R.id.backseek).setVisibility(View.GONE);
                }
            }
        }
    };

    public SearchFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created at attach time, before any view exists, so handle can clear and refill it on
        // every search.
        recentList = new ArrayList<>();
        // For any other host, activity stays null; the mode checks in onViewCreated and handle
        // test it against these classes.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        } else if (context instanceof LifeActivity) {
            activity = (LifeActivity) context;
        } else if (context instanceof MyOrderActivity) {
            activity = (MyOrderActivity) context;
        } else if (context instanceof ShopCartActivity) {
            activity = (ShopCartActivity) context;
        } else if (context instanceof OrderStateActivity) {
            activity = (OrderStateActivity) context;
        }
        // The database handle is fetched at attach time, so it is ready before handle can first
        // run.
        liteOrm = DatabaseHolder.getDbUtil();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.seek_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clears the query each time the fragment is hidden or shown; this requires the view to
        // exist, since seek_et is assigned only in onViewCreated.
        seek_et.setText("");
    }

    public void handle() {
        InputMethodUtils.hideSoftInput(seek_et);
        // Local mode needs both a HomeActivity host and no web view; a HomeActivity given
        // arguments has a web view and takes the order branch.
        if (activity instanceof HomeActivity && bridgeWebView == null) {      //首页搜索
            recentList.clear();
            InputMethodUtils.hideSoftInput(activity);
            // Blank or whitespace-only input skips the query, so the list ends up empty and the
            // toast below is shown.
            if (!TextUtils.isEmpty(seek_et.getText().toString().trim())) {
                // The trimmed text is wrapped in % to form a LIKE pattern: for example, "li" gives
                // "%li%", which matches any friendNickName containing it. Results are limited to
                // rows whose myMobile equals the stored mobile.
                QueryBuilder<RecentBean> query = new QueryBuilder<RecentBean>(RecentBean.class)
                        .whereAppend("friendNickName  LIKE ?", new String[]{"%" + seek_et.getText().toString().trim() + "%"})
                        .whereAppendAnd()
                        .whereEquals("myMobile", UserPrefs.getInstance().get("mobile"));
                List<RecentBean> beans = liteOrm.query(query);
                recentList.addAll(beans);
            }
            // recentList is cleared and refilled in place, never reassigned, because the adapter
            // was built from this same list object; later searches only notify the adapter.
            if (adapter == null) {
                adapter = new RecentMessageAdapter(recentList);
                resultList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            if (recentList != null && recentList.size() == 0) {
                ToastUtils.showToast("没有此联系人");
            }
        } else if (activity instanceof LifeActivity || activity instanceof MyOrderActivity || activity instanceof ShopCartActivity
                || activity instanceof OrderStateActivity || bridgeWebView != null) {      //订单搜索   
            String keyWord = "";
            try {
                // The keyword is URL-encoded, then that text is Base64-encoded without line
                // breaks: for example, "ab c" becomes "ab+c" and then "YWIrYw==". If encoding
                // throws, an empty value is sent.
                keyWord = URLEncoder.encode(seek_et.getText().toString().trim(), "UTF-8");
                keyWord = Base64.encodeToString(keyWord.getBytes(), Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
                keyWord = "";
            }
            // The session values from UserPrefs are appended unchanged; only the keyword
            // is encoded.
            String url = TextUtils.concat(H5ResourceManager.HTML_ROOT_DIR + "html/order_search.html?userId="
                    , UserPrefs.getInstance().get("memberId"), "&sessionId=", UserPrefs.getInstance().get("sessionId"),
                    "&mobile=", UserPrefs.getInstance().get("mobile"), "&value=", keyWord, "&communityId=",
                    UserPrefs.getInstance().get("communityId")).toString();
            // Each call loads the page again and registers every handler below again under the
            // same names.
            bridgeWebView.loadUrl(url);
            bridgeWebView.registerHandler("contact_seller", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    // Opens a chat only when CommonUtils.isFastClick returns false; the page's
                    // JSON fields accid, imgpic and name fill the intent extras.
                    if (!CommonUtils.isFastClick()) {
                        JSONObject mObject = JSON.parseObject(data);
                        Intent mIntent = new Intent(activity, NewChatActivity.class);
                        mIntent.putExtra("contactId", mObject.getString("accid"));
                        mIntent.putExtra("imgPic", mObject.getString("imgpic"));
                        mIntent.putExtra("msgType", "3");//卖家商家
                        mIntent.putExtra("contact_user", mObject.getString("name"));
                        startActivity(mIntent);
                    }
                }
            });             //联系卖家

            bridgeWebView.registerHandler("updateEvaludatePic", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    // The bridge callback is stored in the host's mCallBack before getPhoto is
                    // called; hosts other than MyOrderActivity and ShopCartActivity do nothing.
                    if (activity instanceof MyOrderActivity) {
                        ((MyOrderActivity) activity).mCallBack = function;
                        ((MyOrderActivity) activity).getPhoto();
                    } else if (activity instanceof ShopCartActivity) {
                        ((ShopCartActivity) activity).mCallBack = function;
                        ((ShopCartActivity) activity).getPhoto();
                    }
                }
            });             //图片上传

            bridgeWebView.registerHandler("AndroidUpdateComplaintPic", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    // Routes the same way as updateEvaludatePic, for the complaint image request.
                    if (activity instanceof MyOrderActivity) {
                        ((MyOrderActivity) activity).mCallBack = function;
                        ((MyOrderActivity) activity).getPhoto();
                    } else if (activity instanceof ShopCartActivity) {
                        ((ShopCartActivity) activity).mCallBack = function;
                        ((ShopCartActivity) activity).getPhoto();
                    }
                }
            });             //上传投诉图

            bridgeWebView.registerHandler("pay", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    JSONObject jsonObject = JSON.parseObject(data);
                    // A code of "alipay" starts that payment at once; any other code takes the
                    // WeChat path, which stops with a toast when the WeChat app is not installed.
                    if (TextUtils.equals(jsonObject.getString("code"), "alipay")) {
                        CommonUtils.getPayExtraZFB(jsonObject.getString("orderNo"));
                    } else if (!SmartApplication.api.isWXAppInstalled()) {
                        ToastUtils.showToast("请先安装微信");
                        return;
                    } else {
                        CommonUtils.getPayExtra(jsonObject.getString("orderNo"));
                    }
                }
            });//支付

            bridgeWebView.registerHandler("toindex", new BridgeHandler() {   //回到首页
                @Override
                public void handler(String data, CallBackFunction function) {
                    // Finishes the host with result code 2000, whatever the page passed in data.
                    activity.setResult(2000);
                    activity.finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after 200 ms. Focus and the keyboard are requested only while seek_et is visible
        // and either there is no web view or the web view has not loaded a URL, so a loaded
        // results page keeps the keyboard down.
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seek_et.getVisibility() == View.VISIBLE) {
                    if (bridgeWebView != null && TextUtils.isEmpty(bridgeWebView.getUrl())) {
                        seek_et.setFocusable(true);
                        seek_et.requestFocus();
                        InputMethodUtils.showSoftInput(seek_et);
                    } else if (bridgeWebView == null) {
                        seek_et.setFocusable(true);
                        seek_et.requestFocus();
                        InputMethodUtils.showSoftInput(seek_et);
                    }
                }
            }
        }, 200);
    }

    @Override
    public void onPause() {
        InputMethodUtils.hideSoftInput(seek_et);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = (RelativeLayout) view.findViewById(R.id.too);
        toolBar = (Toolbar) view.findViewById(R.id.toolBar);
        mainContent = (LinearLayout) view.findViewById(R.id.main_content);
        seek_et = (EditText) view.findViewById(R.id.seek_et);
        seek_et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The search fires only on key release, so one Enter press runs handle once;
                // returning false lets the EditText still process the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    SearchFragment.this.handle();
                }
                return false;
            }
        });


        seek_et.addTextChangedListener(new TextWatcher() {

            private String currentText;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                currentText = seek_et.getText().toString();
                try {
                    // Text that CommonUtils.stringFilter would change is replaced by its filtered,
                    // trimmed form, with the cursor placed from the filtered length, and a toast
                    // warns the user. Any exception here is only logged.
                    if (!TextUtils.equals(currentText, CommonUtils.stringFilter(currentText))) {
                        seek_et.setText(CommonUtils.stringFilter(currentText).trim());
                        seek_et.setSelection(CommonUtils.stringFilter(currentText).length());
                        ToastUtils.showToast("请不要输入非法字符");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        TextView cancel_tv = (TextView) view.findViewById(R.id.cancel_tv);
        resultList = (UltimateRecyclerView) view.findViewById(R.id.seek_result_urv);
        resultList.setLayoutManager(new MyLinearLayoutManager(activity));

        resultList.setHasFixedSize(false);
        resultList.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER_AND_LOARMORE);
        // Chat-search mode is a HomeActivity host without arguments; the length filter caps
        // queries at 6 characters.
        if (getArguments() == null && activity instanceof HomeActivity) {      //首页邀请进来时bundle为空
            cancel_tv.setOnClickListener(((HomeActivity) activity).onClickListener);
            seek_et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});   //仅对其中的一个组件做长度限制时候：
        } else if (activity instanceof LifeActivity || activity instanceof MyOrderActivity ||
                activity instanceof OrderStateActivity || activity instanceof ShopCartActivity || getArguments()!=null) {         //订单搜索
            seek_et.setHint("商品名或订单号");
            // The result list is removed from the layout here and a BrowserLayout built on the
            // application context takes its place. This fragment becomes the layout's refresh
            // listener, and webChromeClient is installed so that page titles drive the bars.
            mainContent.removeView(resultList);
            browserLayout=new BrowserLayout(activity.getApplicationContext());
            browserLayout.setRefresh(SearchFragment.this);
            bridgeWebView=(BridgeWebView)browserLayout.findViewById(R.id.webview_life);
            bridgeWebView.setWebChromeClient(webChromeClient);
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            browserLayout.setLayoutParams(layoutParams);
            mainContent.addView(browserLayout);
        }
        // backseek is wired only for the order hosts; a HomeActivity host gets its listener on
        // cancel_tv alone.
        if (activity instanceof MyOrderActivity) {                   //点击全部订单
            titleBar.findViewById(R.id.backseek).setOnClickListener(((MyOrderActivity) activity).onClickListener);
            cancel_tv.setOnClickListener(((MyOrderActivity) activity).onClickListener);
        } else if (activity instanceof ShopCartActivity) {
            titleBar.findViewById(R.id.backseek).setOnClickListener(((ShopCartActivity) activity).onClickListener);
            cancel_tv.setOnClickListener(((ShopCartActivity) activity).onClickListener);
        } else if (activity instanceof OrderStateActivity) {
            titleBar.findViewById(R.id.backseek).setOnClickListener(((OrderStateActivity) activity).onClickListener);
            cancel_tv.setOnClickListener(((OrderStateActivity) activity).onClickListener);
        } else if (activity instanceof LifeActivity) {
            titleBar.findViewById(R.id.backseek).setOnClickListener(((LifeActivity) activity).onClickListener);
            cancel_tv.setOnClickListener(((LifeActivity) activity).onClickListener);
        } else if (activity instanceof HomeActivity) {
            cancel_tv.setOnClickListener(((HomeActivity) activity).onClickListener);
        }

    }

    @Override
    public void onRefresh() {
        // Every branch ends the refresh indicator. The page is reloaded unless web_title is 商品评论
        // or 申请投诉; for example, a null web_title reloads.
        if (TextUtils.isEmpty(web_title)) {
            bridgeWebView.reload();
            (((MySwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout))).setRefreshing(false);
        } else {
            if (web_title.equals("商品评论") || web_title.equals("申请投诉")) {
                (((MySwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout))).setRefreshing(false);
            } else {
                bridgeWebView.reload();
                (((MySwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout))).setRefreshing(false);
            }
        }
    }

    public void back() {
        // With no URL loaded, the host's backSeek runs directly. Otherwise the page is told
        // through the jumpLink handler and the current title text picks the next step.
        if (TextUtils.isEmpty(bridgeWebView.getUrl())) {
            if (activity instanceof MyOrderActivity) {
                ((MyOrderActivity) activity).backSeek();
            } else if (activity instanceof OrderStateActivity) {
                ((OrderStateActivity) activity).backSeek();
            } else if (activity instanceof ShopCartActivity) {
                ((ShopCartActivity) activity).backSeek();
            } else if (activity instanceof LifeActivity) {
                ((LifeActivity) activity).backSeek();
            }
        } else {
            bridgeWebView.callHandler("jumpLink", "jumpLink", null);
            // Leaving 详情 restores the search toolbar and sets the title text to 订单搜索, so the next
            // back press takes the following branch and calls backSeek.
            if (((TextView) titleBar.findViewById(R.id.tool_title)).getText().toString().trim().equals("详情")) {
                titleBar.setVisibility(View.GONE);
                InputMethodUtils.hideSoftInput(seek_et);
                toolBar.setVisibility(View.VISIBLE);
                ((TextView) titleBar.findViewById(R.id.tool_title)).setText("订单搜索");
            } else if (((TextView) titleBar.findViewById(R.id.tool_title)).getText().toString().trim().equals("订单搜索")) {
                if (activity instanceof MyOrderActivity) {
                    ((MyOrderActivity) activity).backSeek();
                } else if (activity instanceof OrderStateActivity) {
                    ((OrderStateActivity) activity).backSeek();
                } else if (activity instanceof ShopCartActivity) {
                    ((ShopCartActivity) activity).backSeek();
                } else if (activity instanceof LifeActivity) {
                    ((LifeActivity) activity).backSeek();
                }
            } else if (((TextView) titleBar.findViewById(R.id.tool_title)).getText().toString().trim().equals("全部订单")) {
                // The 全部订单 case calls backSeek only for OrderStateActivity, ShopCartActivity and
                // LifeActivity hosts.
                if (activity instanceof OrderStateActivity) {
                    ((OrderStateActivity) activity).backSeek();
                } else if (activity instanceof ShopCartActivity) {
                    ((ShopCartActivity) activity).backSeek();
                } else if (activity instanceof LifeActivity) {
                    ((LifeActivity) activity).backSeek();
                }
            }
        }

    }
}
