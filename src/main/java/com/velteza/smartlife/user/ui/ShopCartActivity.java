/*
 * Shows the user's shopping cart and lets them select, re-count, delete or clear items, then opens
 * the order web page for the selection. onContentChanged loads the shops with
 * CommonUtils.getShopList and buildCartItems flattens them into sp, a list of header rows and
 * product rows that ShopCartAdapter displays. One shared click listener, the amount listener and
 * the long-click listener keep the running values in step with the rows: totalCount and
 * totalAmount over the whole cart, and checkTotal, chooseShop and the total_price text over the
 * checked rows. onBackPressed closes the search or order fragment first, choosing by the order
 * page's toolbar title. A photo flow saves a camera or picked image Uri, queues it in onResume,
 * uploads it on SmartApplication.executorService and hands the result from ImageUploadEvent to
 * mCallBack.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.CallBackFunction;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.ShopCartAdapter;
import com.velteza.smartlife.user.bean.Product;
import com.velteza.smartlife.user.bean.Shop;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.ui.fragment.SearchFragment;
import com.velteza.smartlife.user.ui.fragment.WebShowFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AmountView;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Registered on the Bus from onCreate to onDestroy so onEvent can receive upload results.
 */
public class ShopCartActivity extends BaseActivity {

    /**
     * Footer label next to the select-all box; shows the checked quantity as 全选(n), or just 全选
     * when the selection is cleared.
     */
    public TextView bottom_text;
    /**
     * Handlers read this text back, treat empty as 0.0, add or subtract a price and write the
     * twoDecimal result, so the text itself is the running checked total.
     */
    public TextView total_price;
    RecyclerView shopCartList;
    View noShopView;
    public Button submit;
    /**
     * Shops as returned by CommonUtils.getShopList; buildCartItems expands it into sp.
     */
    private List<Shop> shopList;
    /**
     * Shops holding the currently checked products, matched by shopManageId; a shop leaves the
     * list once its last checked product is unchecked.
     */
    public List<Shop> chooseShop;
    /**
     * Flat rows: a header Shop for each shop followed by one Shop per product. This list object is
     * passed to the ShopCartAdapter constructor, so it is cleared and refilled in place rather
     * than replaced.
     */
    public List<Shop> sp;
    public ShopCartAdapter shopCartAdapter;
    /**
     * Sum of the shopProductSum quantities of checked products, not a count of rows; compared with
     * totalCount to decide the select-all state.
     */
    public int checkTotal;
    /**
     * Sum of quantities over the whole cart; set by buildCartItems and moved by the amount and
     * delete handlers.
     */
    public int totalCount;
    SearchFragment searchFragment;
    /**
     * Sum of line prices over the whole cart; written to total_price when select-all is turned on.
     */
    double totalAmount;

