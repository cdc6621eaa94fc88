/*
 * Hosts a web page inside a BrowserLayout and links its JavaScript bridge to native payment,
 * photo, chat and navigation actions. onAttach stores the host activity, onCreateView builds the
 * browser and loads the "link" argument, and onViewCreated registers bridge handlers on that
 * browser, so these steps must run in that order. Balance payment spans three steps: the "pay"
 * handler keeps the page's data in payParams, showPasswordView asks for the pay password, and the
 * PasswordEvent from the bus sends the payment. Photos go through a circular 400 by 400 crop and
 * an upload whose ImageUploadEvent closes the loading dialog.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.BridgeHandler;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.CallBackFunction;
import com.velteza.smartlife.user.dialog.PayPasswordDialog;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.event.PasswordEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.MyOrderActivity;
import com.velteza.smartlife.user.ui.OrderStateActivity;
import com.velteza.smartlife.user.ui.ShopCartActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.FileUtils;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.BrowserLayout;
import com.velteza.smartlife.user.view.MySwipeRefreshLayout;
import com.velteza.smartlife.user.view.cropview.CropMainActivity;
import com.velteza.smartlife.user.view.cropview.ImageCropper;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import rx.functions.Action1;

public class OrderShowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    AppCompatActivity activity;
    public BrowserLayout browserLayout;
    public PayPasswordDialog passwordDialog;
    public ImageView right_image;


    /**
     * Asks the server whether a pay password exists (methodName payPwdIsSet). On success the
     * dialog opens in validate mode, and on errorCode 9006 it opens in set mode. On any other
     * reply the dialog is created but not shown, though the input type, focus and delayed keyboard
     * call below still run. cash goes straight to the dialog; the pay handler passes true for
     * balance payment.
     */
    public void showPasswordView(boolean cash) {
        passwordDialog = new PayPasswordDialog(activity);
        passwordDialog.setCancelable(true);
        passwordDialog.setCash(cash);
        passwordDialog.setCanceledOnTouchOutside(false);
        // parame refers to the shared SmartApplication.params map, so these puts change that map
        // itself.
        ArrayMap<String, String> parame = SmartApplication.params;
        parame.put("sessionid", UserPrefs.getInstance().get("sessionId"));
        parame.put("id", UserPrefs.getInstance().get("id"));
        parame.put("methodName", "payPwdIsSet");
        HttpClient.http(parame, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                if (response.getBoolean("success")) {
                    passwordDialog.initValidateViews();
                    passwordDialog.show();
                } else if (TextUtils.equals(response.getString("errorCode"), "9006")) {
                    passwordDialog.initSetViews();
                    passwordDialog.show();
                }
                passwordDialog.passwordView.inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                passwordDialog.passwordView.inputView.setFocusableInTouchMode(true);
                // The soft keyboard is raised 500 ms later on the main thread, as LifeActivity does.
                MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodUtils.showSoftInput(passwordDialog.passwordView.inputView);
                    }
                }, 500L);
            }
        });
    }

    /**
     * The bridge callback that onEvent(ImageUploadEvent) hands the uploaded image to; while it is
     * null, the upload result is dropped.
     */
    CallBackFunction callback;
    /**
     * Parsed data of the page's latest pay request; onEvent(PasswordEvent) reads it and then
     * clears it.
     */
    JSONObject payParams;
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Only titles that CommonUtils.isChinese accepts touch the toolbar; others leave the
            // title and buttons unchanged. 全部订单 shows back and the right image, and any other
            // accepted title hides the right image. 支付成功 also hides back, and only 全部订单 makes back
            // visible again.
            if (CommonUtils.isChinese(title)) {
                if (title.equals("全部订单")) {
                    backButton.setVisibility(View.VISIBLE);
                    right_image.setVisibility(View.VISIBLE);
                } else {
                    right_image.setVisibility(View.GONE);
                }
                if(title.equals("支付成功")){
                    backButton.setVisibility(View.GONE);
                }
                tool_title.setText(title);
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregister in onDestroy; onEvent receives ImageUploadEvent and PasswordEvent.
        Bus.getDefault().register(this);
        backButton = ((ImageView) view.findViewById(R.id.back));
        // The page sends JSON with code and orderNo. alipay shows the loading dialog and calls
        // CommonUtils.getPayExtraZFB, and yue opens the password dialog for balance payment. Every
        // other code takes the getPayExtra path, which first requires isWXAppInstalled to be true
        // and otherwise only shows a toast.
        browserLayout.mWebView.registerHandler("pay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Replaced on every call, so only the latest request is paid when the password
                // arrives.
                payParams = JSON.parseObject(data);
                if (TextUtils.equals(payParams.getString("code"), "alipay")) {
                    ((BaseActivity) activity).showLoadingDialog(true);
                    CommonUtils.getPayExtraZFB(payParams.getString("orderNo"));
                } else if (TextUtils.equals(payParams.getString("code"), "yue")) {
                    showPasswordView(true);
                } else {
                    if (!SmartApplication.api.isWXAppInstalled()) {
                        ToastUtils.showToast("请先安装微信");
                    } else {
                        ((BaseActivity) activity).showLoadingDialog(true);
                        CommonUtils.getPayExtra(payParams.getString("orderNo"));
                    }
                }


            }
        });
        // updateEvaludatePic and AndroidUpdateComplaintPic behave alike. The page's callback is
        // stored on a MyOrderActivity, ShopCartActivity or OrderStateActivity host, and that
        // host's getPhoto starts. Under any other host the call is ignored and the page gets no
        // reply.
        browserLayout.mWebView.registerHandler("updateEvaludatePic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (activity instanceof MyOrderActivity) {
                    ((MyOrderActivity) activity).mCallBack = function;
                    ((MyOrderActivity) activity).getPhoto();
                } else if (activity instanceof ShopCartActivity) {
                    ((ShopCartActivity) activity).mCallBack = function;
                    ((ShopCartActivity) activity).getPhoto();
                } else if (activity instanceof OrderStateActivity) {
                    ((OrderStateActivity) activity).mCallBack = function;
                    ((OrderStateActivity) activity).getPhoto();
                }

            }
        });
        browserLayout.mWebView.registerHandler("AndroidUpdateComplaintPic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (activity instanceof MyOrderActivity) {
                    ((MyOrderActivity) activity).mCallBack = function;
                    ((MyOrderActivity) activity).getPhoto();
                } else if (activity instanceof ShopCartActivity) {
                    ((ShopCartActivity) activity).mCallBack = function;
                    ((ShopCartActivity) activity).getPhoto();
                } else if (activity instanceof OrderStateActivity) {
                    ((OrderStateActivity) activity).mCallBack = function;
                    ((OrderStateActivity) activity).getPhoto();
                }

            }
        });
        browserLayout.mWebView.registerHandler("contact_seller", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // isFastClick drops rapid repeat calls, so one tap opens one chat; the chat screen
                // gets accid, imgpic and name from the page data, with msgType 3.
                if (!CommonUtils.isFastClick()) {
                    JSONObject mObject = JSON.parseObject(data);
                    Intent mIntent = new Intent(activity, NewChatActivity.class);
                    mIntent.putExtra("contactId", mObject.getString("accid"));
                    mIntent.putExtra("imgPic", mObject.getString("imgpic"));
                    mIntent.putExtra("msgType", "3");
                    mIntent.putExtra("contact_user", mObject.getString("name"));
                    startActivity(mIntent);
                }
            }
        });
        browserLayout.mWebView.registerHandler("toindex", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The host finishes with result code 2000, which reaches the activity that started
                // it for a result.
                activity.setResult(2000);
                activity.finish();
            }
        });
        tool_title = (TextView) view.findViewById(R.id.tool_title);
        // Clicks on backButton go to a NewChatActivity host's listener; every other host is cast
        // to OrderStateActivity.
        if (activity instanceof NewChatActivity) {
            backButton.setOnClickListener(((NewChatActivity) activity).onClickListener);
        } else {
            backButton.setOnClickListener(((OrderStateActivity) activity).onClickListener);
        }
    }

    Uri photoUri;
    Uri cropUri;
    String photoName;
    public TextView tool_title;

    /**
     * Saves the camera image under external storage "/images/" with a timestamp name; the result
     * returns as request 111.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Names have one-second resolution, so two captures within the same second write the same
        // file.
        photoName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File dirpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/images/");
        if (!dirpath.exists()) {
            dirpath.mkdirs();
        }
        File file = new File(dirpath, photoName);
        Uri uri = Uri.fromFile(file);
        // photoUri keeps the target file so that cutPhoto, called on result 111, crops the
        // captured image.
        photoUri = uri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 111);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Bus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. 111 is the camera, 222 a picked image whose Uri replaces
        // photoUri, and CUT_RESULT reads the image at cropUri and uploads it.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                cutPhoto();
            } else if (requestCode == 222) {
                photoUri = data.getData();
                cutPhoto();
            } else if (requestCode == CropMainActivity.CUT_RESULT) {
                // If reading the cropped file fails, the error is only printed, bm stays null, and
                // neither the loading dialog nor the upload follows.
                Bitmap bm = null;
                try {
                    bm = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), cropUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bm != null) {
                    ((BaseActivity) activity).showLoadingDialog(false);
                    ImageUploader.uploadImage(FileUtils.getBitmapByte(bm));
                }
            }
        }
    }

    @BusReceiver
    public void onEvent(ImageUploadEvent uploadImg) {
        ((BaseActivity) activity).cancelLoadingDialog();
        if (callback != null) {
            callback.onCallBack(uploadImg.img);
        }
    }

    /**
     * The pay password was checked: pays the order that the page sent with "yue" from the balance.
     */
    @BusReceiver
    public void onEvent(PasswordEvent passwordEvent) {
        // Ignores the event unless a yue request is pending, for example after an alipay request
        // or after a previous payment has cleared payParams.
        if (payParams == null || !TextUtils.equals(payParams.getString("code"), "yue")) return;
        // Works on a copy of SmartApplication.params, so these keys stay out of the shared map.
        ArrayMap<String, String> par = new ArrayMap<>(SmartApplication.params);
        par.put("methodName", "payByAccountFund");
        par.put("password", passwordEvent.str);
        par.put("sessionid", UserPrefs.getInstance().get("sessionId"));
        par.put("pay", payParams.getString("sf_money"));
        par.put("no", payParams.getString("orderNo"));
        par.put("memberId", UserPrefs.getInstance().get("id"));
        // Cleared before the request, so a second PasswordEvent finds no pending request and sends
        // nothing.
        payParams = null;
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBooleanValue("success")) {
                    // On success the page's pay_success handler gets the stored point value, with
                    // no reply handler; on failure the server's msg is shown as a toast.
                    browserLayout.mWebView.callHandler("pay_success", UserPrefs.getInstance().get("point"), null);
                } else {
                    ToastUtils.showToast(jsonObject.getString("msg"));
                }
            }
        });
    }

    /**
     * Crops the image at photoUri into a new timestamp-named file under FileUtils.DIR, as a 400 by
     * 400 circle. Starting the crop with this fragment brings CUT_RESULT back to onActivityResult,
     * where cropUri is read.
     */
    public void cutPhoto() {
        photoName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File path = null;
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            path = new File(FileUtils.DIR, photoName);
        }
        cropUri = Uri.fromFile(path);
        ImageCropper crop = ImageCropper.of(photoUri, cropUri);
        crop.asCircle();
        crop.withOutputSize(400, 400);
        crop.start(this);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_ordershow, container, false);
        right_image = (ImageView) view.findViewById(R.id.right_image);
        // right_image gets a listener only under an OrderStateActivity host; onReceivedTitle later
        // shows or hides it by page title.
        if (activity instanceof OrderStateActivity) {
            right_image.setOnClickListener(((OrderStateActivity) activity).onClickListener);
        }
        // activity must already be set by onAttach here; the browser is built on the application
        // context.
        browserLayout = new BrowserLayout(activity.getApplicationContext());
        // Pull to refresh on the browser calls onRefresh.
        browserLayout.setRefresh(this);
        browserLayout.mWebView.setWebChromeClient(chromeClient);
        // The fragment needs a "link" string in its arguments; that URL is the first page loaded.
        browserLayout.mWebView.loadUrl(this.getArguments().getString("link"));
        browserLayout.setLayoutParams(view.getLayoutParams());
        view.addView(browserLayout);
        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host is kept, cast to AppCompatActivity; the handlers test its concrete type later.
        activity = (AppCompatActivity) context;
    }

    ImageView backButton;



    @Override
    public void onRefresh() {
        // Compares the toolbar title set by onReceivedTitle. On 商品评论 or 申请投诉 the page is not
        // reloaded and only the spinner stops; any other title reloads the page and stops the
        // spinner.
        if (tool_title.getText().toString().equals("商品评论") || tool_title.getText().toString().equals("申请投诉")) {
            ((MySwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout)).setRefreshing(false);
        } else {
            browserLayout.mWebView.reload();
            ((MySwipeRefreshLayout) browserLayout.findViewById(R.id.refresh_layout)).setRefreshing(false);
        }
    }
}
