/*
 * Hosts the order web page in a bridge-enabled WebView under a native top bar, and connects the
 * page's bridge calls to native photo capture, chat, payment and navigation. onCreate builds the
 * layout in code and loads order.html with the user's stored ids and token as query parameters. It
 * then registers the bridge handlers and a local broadcast receiver for payment results. A photo
 * request stores the page's callback in mCallBack; onResume uploads the chosen image on an
 * executor thread, and onEvent hands the uploaded image back through that callback. Titles
 * reported to the chrome client drive the visibility of the back and search buttons and what the
 * back key does.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.BridgeWebView;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.BridgeHandler;
import com.velteza.smartlife.user.bean.PayResult;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.CallBackFunction;
import com.velteza.smartlife.user.ui.fragment.SearchFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.BrowserLayout;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements OnRefreshListener so that BrowserLayout's pull-to-refresh gesture ends up in
 * onRefresh.
 */
public class MyOrderActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    LinearLayout rootLayout;
    TextView titleView;
    BrowserLayout browserLayout;

    String orderUrl;

    String photoFileName;
    /**
     * Set either to the camera output file before capture starts or to the data URI of a
     * request-222 result; a non-null value on resume starts an upload, and uploadTask clears it.
     */
    Uri photoUri;
    /**
     * Volatile because uploadTask writes it on an executor thread while onResume reads it on the
     * main thread; it stops a second resume from starting a parallel upload.
     */
    private volatile boolean uploading;

    SearchFragment searchFragment;

    ImageView searchImage;
    private ImageView backImage;

    public BridgeWebView webView;
    /**
     * Holds the callback of the latest photo bridge call; each new request overwrites it, so an
     * upload result goes only to the most recent request.
     */
    public CallBackFunction mCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEvent receive ImageUploadEvent; onDestroy unregisters.
        Bus.getDefault().register(this);

        LinearLayout.LayoutParams machParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);

        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(machParam);
        // The top bar sits above the browser.
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout topView = (RelativeLayout) getLayoutInflater().inflate(R.layout.topbar, rootLayout, false);
        rootLayout.addView(topView);

        searchImage = (ImageView) topView.findViewById(R.id.right_image);
        searchImage.setImageResource(R.mipmap.search);
        searchImage.setVisibility(View.VISIBLE);
        searchImage.setOnClickListener(onClickListener);

        browserLayout = new BrowserLayout(this.getApplicationContext());
        browserLayout.setLayoutParams(machParam);
        rootLayout.addView(browserLayout);

        webView = (BridgeWebView) browserLayout.findViewById(R.id.webview_life);
        // Makes this activity the refresh listener, so swipes reach onRefresh.
        browserLayout.setRefresh(this);
        setContentView(rootLayout);

        backImage = (ImageView) rootLayout.findViewById(R.id.back);
        titleView = (TextView) rootLayout.findViewById(R.id.tool_title);
        // Kept in a field so that onBackPressed can load the list page again from the "支付成功" page.
        orderUrl = H5ResourceManager.HTML_ROOT_DIR + "html/order.html?userId=" + UserPrefs.getInstance().get("memberId")
                + "&mobile=" + UserPrefs.getInstance().get("mobile") + "&appkey=" + UserPrefs.getInstance().get("appkey")
                + "&accessToken=" + UserPrefs.getInstance().get("accessToken") + "&communityId=" + UserPrefs.getInstance().get("communityId");
        webView.loadUrl(orderUrl);
        // Must run after webView has been looked up, because registerHandlers calls
        // registerHandler on it.
        registerHandlers();
        backImage.setOnClickListener(onClickListener);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * For "lifeActivity", and for a "paySuccess" result with status "9000", it calls the page's
     * pay_success handler with the "point" extra after 400 ms. The call goes to the search
     * fragment's web view when that fragment is visible, otherwise to the main one. "8000" only
     * shows a pending toast, and any other status calls pay_success on the main web view and shows
     * a failure toast.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "lifeActivity")){
                browserLayout.mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (searchFragment != null && searchFragment.isVisible()) {
                            searchFragment.browserLayout.mWebView.callHandler("pay_success", intent.getStringExtra("point"), null);
                        } else {
                            browserLayout.mWebView.callHandler("pay_success", intent.getStringExtra("point"), null);
                        }
                    }
                }, 400);
            }else if (TextUtils.equals(intent.getAction(), "paySuccess")){
                PayResult payResult = new PayResult(intent.getStringExtra("data"));
                if (TextUtils.equals(payResult.getResultStatus(), "9000")){
                    ToastUtils.showToast("支付成功");
                    browserLayout.mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (searchFragment != null && searchFragment.isVisible()) {
                                searchFragment.browserLayout.mWebView.callHandler("pay_success", intent.getStringExtra("point"), null);
                            } else {
                                browserLayout.mWebView.callHandler("pay_success", intent.getStringExtra("point"), null);
                            }
                        }
                    }, 400);
                }else if (TextUtils.equals(payResult.getResultStatus(), "8000")){
                    ToastUtils.showToast("支付结果确认中");
                }else{
                    browserLayout.mWebView.callHandler("pay_success", intent.getStringExtra("point"), null);
                    ToastUtils.showToast("支付失败");
                }
            }else if (TextUtils.equals(intent.getAction(), "wxPay_error")){
                cancelLoadingDialog();
            }
            // Runs for every action received, so the loading dialog opened by the pay handler
            // closes whatever the outcome.
            cancelLoadingDialog();
        }
    };

    /**
     * Registers the receiver on the application-level LocalBroadcastManager, which is the same
     * instance onDestroy unregisters from, and the five named handlers the page can call.
     */
    void registerHandlers() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lifeActivity");
        intentFilter.addAction("paySuccess");
        intentFilter.addAction("wxPay_error");
        LocalBroadcastManager.getInstance(SmartApplication.application).registerReceiver(actionReceiver, intentFilter);

        // 投诉上传图片详情
        webView.registerHandler("AndroidUpdateComplaintPic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Both photo handlers ignore data; the stored function later receives the uploaded
                // image in onEvent.
                mCallBack = function;
                getPhoto();
            }
        });
        // 评价上传图片
        webView.registerHandler("updateEvaludatePic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mCallBack = function;
                getPhoto();
            }
        });
        // 联系供应商
        webView.registerHandler("contact_seller", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The call is skipped while CommonUtils.isFastClick() is true; otherwise the
                // accid, imgpic and name fields become chat extras, with msgType fixed at "3".
                if (!CommonUtils.isFastClick()) {
                    JSONObject mObject = JSON.parseObject(data);
                    Intent mIntent = new Intent(MyOrderActivity.this, NewChatActivity.class);
                    mIntent.putExtra("contactId", mObject.getString("accid"));//通讯id
                    mIntent.putExtra("imgPic", mObject.getString("imgpic"));
                    mIntent.putExtra("msgType", "3");
                    mIntent.putExtra("contact_user", mObject.getString("name"));
                    startActivity(mIntent);
                }
            }
        });
        // 返回首页
        webView.registerHandler("toindex", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Finishes with result code 2000 for the launching activity to act on.
                setResult(2000);
                finish();
            }
        });
        webView.registerHandler("pay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // A code of "alipay" requests payment data for orderNo via getPayExtraZFB. Any
                // other code uses getPayExtra, but only if isWXAppInstalled() is true; otherwise
                // no dialog is shown. The result later arrives at actionReceiver as a broadcast.
                JSONObject jsonObject = JSON.parseObject(data);
                if (TextUtils.equals(jsonObject.getString("code"), "alipay")){
                    showLoadingDialog(true);
                    CommonUtils.getPayExtraZFB(jsonObject.getString("orderNo"));
                }else{
                    if (!SmartApplication.api.isWXAppInstalled()){
                        ToastUtils.showToast("请先安装微信");
                    }else{
                        showLoadingDialog(true);
                        CommonUtils.getPayExtra(jsonObject.getString("orderNo"));
                    }
                }
            }
        });
    }

    /**
     * Shows a bottom popup; taking a photo goes to takePhoto, and picking one goes to
     * SmartApplication.application.selectPhoto().
     */
    public void getPhoto() {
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
        menuWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        menuWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name has the form yyyyMMddHHmmss.jpg under an "images" folder on external
        // storage.
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File dirpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "images/");
        if (!dirpath.exists()) {
            dirpath.mkdirs();
        }
        File file = new File(dirpath, photoFileName);
        Uri uri = Uri.fromFile(file);
        // Stored before launch because onActivityResult reads a URI only for request code 222;
        // when the camera returns, onResume uploads from this file.
        photoUri = uri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful request-222 result replaces photoUri; the camera request, 111, relies
        // on the URI set in takePhoto.
        if (resultCode == RESULT_OK && requestCode == 222) {
            photoUri = intent.getData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming is what triggers the upload after either photo flow returns; the null check
        // together with the flag starts at most one task at a time.
        if (photoUri != null && !uploading) {
            uploading = true;
            showLoadingDialog(true);
            SmartApplication.executorService.execute(uploadTask);
        }
    }

    /**
     * Decodes the file scaled through getZoomBitmap with 1000, and falls back to getBitmapFromUri
     * when that returns null. It then compresses with 600 and the rotation from readPictureDegree,
     * and skips the upload when the compressed bytes are null.
     */
    Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            Bitmap temp = CommonUtils.getZoomBitmap(photoUri.getPath(), 1000);
            if (temp == null) {
                temp = CommonUtils.getBitmapFromUri(photoUri);
            }
            int jiaodu = CommonUtils.readPictureDegree(photoUri.getPath());
            byte[] bytes = CommonUtils.compressBitmap(temp, 600, jiaodu);
            if (bytes != null) {
                ImageUploader.uploadImage(bytes);
            }
            cancelLoadingDialog();
            // photoUri is cleared before the flag is released, so a resume in between cannot start
            // a task on a stale or null URI.
            photoUri = null;
            uploading = false;
        }
    };

    @BusReceiver
    public void onEvent(ImageUploadEvent uploadImg) {
        // Passes img to the stored page callback; if no photo request was ever made, it only
        // closes the dialog.
        cancelLoadingDialog();
        if (mCallBack != null) {
            mCallBack.onCallBack(uploadImg.img);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog while the camera or gallery is in front; onResume opens it again if an
        // upload starts.
        cancelLoadingDialog();
    }

    /**
     * Requires searchFragment to be non-null. It hides the keyboard first and removes the fragment
     * 500 ms later on the main handler.
     */
    public void backSeek() {
        InputMethodUtils.hideSoftInput(searchFragment.seek_et);
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragmentManager.beginTransaction().remove(searchFragment).commit();
            }
        }, 500);
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                case R.id.backseek:
                    onBackPressed();
                    break;
                case R.id.right_image:
                    // Each tap creates a new SearchFragment over android.R.id.content and replaces
                    // the stored reference.
                    fragmentManager.beginTransaction().add(android.R.id.content, searchFragment = new SearchFragment()).commit();
                    break;
                case R.id.cancel_tv:
                    // Cancelling search also reloads the main page so it shows fresh data.
                    backSeek();
                    if (webView != null)
                        webView.reload();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // On the complaint-finished page, the page's jumpLink handler decides where to go instead
        // of the activity.
        if (TextUtils.equals(titleView.getText().toString().trim(), "投诉完成")) {
            webView.callHandler("jumpLink", "jumpLink", null);
        } else if (searchFragment != null && searchFragment.isVisible()) {
            if (TextUtils.equals(searchFragment.web_title, "支付成功")) {
                backSeek();
            }
            searchFragment.back();
        } else {
            // Only the order list URL finishes the activity. The payment-success page reloads
            // orderUrl, and any other page resets the title and search icon and asks the page to
            // jumpLink.
            if (webView.getUrl().contains("html/order.html")) {
                finish();
                super.onBackPressed();
            } else {
                if (TextUtils.equals(titleView.getText().toString().trim(), "支付成功")) {
                    webView.loadUrl(orderUrl);
                } else {
                    titleView.setText("全部订单");
                    searchImage.setVisibility(View.VISIBLE);
                    webView.callHandler("jumpLink", "jumpLink", null);
                }
            }
        }
    }

    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Only titles that CommonUtils.isChinese accepts replace the bar title; for the rest,
            // the title and buttons stay as they were.
            if (CommonUtils.isChinese(title)) {
                titleView.setText(title);

                // "支付成功" and "申请退货" hide both buttons, "全部订单" shows both, and the remaining listed
                // titles hide only search.
                if (TextUtils.equals(title, "支付成功")) {
                    backImage.setVisibility(View.GONE);
                    searchImage.setVisibility(View.GONE);
                } else if (TextUtils.equals(title, "申请退货")) {
                    backImage.setVisibility(View.GONE);
                    searchImage.setVisibility(View.GONE);
                } else if (TextUtils.equals(title, "全部订单")) {
                    searchImage.setVisibility(View.VISIBLE);
                    backImage.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(title, "商品评论")) {
                    searchImage.setVisibility(View.GONE);
                } else if (TextUtils.equals(title, "申请投诉")
                        || TextUtils.equals(title, "投诉完成")
                        || TextUtils.equals(title, "详情")
                        || TextUtils.equals(title, "获得新积分")
                        || TextUtils.equals(title, "支付方式")) {
                    searchImage.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver and bus are released first so that no broadcast or event reaches this
        // instance during teardown; after that the web view is detached, paused, emptied and
        // destroyed.
        LocalBroadcastManager.getInstance(SmartApplication.application).unregisterReceiver(actionReceiver);
        Bus.getDefault().unregister(this);
        searchFragment = null;
        rootLayout.removeView(browserLayout);
        rootLayout.removeView(webView);
        webView.onPause();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        rootLayout.removeAllViews();
        rootLayout = null;
    }

    @Override
    public void onRefresh() {
        // Both branches stop the spinner, but the page reloads only when the title is neither
        // "商品评论" nor "申请投诉"; on those two pages a pull does nothing else.
        if (!titleView.getText().toString().equals("商品评论") && !titleView.getText().toString().equals("申请投诉")) {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout);
            refreshLayout.setRefreshing(false);
            webView.reload();
        } else {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout);
            refreshLayout.setRefreshing(false);
        }
    }
}
