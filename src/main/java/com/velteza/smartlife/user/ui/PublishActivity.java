/*
 * Lets a user compose a post with text and up to nine photos and send it, in one of two modes
 * chosen in onCreate from the launching intent's action. The "chatTo" action gives a message-board
 * message for the home named in the intent extras, gated by a server permission check; any other
 * action gives a neighbor-wall post that needs one of the category tags fetched from the server.
 * Photos come from the camera (request 111) or the picker (request 1). onActivityResult turns each
 * photo into a map holding "name" and "Uri", and addImages appends it to pendingImages and adds a
 * deletable tile to photoLayout in front of the camera tile. Publishing sends text alone through
 * PublishHelper and finishes at once, or hands pendingImages and the text to ImageUploader on
 * SmartApplication's executor. onCreate must set isBoardMode before setContentView, since
 * onContentChanged reads it to build the views for that mode.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.MessageBoardBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.photoselect.PhotoActivity;
import com.velteza.smartlife.user.utils.CacheUtils;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.PublishHelper;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.SpecialCharFilter;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.FlowTagLayout;
import com.velteza.smartlife.user.view.PercentRelativeLayout;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.util.ChatFileStorage;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

public class PublishActivity extends BaseActivity {
    FlowTagLayout tagLayout;
    private FlowTagLayout photoLayout;
    private EditText contentEditText;
    private TextView tagView;
    TextView titleText;
    TextView publishButton;

    ImageView cameraButton;
    private RelativeLayout cameraItemView;

    /**
     * Every category tag from the server in response order, including the one never added to the
     * layout, so a tag's view id equals its index here.
     */
    private ArrayList<TextView> tagViews;
    /**
     * Index into tagViews of the highlighted tag; it starts at 0, so the first tap clears tag 0's
     * selection before setting its own.
     */
    private int selectedTagIndex;
    private ArrayMap<String, Object> currentImage;

    /**
     * Scratch list rebuilt on each onActivityResult and handed to addImages, which copies its
     * entries into pendingImages.
     */
    private ArrayList<ArrayMap<String, Object>> newImages;
    /**
     * Each entry maps "name" to the tile's tag and "Uri" to the image file; picked images get no
     * "Uri" when external storage is not mounted.
     */
    private ArrayList<ArrayMap<String, Object>> pendingImages;//待上传的照片
    /**
     * Photo tiles in the order added, excluding the camera tile; its size drives the picker limit,
     * the nine-photo check and whether publishing uploads.
     */
    private List<RelativeLayout> photoViews;
    private String imageName;
    /**
     * Path of the file handed to the camera in takePhoto, read back when request 111 returns.
     */
    private String cameraFilePath;
    TextView wordCountText;
    /**
     * One builder reused for every delete; its positive button is replaced on each tap, so it acts
     * on the tile just tapped.
     */
    AlertDialog.Builder deleteDialog;
    String content;
    private ArrayMap<String, String> params;
    private boolean isBoardMode;
    private String accountId;
    private String homeId;
    private ArrayList<String> imagePaths;
    private final int maxImageCount = 9;
    /**
     * Server id of the chosen neighbor-wall tag; it stays empty in board mode, and that empty
     * value is what the board upload sends.
     */
    private String category = "";
    /**
     * Set only by a successful board permission reply; while it is false, a publish tap in board
     * mode re-runs the check.
     */
    private boolean hasPermission = false;
    /**
     * Blocks a second publish tap while one is running; it is cleared only when validation rejects
     * the post.
     */
    private boolean submitting = false;

    /**
     * Receives a JSONObject posted on the bus, closes the loading dialog and finishes;
     * registration happens in onCreate and ends in onDestroy.
     */
    @BusReceiver
    public void onEvent(JSONObject jsonObject) {
        cancelLoadingDialog();
        finish();
    }

    /**
     * Same handling for a MessageBoardBean event.
     */
    @BusReceiver
    public void onEvent(MessageBoardBean jsonObject) {
        cancelLoadingDialog();
        finish();
    }

    /**
     * 调用相机拍照
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = ChatFileStorage.getUploadingTackPicFilePath();
        // When storage gives a file, the camera writes the full image there and the path is kept
        // for onActivityResult; without a file, no output is requested and cameraFilePath keeps
        // its earlier value.
        if (file != null) {
            //通过传Action为MediaStore.ACTION_IMAGE_CAPTURE的意图调用系统相机，设置intent携带要写入的Uri
            Uri uri = Uri.fromFile(file);
            if (uri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
            }
            cameraFilePath = file.getAbsolutePath();
        }
        // Request code 111 routes the result to the camera branch in onActivityResult.
        startActivityForResult(intent, 111);
        Log.i("PhotoTest","image_file"+cameraFilePath);

    }

    //    跳转选择相册
    private void openPhotoPicker() {
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("is_show_camera", false);
        intent.putExtra("select_mode", 1);
        // Remaining slots: with 3 tiles already shown, the picker allows 6 more.
        intent.putExtra("max_num", 9 - photoViews.size());
        // Request code 1 selects the picker branch of onActivityResult, which reads the chosen
        // paths from the "data" extra.
        startActivityForResult(intent, 1);
    }

    private void addImages(ArrayList<ArrayMap<String, Object>> newImagePrepareUpload) {
        pendingImages.addAll(newImagePrepareUpload);
        // The camera tile is hidden only when the pending count is exactly nine and is shown for
        // any other count.
        if (pendingImages.size() == 9) {
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setVisibility(View.VISIBLE);
        }
        //显示加载提示
        showLoadingDialog(true);
        RelativeLayout imageViews = null;
        // Every photo tile is 70 dp square, the same size as the camera tile built in
        // onContentChanged.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ScreenUtils.dip2px(70), ScreenUtils.dip2px(70));
        layoutParams.rightMargin = 5;
        layoutParams.topMargin = 10;
        layoutParams.bottomMargin = 5;
        for (int i = 0; i < newImagePrepareUpload.size(); i++) {
            imageViews = (RelativeLayout) getLayoutInflater().inflate(R.layout.view_deleteimage,
                    (PercentRelativeLayout) findViewById(R.id.main_content), false);
            imageViews.findViewById(R.id.img_delete).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) imageViews.findViewById(R.id.image_photo);
            // The tile's image gives up the id R.id.image_photo, so that id stays only on the
            // camera tile's image, whose clicks open the photo menu.
            imageView.setId(R.id.img_image);
            // Picasso loads and center-crops in the background, so the loading dialog shown above
            // is closed at the end of this method, before those loads finish.
            Picasso.with(SmartApplication.application)
                    .load((Uri) newImagePrepareUpload.get(i).get("Uri"))
                    .config(Bitmap.Config.RGB_565)
                    .resize(ScreenUtil.dip2px(120), ScreenUtil.dip2px(120)).centerCrop()
                    .placeholder(R.mipmap.ic_placeholderimg)
                    .error(R.mipmap.ic_placeholderimg)
                    .into(imageView);
            // Clicks on the tile root reach the listener's default branch as a RelativeLayout and
            // open the delete dialog.
            imageViews.setOnClickListener(onClickListener);
            // The tag equals the entry's "name", which the delete handler matches to find the
            // entry in pendingImages.
            imageViews.setTag(newImagePrepareUpload.get(i).get("name"));
            // Inserting at childCount - 1 keeps the camera tile last: with one photo tile and the
            // camera tile, a new tile goes to index 1, between them.
            photoLayout.addView(imageViews, photoLayout.getChildCount() - 1, layoutParams);
            photoViews.add(imageViews);
        }
        cancelLoadingDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cleared first so a result adds only the images it carries; a cancelled result adds
        // nothing.
        newImages.clear();
        //是否选择，没选择就不会继续
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 111) {
                // A null or empty path means takePhoto got no file, so there is no image to add.
                if (TextUtils.isEmpty(cameraFilePath) ){
                    return;
                }
                File file = new File(cameraFilePath);
                currentImage = new ArrayMap<String, Object>();
                // A camera image is named by its full path, which also becomes its tile tag.
                currentImage.put("name", cameraFilePath);
                currentImage.put("Uri", Uri.fromFile(file));
                newImages.add(currentImage);
                Uri localUri = Uri.fromFile(new File(cameraFilePath));
                // These broadcasts ask the media scanner to index the new photo; on KitKat and
                // later the scan request is sent a second time, and before KitKat a media-mounted
                // broadcast follows instead.
                Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                sendBroadcast(localIntent);
                // 保存后通知刷新图库
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(cameraFilePath));
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(cameraFilePath)));
                }
            }
            else if (requestCode == 1) {
                // Each string is the file path of one chosen image.
                ArrayList<String> result = intent.getStringArrayListExtra("data");
                for (int i = 0; i < result.size(); i++) {
                    currentImage = new ArrayMap<String, Object>();

                    //设置uri
                    Uri uri = null;
                    // The index prefix keeps names apart when several images are picked in the
                    // same second. The name is also the view tag used to find the entry again on
                    // delete.
                    imageName = "" + i + DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                    currentImage.put("name", imageName);

                    // Without mounted external storage the entry gets a name but no "Uri", so its
                    // tile is loaded from a null Uri.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        uri = Uri.fromFile(new File(result.get(i)));
                        currentImage.put("Uri", uri);
                    }
                    newImages.add(currentImage);
                }
            }
            // Runs for every OK result; for a request code other than 111 or 1 the list is empty,
            // and only the camera tile's visibility is refreshed.
            addImages(newImages);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the bus delivery registered in onCreate.
        Bus.getDefault().unregister(this);
        CacheUtils.getResourceCache(PublishActivity.this).recycleAll();
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.chatlist_right:
                    // isFastClick filters rapid repeat taps, and submitting blocks a second
                    // publish while one is in progress.
                    if (CommonUtils.isFastClick() || submitting) {
                        return;
                    }
                    submitting = true;
                    String text = contentEditText.getText().toString();
                    // Spaces and hyphens are removed and blank lines collapsed only to decide
                    // whether any real text was entered; for example, " - \n\n" becomes "\n",
                    // which counts as empty.
                    content = text.replaceAll(" ", "").replaceAll("-", "");
                    while (content.contains("\n\n")) {
                        content = content.replaceAll("\n\n", "\n");
                    }
                    if (content.equals("\n")) {
                        content = "";
                    }
                    // A post needs text or at least one image; an empty first image map also
                    // counts as no image.
                    if (TextUtils.isEmpty(content) && (pendingImages.isEmpty()||pendingImages.get(0).isEmpty())) {
                        ToastUtils.showToast("图片和内容至少输入一项");
                        submitting = false;
                        return;
                    }
                    if (!TextUtils.isEmpty(content)) {
                        // Real text is sent from the original input with only runs of line breaks
                        // collapsed, keeping spaces and hyphens: "a - b\n\n\nc" becomes "a -
                        // b\nc".
                        content = text.replaceAll("\n+", "\n");
                    }
                    if (!isBoardMode && TextUtils.isEmpty(category)) {
                        ToastUtils.showToast("请选择一个类别");
                        submitting = false;
                        return;
                    }
                    // Without a granted board permission, the check runs again (showing the
                    // closing dialog if refused), and this tap does nothing more.
                    if (isBoardMode && !hasPermission) {
                        checkMessageBoardPermission();
                        submitting = false;
                        return;
                    }
                    // Whether to upload follows the tiles on screen, not pendingImages; uploading
                    // then blocks back presses for the rest of the screen's life.
                    if (photoViews != null && photoViews.size() > 0) {
                        ToastUtils.showToast("正在上传...");
                        uploading = true;
                        showLoadingDialog(false);
                        // The upload runs off the main thread, and this branch does not finish the
                        // screen itself; the bus receivers above close it.
                        SmartApplication.executorService.execute(uploadTask);
                    } else {
                        // Text-only posts go to PublishHelper and the screen closes right away;
                        // submitting stays true because the screen is ending.
                        if (isBoardMode) {
                            PublishHelper.publishMessage(content, accountId, homeId);
                            finish();
                            return;
                        }
                        PublishHelper.publish(category, content);
                        finish();
                    }
                    break;
                case R.id.image_photo:
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    // Nine tiles is the limit, the same count the picker's max_num is computed
                    // against.
                    if (photoViews.size() >= 9) {
                        ToastUtils.showToast("图片不能超过9张...");
                        return;
                    }
                    //显示拍照、选择相册对话框
                    PhotoPopupWindow menuWindow = new PhotoPopupWindow(PublishActivity.this, new PhotoPopupWindow.PhotoActionListener() {
                        @Override
                        public void onTakePhoto() {
                            takePhoto();
                        }

                        @Override
                        public void onPickPhoto() {
                            openPhotoPicker();
                        }
                    });
                    menuWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    menuWindow.showAtLocation(PublishActivity.this.getWindow().getDecorView(),
                            Gravity.CENTER | Gravity.BOTTOM, 0, 0);


                    break;
                default:
                    // Category tags reach here with their tagViews index as view id and their
                    // server category id as tag.
                    if (view instanceof TextView) {
                        category = (String) view.getTag();
                        // Only one tag is highlighted: the previous one is cleared before the
                        // tapped one is selected.
                        tagViews.get(selectedTagIndex).setSelected(false);

                        selectedTagIndex = view.getId();
                        tagViews.get(view.getId()).setSelected(true);
                    } else if (view instanceof RelativeLayout) {
                        // The positive button is rebound on every tap so it removes this tile;
                        // Cancel just closes the dialog.
                        deleteDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                photoLayout.removeView(view);
                                photoViews.remove(view);
                                for (ArrayMap<String, Object> img : pendingImages) {
                                    if (view.getTag().equals(img.get("name"))) {
                                        // Only the first entry with a matching name is removed;
                                        // breaking out right after the removal stops the for-each
                                        // loop from continuing over the changed list, which would
                                        // throw ConcurrentModificationException.
                                        pendingImages.remove(img);
                                        break;
                                    }
                                }
                                // Any removal leaves fewer than nine images, so the camera tile
                                // comes back.
                                if (!cameraButton.isShown()) {
                                    cameraButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        deleteDialog.show();
                    }
                    break;
            }


        }
    };
    /**
     * Set when an upload starts and never cleared; while it is true, back presses are ignored.
     */
    boolean uploading;
    /**
     * Sends pendingImages with the content and category; the boolean and the two ids depend on the
     * mode, and outside board mode the ids are passed as empty strings.
     */
    Runnable uploadTask = new Runnable() {

        @Override
        public void run() {
            //上传图片及内容
            if (isBoardMode) {
                ImageUploader.uploadImage(pendingImages, content, category, true, accountId, homeId);
            } else {
                ImageUploader.uploadImage(pendingImages, content, category, false,"", "");
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registered first, so the bus receivers are active for the whole life of the screen.
        Bus.getDefault().register(this);
        imagePaths = new ArrayList<>();
        // The mode must be known before setContentView, because setContentView calls
        // onContentChanged, which builds the views for that mode.
        isBoardMode = TextUtils.equals(getIntent().getAction(), "chatTo");
        if (getIntent() != null) {
            accountId = getIntent().getStringExtra("accid");
            homeId = getIntent().getStringExtra("homeId");
        }
        // Triggers onContentChanged, which looks up the views and adds the camera tile.
        setContentView(R.layout.activity_publish);

        // Tapping the background hides the keyboard.
        findViewById(R.id.main_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodUtils.hideSoftInput(contentEditText);
            }
        });

        deleteDialog = new AlertDialog.Builder(this);
        deleteDialog.setTitle("提示");
        deleteDialog.setMessage("确认删除？");
        deleteDialog.setNegativeButton("取消", null);

        params = SmartApplication.params;
        // These lists are created only after setContentView returns, so the tag callback from
        // onContentChanged that fills tagViews needs them to exist by the time it runs.
        pendingImages = new ArrayList<>();
        newImages = new ArrayList<>();
        photoViews = new ArrayList<>();
        tagViews = new ArrayList<>();

        // Board mode checks permission as soon as the screen opens; publish checks again if this
        // check did not grant it.
        if (isBoardMode) {
            checkMessageBoardPermission();
        }
    }

    /**
     * Asks the server whether this family member may post to the board of homeId. Success sets
     * hasPermission, and a refusal shows a dialog that closes the screen. A reply carrying the
     * "timeOut" key changes nothing, so a later publish tap retries.
     */
    private void checkMessageBoardPermission() {
        showLoadingDialog(true);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("methodName", "/familyMessageBoardRest/getMessageBoarAttribute");
        map.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        map.put("homeId", homeId);
        HttpClient.http(map, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                cancelLoadingDialog();
                if (jsonObject.getBoolean("result")) {
                    hasPermission = true;
                    Log.e("messageboard", "已获取权限");
                } else if (!jsonObject.containsKey("timeOut")) {
                    hasPermission = false;
                    // Confirming the dialog or dismissing it in any other way hides the keyboard
                    // and finishes the screen 500 ms later.
                    AlertDialog dialog = new AlertDialog.Builder(PublishActivity.this)
                            .setTitle("提示")
                            .setMessage("您的留言板功能已被业主关闭，请联系业主开启后在进行留言。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    InputMethodUtils.hideSoftInput(contentEditText);
                                    MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500);
                                }
                            }).show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            InputMethodUtils.hideSoftInput(contentEditText);
                            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 500);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While an upload runs, back does nothing; otherwise the keyboard is hidden and finish is
        // posted 500 ms later instead of being called at once.
        if (!uploading) {
            InputMethodUtils.hideSoftInput(contentEditText);
            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        findViewById(R.id.back).setOnClickListener(onClickListener);
        tagLayout = (FlowTagLayout) findViewById(R.id.flowlayout_fl);
        photoLayout = (FlowTagLayout) findViewById(R.id.takephoto_fl);
        contentEditText = (EditText) findViewById(R.id.publish_ed);
        titleText = (TextView) findViewById(R.id.tool_title);
        publishButton = (TextView) findViewById(R.id.chatlist_right);
        wordCountText = (TextView) findViewById(R.id.text_id);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //在输入框内输入内容后，已减字符计数
                wordCountText.setText((140 - editable.length()) + "字");
            }
        });
        publishButton.setOnClickListener(onClickListener);

        if (isBoardMode) {
            titleText.setText("留言");
            contentEditText.setHint("发布留言到室内门禁的屏幕上...");
            tagLayout.setVisibility(View.GONE);
            // Board mode adds only the camera tile; its image keeps the id R.id.image_photo, so
            // taps open the photo menu.
            RelativeLayout imageViews = (RelativeLayout) getLayoutInflater().inflate
                    (R.layout.view_deleteimage, (PercentRelativeLayout) findViewById(R.id.main_content), false);
            cameraButton = (ImageView) imageViews.findViewById(R.id.image_photo);
            cameraButton.setOnClickListener(onClickListener);
            cameraButton.setImageResource(R.mipmap.camera_130px);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ScreenUtils.dip2px(70), ScreenUtils.dip2px(70));
            layoutParams.rightMargin = 5;
            layoutParams.topMargin = 10;
            layoutParams.bottomMargin = 5;
            photoLayout.addView(imageViews, layoutParams);
        } else {
            titleText.setText("发布邻里墙");
            // Writes this request's keys into the shared SmartApplication.params map, the same map
            // held in params.
            ArrayMap<String, String> par = SmartApplication.params;
            par.put("methodName", "/neighborRest/queryNeighborBoardTypeList");
            par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
            par.put("communityId", UserPrefs.getInstance().get("communityId"));
            cameraItemView = (RelativeLayout) getLayoutInflater().inflate
                    (R.layout.view_deleteimage, (PercentRelativeLayout) findViewById(R.id.main_content), false);
            cameraButton = (ImageView) cameraItemView.findViewById(R.id.image_photo);
            cameraButton.setOnClickListener(onClickListener);
            cameraButton.setImageResource(R.mipmap.camera_130px);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ScreenUtils.dip2px(70), ScreenUtils.dip2px(70));
            layoutParams.rightMargin = 5;
            layoutParams.topMargin = 10;
            layoutParams.bottomMargin = 5;
            // The camera tile is the first child, and addImages inserts each photo before it.
            photoLayout.addView(cameraItemView, layoutParams);
            //添加标签
            HttpClient.http(par, new Action1<JSONObject>() {
                @Override
                public void call(JSONObject s) {
                    if (s.getBoolean("result")) {
                        JSONArray array = s.getJSONArray("content");
                        for (int i = 0; i < array.size(); i++) {
                            tagView = (TextView) getLayoutInflater().inflate(R.layout.item_tv,
                                    (RelativeLayout) findViewById(R.id.main_content), false);
                            // The id is the tag's index, which the click handler uses to index
                            // tagViews.
                            tagView.setId(i);
                            tagView.setText(array.getJSONObject(i).getString("name"));
                            tagView.setOnClickListener(onClickListener);
                            // The view tag holds the server's category id, which is copied into
                            // category when the tag is tapped.
                            tagView.setTag(array.getJSONObject(i).getString("id"));
                            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dip2px(30));
                            layoutParams.rightMargin = 10;
                            layoutParams.bottomMargin = 10;
                            // A tag named "推荐" is kept out of the layout but still added to
                            // tagViews below, so ids and list indices stay equal.
                            if (TextUtils.equals(tagView.getText(), "推荐")) {
                            } else {
                                tagLayout.addView(tagView, layoutParams);
                            }
                            tagViews.add(tagView);
                            tagView.setSelected(false);
                        }
                    } else if (Boolean.TRUE.equals(s.getBoolean("timeOut"))) {
                        finish();
                    }
                }
            });
        }

        if (isBoardMode) {
            // In board mode, input is limited to 140 characters and passed through
            // SpecialCharFilter.
            contentEditText.setFilters(new InputFilter[]{new SpecialCharFilter(), new InputFilter.LengthFilter(140)});
        }
    }
}
