/*
 * Shows a paged list of order-status messages between the current buyer and one seller, and opens
 * an order's details as a web page in a fragment laid over the list. Pages are fetched by
 * onContentChanged, which is called by setContentView, pull-to-refresh, load-more and closing the
 * details. lastId is the paging cursor, and pageNum only decides whether a page replaces or
 * extends the list. Local payment broadcasts forward a pay_success call to whichever web fragment
 * is visible. A camera or gallery photo is uploaded on resume, and the upload event hands the
 * image to mCallBack. Back presses unwind the details fragment, then the search fragment, and
 * finally update the home screen's recent list before leaving.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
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
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.CallBackFunction;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.OrderStateAdapter;
import com.velteza.smartlife.user.bean.PayResult;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.fragment.OrderShowFragment;
import com.velteza.smartlife.user.ui.fragment.SearchFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import rx.functions.Action1;

/**
 * 订单状态消息列表
 */
public class OrderStateActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    RecyclerView orderRecyclerView;
    OrderStateAdapter adapter;
    OrderShowFragment webFragment;
    SwipeRefreshLayout refreshLayout;
    /**
     * Paging cursor: the id of the last message loaded, sent as sortId. It is null on the very
     * first load and is reset to an empty string on refresh or when the details close.
     */
    String lastId;
    /**
     * 0 means the next response replaces the list, and any larger value means it is appended. Only
     * load-more increments it; refresh and closing the details reset it to 0.
     */
    int pageNum = 0;
    /**
     * Set in onContentChanged to the first HomeActivity found among the application's activities.
     * onBackPressed reads it before the screen closes.
     */
    HomeActivity home;
    SearchFragment searchFragment;
    /**
     * Conversation entry from the launching intent. Its sellAccid picks the seller, and its accid
     * is matched against the home screen's recent list on exit.
     */
    RecentBean recentBean;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate, so neither the receiver nor the bus keeps
        // calling into a destroyed activity.
        LocalBroadcastManager.getInstance(SmartApplication.application).unregisterReceiver(receiver);
        Bus.getDefault().unregister(this);
    }

    /**
     * Bus handler for a finished image upload. It closes the dialog opened in onResume and passes
     * the image to mCallBack when one is set.
     */
    @BusReceiver
    public void onEvent(ImageUploadEvent uploadImg) {
        cancelLoadingDialog();
        if (mCallBack != null)
            mCallBack.onCallBack(uploadImg.img);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bus.getDefault().register(this);
        // The receiver below handles these three local actions: lifeActivity, paySuccess and
        // wxPay_error.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lifeActivity");
        intentFilter.addAction("paySuccess");
        intentFilter.addAction("wxPay_error");
        LocalBroadcastManager.getInstance(SmartApplication.application).registerReceiver(receiver, intentFilter);
        // setContentView triggers onContentChanged, which starts the first page request before the
        // views below are assigned. The response handler therefore needs refreshLayout and
        // orderRecyclerView to be set by the time it runs.
        setContentView(R.layout.activity_orderstate);
        findViewById(R.id.back).setOnClickListener(onClickListener);
        orderRecyclerView = (RecyclerView) findViewById(R.id.urv_property);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        orderRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        refreshLayout.setProgressViewOffset(false, 0, 10);
        refreshLayout.setOnRefreshListener(this);
        // Shows the spinner for that first request; the response handler turns it off.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.back || view.getId() == R.id.backseek) {
                onBackPressed();
            } else if (view.getId() == R.id.right_image) {//点击搜索
                // The search fragment is added on top and the details fragment is only hidden, not
                // removed, so backSeek can show it again.
                fragmentManager.beginTransaction()
                        .add(android.R.id.content, searchFragment = new SearchFragment())
                        .hide(webFragment).commit();
            } else if (view.getId() == R.id.cancel_tv) {//取消搜索
                backSeek();
            } else {//点击订单后 打开详情面板
                // Order rows carry their JSON item as the view tag. The item's orderId, together
                // with the stored memberId, appkey, accessToken and communityId, becomes the query
                // string of the local order details page.
                JSONObject jsonObject = (JSONObject) view.getTag();
                webFragment = new OrderShowFragment();
                Bundle bundle = new Bundle();
                bundle.putString("link", TextUtils.concat(H5ResourceManager.HTML_ROOT_DIR + "html/order_details_notice.html?userId=",
                        UserPrefs.getInstance().get("memberId"), "&orderId=", jsonObject.getString("orderId")).toString()
                        + "&appkey=" + UserPrefs.getInstance().get("appkey")
                        + "&accessToken=" + UserPrefs.getInstance().get("accessToken")
                        + "&communityId=" + UserPrefs.getInstance().get("communityId"));
                webFragment.setArguments(bundle);
                // commitAllowingStateLoss lets the fragment be added even if the activity's state
                // has already been saved.
                fragmentManager.beginTransaction().add(android.R.id.content, webFragment).commitAllowingStateLoss();
            }
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // pay_success is sent to the details web view if that is visible, otherwise to the
            // search web view. If neither is visible, only the dialog is closed.
            if (TextUtils.equals(intent.getAction(), "lifeActivity")) {
                if (webFragment != null && webFragment.isVisible())
                    webFragment.browserLayout.mWebView.callHandler("pay_success", UserPrefs.getInstance().get("point"), null);//回调h5
                else if (searchFragment != null && searchFragment.isVisible())
                    searchFragment.browserLayout.mWebView.callHandler("pay_success", UserPrefs.getInstance().get("point"), null);
                cancelLoadingDialog();
            } else if (TextUtils.equals(intent.getAction(), "paySuccess")) {
                PayResult payResult = new PayResult(intent.getStringExtra("data"));
                // Status "9000" is the success branch: a toast is shown and the web page is
                // notified 3 seconds later through a post on the list view. "8000" and every other
                // status only show a toast. All outcomes close the loading dialog.
                if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                    ToastUtils.showToast("支付成功");
                    orderRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webFragment != null && webFragment.isVisible())
                                webFragment.browserLayout.mWebView.callHandler("pay_success", UserPrefs.getInstance().get("point"), null);//回调h5
                            else if (searchFragment != null && searchFragment.isVisible())
                                searchFragment.browserLayout.mWebView.callHandler("pay_success", UserPrefs.getInstance().get("point"), null);
                        }
                    }, 3000);
                } else if (TextUtils.equals(payResult.getResultStatus(), "8000")) {
                    ToastUtils.showToast("支付结果确认中");
                } else {
                    ToastUtils.showToast("支付失败");
                }
                cancelLoadingDialog();
            } else if (TextUtils.equals(intent.getAction(), "wxPay_error")) {
                cancelLoadingDialog();
            }
        }
    };

    @Override
    public void onContentChanged() {
        // Reused as the page loader and does not call super. recentBean must be present in the
        // intent, because its sellAccid is read below.
        recentBean = getIntent().getParcelableExtra("recentBean");
        for (Activity activity : SmartApplication.application.activities) {
            if (activity instanceof HomeActivity) {
                home = (HomeActivity) activity;
                break;
            }
        }
        // Requests 20 messages after sortId. With lastId still null the first request sends null,
        // and after a reset it sends an empty string.
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/business/shopOrderRest/getOrderSystemMessage");
        par.put("sellerAccId", recentBean.sellAccid);
        par.put("buyerAccId", UserPrefs.getInstance().get("accid"));
        par.put("pageSize", "20");
        par.put("sortId", lastId);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                refreshLayout.setRefreshing(false);
                if (jsonObject.getBoolean("result")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("content");
                    if (jsonArray != null && jsonArray.size() > 0) {
                        // The last item's id becomes the cursor. For example, a page ending with
                        // id 57 makes the next load-more send sortId 57.
                        lastId = jsonArray.getJSONObject(jsonArray.size() - 1).getString("id");
                        // The first non-empty response creates the adapter and attaches this
                        // activity as its load-more listener. Later responses replace or append
                        // depending on pageNum.
                        if (adapter == null) {
                            adapter = new OrderStateAdapter(jsonArray);
                            orderRecyclerView.setAdapter(adapter);
                            adapter.openLoadAnimation();
                            adapter.setOnLoadMoreListener(OrderStateActivity.this, orderRecyclerView);
                            adapter.openLoadAnimation();
                        } else {
                            if (pageNum == 0) {
                                Log.e("pageNum", "" + pageNum);
                                adapter.setNewData(jsonArray);
                                // Turns load-more back on, since a previous loadMoreEnd may have
                                // switched it off.
                                adapter.setEnableLoadMore(true);
                            } else {
                                adapter.addData(jsonArray);
                                adapter.loadMoreComplete();
                            }
                        }
                    } else {
                        // An empty page marks the end so the adapter stops asking for more. Before
                        // any adapter exists, nothing changes.
                        if (adapter != null) {
                            adapter.loadMoreEnd();
                        }
                    }
                } else {
                    // Time-outs show nothing. Other failures end the load-more spinner and show
                    // the server's msg.
                    if (!jsonObject.getBooleanValue("timeOut")) {
                        if (adapter != null)
                            adapter.loadMoreComplete();
                        ToastUtils.showToast(jsonObject.getString("msg"));
                    }
                }
            }
        });
    }

    /**
     * Receives the uploaded image in onEvent. It is public and not assigned in this class, and
     * onEvent skips it while it is null.
     */
    public CallBackFunction mCallBack;

    /**
     * Offers two choices: taking a photo, which goes through takePhoto, or picking one, which is
     * delegated to the application's selectPhoto.
     */
    public void getPhoto() {
        PhotoPopupWindow menuWindow = new PhotoPopupWindow(OrderStateActivity.this, new PhotoPopupWindow.PhotoActionListener() {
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
        menuWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        menuWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    String photoFileName;
    Uri photoUri;//照片的本地路径

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //用时间做照片名称
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File dirpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/images/");
        if (!dirpath.exists())
            dirpath.mkdirs();
        File file = new File(dirpath, photoFileName);
        photoUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // photoUri is set before the camera opens, so the result needs no data. Request code 111
        // is not checked in onActivityResult.
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick (request 222) changes photoUri, taking it from the
        // returned intent's data.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 222://相册
                        photoUri = data.getData();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null photoUri, left by takePhoto or a gallery pick, starts one upload on the
        // shared executor behind a loading dialog.
        if (photoUri != null) {
            showLoadingDialog(true);
            SmartApplication.executorService.execute(uploadRunnable);
        }
    }

    Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            // Decodes the file through getZoomBitmap and falls back to getBitmapFromUri when that
            // returns null. The image is then compressed together with the rotation read from the
            // file, and uploaded only if compression produced bytes.
            Bitmap temp = CommonUtils.getZoomBitmap(photoUri.getPath(), 1000);
            if (temp == null)
                temp = CommonUtils.getBitmapFromUri(photoUri);
            int jiaodu = CommonUtils.readPictureDegree(photoUri.getPath());
            byte[] bytes = CommonUtils.compressBitmap(temp, 600, jiaodu);
            if (bytes != null)
                ImageUploader.uploadImage(bytes);
            cancelLoadingDialog();
            // Clearing photoUri stops the next onResume from uploading the same photo again.
            photoUri = null;

        }
    };

    @Override
    public void onBackPressed() {
        // Inside the details, the title text decides what back does. With the first title,
        // jumpLink is called if the web view can go back; otherwise the fragment is removed and
        // the list reloads from the start. With the second title, the fragment is removed and the
        // list reloads. Any other title just calls jumpLink.
        if (webFragment != null && webFragment.isVisible()) {
            switch (webFragment.tool_title.getText().toString().trim()) {
                case "详情":
                    if (webFragment.browserLayout.mWebView.canGoBack()) {
                        webFragment.browserLayout.mWebView.callHandler("jumpLink", "", null);
                        webFragment.tool_title.setText("全部订单");
                        webFragment.right_image.setVisibility(View.VISIBLE);
                    } else {
                        fragmentManager.beginTransaction().remove(webFragment).commitAllowingStateLoss();
                        webFragment = null;
                        pageNum = 0;
                        lastId = "";
                        onContentChanged();
                    }
                    break;
                case "全部订单":
                    fragmentManager.beginTransaction().remove(webFragment).commitAllowingStateLoss();
                    pageNum = 0;
                    lastId = "";
                    onContentChanged();
                    break;
                default:
                    webFragment.browserLayout.mWebView.callHandler("jumpLink", "", null);
                    break;
            }
        } else if (searchFragment != null && searchFragment.isVisible()) {
            searchFragment.back();
        } else {
            // Before closing, the first recent entry with the same accid is passed to
            // updatePermission on the home screen's recent fragment.
            for (RecentBean r : home.recentFragment.dataList) {
                if (r.accid.equals(recentBean.accid)) {
                    home.recentFragment.updatePermission(r);
                    break;
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * 关闭搜索视图
     */
    public void backSeek() {
        // Hides the keyboard first. 500 ms later the search fragment is removed and the hidden
        // details fragment is shown again.
        InputMethodUtils.hideSoftInput(searchFragment.seek_et);
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragmentManager.beginTransaction().remove(searchFragment).show(webFragment).commit();
            }
        }, 500);
    }

    @Override
    public void onRefresh() {
        // Resets the paging so the next response replaces the list from the start.
        pageNum = 0;
        lastId = "";
        onContentChanged();
    }

    @Override
    public void onLoadMoreRequested() {
        // A pageNum above 0 makes the response append, and lastId already holds the cursor from
        // the previous page.
        pageNum++;
        onContentChanged();
    }
}
