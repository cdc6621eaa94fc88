/*
 * Shows the shop web pages in a bridge web view under a native top bar, and lets those pages call
 * into the app for chat, the cart, image preview, payment and picture upload. onCreate builds the
 * start address from intent extras and stored user values, loads it and registers the bridge
 * handlers and the payment receiver. The pending payment lives in orderJson: the pay handler sets
 * it, and either the payment broadcast or the password event consumes it once. Picture upload is a
 * chain: bridge handler, photo menu, camera or picker, cropper, upload, then ImageUploadEvent
 * answering the stored page callback. Page titles decide which top-bar controls show, and onResume
 * reloads the page unless a picture flow just returned.
 */
package com.velteza.smartlife.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.BridgeWebView;
import com.velteza.smartlife.user.BridgeHandler;
import com.velteza.smartlife.user.CallBackFunction;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.PayResult;
import com.velteza.smartlife.user.bean.Product;
import com.velteza.smartlife.user.bean.Shop;
import com.velteza.smartlife.user.dialog.PayPasswordDialog;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.event.PasswordEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.fragment.SearchFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.FileUtils;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.BrowserLayout;
import com.velteza.smartlife.user.view.MySwipeRefreshLayout;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.view.cropview.CropMainActivity;
import com.velteza.smartlife.user.view.cropview.ImageCropper;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

/**
 * Pull-to-refresh is routed here only to stop the spinner; the page itself is not reloaded by a
 * pull.
 */