    /**
     * Handles clicks from the screen and from adapter rows, dispatched by view id; row views carry
     * their Shop in the tag.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.submit:
                    // Opens the order page only when something is checked and the cart is not
                    // empty; the fragment is kept in orderFragment so onBackPressed can read its
                    // title.
                    if (checkTotal != 0 && noShopView.getVisibility() != View.VISIBLE) {
                        orderFragment = new WebShowFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("link", H5ResourceManager.HTML_ROOT_DIR + "html/confirm_order.html?userId=" + UserPrefs.getInstance().get("memberId") + "&communityId=" + UserPrefs.getInstance().get(
                                "communityId"));
                        orderFragment.setArguments(bundle);
                        // commitAllowingStateLoss lets the transaction run even after the activity
                        // state has been saved, where commit would throw.
                        fragmentManager.beginTransaction().add(android.R.id.content, orderFragment).commitAllowingStateLoss();
                    } else {
                        ToastUtils.showToast("暂无商品");
                    }

                    break;
                case R.id.cb_isDisplay:
                    // Single-row changes put the adapter in mode 0; select-all and the reset paths
                    // use mode 1.
                    shopCartAdapter.selectMode = 0;
                    final Shop s = (Shop) view.getTag();
                    final Product product = s.t;
                    product.isCheck = ((CheckBox) view).isChecked();
                    if (((CheckBox) view).isChecked()) {
                        // A shop not yet in chooseShop is added with a fresh products list holding
                        // only this product; otherwise the product joins every entry with the same
                        // shopManageId.
                        if (!chooseShop.contains(s)) {
                            chooseShop.add(s);
                            chooseShop.get(chooseShop.size() - 1).products = new ArrayList<>();
                            chooseShop.get(chooseShop.size() - 1).products.add(product);
                        } else {
                            for (Shop shop : chooseShop) {
                                if (shop.shopManageId.equals(s.shopManageId)) {
                                    shop.products.add(product);
                                }
                            }
                        }
                    } else {
                        // Unchecking removes the product by shopProductId from its shop's entry,
                        // then drops any entry left with no products.
                        for (Shop shop : chooseShop) {
                            if (shop.shopManageId.equals(s.shopManageId)) {
                                Iterator<Product> iterator = shop.products.iterator();
                                while (iterator.hasNext()) {
                                    Product integer = iterator.next();
                                    if (TextUtils.equals(product.shopProductId, integer.shopProductId)) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                        Iterator<Shop> iterator = chooseShop.iterator();
                        while (iterator.hasNext()) {
                            Shop integer = iterator.next();
                            if (integer.products.size() == 0) {
                                iterator.remove();
                            }
                        }
                    }

                    // checkTotal moves by the product's quantity, not by one, and the total text
                    // by its line price. For example, 12.50 shown plus a price of 7.50 passes 20.0
                    // to twoDecimal.
                    if (((CheckBox) view).isChecked()) {
                        checkTotal += Integer.parseInt(product.shopProductSum);
                        total_price.setText(CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(TextUtils.isEmpty(total_price.getText().toString().trim()) ? "0.0" : total_price.getText()
                                .toString().trim()) + Double.valueOf(product.price))) + "");
                    } else {
                        checkTotal -= Integer.parseInt(product.shopProductSum);
                        total_price.setText(CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(TextUtils.isEmpty(total_price.getText().toString().trim()) ? "0.0" : total_price.getText()
                                .toString().trim()) - Double.valueOf(product.price))) + "");
                    }
                    // Submit is enabled only while some quantity is checked.
                    if (checkTotal > 0) {
                        submit.setEnabled(true);
                        submit.setBackgroundColor(Color.parseColor("#FFd32e2e"));
                        submit.setTextColor(Color.WHITE);
                    } else {
                        submit.setEnabled(false);
                        submit.setBackgroundColor(Color.GRAY);
                        submit.setTextColor(Color.parseColor("#FFA9A8A8"));
                    }
                    // When every unit is checked the select-all box is ticked to match; otherwise
                    // it is cleared and the footer shows the checked quantity.
                    if (checkTotal == totalCount) {
                        ((CheckBox) findViewById(R.id.check_all)).setChecked(true);
                        bottom_text.setText(((CheckBox) view).isChecked() ? "全选(" + totalCount + ")" : "全选");
                    } else {
                        bottom_text.setText("全选(" + checkTotal + ")");
                        ((CheckBox) findViewById(R.id.check_all)).setChecked(false);
                    }
                    break;
                case R.id.contact_shop:
                    Intent mIntent = new Intent(ShopCartActivity.this, NewChatActivity.class);
                    Shop contactShop = (Shop) view.getTag();
                    mIntent.putExtra("contactId", contactShop.shopManageAccid);
                    mIntent.putExtra("msgType", "3");
                    mIntent.putExtra("imgPic", contactShop.shopManageImg);
                    mIntent.putExtra("contact_user", contactShop.shopManageName);
                    startActivity(mIntent);
                    break;
                case R.id.check_all:
                    // Skipped while the empty view shows, because the adapter is only created when
                    // the cart had shops.
                    if (!noShopView.isShown()) {
                        shopCartAdapter.selectMode = 1;
                        submit.setEnabled(((CheckBox) view).isChecked());
                        shopCartAdapter.isChecked = ((CheckBox) view).isChecked();
                        shopCartAdapter.notifyDataSetChanged();
                        if (((CheckBox) view).isChecked()) {
                            // Select-all rebuilds chooseShop from clones of every shop in shopList
                            // and sets checkTotal to totalCount; clearing empties chooseShop and
                            // zeroes checkTotal.
                            chooseShop.clear();
                            for (Shop shop : shopList) {
                                chooseShop.add(shop.clone());
                            }
                            checkTotal = totalCount;
                        } else {
                            checkTotal = 0;
                            chooseShop.clear();
                        }
                        // Header rows are skipped; only product rows have their Product marked.
                        for (Shop shop : sp) {
                            if (!shop.isHeader) {
                                shop.t.isCheck = ((CheckBox) view).isChecked();
                            }
                        }

                        submit.setBackgroundColor(noShopView.isShown() ? Color.GRAY : ((CheckBox) view).isChecked() ? Color.parseColor("#FFd32e2e") : Color.GRAY);
                        submit.setTextColor(noShopView.isShown() ? Color.parseColor("#FFA9A8A8") : ((CheckBox) view).isChecked() ? Color.WHITE : Color.parseColor("#FFA9A8A8"));
                        bottom_text.setText(((CheckBox) view).isChecked() ? "全选(" + totalCount + ")" : "全选");
                        // Select-all writes totalAmount directly instead of adjusting the shown
                        // text; clearing leaves the text empty, which later handlers read as 0.0.
                        total_price.setText(((CheckBox) view).isChecked() ? CommonUtils.twoDecimal(totalAmount) + "" : "");
                    }
                    break;
                case R.id.back:
                case R.id.backseek:
                    onBackPressed();
                    break;
                case R.id.cancel_tv:
                    backSeek();
                    break;
                case R.id.right_image:
                    // The search fragment is kept in searchFragment so backSeek and onBackPressed
                    // can reach it.
                    fragmentManager.beginTransaction().add(android.R.id.content, searchFragment = new SearchFragment()).commit();
                    break;
                case R.id.right_text:
                    if (noShopView.isShown()) {
                        ToastUtils.showToast("暂无商品");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShopCartActivity.this);
                        builder.setTitle("提示");
                        builder.setMessage("确认删除?");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing empties all three lists and deletes the Shop rows
                                // matching this screen's communityId extra and the stored mobile,
                                // then resets the counters, footer and submit button.
                                chooseShop.clear();
                                sp.clear();
                                shopList.clear();
                                WhereBuilder whereBuilder1 = new WhereBuilder(Shop.class).where("communityId = ? ", new Object[]{getIntent().getStringExtra("communityId")}).and("myMobile = ? ", new Object[]{UserPrefs.getInstance().get("mobile")});
                                DatabaseHolder.getDbUtil().delete(whereBuilder1);
                                noShopView.setVisibility(View.VISIBLE);
                                totalCount = 0;
                                checkTotal = 0;
                                bottom_text.setText("全选");
                                dialog.dismiss();
                                ((CheckBox) findViewById(R.id.check_all)).setChecked(false);
                                total_price.setText("");
                                submit.setBackgroundColor(Color.GRAY);
                                submit.setTextColor(Color.parseColor("#FFA9A8A8"));
                                shopCartAdapter.notifyDataSetChanged();
                                submit.setEnabled(false);
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }

                default:
                    break;
            }
        }
    };
    /**
     * Name of the camera output file, built from the current time.
     */
    String photoFileName;
    /**
     * Image waiting for upload; set before the camera starts or from a picked image's result, and
     * consumed by onResume.
     */
    Uri photoUri;
    /**
     * Uris handed from onResume to uploadRunnable; each run polls one, and one is queued per
     * execute call.
     */
    private final ConcurrentLinkedQueue<Uri> pendingUploads = new ConcurrentLinkedQueue<>();

