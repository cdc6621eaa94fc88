/*
 * Hosts a web page in a BrowserLayout and bridges it to native code for Estate, ShopCart and Home
 * activities. The page's "link" argument is loaded in onCreateView, and onViewCreated then wires
 * the back button for the host type. Only under ShopCartActivity does it register JS handlers and
 * a local pay-result receiver. Those handlers cover payment, chat, closing screens, shop data and
 * photo upload. A photo flows from camera or picker through cutPhoto's circular crop, then to
 * ImageUploader. The ImageUploadEvent comes back on the bus to onEvent, which answers the stored
 * JS callback. Page titles drive toolbar icons and can clear paid cart items.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.BridgeHandler;
import com.velteza.smartlife.user.CallBackFunction;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.PayResult;
import com.velteza.smartlife.user.bean.Product;
import com.velteza.smartlife.user.bean.Shop;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LifeActivity;
import com.velteza.smartlife.user.ui.ShopCartActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.FileUtils;
import com.velteza.smartlife.user.utils.ImageUploader;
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
import com.litesuits.orm.db.assit.WhereBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class WebShowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Name of the latest capture or crop file, rebuilt on each takePhoto and cutPhoto.
     */
    String photoFileName;
    /**
     * Source image for cropping: the camera's output file, or the picked content URI.
     */
    Uri photoUri;
    /**
     * File the cropper writes to, read back under CUT_RESULT.
     */
    Uri cropUri;
    ImageView backImage;
    public TextView tool_title;
    AppCompatActivity activity;

    /**
     * JS callback from the last photo-upload request. It is answered by onEvent and overwritten by
     * the next request.
     */
    CallBackFunction callback;
        public ImageView right_image;
        /**
         * Set by the "orderSuccessAndroid" handler, so the later "Payment method" title does not
         * clear the cart a second time.
         */
        boolean orderSuccessFlag;
    public BrowserLayout browserLayout;

    /**
     * Reacts only to titles that CommonUtils.isChinese accepts. "All orders" shows the right icon,
     * wired to ShopCartActivity's listener, so that title assumes a ShopCart host. Any other title
     * hides it, and "Payment successful" also hides back. "Payment method" clears the paid items
     * unless an order already succeeded.
     */
    WebChromeClient titleChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            if (CommonUtils.isChinese(title)) {
                tool_title.setText(title);
                if (TextUtils.equals(title, "全部订单")) {
                    right_image.setVisibility(View.VISIBLE);
                    backImage.setVisibility(View.VISIBLE);
                    right_image.setOnClickListener(((ShopCartActivity) activity).onClickListener);
                } else {
                    right_image.setVisibility(View.GONE);
                }
                if (TextUtils.equals(title, "详情")) {
                    right_image.setVisibility(View.GONE);
                } else if(title.equals("支付成功")) {
                    right_image.setVisibility(View.GONE);
                    backImage.setVisibility(View.GONE);
                }

                if (TextUtils.equals(title, "支付方式")) {
                    if (!orderSuccessFlag)
                        clearPaidCartItems();
                }
            }
        }
    };

    /**
     * Closes the loading dialog opened before the upload and hands the uploaded image value to the
     * waiting page callback. With no callback the event only closes the dialog.
     */
    @BusReceiver
    public void onEvent(ImageUploadEvent uploadImg){
        ((BaseActivity)activity).cancelLoadingDialog();
        if (callback != null)
            callback.onCallBack(uploadImg.img);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the bus registration from onViewCreated and the receiver registration made under
        // a ShopCart host.
        Bus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(SmartApplication.application).unregisterReceiver(payReceiver);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backImage = view.findViewById(R.id.back);
        // Registered here and released in onDestroy, so upload events reach only a live fragment.
        Bus.getDefault().register(this);
        right_image = view.findViewById(R.id.right_image);
        tool_title = view.findViewById(R.id.tool_title);
        if (activity instanceof EstateActivity) {
            view.findViewById(R.id.back).setOnClickListener(((EstateActivity)activity).onClickListener);
        }
        // Only the shop cart host gets the JS bridge and pay broadcasts. browserLayout already
        // exists here because onCreateView runs before onViewCreated.
        if (activity instanceof ShopCartActivity) {
            registerJsHandlers();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("lifeActivity");
            intentFilter.addAction("paySuccess");
            intentFilter.addAction("wxPay_error");
            LocalBroadcastManager.getInstance(SmartApplication.application).registerReceiver(payReceiver, intentFilter);
            view.findViewById(R.id.back).setOnClickListener(((ShopCartActivity) activity).onClickListener);
        } else if (activity instanceof HomeActivity) {
            view.findViewById(R.id.back).setOnClickListener(((HomeActivity) activity).onClickListener);
        }
    }

    /**
     * Each handler name is one the page calls by name. They all run against the ShopCartActivity
     * host.
     */
    private void registerJsHandlers() {
        // Holds the host's chooseShop reference taken now. getShopData serializes it on each call.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content", ((ShopCartActivity) activity).chooseShop);
        browserLayout.mWebView.registerHandler("orderSuccessAndroid", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The flag is set before clearing, so the "Payment method" title check skips a
                // second clear.
                orderSuccessFlag = true;
                clearPaidCartItems();
            }
        });
        browserLayout.mWebView.registerHandler("updateEvaludatePic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                callback = function;
                showPhotoMenu();
            }
        });
        browserLayout.mWebView.registerHandler("AndroidUpdateComplaintPic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                callback = function;
                showPhotoMenu();
            }
        });
        browserLayout.mWebView.registerHandler("contact_seller", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // isFastClick drops rapid repeat taps, so one tap opens one chat. The data must be
                // JSON with "accid", "imgpic" and "name".
                if (CommonUtils.isFastClick()) {
                    return;
                } else {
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
                // Finishes the host, then the first LifeActivity found in the application's
                // activity list. The loop variable shadows the field.
                activity.finish();
                for (Activity activity : SmartApplication.application.activities) {
                    if (activity instanceof LifeActivity) {
                        activity.finish();
                        break;
                    }
                }
            }
        });
        browserLayout.mWebView.registerHandler("pay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (CommonUtils.isFastClick()) {
                    return;
                } else {
                    // The "alipay" code goes to getPayExtraZFB. Any other code first checks
                    // SmartApplication.api.isWXAppInstalled and asks to install the app if it is
                    // missing. The loading dialog is cancelled on every branch, and results return
                    // as local broadcasts to payReceiver.
                    JSONObject jsonObject = JSON.parseObject(data);
                    ((BaseActivity) activity).showLoadingDialog(false);
                    if (TextUtils.equals(jsonObject.getString("code"), "alipay")) {
                        CommonUtils.getPayExtraZFB(jsonObject.getString("orderNo"));
                        ((BaseActivity) activity).cancelLoadingDialog();
                    } else {
                        if (!SmartApplication.api.isWXAppInstalled()) {
                            ToastUtils.showToast("请先安装微信");
                            ((BaseActivity) activity).cancelLoadingDialog();
                        } else {
                            ((BaseActivity) activity).cancelLoadingDialog();
                            CommonUtils.getPayExtra(jsonObject.getString("orderNo"));
                        }
                    }
                }
            }
        });
        browserLayout.mWebView.registerHandler("getShopData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The JS callback gets the chosen shops as a JSON string under "content".
                function.onCallBack(jsonObject.toJSONString());
            }
        });
    }

    /**
     * For each chosen shop found in storage, each product's shopProductSum is subtracted from the
     * host's totalCount. If the counts match, the whole Shop row for that shopManageId and
     * community is deleted. Otherwise only the stored Product rows are deleted. Example: stored 3
     * products, chosen 2 with sums "2" and "1", totalCount 10 becomes 7 and two product rows go.
     * The selection UI is then reset. Any exception, for example a non-numeric sum, stops the loop
     * and skips the reset.
     */
    private void clearPaidCartItems() {
        try {
            for (Shop shop : ((ShopCartActivity) activity).chooseShop) {
                Shop shop1 = CommonUtils.getShopListBy(shop.shopManageId);
                if (shop1 != null) {
                    // Equal counts mean every stored product was bought, so the shop row goes as a
                    // whole.
                    if (shop.products.size() == shop1.products.size()) {
                        for (Product product : shop.products) {
                            ((ShopCartActivity) activity).totalCount = ((ShopCartActivity) activity).totalCount - Integer.parseInt(product.shopProductSum);
                        }
                        WhereBuilder whereBuilder = new WhereBuilder(Shop.class)
                                .where("shopManageId = ? ", new Object[]{shop.shopManageId})
                                .and("communityId = ? ", new Object[]{UserPrefs.getInstance().get("communityId")});
                        DatabaseHolder.getDbUtil().delete(whereBuilder);
                    } else {
                        for (Product product : shop.products) {
                            ((ShopCartActivity) activity).totalCount = ((ShopCartActivity) activity).totalCount - Integer.parseInt(product.shopProductSum);
                            // Only products still stored are deleted, but every chosen product is
                            // still subtracted from totalCount.
                            if (shop1.products.contains(product)) {
                                WhereBuilder whereBuilder = new WhereBuilder(Product.class)
                                        .where("shopProductId = ? ", new Object[]{product.shopProductId})
                                        .and("communityId = ? ", new Object[]{UserPrefs.getInstance().get("communityId")});
                                DatabaseHolder.getDbUtil().delete(whereBuilder);
                            }
                        }
                    }
                }
            }
            ((ShopCartActivity) activity).shopCartAdapter.isChecked = false;
            ((ShopCartActivity) activity).checkTotal = 0;
            ((ShopCartActivity) activity).submit.setBackgroundColor(Color.GRAY);
            ((ShopCartActivity) activity).submit.setEnabled(false);
            ((ShopCartActivity) activity).bottom_text.setText("全选");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * "lifeActivity" and a "paySuccess" whose PayResult status is "9000" tell the page
     * "pay_success" with the "point" extra after 400 ms. Status "8000" shows "Payment result being
     * confirmed", and any other status shows "Payment failed". "wxPay_error" does nothing itself.
     * Every action ends by cancelling the loading dialog.
     */
    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (TextUtils.equals(intent.getAction(), "lifeActivity")) {
                browserLayout.mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        browserLayout.mWebView.callHandler("pay_success", intent.getStringExtra("point"), null);
                    }
                }, 400);
            } else if (TextUtils.equals(intent.getAction(), "paySuccess")) {
                PayResult payResult = new PayResult(intent.getStringExtra("data"));
                if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                    ToastUtils.showToast("支付成功");
                    browserLayout.mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            browserLayout.mWebView.callHandler("pay_success", intent.getStringExtra("point"), null);
                        }
                    }, 400);
                } else if (TextUtils.equals(payResult.getResultStatus(), "8000")){
                    ToastUtils.showToast("支付结果确认中");
                } else {
                    ToastUtils.showToast("支付失败");
                }
            } else if (TextUtils.equals(intent.getAction(), "wxPay_error")) {

            }
            ((BaseActivity) activity).cancelLoadingDialog();
        }
    };

    /**
     * Bottom popup offering the camera or a picker; both results come back to this fragment.
     */
    void showPhotoMenu() {
        // Camera and picker results both return to onActivityResult, as request codes 111 and 222.
        PhotoPopupWindow menuWindow = new PhotoPopupWindow(activity, new PhotoPopupWindow.PhotoActionListener() {
            @Override
            public void onTakePhoto() {
                takePhoto();
            }

            @Override
            public void onPickPhoto() {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 222);
            }
        });
        // SOFT_INPUT_ADJUST_RESIZE resizes the popup window when the keyboard shows.
        menuWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        menuWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time as yyyyMMddHHmmss plus ".jpg", so two shots in the same
        // second share a name.
        photoFileName = DateFormat.format("yyyyMMddHHmmss",
                Calendar.getInstance(Locale.CHINA))
                + ".jpg";

        File dirpath = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/images/");
        // The images directory under external storage is created on first use.
        if (!dirpath.exists()) {
            dirpath.mkdirs();
        }

        File file = new File(dirpath, photoFileName);
        Uri photoUri = Uri.fromFile(file);
        // Stored so cutPhoto can crop the file the camera writes to EXTRA_OUTPUT.
        this.photoUri = photoUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 111);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must hold "link", or getArguments() or the load fails.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_webshow, container, false);
        // The browser is built with the application context and added to the inflated root.
        browserLayout = new BrowserLayout(SmartApplication.application);
        browserLayout.setRefresh(this);
        browserLayout.mWebView.setWebChromeClient(titleChromeClient);
        browserLayout.mWebView.loadUrl(getArguments().getString("link"));
        browserLayout.setLayoutParams(view.getLayoutParams());
        view.addView(browserLayout);
        return view;
    }

    public void cutPhoto() {
        // A new timestamped name, so the crop output is a separate file from the capture.
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File cache = null;
        // The output file is built only when external storage reports "mounted".
        if (Environment.getExternalStorageState().equals("mounted")) {
            cache = new File(FileUtils.DIR, photoFileName);
        }
        cropUri = Uri.fromFile(cache);
        // Crops photoUri to a circular 400 by 400 image at cropUri. The result returns as
        // CUT_RESULT.
        ImageCropper crop = ImageCropper.of(photoUri, cropUri);
        crop.asCircle();
        crop.withOutputSize(400, 400);

        crop.start(this);
    }

    /**
     * Only RESULT_OK is handled. A cancelled capture or pick leaves callback waiting. 111 is the
     * camera shot, 222 brings a picked image URI in data, and CUT_RESULT reads the cropped file at
     * cropUri and uploads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                cutPhoto();
            } else if (requestCode == 222) {
                // A picked image replaces photoUri so cutPhoto crops it.
                photoUri = data.getData();
                cutPhoto();
            } else if (requestCode == CropMainActivity.CUT_RESULT) {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), cropUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {
                    ((BaseActivity)activity).showLoadingDialog(false);
                    // The upload result arrives later as an ImageUploadEvent handled by onEvent.
                    ImageUploader.uploadImage(FileUtils.getBitmapByte(bitmap));
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host other than Estate or ShopCart is cast to HomeActivity, which throws
        // ClassCastException for other types.
        if (context instanceof EstateActivity) {
            activity = (EstateActivity) context;
        } else if (context instanceof ShopCartActivity) {
            activity = (ShopCartActivity) context;
        } else {
            activity = (HomeActivity) context;
        }

    }

        @Override
        public void onRefresh() {
            // On the "Product reviews", "File complaint" and "Fill in order" pages a pull only
            // stops the spinner, so the page is not reloaded. Other pages reload first.
            if (tool_title.getText().toString().equals("商品评论") || tool_title.getText().toString().equals("申请投诉") || tool_title.getText().toString().equals("填写订单")) {
                ((MySwipeRefreshLayout)browserLayout.findViewById(R.id.refresh_layout)).setRefreshing(false);
            } else {
                browserLayout.mWebView.reload();
                ((MySwipeRefreshLayout)browserLayout.findViewById(R.id.refresh_layout)).setRefreshing(false);
            }
        }
}