public class LifeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
    public BridgeWebView webView;
    ImageView backButton;
    TextView titleView;
    public TextView mRightTextView;
    private LinearLayout rootLayout;
    SearchFragment searchFragment;
    public PayPasswordDialog passwordDialog;
    /**
     * Callback of the page that last asked for a picture; a later picture request replaces it, and
     * onEvent(ImageUploadEvent) answers it with the uploaded image.
     */
    CallBackFunction uploadCallback;
    /**
     * Name of the latest camera or crop file: 14 digits from the yyyyMMddHHmmss pattern plus
     * ".jpg".
     */
    String photoName;
    /**
     * Image the cropper starts from: the camera's output file, or the Uri returned by the picker.
     */
    Uri photoUri;
    /**
     * File the cropper writes to; uploadSelectedPhoto reads the image back from here.
     */
    Uri cropUri;

    public ImageView cartImage; // 商店标题栏右侧图标
    /**
     * Payment the page asked for. Its "code" picks the channel, and it is set to null once its
     * outcome is handled, so each request is answered once.
     */
    JSONObject orderJson;
    /**
     * Start address; onBackPressed compares the current address with it to decide when to leave
     * the screen.
     */
    String shopUrl;
    BrowserLayout browserLayout;

    /**
     * Used as the chat request code and also as the result code set when this screen closes from
     * its start or order page.
     */
    int chatRequestCode = 0x1213;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the @BusReceiver methods get PasswordEvent and ImageUploadEvent;
        // onDestroy undoes it.
        Bus.getDefault().register(this);

        /* 在代码中实现布局 */
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        View topView = getLayoutInflater().inflate(R.layout.topbar, rootLayout,false);
        rootLayout.addView(topView);
        browserLayout=new BrowserLayout(this.getApplicationContext());
        browserLayout.setRefresh(this);
        browserLayout.setLayoutParams(layoutParams);
        rootLayout.addView(browserLayout);
        setContentView(rootLayout);
        // The web view lives inside BrowserLayout, so it can only be found after that layout is
        // built.
        webView=(BridgeWebView) browserLayout.findViewById(R.id.webview_life);
        backButton = (ImageView) topView.findViewById(R.id.back);
        cartImage=(ImageView) topView.findViewById(R.id.right_image);
        cartImage.setImageResource(R.mipmap.ic_shopcart);
        // The tag picks the click action in onClickListener: 0 opens the cart, 1 opens the order
        // search; the title handler and onResume switch it.
        cartImage.setTag(0);
        cartImage.setVisibility(View.VISIBLE);
        titleView = (TextView) topView.findViewById(R.id.tool_title);
        titleView.setText("");

        mRightTextView = (TextView) topView.findViewById(R.id.right_text);
        // "清空" deletes the stored cart; the title handler shows it only on the "购物车" page.
        mRightTextView.setText("清空");
        mRightTextView.setOnClickListener(onClickListener);

        // Type "shop" opens one shop's ordering page using the shopId extra and the stored
        // communityId. Any other type opens a shop-type listing using the shoptypeid extra, and
        // there the communityId comes from the intent, not from the stored values.
        if (TextUtils.equals(getIntent().getStringExtra("type"), "shop")) {
            shopUrl = H5ResourceManager.HTML_ROOT_DIR
                    + "html/online_order.html?userId=" + UserPrefs.getInstance().get("memberId")
                    + "&shopId=" + getIntent().getStringExtra("shopId") + "&sessionId=" + UserPrefs.getInstance().get("sessionId")
                    + "&mobile=" + UserPrefs.getInstance().get("mobile") + "&communityId=" + UserPrefs.getInstance().get("communityId");
        } else {
            shopUrl = H5ResourceManager.HTML_ROOT_DIR
                    + "html/shop_type.html?userId=" + UserPrefs.getInstance().get("memberId")
                    + "&shoptypeId=" + getIntent().getStringExtra("shoptypeid") + "&sessionId=" + UserPrefs.getInstance().get("sessionId")
                    + "&mobile=" + UserPrefs.getInstance().get("mobile") + "&communityId=" + getIntent().getStringExtra("communityId");
        }
        webView.loadUrl(shopUrl);
        webView.setWebChromeClient(chromeClient);
        backButton.setOnClickListener(onClickListener);
        cartImage.setOnClickListener(onClickListener);
        // Also registers payReceiver, which onDestroy unregisters.
        registerHandlers();

        // h5 -> native 的调用
        contactSeller();
    }

    // h5 -> native 调用
    public void contactSeller() {
        // Despite the method name, this registers four handlers: chat, cart, cart count and adding
        // a product.
        webView.registerHandler("contact_seller", new BridgeHandler()
        {
            @Override
            public void handler(String data, CallBackFunction function)
            {
                // A call that CommonUtils.isFastClick reports as too soon after the last one is
                // dropped, so repeated taps do not open several chat screens.
                if(!CommonUtils.isFastClick())
                {
                    // The page's JSON supplies the seller's accid, picture and name for the chat
                    // screen.
                    JSONObject mObject = JSON.parseObject(data);
                    Intent mIntent = new Intent(LifeActivity.this, NewChatActivity.class);
                    mIntent.putExtra("contactId", mObject.getString("accid"));
                    mIntent.putExtra("imgPic", mObject.getString("imgpic"));
                    mIntent.putExtra("msgType", "3");
                    mIntent.putExtra("contact_user", mObject.getString("name"));
                    startActivityForResult(mIntent, chatRequestCode);
                }
            }
        });

        webView.registerHandler("toShopCart", new BridgeHandler()
        {
            @Override
            public void handler(String data, CallBackFunction function)
            {
                if(!CommonUtils.isFastClick())
                {
                    Intent intent = new Intent(LifeActivity.this, ShopCartActivity.class);
                    intent.putExtra("communityId", UserPrefs.getInstance().get("communityId"));
                    // onActivityResult has no branch for 0x190, so on return pictureResult stays
                    // false and onResume reloads the page.
                    startActivityForResult(intent, 0x190);
                }
            }
        });

        webView.registerHandler("getNativeShopData", new BridgeHandler()
        {
            @Override
            public void handler(String data, CallBackFunction function) { shopCallback = function;
                // The page gets the stored cart count as a JSON string; the callback is also kept
                // in shopCallback.
                function.onCallBack(CommonUtils.getShopCount().toJSONString());
            }
        });


        // 把购物车信息存到本地
        webView.registerHandler("addProduct", new BridgeHandler()
        {
            // The page sends a "content" object with the shop's fields and a "products" array, and
            // gets "true" or "false" back. A shop with no stored row is stored with all sent
            // products; for a stored shop only the first product in the array is used.
            @Override
            public void handler(String data, CallBackFunction function)
            {
                JSONObject mObject = JSON.parseObject(data);
                // Looks up the stored cart row for this shop id; null means the shop has no cart
                // entry yet.
                Shop shop = CommonUtils.getShop(mObject.getJSONObject("content").getString("shopManageId"));
                if (null == shop)
                {
                    shop = new Shop();
                    shop.time = System.currentTimeMillis();
                    shop.communityId = UserPrefs.getInstance().get("communityId");
                    shop.shopManageAccid = mObject.getJSONObject("content").getString("shopManageAccid");
                    shop.shopManageId = mObject.getJSONObject("content").getString("shopManageId");
                    shop.shopManageImg = mObject.getJSONObject("content").getString("shopManageImg");
                    shop.shopManageName = mObject.getJSONObject("content").getString("shopManageName");
                    shop.products = new ArrayList<Product>();
                    shop.myMobile = UserPrefs.getInstance().get("mobile");
                    List<Product> products = JSON.parseArray(mObject.getJSONObject("content").getString("products"), Product.class);
                    // Each product gets its line price, timestamp, community and shop id before
                    // the insert, since they are not taken from the page's JSON.
                    for(Product p : products){
                        p.price = p.shopProductPrice;
                        p.time = System.currentTimeMillis();
                        p.communityId = UserPrefs.getInstance().get("communityId");
                        p.shopManageId = shop.shopManageId;
                    }
                    shop.products.addAll(products);
                    DatabaseHolder.getDbUtil().insert(shop);
                    function.onCallBack("true");
                }
                else
                {
                    shop.shopManageAccid = mObject.getJSONObject("content").getString("shopManageAccid");
                    shop.shopManageId = mObject.getJSONObject("content").getString("shopManageId");
                    shop.shopManageImg = mObject.getJSONObject("content").getString("shopManageImg");
                    shop.shopManageName = mObject.getJSONObject("content").getString("shopManageName");
                    shop.time = System.currentTimeMillis();
                    ArrayList<Product> arrayList = shop.products;
                    Product product = new Product();
                    product.shopProductId =  mObject.getJSONObject("content").getJSONArray("products").getJSONObject(0).getString("shopProductId");
                    product.shopProductImg =  mObject.getJSONObject("content").getJSONArray("products").getJSONObject(0).getString("shopProductImg");
                    product.shopProductName =  mObject.getJSONObject("content").getJSONArray("products").getJSONObject(0).getString("shopProductName");
                    product.shopProductPrice =  mObject.getJSONObject("content").getJSONArray("products").getJSONObject(0).getString("shopProductPrice");
                    product.price = mObject.getJSONObject("content").getJSONArray("products").getJSONObject(0).getString("shopProductPrice");
                    product.shopProductSum =  mObject.getJSONObject("content").getJSONArray("products").getJSONObject(0).getString("shopProductSum");
                    product.shopManageId = shop.shopManageId;
                    product.myMobile = UserPrefs.getInstance().get("mobile");

                    // Matching relies on Product.equals, as List.contains and indexOf use it; a
                    // match raises the quantity, no match appends the product with its sent
                    // quantity.
                    if(arrayList.contains(product))
                    {
                        Product p = arrayList.get(arrayList.indexOf(product));
                        // Quantity is held as text, so the cap is hit only when the stored value
                        // is exactly "99"; then the page gets "false" and nothing is saved.
                        if (p.shopProductSum.equals("99"))
                        {
                            function.onCallBack("false");
                        }
                        else
                        {
                            function.onCallBack("true");
                            // Quantity goes up by one and the line price is recomputed: unit price
                            // "2.5" with quantity "3" becomes quantity "4" and price 10.0 after
                            // twoDecimal.
                            p.shopProductSum = "" + (Integer.parseInt(arrayList.get(arrayList.indexOf(product)).shopProductSum) + 1);
                            p.price = String.valueOf(CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(p.shopProductPrice) * Double.valueOf(p.shopProductSum))));
                            p.id =  arrayList.get(arrayList.indexOf(product)).id;
                            p.time = System.currentTimeMillis();
                            p.communityId = UserPrefs.getInstance().get("communityId");
                            DatabaseHolder.getDbUtil().save(shop);
                        }
                    }
                    else
                    {
                        function.onCallBack("true");
                        product.time = System.currentTimeMillis();
                        product.communityId = UserPrefs.getInstance().get("communityId");
                        arrayList.add(product);
                        shop.products = arrayList;
                        DatabaseHolder.getDbUtil().save(shop);
                    }
                }
                // The cart icon switches to its marked version after every addProduct call,
                // including a refused one.
                cartImage.setImageResource(R.mipmap.ic_shopcart_toast);
            }
        });
    }

    CallBackFunction shopCallback;
    boolean pictureResult;

    @Override
    protected void onResume() {
        super.onResume();
        // The query matches the same mobile and community pair that the "清空" action deletes by, so
        // the icon shows a mark only while this user has cart rows in this community.
        QueryBuilder<Shop> queryBuilder = new QueryBuilder<>(Shop.class);
        queryBuilder.whereEquals("myMobile", UserPrefs.getInstance().get("mobile")).whereAppendAnd()
                .whereEquals("communityId", UserPrefs.getInstance().get("communityId"));
        if (DatabaseHolder.getDbUtil().query(queryBuilder).size() > 0)
        {
                cartImage.setImageResource(R.mipmap.ic_shopcart_toast);
        } else
                cartImage.setImageResource(R.mipmap.ic_shopcart);
        // The tag goes back to 0 so the icon opens the cart again even if the last page was the
        // order list.
        cartImage.setTag(0);
        // The 评论 page, and any page returning from the camera, picker or cropper, is not
        // reloaded on resume; a reload would reset the page that the upload result is sent back to.
        if (!titleView.getText().toString().trim().equals("评论") && !pictureResult) {
            webView.reload();
        }
        // The flag covers only one resume; the next resume reloads as usual.
        pictureResult = false;
    }

    /**
     * cash is passed on to the dialog. The server check decides the dialog form: success shows the
     * password-entry views, error code "9006" shows the set-password views. With any other reply
     * the dialog is not shown, but the input setup below still runs.
     */
    public void showPasswordView(final boolean cash) {
        passwordDialog = new PayPasswordDialog(this);
        passwordDialog.setCancelable(true);
        passwordDialog.setCash(cash);
        passwordDialog.setCanceledOnTouchOutside(false);
        ArrayMap<String,String> parame = SmartApplication.params;
        parame.put("id",UserPrefs.getInstance().get("id"));
        parame.put("methodName","payPwdIsSet");
        HttpClient.http(parame, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("success")){
                    passwordDialog.initValidateViews();
                    passwordDialog.show();
                }else if (TextUtils.equals(jsonObject.getString("errorCode"),"9006")){
                    passwordDialog.initSetViews();
                    passwordDialog.show();
                }
                // Limits the password field to digits and lets it take focus so the delayed
                // keyboard request has a target.
                passwordDialog.passwordView.inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                passwordDialog.passwordView.inputView.setFocusableInTouchMode(true);
                // The keyboard is requested 500 ms later on the main thread, giving the dialog time
                // to appear and take focus first.
                MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodUtils.showSoftInput(passwordDialog.passwordView.inputView);
                    }
                },500L);
            }
        });
    }

    /**
     * One listener serves every top-bar control and the password dialog's close buttons, and
     * switches on the view id.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                case R.id.backseek:
                    if (!CommonUtils.isFastClick()) {
                        // On the order page the button closes the screen at once and sets no
                        // result; from other pages it uses onBackPressed, which first lets the
                        // page step back.
                        if (webView.getUrl().contains("html/order.html")) {
                            finish();
                        } else {
                            onBackPressed();
                        }
                    }
                    break;
                case R.id.right_image:

                    int tag = (int)v.getTag();
                    if(tag==0){
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "life");
                        Intent intent = new Intent(LifeActivity.this, ShopCartActivity.class);
                        intent.putExtra("communityId", UserPrefs.getInstance().get("communityId"));
                        startActivityForResult(intent, 0x190);
                    }else if(tag==1){//全部订单搜索框
                        // The search fragment covers the whole window content; backSeek removes it
                        // again.
                        fragmentManager.beginTransaction()
                                .add(Window.ID_ANDROID_CONTENT,searchFragment=new SearchFragment()).commitAllowingStateLoss();
                    }
                    break;
                case R.id.cancel_tv:
                    backSeek();
                    break;
                case R.id.right_text:
                    // Deletes the cart rows of the current community and mobile only, then reloads
                    // so the page shows the empty cart.
                    DatabaseHolder.getDbUtil().delete(new WhereBuilder(Shop.class).where("communityId = ? ", new Object[]{UserPrefs.getInstance().get("communityId")})
                            .and("myMobile = ? ", new Object[]{UserPrefs.getInstance().get("mobile")}));
                    cartImage.setImageResource(R.mipmap.ic_shopcart);
                    webView.reload();
                    break;
                case R.id.return_back:
                case R.id.tv_iKnow:
                    // Precondition: showPasswordView has created passwordDialog; the keyboard is
                    // hidden before the dialog is dismissed.
                    InputMethodUtils.hideSoftInput(passwordDialog.passwordView.inputView);
                    passwordDialog.passwordView.inputView.setFocusableInTouchMode(false);
                    passwordDialog.dismiss();
                    break;
            }
        }
    };
    /**
     * The page title drives the top bar: it sets the title text and shows or hides the back
     * button, the "清空" text and the cart icon.
     */
    WebChromeClient chromeClient = new WebChromeClient(){
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title containing "?userId" is the page address rather than a page title, so it
            // changes nothing.
            if (title.contains("?userId")) { return; }
            // Empty titles and titles containing "htm" leave the title text unchanged, while the
            // visibility rules below still apply.
            if (!TextUtils.isEmpty(title) && !title.contains("htm")) {
                titleView.setText(title);
            }
            if (TextUtils.equals(title, "购物车")) {
                backButton.setVisibility(View.VISIBLE);
                mRightTextView.setVisibility(View.VISIBLE);
                cartImage.setVisibility(View.GONE);
            } else if (TextUtils.equals(title, "支付成功")) {
                backButton.setVisibility(View.GONE);
                mRightTextView.setVisibility(View.GONE);
                cartImage.setTag(0);
                cartImage.setVisibility(View.GONE);
            } else if (TextUtils.equals(title, "全部订单")) {
                cartImage.setVisibility(View.VISIBLE);
                cartImage.setTag(1);
                cartImage.setImageResource(R.mipmap.search);
            } else if (TextUtils.equals(title, "支付方式")) {
                cartImage.setVisibility(View.GONE);
            }else if (TextUtils.equals(title, "填写订单")) {
                cartImage.setVisibility(View.GONE);
                mRightTextView.setVisibility(View.GONE);
            }else if (TextUtils.equals(title, "评论")||TextUtils.equals(title, "选择地址")||TextUtils.equals(title, "添加地址")) {
                cartImage.setVisibility(View.GONE);
                mRightTextView.setVisibility(View.GONE);
            }
             else {
                // Any other title restores the default bar: back button and cart icon shown, "清空"
                // hidden.
                backButton.setVisibility(View.VISIBLE);
                mRightTextView.setVisibility(View.GONE);
                cartImage.setVisibility(View.VISIBLE);

            }
        }
    };
    @Override
    public void onDestroy() {
        // The bus and the payment receiver are released before the web view is destroyed, so no
        // late event or broadcast calls into a destroyed view.
        Bus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(SmartApplication.application).unregisterReceiver(payReceiver);
        shopUrl = null;
        rootLayout.removeView(webView);
        rootLayout.removeAllViews();
        photoName = null;
        photoName = null;
        cropUri=null;
        onClickListener=null;
        // The web view is paused and its child views removed before destroy().
        webView.onPause();
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * 下拉刷新时直接结束刷新状态
     */
    @Override
    public void onRefresh() {
        MySwipeRefreshLayout refresh_layout=(MySwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout);
        refresh_layout.setRefreshing(false);
    }

    /**
     * The outcome of a WeChat or Alipay payment that this screen's page started (the broadcasts that
     * MyOrderActivity's actionReceiver takes); a paid order is told to the page.
     */
    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is pending, or the pending payment uses the balance, which
            // onEvent(PasswordEvent) handles instead.
            if (orderJson == null || TextUtils.equals(orderJson.getString("code"), "yue")) return;
            orderJson = null;
            // The "lifeActivity" action or status "9000" counts as paid and tells the page through
            // "pay_success" with the point extra; "8000" shows the "confirming" toast, and
            // anything else, including "wxPay_error" without "9000", shows failure.
            String status = new PayResult(intent.getStringExtra("data")).getResultStatus();
            if (TextUtils.equals(intent.getAction(), "lifeActivity") || TextUtils.equals(status, "9000")) {
                ToastUtils.showToast("支付成功");
                webView.callHandler("pay_success", intent.getStringExtra("point"), null);
            } else {
                ToastUtils.showToast(TextUtils.equals(status, "8000") ? "支付结果确认中" : "支付失败");
            }
        }
    };

    void registerHandlers() {
        // The filter takes the "paySuccess", "lifeActivity" and "wxPay_error" actions, all sent
        // through the local broadcast manager.
        IntentFilter payFilter = new IntentFilter("paySuccess");
        payFilter.addAction("lifeActivity");
        payFilter.addAction("wxPay_error");
        LocalBroadcastManager.getInstance(SmartApplication.application).registerReceiver(payReceiver, payFilter);
        webView.registerHandler("pay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // orderJson is stored before dispatch so the receiver or the password event can
                // match the outcome to this request. "alipay" and WeChat go through CommonUtils;
                // "yue" opens the password dialog in cash mode.
                orderJson = JSON.parseObject(data);
                if (TextUtils.equals(orderJson.getString("code"), "alipay")) {
                    CommonUtils.getPayExtraZFB(orderJson.getString("orderNo"));
                } else if (TextUtils.equals(orderJson.getString("code"), "yue")) {
                    showPasswordView(true);
                } else if (!SmartApplication.api.isWXAppInstalled()) {
                    ToastUtils.showToast("请先安装微信");
                } else {
                    CommonUtils.getPayExtra(orderJson.getString("orderNo"));
                }
            }
        });
        webView.registerHandler("toindex", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                finish();
            }
        });
        // One handler serves both the review page and the refund form; the latest caller's
        // callback wins.
        BridgeHandler pictureHandler = new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                uploadCallback = function;
                showMenuWindow();
            }
        };
        webView.registerHandler("updateEvaludatePic", pictureHandler);
        // The order page's refund form (orders from a shop's page) asks for its picture as the review form does.
        webView.registerHandler("AndroidUpdateComplaintPic", pictureHandler);

        webView.registerHandler("shopcart_status", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject mObject = JSON.parseObject(data);
                // Only type "1" marks the cart icon; other types change nothing.
                if (TextUtils.equals(mObject.getString("type"), "1")) {
                    cartImage.setImageResource(R.mipmap.ic_shopcart_toast);
                }
            }
        });

        webView.registerHandler("clickSmallToBig", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                ArrayList<String> img = new ArrayList<>();
                JSONObject jsonObject = JSON.parseObject(data);
                // picUrlArr holds the image list and picIndex the start position as a string, for
                // example "2" opens the third image; a non-numeric index makes parseInt throw.
                img.addAll(JSON.parseArray(jsonObject.getString("picUrlArr"), String.class));
                Intent intent = new Intent(LifeActivity.this, PreviewImgActivity.class);
                intent.putExtra("index",Integer.parseInt(jsonObject.getString("picIndex")));
                intent.putExtra("data",img);
                startActivity(intent);
            }
        });
    }

    @BusReceiver
    public void onEvent(PasswordEvent passwordEvent) {
        // Only a balance payment that this activity's page asked for.
        if (orderJson == null || !TextUtils.equals(orderJson.getString("code"), "yue")) return;
        // A copy is used, so the shared SmartApplication.params map is not changed by these
        // fields.
        ArrayMap<String,String> par = new ArrayMap<>(SmartApplication.params);
        par.put("methodName","payByAccountFund");
        par.put("password",passwordEvent.str);
        par.put("sessionid",UserPrefs.getInstance().get("sessionId"));
        // The amount is the order's "sf_money" and the order number its "orderNo".
        par.put("pay",orderJson.getString("sf_money"));
        par.put("no",orderJson.getString("orderNo"));
        // Cleared before the request, so a second PasswordEvent for the same order is ignored.
        orderJson = null;
        par.put("memberId", UserPrefs.getInstance().get("id"));
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("success")){
                    // On success the page gets "pay_success" with the stored point value; on
                    // failure the server's msg is shown.
                    webView.callHandler("pay_success",UserPrefs.getInstance().get("point"),null);
                }else {
                    ToastUtils.showToast(jsonObject.getString("msg"));
                }
            }
        });
    }

    /**
     * 弹出菜单
     */
    void showMenuWindow() {
        // Taking a photo goes through takePhoto; picking goes through the application's
        // selectPhoto, and onActivityResult treats request code 222 as a picked image.
        PhotoPopupWindow menuWindow = new PhotoPopupWindow(this, new PhotoPopupWindow.PhotoActionListener() {
            @Override
            public void onTakePhoto() {
                takePhoto();
            }

            @Override
            public void onPickPhoto() {
                SmartApplication.application.selectPhoto();
            }
        });
        //显示窗口
        menuWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); //设置layout在PopupWindow中显示的位置
        menuWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes to the images folder under external storage, created if missing, and the
        // camera writes to photoUri so onActivityResult can crop that file.
        photoName= DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA))+ ".jpg";
        File dirpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/images/");
        if (!dirpath.exists()) dirpath.mkdirs();// 检测目录是否存在
        File file = new File(dirpath, photoName);
        photoUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Request code 0x6F makes onActivityResult pass the new photo to cutPhoto.
        startActivityForResult(intent, 0x6F);
    }

    public void cutPhoto() {
        // A fresh name is taken so the crop result is a separate file in FileUtils.DIR.
        photoName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA))+ ".jpg";
        File cache = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cache = new File(FileUtils.DIR,photoName);
        cropUri = Uri.fromFile(cache);
        // The cropper makes a circular 400 by 400 image from photoUri into cropUri;
        // onActivityResult uploads it when the crop request code returns.
        ImageCropper crop= ImageCropper.of(photoUri, cropUri);
        crop.asCircle();
        crop.withOutputSize(400,400);
        crop.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The flag is set for camera, picker and crop returns whatever the result code, so a
        // cancelled pick also skips the reload in onResume.
        pictureResult = requestCode == 0x6F || requestCode == 222 || requestCode == CropMainActivity.CUT_RESULT;

        if (resultCode == RESULT_OK) {
            if (requestCode == 0x6F) {
                cutPhoto();
            } else if (requestCode == 222) {
                // The picker's Uri becomes the crop source, as the camera file does in the branch
                // above.
                photoUri = intent.getData();
                cutPhoto();
            }else if(requestCode==300){
                finish();
            }

            // CUT_RESULT is handled as the crop result. It uploads the image at cropUri.
            if(requestCode == CropMainActivity.CUT_RESULT && resultCode == RESULT_OK){
                uploadSelectedPhoto();
            }
        }
    }
    @BusReceiver
    public void onEvent(ImageUploadEvent uploadImg) {
        // Closes the loading dialog opened by uploadSelectedPhoto and passes the uploaded image to
        // the page that asked; with no stored callback only the dialog is closed.
        cancelLoadingDialog();
        if(uploadCallback!=null)
            uploadCallback.onCallBack(uploadImg.img);
    }
    void uploadSelectedPhoto(){
        // The loading dialog stays up until ImageUploadEvent arrives. If the cropped image cannot
        // be read, the dialog closes and the page gets no answer.
        showLoadingDialog(true);
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cropUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            ImageUploader.uploadImage(FileUtils.getBitmapByte(bitmap));
        } else {
            cancelLoadingDialog();
        }
    }
    public void backSeek() {
        // Precondition: searchFragment was created through the tag-1 icon. The keyboard is hidden
        // first and the fragment removed 500 ms later on the main thread.
        InputMethodUtils.hideSoftInput(searchFragment.seek_et);
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //remove fragment
                fragmentManager.beginTransaction()
                        .remove(searchFragment)
                        .commitAllowingStateLoss();
            }
        }, 500L);
    }
    @Override
    public void onBackPressed() {
        // An open search fragment handles back first.
        if (searchFragment!=null&&searchFragment.isVisible())
            searchFragment.back();
        else{
            String mUrl = webView.getUrl();
            // Leaving from the start page: if shopUrl is online_order.html and the current address
            // is also online_order.html, the screen sets chatRequestCode as result and finishes;
            // shop_type.html pairs the same way.
            if ((shopUrl.contains("html/shop_type.html") && mUrl.contains("html/shop_type.html")) ||
                (shopUrl.contains("html/online_order.html") && mUrl.contains("html/online_order.html"))) {
                setResult(chatRequestCode);
                finish();
            }
            else if (mUrl.contains("html/order.html")) {
                setResult(chatRequestCode);
                finish();
            }
            else if (mUrl.contains("html/shop_cart.html")) {
                // On the cart page and on any other inner page, back is handed to the page through
                // "jumpLink", and the method returns so the activity stays open.
                webView.callHandler("jumpLink", "jumpLink", null);
                return;
            }
            else {
                webView.callHandler("jumpLink", "jumpLink", null);
                // When opened with a shoptypeid and not on a comment page, the title is reset to
                // "店铺类型" as the page steps back.
                if (!TextUtils.isEmpty(getIntent().getStringExtra("shoptypeid")) && !mUrl.contains("comment")) {
                    titleView.setText("店铺类型");
                }
                return;
            }
            // Reached only in the two finishing branches above.
            super.onBackPressed();
        }
    }
}