    /**
     * Launches the camera with EXTRA_OUTPUT pointing at a time-stamped .jpg in an images folder on
     * external storage, using request code 111.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File dirpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/images/");
        // The folder is created if missing so the output file has a parent directory.
        if (!dirpath.exists()) {
            dirpath.mkdirs();
        }
        //Environment.getExternalStorageDirectory()：获取SD卡目录
        File file = new File(dirpath, photoFileName);
        Uri uri = Uri.fromFile(file);
        // The Uri is stored here before the camera starts because onActivityResult does not read a
        // result for request 111; onResume picks it up from this field.
        this.photoUri = uri;
        //MediaStore.EXTRA_OUTPUT：支持将Uri添加到Activity的intent中作为获取照片的保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        //使用startActivityForResult()来传递这个intent，获取相片完毕后返回
        startActivityForResult(intent, 111);
    }

    /**
     * Shows the photo menu at the bottom of the window: taking a photo goes through takePhoto,
     * picking goes through SmartApplication.application.selectPhoto.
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
        //显示窗口
        menuWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 222 takes its image from the returned Intent; for the camera request the
        // Uri was already saved by takePhoto.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 222) {
                photoUri = data.getData();
            }
        }
    }

    /**
     * Runs on the executor. It takes one queued Uri, loads it with getZoomBitmap and falls back to
     * getBitmapFromUri, reads the rotation and compresses the image with that angle before
     * uploading.
     */
    Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            Uri uri = pendingUploads.poll();
            Bitmap temp = CommonUtils.getZoomBitmap(uri.getPath(), 1000);
            if (temp == null)
                temp = CommonUtils.getBitmapFromUri(uri);
            int jiaodu = CommonUtils.readPictureDegree(uri.getPath());
            byte[] bytes_temp = CommonUtils.compressBitmap(temp, 600, jiaodu);
            // The upload is skipped if compression gave null, but the loading dialog is closed
            // either way.
            if (bytes_temp != null)
                ImageUploader.uploadImage(bytes_temp);
            cancelLoadingDialog();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // photoUri is cleared before the upload starts, so an image is queued only once even
        // though onResume runs on every return to the screen.
        if (photoUri != null) {
            pendingUploads.add(photoUri);
            photoUri = null;
            showLoadingDialog(true);
            SmartApplication.executorService.execute(uploadRunnable);
        }
    }


    /**
     * Hides the keyboard from the search field first, then removes the search fragment 500 ms
     * later on the main handler.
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


    @Override
    public void onBackPressed() {
        // Back closes overlays in order: the search fragment, then the order fragment according to
        // its toolbar title, and only then finishes with RESULT_OK.
        if (searchFragment != null && searchFragment.isVisible()) {
            searchFragment.back();
        } else if (orderFragment != null && orderFragment.isVisible()) {
            // Leaving the page titled 支付方式 removes the order fragment, reloads the shops and
            // rebuilds sp, then resets the selection: nothing checked, adapter in mode 1 and
            // unchecked, total shown as 0.00.
            if (orderFragment.tool_title.getText().toString().trim().equals("支付方式")) {
                fragmentManager.beginTransaction().remove(orderFragment).commitAllowingStateLoss();
                orderFragment = null;
                // The lists are emptied before reloading because buildCartItems appends to sp.
                shopList.clear();
                sp.clear();
                chooseShop.clear();
                shopList = CommonUtils.getShopList();
                buildCartItems();
                ((CheckBox) findViewById(R.id.check_all)).setChecked(false);
                bottom_text.setText("全选");
                checkTotal = 0;
                submit.setEnabled(false);
                submit.setBackgroundColor(Color.GRAY);
                submit.setTextColor(Color.parseColor("#FFA9A8A8"));
                shopCartAdapter.selectMode = 1;
                shopCartAdapter.isChecked = false;
                if (shopList.size() == 0) {
                    totalCount = 0;
                    noShopView.setVisibility(View.VISIBLE);
                }
                total_price.setText("0.00");
                shopCartAdapter.notifyDataSetChanged();
            } else {
                // For the other titles, 填写订单 closes the fragment, 详情 steps the page back to the
                // order list, and 支付成功, 全部订单 and 我的订单 end the screen with RESULT_OK.
                switch (orderFragment.tool_title.getText().toString().trim()) {
                    case "填写订单":
                        fragmentManager.beginTransaction().remove(orderFragment).commitAllowingStateLoss();
                        orderFragment = null;
                        break;
                    case "详情":
                        // Asks the page to run jumpLink and sets the list title by hand before
                        // returning, so the shared jumpLink call below is skipped.
                        orderFragment.browserLayout.mWebView.callHandler("jumpLink", "", null);
                        orderFragment.tool_title.setText("全部订单");
                        orderFragment.right_image.setVisibility(View.VISIBLE);
                        return;
                    case "支付成功":
                    case "全部订单":
                    case "我的订单":
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                // Runs for every title except 填写订单, which nulled the field, and 详情, which returns
                // after its own call. That includes the titles that finish the screen.
                if (orderFragment != null)
                    orderFragment.browserLayout.mWebView.callHandler("jumpLink", "", null);
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Order web fragment while it is shown, otherwise null; onBackPressed checks it for null
     * before reading its title.
     */
    WebShowFragment orderFragment;
    /**
     * Receives the uploaded image from onEvent when it is set.
     */
    public CallBackFunction mCallBack;

    /**
     * The framework calls this after setContentView in onCreate, so all view lookups and the first
     * load happen here.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        ((TextView) findViewById(R.id.tool_title)).setText("购物车");
        ((TextView) findViewById(R.id.right_text)).setText("清空");
        findViewById(R.id.right_text).setVisibility(View.VISIBLE);
        findViewById(R.id.right_text).setOnClickListener(onClickListener);
        chooseShop = new ArrayList<>();
        sp = new ArrayList<>();
        noShopView = findViewById(R.id.noShop);
        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(onClickListener);
        bottom_text = (TextView) findViewById(R.id.bottom_text);
        total_price = (TextView) findViewById(R.id.total_price);
        findViewById(R.id.check_all).setOnClickListener(onClickListener);
        findViewById(R.id.back).setOnClickListener(onClickListener);
        shopCartList = (RecyclerView) findViewById(R.id.shopCart);
        shopCartList.setLayoutManager(new LinearLayoutManager(this));
        shopList = CommonUtils.getShopList();
        // With no shops only the empty view is shown and no adapter is created; the select-all and
        // clear handlers check the empty view before they use the adapter.
        if (shopList.size() == 0) {
            noShopView.setVisibility(View.VISIBLE);
        } else {
            buildCartItems();
            shopCartAdapter = new ShopCartAdapter(R.layout.item_shopcart_item, R.layout.item_shopcart_contact, sp, onClickListener, amountChangeListener);
            shopCartList.setAdapter(shopCartAdapter);
        }
    }

    /**
     * Appends to sp and recomputes totalCount and totalAmount from zero. For each shop it sorts
     * the products newest first, adds a header row, then one row per product. For example, one
     * shop with products priced 10.00 at quantity 1 and 30.00 at quantity 3 gives three rows,
     * totalCount 4 and totalAmount 40.0.
     */
    private void buildCartItems() {
        totalCount = 0;
        totalAmount = 0;
        for (Shop shop : shopList) {
            if (shop.products != null)
                Collections.sort(shop.products, timeComparator);
            Shop h = new Shop(true, shop.shopManageName, shop.shopManageAccid, shop.shopManageId, shop.shopManageImg, shop.shopManageName, UserPrefs.getInstance().get("mobile"));
            // Header and product rows all record the shop's product count in productSize, which
            // the delete handler decrements.
            h.productSize = shop.products.size();
            sp.add(h);
            for (Product p : shop.products) {
                shop.productSize = shop.products.size();
                Shop s = new Shop(p, shop.shopManageAccid, shop.shopManageId, shop.shopManageImg, shop.shopManageName, UserPrefs.getInstance().get("mobile"));
                s.productSize = shop.products.size();
                sp.add(s);
                totalAmount += Double.valueOf(p.price);
                totalCount += Integer.parseInt(p.shopProductSum);
            }
        }
    }

    /**
     * Called once per quantity step: update true means one more, false one less. Totals move by
     * exactly one unit and one unit price per call, then the product is saved with its new
     * quantity and line price.
     */
    AmountView.AmountChangeListener amountChangeListener = new AmountView.AmountChangeListener() {
        @Override
        public void onAmountChange(View view, int amount, boolean update) {
            // Steps past 99 are dropped, and so is a decrement when the stored quantity is 1,
            // which keeps the quantity between 1 and 99 here.
            if (amount > 99)
                return;
            Product product = (Product) view.getTag();
            if (product.shopProductSum.equals("1") && !update)
                return;
            totalCount = update ? totalCount + 1 : totalCount - 1;
            totalAmount = update ? totalAmount + Double.valueOf(product.shopProductPrice) : totalAmount - Double.valueOf(product.shopProductPrice);
            product.shopProductSum = "" + amount;
            // The line price is recomputed from the unit price; for example, a unit price of 5.00
            // with amount 3 gives twoDecimal(15.0).
            product.price = String.valueOf(CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(product.shopProductPrice) * amount)));
            DatabaseHolder.getDbUtil().save(product);
            // The row checkbox is looked up through the amount view's parent, which must be a
            // RelativeLayout containing cb_isDisplay. Only a checked row moves checkTotal and the
            // shown total.
            CheckBox checkBox = (CheckBox) ((RelativeLayout) view.getParent()).findViewById(R.id.cb_isDisplay);
            if (checkBox.isChecked()) {
                checkTotal = update ? checkTotal + 1 : checkTotal - 1;
                bottom_text.setText("全选(" + checkTotal + ")");
                total_price.setText(update ? CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(TextUtils.isEmpty(total_price.getText().toString().trim()) ? "0.0" : total_price.getText()
                        .toString().trim()) + Double.valueOf(product.shopProductPrice))) : CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(TextUtils.isEmpty(total_price.getText()
                        .toString().trim()) ? "0.0" : total_price.getText().toString().trim()) - Double.valueOf(product.shopProductPrice))));
            }
        }
    };

    /**
     * A long press on a product row asks for confirmation, then removes the product from the lists
     * and the database and updates the counters and footer to match.
     */
    public View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ShopCartActivity.this);
            builder.setTitle("提示");
            builder.setMessage("确认删除?");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Shop s = (Shop) view.getTag();
                    // The quantity and line price come off the cart totals; checkTotal drops only
                    // if the row was checked.
                    s.productSize--;
                    Product product = s.t;
                    totalCount = totalCount - Integer.parseInt(product.shopProductSum);
                    totalAmount = totalAmount - Double.valueOf(product.price);
                    if (((CheckBox) view.findViewById(R.id.cb_isDisplay)).isChecked()) {
                        checkTotal = checkTotal - Integer.parseInt(product.shopProductSum);
                    }
                    // The product is removed by shopProductId from the matching shops in both
                    // chooseShop and shopList.
                    for (Shop shop : chooseShop) {
                        if (shop.shopManageId.equals(s.shopManageId)) {
                            Iterator<Product> iterator = shop.products.iterator();
                            while (iterator.hasNext()) {
                                Product integer = iterator.next();
                                if (TextUtils.equals(product.shopProductId, integer.shopProductId)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    for (Shop shop : shopList) {
                        if (shop.shopManageId.equals(s.shopManageId)) {
                            Iterator<Product> iterator = shop.products.iterator();
                            while (iterator.hasNext()) {
                                Product integer = iterator.next();
                                if (TextUtils.equals(product.shopProductId, integer.shopProductId)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // A count of 1 from getShopListBy is treated as the shop losing its last
                    // product, since the Product rows are deleted only after this check. The shop
                    // then leaves the lists and its Shop rows are deleted.
                    Shop shop = CommonUtils.getShopListBy(s.shopManageId);
                    if (shop != null && shop.products.size() == 1) {
                        shopList.remove(s);
                        chooseShop.remove(s);
                        WhereBuilder whereBuilder = new WhereBuilder(Shop.class).where("communityId = ? ", new Object[]{UserPrefs.getInstance().get("communityId")}).and("shopManageId = ? ", new Object[]{s.shopManageId});
                        DatabaseHolder.getDbUtil().delete(whereBuilder);
                        // When no shops remain, the list is hidden behind the empty view and all
                        // three lists are emptied.
                        if (CommonUtils.getShopList().size() == 0) {
                            noShopView.setVisibility(View.VISIBLE);
                            shopCartList.setVisibility(View.GONE);
                            shopList.clear();
                            chooseShop.clear();
                            sp.clear();
                        }
                    }
                    WhereBuilder whereBuilder = new WhereBuilder(Product.class).where("communityId = ? ", new Object[]{UserPrefs.getInstance().get("communityId")}).and("shopProductId = ? ", new Object[]{product.shopProductId});
                    DatabaseHolder.getDbUtil().delete(whereBuilder);
                    // With nothing left in the cart, the select-all box is disabled.
                    if (totalCount == 0) {
                        findViewById(R.id.check_all).setEnabled(false);
                    }
                    if (checkTotal == 0) {
                        bottom_text.setText("全选");
                        ((CheckBox) findViewById(R.id.check_all)).setChecked(false);
                        submit.setEnabled(false);
                        submit.setBackgroundColor(Color.GRAY);
                        submit.setTextColor(Color.parseColor("#FFA9A8A8"));
                        total_price.setText("0.00");
                    } else {
                        // If the remaining checked quantity equals the whole cart, the screen
                        // switches to the all-selected state; the shown total drops by the line
                        // price only if the deleted row was checked.
                        if (totalCount == checkTotal) {
                            shopCartAdapter.selectMode = 1;
                            shopCartAdapter.isChecked = true;
                            ((CheckBox) findViewById(R.id.check_all)).setChecked(true);
                            bottom_text.setText("全选(" + totalCount + ")");
                            submit.setEnabled(true);
                            submit.setBackgroundColor(Color.parseColor("#FFd32e2e"));
                            submit.setTextColor(Color.WHITE);
                            if (((CheckBox) view.findViewById(R.id.cb_isDisplay)).isChecked())
                                total_price.setText(CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(TextUtils.isEmpty(total_price.getText().toString()
                                        .trim()) ? "0.0" : total_price.getText().toString().trim()) - Double.valueOf(product.price))));
                        } else {
                            bottom_text.setText("全选(" + checkTotal + ")");
                            if (((CheckBox) view.findViewById(R.id.cb_isDisplay)).isChecked())
                                total_price.setText(CommonUtils.twoDecimal(Double.valueOf(Double.valueOf(TextUtils.isEmpty(total_price.getText().toString().trim()) ? "0.0" : total_price.getText()
                                        .toString().trim()) - Double.valueOf(product.price))));
                        }
                    }
                    // Removes the first non-header row whose Product equals the deleted one.
                    if (sp.size() > 0) {
                        int index = 0;
                        for (int i = 0; i < sp.size(); i++) {
                            if (!sp.get(i).isHeader && sp.get(i).t.equals(product)) {
                                index = i;
                                break;
                            }
                        }
                        sp.remove(index);
                    }
                    // If shopList no longer holds s, this shop's header row is removed from sp as
                    // well.
                    if (shopList.size() > 0 && !shopList.contains(s)) {
                        int index = 0;
                        for (int i = 0; i < sp.size(); i++) {
                            if (sp.get(i).isHeader && sp.get(i).shopManageId.equals(s.shopManageId)) {
                                index = i;
                                break;
                            }
                        }
                        sp.remove(index);
                    }
                    shopCartAdapter.notifyDataSetChanged();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
            return true;
        }
    };
    /**
     * Orders products by time, largest first. For example, times 200 and 100 give a difference of
     * 100, so the result is -1 and the 200 item comes first. Returning -1, 0 or 1 avoids narrowing
     * the long difference to int.
     */
    Comparator<Product> timeComparator = new Comparator<Product>() {
        @Override
        public int compare(Product p1, Product p2) {
            long num1 = p1.time - p2.time;
            return num1 == 0 ? 0 : num1 > 0 ? -1 : 1;
        }
    };

    @BusReceiver
    public void onEvent(ImageUploadEvent uploadImg) {
        cancelLoadingDialog();
        if (mCallBack != null)
            mCallBack.onCallBack(uploadImg.img);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the registration made in onCreate so the bus stops delivering to this finished
        // screen.
        Bus.getDefault().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before setContentView, which triggers onContentChanged and the whole screen
        // setup.
        Bus.getDefault().register(this);
        setContentView(R.layout.new_webview_shopcart);
    }
}
