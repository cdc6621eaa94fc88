/*
 * Hosts the app's main screen. A bottom bar of four tabs swaps its content fragments through
 * setChoiceItem. Many overlay fragments are pushed onto android.R.id.content and unwound by
 * onBackPressed in a fixed priority order. The shared onClickListener routes taps by view id into
 * server calls through HttpClient, fragment transactions or other activities. Contact, family and
 * community data is fetched at creation and again by refreshContactsRunnable, then kept in the
 * local database, UserPrefs and the familyList and communityBeans lists. Photo changes go through
 * takePhoto or a picked image, then cutPhoto, onActivityResult and applyCroppedPhoto, and end in
 * the ImageUploadEvent handler, which posts the new image URL to the server.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.NetworkThread;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.device.DeviceApi;
import com.velteza.smartlife.user.bean.CommBean;
import com.velteza.smartlife.user.bean.CommunityBean;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.DeviceModen;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.bean.SocialDelete;
import com.velteza.smartlife.user.dialog.UpdateDialog;
import com.velteza.smartlife.user.event.AddContactEvent;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.popup.CommunityPopupWindow;
import com.velteza.smartlife.user.scancode.QrScanHelper;
import com.velteza.smartlife.user.ui.fragment.AboutFragment;
import com.velteza.smartlife.user.ui.fragment.AddFamilyFragment;
import com.velteza.smartlife.user.ui.fragment.AddressManagerFragment;
import com.velteza.smartlife.user.ui.fragment.CommunityFragment;
import com.velteza.smartlife.user.ui.fragment.ContactFragment;
import com.velteza.smartlife.user.ui.fragment.ContactSelectFragment;
import com.velteza.smartlife.user.ui.fragment.FamilyChooseFragment;
import com.velteza.smartlife.user.ui.fragment.FamilyDetailFragment;
import com.velteza.smartlife.user.ui.fragment.FamilyManagerFragment;
import com.velteza.smartlife.user.ui.fragment.HomeLifeFragment;
import com.velteza.smartlife.user.ui.fragment.MessageBoardFragment;
import com.velteza.smartlife.user.ui.fragment.MyHomeFragment;
import com.velteza.smartlife.user.ui.fragment.MyQrFragment;
import com.velteza.smartlife.user.ui.fragment.PersonalSettingFragment;
import com.velteza.smartlife.user.ui.fragment.PropertyNoticeFragment;
import com.velteza.smartlife.user.ui.fragment.RecentFragment;
import com.velteza.smartlife.user.ui.fragment.ReminderFragment;
import com.velteza.smartlife.user.ui.fragment.ScanResultFragment;
import com.velteza.smartlife.user.ui.fragment.SearchFragment;
import com.velteza.smartlife.user.ui.fragment.SetNickNameFragment;
import com.velteza.smartlife.user.ui.fragment.SocialDetailFragment;
import com.velteza.smartlife.user.ui.fragment.VisitorHistoryFragment;
import com.velteza.smartlife.user.ui.fragment.WebShowFragment;
import com.velteza.smartlife.user.ui.fragment.comment.CommentDetailChildFragment;
import com.velteza.smartlife.user.ui.fragment.comment.NeighborBoardFragment;
import com.velteza.smartlife.user.utils.CacheManager;
import com.velteza.smartlife.user.utils.CacheUtils;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.CustomNotificationHandler;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.FileUtils;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.PinyinUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.view.SegmentedControl;
import com.velteza.smartlife.user.view.bga.BGABadgeTextView;
import com.velteza.smartlife.user.view.cropview.CropMainActivity;
import com.velteza.smartlife.user.view.cropview.ImageCropper;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

@SuppressWarnings({"deprecation"})
public class HomeActivity extends BaseActivity {

    // URL of the last upload applied by the ImageUploadEvent handler; an event carrying the same
    // URL again is ignored. It starts empty, so the first upload counts unless its URL is empty
    // too.
    private String uploadedImageUrl = "";
    // Set while an upload that this screen started (avatar or family picture) is on its way.
    private boolean awaitingUpload;
    // Web page overlay opened from a property notice; onBackPressed returns to the property notice
    // list when one exists, otherwise to the life tab.
    public WebShowFragment webShowFragment;
    // Result code checked in onActivityResult for any request; when it comes back the life tab's
    // shopping cart is reloaded.
    int shopCartResultCode = 0x1213;

    // Two-segment switch in the title bar, shown on the first tab; which of its text views is
    // selected decides whether setChoiceItem shows the recent list or the contacts list.
    private SegmentedControl segmentedControl;
    public TextView tool_title;
    // Anchor under which the community drop-down is shown.
    public View topLine;
    // Tab fragments, together with recentFragment, created in initFragment and shown or hidden by
    // setChoiceItem; socialFragment and lifeFragment are also replaced by refreshContactsRunnable
    // after a family change.
    public ContactFragment contactFragment;
    public CommunityFragment socialFragment;
    public HomeLifeFragment lifeFragment;
    public SearchFragment seekFragment;
    public MyHomeFragment myHomeFragment;

    public RecentFragment recentFragment;
    public AboutFragment aboutFragment;
    public AddFamilyFragment addFamilyMemberFragment;
    private AddressManagerFragment addressFragment;

    public PersonalSettingFragment personalSettingFragment;
    private SetNickNameFragment nickNameFragment;

    public CommentDetailChildFragment detailChildFragment;
    // Contact picker opened from the family manager or the add-family page; while it is set, an OK
    // result for request 200 removes it and shows the family manager again.
    public ContactSelectFragment selectContactFragment;
    private FamilyChooseFragment familyListFragment;
    private PropertyNoticeFragment propertyNoticeFragment;
    private MyQrFragment walletFragment;
    private FamilyDetailFragment familyDetailFragment;
    // Reminder list opened from the social tab's right icon; while it is non-null, post details
    // open over it and back returns to it instead of to the social tab.
    public ReminderFragment reminderFragment;


    // Index last passed to setChoiceItem: 0, 4 and 5 all show the first tab, 1 social, 2 life and
    // 3 my home. Starting at -1 lets the first setChoiceItem(0) pass its same-index guard.
    public int nowIndex = -1;
    // First tab label; whether its badge background shows decides in tabClickListener between
    // index 5 and 0.
    public BGABadgeTextView text_one;
    private TextView textTwo, textThree, textFour;
    // True while the add-contact icon is red; mirrored into UserPrefs under addContact so
    // onContentChanged can restore it when the layout is rebuilt.
    public boolean addContact;
    // Tab and title icons loaded once in onContentChanged and sized by setBound;
    // setCompoundDrawables draws with each drawable's existing bounds, so they must be set first.
    private BitmapDrawable contactIcon, bookmarkIcon, groceryIcon, personIcon, contactDownIcon, socialUpIcon, lifeUpIcon, myHomeUpIcon, socialMoreIcon, socialLocationIcon;

    // Communities of the non-free families, one entry per distinct CommunityBean by its equals;
    // the first entry becomes the current community and the list is stored in UserPrefs as
    // communityList.
    ArrayList<CommunityBean> communityBeans;
    //社区Popupwindows
    private CommunityPopupWindow communityPopup;

    // Reason given to the latest reFreshData call, read when refreshContactsRunnable runs:
    // deleteFriend skips rebuilding the community list, while addNewFamily and removeFamily also
    // redraw family views and rebuild the social and life tabs.
    String refreshReason;
    // Progress dialog for the door call device query; created once and reused, and closed when the
    // device list event arrives.
    private ProgressDialog loadingDialog2;
    // Families from the last contacts fetch; cleared and refilled in place rather than replaced,
    // so references to this list stay current.
    public ArrayList<FamilyBean> familyList;
    private VisitorHistoryFragment deviceListFragment;
    private ScanResultFragment scanResultFragment;
    private MessageBoardFragment messageFragment;

    // Set by familyDetail from the picked family; door calls, quitting, family picture uploads and
    // the permission screens read its id, accid, owner and member fields.
    public FamilyBean jb;
    public String data;
    // Set to the tapped reply view once the reminder's post is known to still exist, just before
    // the reply box opens.
    public View replayView;


    // Strips characters that CommonUtils.stringFilter rejects from the nickname field as the user
    // types. Setting the text re-enters this watcher, and that second pass leaves the text alone
    // once it equals its filtered form. It reads nickNameFragment, so it only works while that
    // fragment exists; any exception is printed and dropped.
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String nickName = nickNameFragment.et_setNickName.getText().toString();
            try {
                if (!TextUtils.equals(nickName, CommonUtils.stringFilter(nickName))) {
                    nickNameFragment.et_setNickName.setText(CommonUtils.stringFilter(nickName));
                    // The cursor goes to the end of the filtered text because setText would
                    // otherwise leave it at the start.
                    nickNameFragment.et_setNickName.setSelection(CommonUtils.stringFilter(nickName).length());
                    ToastUtils.showToast("请不要输入非法字符");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // Row view behind the opened post; for an image tap it holds the image's parent.
    public View view;
    public String homeId, homeNickName, homeImgPic;

    // Timestamp file name; takePhoto sets it for the camera file, cutPhoto resets it for the crop
    // file, and applyCroppedPhoto saves the bitmap under it.
    private String photoFileName;
    // cameraUri is the crop source: the camera output after takePhoto, or the picked image's uri
    // after request 222. cropUri is where the crop is written and later read back.
    private Uri cameraUri, cropUri;

    // Manager page for the family in jb; recreated by familyDetail and cleared when backed out of.
    // Its isOwner and familyBean gate the family picture and permission actions.
    public FamilyManagerFragment familyManagerFragment;

    // Open post detail page; the favourite handler reads and updates its jsonObject, and
    // onBackPressed passes its counts back to the social tab.
    public SocialDetailFragment detailFragment;


    // Post data handed to the detail page by showDetailFragment; toDetailFra also sets it to a
    // post it finds deleted.
    public JSONObject socialJsonObject;
    // Shared listener for many views; each tap first hides the keyboard, then runs only if more
    // than 600 ms passed since the previous tap. lastClickTime is updated on every tap, dropped
    // ones included, so taps 400 ms apart keep being dropped after the first, while one 700 ms
    // after the last one runs.
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        private long lastClickTime;
        private final long minClickInterval = 600;

        @Override
        public void onClick(View v) {
            InputMethodUtils.hideSoftInput(HomeActivity.this);
            long currentClickTime = SystemClock.uptimeMillis();
            long elapsedTime = currentClickTime - lastClickTime;
            lastClickTime = currentClickTime;
            if (elapsedTime > minClickInterval) {
                switch (v.getId()) {

                    // Sends the flag as it was before the tap; only on a true result does the
                    // client flip isfavour, move the count by one and swap the icon. Example:
                    // favour "5" with isfavour true becomes 4, false and the grey icon, and the
                    // praise label shows 4.
                    case R.id.favorite_iv:
                        ArrayMap<String, String> par = SmartApplication.params;
                        par.put("methodName", "/neighborRest/favourNeighborBoard");
                        par.put("isFavour", detailFragment.jsonObject.getBoolean("isfavour") ? "true" : "false");
                        par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                        par.put("neighborBoardId", detailFragment.jsonObject.getString("id"));
                        HttpClient.http(par, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject jsonObject) {
                                if (jsonObject.getBoolean("result")) {
                                    if (detailFragment.jsonObject.getBoolean("isfavour")) {
                                        v.setBackground(ContextCompat.getDrawable(HomeActivity.this, R.mipmap.favorite_grey));
                                        detailFragment.jsonObject.put("favour", Integer.valueOf(detailFragment.jsonObject.getString("favour")) - 1);
                                        detailFragment.jsonObject.put("isfavour", false);
                                    } else {
                                        v.setBackground(ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_favorite_red));
                                        detailFragment.jsonObject.put("favour", Integer.valueOf(detailFragment.jsonObject.getString("favour")) + 1);
                                        detailFragment.jsonObject.put("isfavour", true);
                                    }
                                    ((TextView) ((RelativeLayout) v.getParent().getParent()).findViewById(R.id.praise_tv)).setText("已赞 " + detailFragment.jsonObject.getString("favour"));
                                    // The new count and flag are copied into every loaded neighbor
                                    // board tab's list so its rows match the detail page. Each tab
                                    // stops at its first matching id.
                                    for (int i = 0; i < socialFragment.adapter.getCount(); i++) {
                                        NeighborBoardFragment shareFragment = socialFragment.adapter.getFragmentByIndex(i);
                                        if (shareFragment == null || shareFragment.socialAdapter == null) continue;
                                        for (int j = 0; j < shareFragment.socialAdapter.jsonArray.size(); j++) {
                                            if (shareFragment.socialAdapter.jsonArray.getJSONObject(j).getString("id").equals(detailFragment.jsonObject.getString("id"))) {
                                                JSONObject sJson = shareFragment.socialAdapter.jsonArray.getJSONObject(j);
                                                sJson.put("favour", detailFragment.jsonObject.getIntValue("favour"));
                                                sJson.put("isfavour", detailFragment.jsonObject.getBooleanValue("isfavour"));
                                                shareFragment.socialAdapter.notifyItemChanged(j);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Code 9004 posts the board id as a SocialDelete so lists drop
                                    // it, then leaves the detail page; the server message is shown
                                    // as a toast for any failed result.
                                    if (jsonObject.getIntValue("code") == 9004) {
                                        SocialDelete socialDelete = new SocialDelete();
                                        socialDelete.id = detailFragment.jsonObject.getString("id");
                                        Bus.getDefault().post(socialDelete);
                                        onBackPressed();
                                    }
                                    ToastUtils.showToast(jsonObject.getString("msg"));
                                }
                            }
                        });

                        break;
                    //地址管理
                    case R.id.tv_addressManager:
                        showFragment(myHomeFragment, addressFragment = new AddressManagerFragment());
                        break;
                    case R.id.tv_propertyNotice:
                        // The family prefs value is the JSON array text written by the contacts
                        // fetch, so "[]" means no family and property notices are refused.
                        if (TextUtils.equals(UserPrefs.getInstance().get("family"), "[]")) {
                            ToastUtils.showToast("您还未加入家庭，无法查看物业通知！");
                        } else {
                            HomeActivity.this.fragmentManager.beginTransaction().add(android.R.id.content, propertyNoticeFragment = new PropertyNoticeFragment())
                                    .hide(myHomeFragment)
                                    .commitAllowingStateLoss();
                        }
                        break;
                    case R.id.tv_wallet:
                        HomeActivity.this.fragmentManager.beginTransaction().hide(myHomeFragment).add(android.R.id.content, walletFragment = new MyQrFragment())
                                .commitAllowingStateLoss();
                        break;
                    case R.id.back_select:
                        if (communityPopup != null && communityPopup.isShowing()) {
                            communityPopup.dismiss();
                            communityPopup = null;
                        }
                        break;

                    // The chooser gets familyList with no mode flag, so picking a family in it
                    // makes familyDetail open the family manager rather than a message board or
                    // visitor history.
                    case R.id.tv_familyManager:
                        familyListFragment = new FamilyChooseFragment();
                        Bundle b = new Bundle();
                        b.putParcelableArrayList("data", familyList);
                        familyListFragment.setArguments(b);
                        HomeActivity.this.fragmentManager.beginTransaction().add(android.R.id.content, familyListFragment).hide(myHomeFragment).commitAllowingStateLoss();
                        break;
                    // Both the cancel button and the dimmed background close the quit-family
                    // pop-up.
                    case R.id.tv_cancel:
                    case R.id.view_bg:
                        familyDetailFragment.quitFamilyPopWindow.dismiss();
                        break;
                    // Both this case and tv_selectFromContact open a fresh contact picker: over
                    // the family manager here, over the add-family page in the next case.
                    case R.id.add_family:
                        fragmentManager.beginTransaction().hide(familyManagerFragment)
                                .add(android.R.id.content, selectContactFragment = new ContactSelectFragment())
                                .commitAllowingStateLoss();
                        break;

                    case R.id.tv_selectFromContact:
                        selectContactFragment = new ContactSelectFragment();
                        fragmentManager.beginTransaction().hide(addFamilyMemberFragment).add(android.R.id.content, selectContactFragment).commitAllowingStateLoss();
                        break;
                    // Opens the QR scanner with a frame of 60% of screen width by 34% of height,
                    // for example 648 by 652 pixels on a 1080 by 1920 screen; onActivityResult
                    // reads scan results under result code 2.
                    case R.id.rl_addFamily:
                        QrScanHelper.starScanWithQRSize(HomeActivity.this, (int) (ScreenUtils.getScreanWidth() * 0.6), (int) (ScreenUtils.getScreanHeight() * 0.34), "扫描二维码验证身份");
                        break;
                    //保存修改过的昵称
                    case R.id.tv_save:
                        // Blank or whitespace-only nicknames are refused, but a non-blank one is
                        // sent untrimmed. On success the name goes to UserPrefs, the my-home and
                        // settings labels and, when there is no head image, the letter avatars;
                        // then the editor is removed and its field cleared.
                        ArrayMap<String, String> param = SmartApplication.params;
                        param.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                        param.put("accId", UserPrefs.getInstance().get("accid"));
                        if (TextUtils.isEmpty(nickNameFragment.et_setNickName.getText().toString().trim())) {
                            ToastUtils.showToast("昵称不能为空");
                        } else {
                            param.put("nickName", nickNameFragment.et_setNickName.getText().toString());
                            param.put("methodName", "/familyMemberRest/updateMember");
                            HttpClient.http(param, new Action1<JSONObject>() {
                                @Override
                                public void call(JSONObject jsonObject) {
                                    if (jsonObject.getBoolean("result")) {
                                        ToastUtils.showToast("修改成功");
                                        UserPrefs.getInstance().put("nickName", nickNameFragment.et_setNickName.getText().toString());
                                        //修改后更新我的页面上的昵称和头像
                                        myHomeFragment.tv_Point.setText(nickNameFragment.et_setNickName.getText().toString());
                                        personalSettingFragment.tv_nickname.setText(nickNameFragment.et_setNickName.getText().toString());
                                        if (TextUtils.isEmpty(UserPrefs.getInstance().get("headImage"))) {
                                            // With no head image the avatar shows the nickname's
                                            // first character; the blank check above keeps the
                                            // saved nickname non-empty for substring(0, 1).
                                            personalSettingFragment.riv_head.setTextAndColor(UserPrefs.getInstance().get("nickName").substring(0, 1), Color.parseColor("#FF2195F2"));
                                        }
                                        if (TextUtils.isEmpty(UserPrefs.getInstance().get("headImage"))) {
                                            myHomeFragment.avatarImageView.setTextAndColor(UserPrefs.getInstance().get("nickName").substring(0, 1), Color.parseColor("#FFFFFFFF"));
                                        }
                                        // Recent chats get the new name for this account; the
                                        // social feed is reloaded only when the recent list exists
                                        // and the feed is attached.
                                        if (recentFragment != null) {
                                            JSONObject object = new JSONObject();
                                            object.put("nickName", nickNameFragment.et_setNickName.getText().toString());
                                            recentFragment.updateAll(UserPrefs.getInstance().get("accid"), object, false);
                                            if (socialFragment.isAdded()) {
                                                socialFragment.getSocialNews();
                                            }
                                        }
                                        fragmentManager.beginTransaction().remove(nickNameFragment).show(personalSettingFragment).commitAllowingStateLoss();
                                        nickNameFragment = null;
                                    } else if (!jsonObject.getBooleanValue("timeOut")) {
                                        ToastUtils.showToast(jsonObject.get("msg").toString());
                                    }
                                }
                            });
                        }
                        break;
                    // Builds the family detail arguments from jb's picture and name and the
                    // manager's owner flag.
                    case R.id.rl_family:
                        if (familyManagerFragment != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("homePicImg", jb.headImage);
                            bundle.putString("homeNickName", jb.nickName);
                            bundle.putBoolean("isOwner", familyManagerFragment.isOwner);
                            familyDetailFragment = new FamilyDetailFragment();
                            familyDetailFragment.setArguments(bundle);
                        }
                        showFragment(familyManagerFragment, familyDetailFragment);
                        break;

                    //发布动态
                    case R.id.publish_fab:
                        startActivity(new Intent(HomeActivity.this, PublishActivity.class));
                        break;
                    //退出家庭
                    case R.id.bt_quitFamily:
                        familyDetailFragment.quitFamilyPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                        break;
                    //修改昵称
                    case R.id.tv_nickname:
                        fragmentManager.beginTransaction().hide(personalSettingFragment).add(android.R.id.content, nickNameFragment = new SetNickNameFragment()).commitAllowingStateLoss();
                        break;

                    // Both head taps offer camera or gallery; the camera choice goes through
                    // takePhoto and request 111 into cutPhoto.
                    case R.id.riv_head:
                        PhotoPopupWindow menuWindow = new PhotoPopupWindow(HomeActivity.this, new PhotoPopupWindow.PhotoActionListener() {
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
                        break;
                    //更换家庭头像
                    case R.id.riv_familyDetail:
                        // Only the owner of a family that is not free may change its picture;
                        // because of the check order, a non-owner sees the owner message even for
                        // a free family.
                        if (!familyManagerFragment.isOwner) {
                            ToastUtils.showToast("只有业主才能更新图片");
                        } else if (familyManagerFragment.familyBean.isFree) {
                            ToastUtils.showToast("此家庭已被解绑，无法更改头像");
                        } else {
                            PhotoPopupWindow familyWindow = new PhotoPopupWindow(HomeActivity.this, new PhotoPopupWindow.PhotoActionListener() {
                                @Override
                                public void onTakePhoto() {
                                    takePhoto();
                                }

                                @Override
                                public void onPickPhoto() {
                                    SmartApplication.application.selectPhoto();
                                }
                            });
                            familyWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            familyWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        break;
                    case R.id.right_parent:
                        startActivity(new Intent(HomeActivity.this, MyWalletActivity.class));
                        break;
                    //返回
                    case R.id.back:
                        onBackPressed();
                        break;
                    case R.id.iv_aboutClose:
                        onBackPressed();
                        break;

                    case R.id.text_cancel:
                        //返回
                        onBackPressed();
                        break;
                    case R.id.left_parent:
                        //跳转我的订单
                        startActivityForResult(new Intent(HomeActivity.this, MyOrderActivity.class), 2000);
                        break;
                    // The community drop-down opens only when a community list is stored and the
                    // social or life tab is visible; a tap while it is showing closes it instead.
                    // Opening dims the window to half alpha, and the dismiss listener restores
                    // full alpha.
                    case R.id.tool_title:
                        //点击更换社区
                        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("communityList"))) {
                            if (socialFragment.isVisible()) {
                                if (communityPopup == null) {
                                    // Built from the stored communityList JSON; this same listener
                                    // is passed in, so taps inside the drop-down come back through
                                    // this switch.
                                    communityPopup = new CommunityPopupWindow(HomeActivity.this, onClickListener, JSON.parseArray(UserPrefs.getInstance().get("communityList"), CommunityBean.class), false, "");
                                    communityPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                                            lp.alpha = 1.0f;
                                            HomeActivity.this.getWindow().setAttributes(lp);
                                            communityPopup = null;
                                        }
                                    });
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    lp.alpha = 0.5f;
                                    HomeActivity.this.getWindow().setAttributes(lp);
                                    communityPopup.showAsDropDown(topLine);
                                } else {
                                    if (communityPopup.isShowing()) {
                                        communityPopup.dismiss();
                                        communityPopup = null;
                                    }
                                }

                            } else {
                                if (lifeFragment != null && lifeFragment.isVisible()) {
                                    if (communityPopup == null) {
                                        communityPopup = new CommunityPopupWindow(HomeActivity.this, onClickListener, JSON.parseArray(UserPrefs.getInstance().get("communityList"), CommunityBean.class), false, "");
                                        communityPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                            @Override
                                            public void onDismiss() {
                                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                                lp.alpha = 1.0f;
                                                HomeActivity.this.getWindow().setAttributes(lp);
                                                communityPopup = null;
                                            }
                                        });
                                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                                        lp.alpha = 0.5f;
                                        HomeActivity.this.getWindow().setAttributes(lp);
                                        communityPopup.showAsDropDown(topLine);
                                    } else {
                                        if (communityPopup.isShowing()) {
                                            communityPopup.dismiss();
                                            communityPopup = null;
                                        }
                                    }
                                }
                            }

                        }
                        break;

                    // Makes the tapped community current; homeId and homeNickName move to the
                    // first family in familyList whose community id matches, and stay unchanged if
                    // none matches.
                    case R.id.each_family:
                        CommunityBean bean = (CommunityBean) v.getTag();
                        UserPrefs.getInstance().put("communityName", bean.getName());
                        UserPrefs.getInstance().put("communityId", bean.getId());
                        String id = bean.getId();
                        for (FamilyBean fm : familyList) {
                            if (TextUtils.equals(fm.communityVo.id, id)) {
                                UserPrefs.getInstance().put("homeId", fm.id);
                                UserPrefs.getInstance().put("homeNickName", fm.nickName);
                                break;
                            }
                        }
                        tool_title.setText(UserPrefs.getInstance().get("communityName"));
                        // The feed and the life tab are reloaded only when the drop-down was open;
                        // otherwise only the prefs and the title change.
                        if (communityPopup != null) {
                            communityPopup.dismiss();
                            communityPopup = null;
                            if (socialFragment != null && socialFragment.adapter != null)
                                socialFragment.getSocialNews();
                            if (lifeFragment != null) {
                                lifeFragment.reloadCommunity(true);
                                if (lifeFragment.isVisible()) {
                                    lifeFragment.getShopCart();
                                }
                            }
                        }

                        break;
                    // The tag is the family; its JSON goes to a new visitor history page added
                    // over the content without hiding the current fragment.
                    case R.id.img_one:
                    case R.id.text1:
                    case R.id.text2:
                        FamilyBean familyBeanDoor = (FamilyBean) v.getTag();
                        deviceListFragment = new VisitorHistoryFragment();
                        Bundle bundleFamily = new Bundle();
                        bundleFamily.putString("FamilyInfo", JSONObject.toJSONString(familyBeanDoor));
                        deviceListFragment.setArguments(bundleFamily);
                        fragmentManager.beginTransaction().add(android.R.id.content, deviceListFragment).commitAllowingStateLoss();
                        break;
                    // The chooser is told which mode it serves; familyDetail reads the histroy or
                    // message flag back from these arguments when a family is picked.
                    case R.id.toLiu:
                    case R.id.histroy:
                        familyListFragment = new FamilyChooseFragment();
                        Bundle b3 = new Bundle();
                        if (v.getId() == R.id.histroy) {
                            b3.putBoolean("histroy", true);
                        } else b3.putBoolean("message", true);
                        b3.putParcelableArrayList("data", familyList);
                        familyListFragment.setArguments(b3);
                        HomeActivity.this.fragmentManager.beginTransaction().add(android.R.id.content, familyListFragment).hide(myHomeFragment).commitAllowingStateLoss();
                        break;
                    // A null tag opens the message board with no home or account arguments.
                    case R.id.text3:
                    case R.id.text4:
                    case R.id.imag_three:
                        JSONObject messageJs = (JSONObject) v.getTag();
                        messageFragment = null;
                        messageFragment = new MessageBoardFragment();
                        Bundle bundle_ = new Bundle();
                        if (messageJs != null) {
                            bundle_.putString("homeId", messageJs.getString("homeId"));
                            bundle_.putString("accid", messageJs.getString("accid"));
                        }
                        messageFragment.setArguments(bundle_);
                        HomeActivity.this.fragmentManager.beginTransaction().add(android.R.id.content, messageFragment).commitAllowingStateLoss();

                        break;
                    case R.id.touxiang_iv:
                        showFragment(myHomeFragment, personalSettingFragment = new PersonalSettingFragment());
                        break;

                    case R.id.seek_tv:
                        hideFragments(fragmentManager.beginTransaction());
                        fragmentManager.beginTransaction().add(android.R.id.content, seekFragment = new SearchFragment()).commitAllowingStateLoss();
                        fragmentManager.beginTransaction().commitAllowingStateLoss();
                        break;

                    // The device list arrives later through the List<DeviceModen> bus event, which
                    // closes this dialog. The return on bad input ends onClick early, with no
                    // effect beyond the toast.
                    case R.id.door_call_fab:
                        if (jb == null || TextUtils.isEmpty(jb.accid)) {
                            ToastUtils.showToast("参数错误");
                            return;
                        } else {

                            if (loadingDialog2 == null) {
                                loadingDialog2 = new ProgressDialog(v.getContext());
                                loadingDialog2.setMessage("正在获取设备列表");
                            }
                            if (!loadingDialog2.isShowing()) {
                                loadingDialog2.show();
                            }
                            DeviceApi.getDeviceModens(jb.accid);
                        }
                        break;
                    // The result comes back as request 200, handled in onActivityResult together
                    // with the permission screens.
                    case R.id.isadd:
                        Intent intent2 = new Intent(HomeActivity.this, ApplyAndAgreeFriendActivity.class);
                        intent2.putExtra("jsonObject", ((JSONObject) v.getTag()).toJSONString());
                        intent2.putExtra("apply", true);
                        startActivityForResult(intent2, 200);
                        break;

                    // On success, leaving the family logs the user out entirely: the cache is
                    // cleared, recent chats of the current homeId are deleted before UserPrefs is
                    // wiped (the delete reads homeId from prefs, so this order matters), NIM logs
                    // out and the login screen replaces this one. The loading dialog is cancelled
                    // on failure too.
                    case R.id.tv_ensureQuite:
                        ArrayMap<String, String> parms = SmartApplication.params;
                        parms.put("methodName", "/familyInfoRest/signOutFamily");
                        parms.put("homeId", jb.id);
                        parms.put("familyAccId", jb.accid);
                        parms.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                        HttpClient.http(parms, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject jsonObject) {
                                if (jsonObject.getBoolean("result")) {
                                    CacheManager.get(HomeActivity.this).clear();
                                    DatabaseHolder.getDbUtil().delete(WhereBuilder.create(RecentBean.class).in("homeId", new String[]{UserPrefs.getInstance().get("homeId")}));
                                    UserPrefs.clearData();
                                    Intent intent = new Intent();
                                    NIMClient.getService(AuthService.class).logout();
                                    intent.setClass(HomeActivity.this, LoginMainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                cancelLoadingDialog();
                            }
                        });
                        break;
                    case R.id.right_image:
                        onBackPressed();
                        break;

                    // The search page is removed 500 ms after the keyboard is hidden, and only if
                    // it is still visible then; setChoiceItem(0) brings back the first tab.
                    case R.id.cancel_tv:
                        InputMethodUtils.hideSoftInput(((ViewGroup) v.getParent()).findViewById(R.id.seek_et));
                        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (seekFragment != null && seekFragment.isVisible()) {
                                    fragmentManager.beginTransaction().remove(seekFragment).commitAllowingStateLoss();
                                    seekFragment = null;
                                    setChoiceItem(0);
                                }
                            }
                        }, 500);
                        break;

                    //打开与家庭终端的聊天
                    case R.id.terminal_root:
                        // If the recent list counts exactly one unread message and it belongs to
                        // this family's account, the counter drops to zero before the chat opens.
                        // Free families get a toast instead; the others open NewChatActivity with
                        // msgType 4 and the friend flag from CommonUtils.isInContact.
                        FamilyBean familyBean = (FamilyBean) v.getTag();
                        if (recentFragment.unReadCount == 1) {
                            for (RecentBean r1 : recentFragment.dataList) {
                                if (r1.accid.equals(familyBean.accid) && r1.unreadCount == 1) {
                                    recentFragment.unReadCount = 0;
                                }
                            }
                        }
                        if (familyBean.isFree) {
                            ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
                        } else {
                            Intent intent1 = new Intent(HomeActivity.this, NewChatActivity.class);
                            intent1.putExtra("contactId", familyBean.accid);
                            intent1.putExtra("contact_user", familyBean.nickName);
                            intent1.putExtra("imgPic", familyBean.headImage);
                            intent1.putExtra("homeNickName", familyBean.nickName);
                            intent1.putExtra("homeId", familyBean.id);
                            intent1.putExtra("id", familyBean.id);
                            intent1.putExtra("showBottom", "0");
                            intent1.putExtra("neighborhoodId",familyBean.neighborhoodId);
                            intent1.putExtra("msgType", "4");
                            intent1.putExtra("owner", true);
                            intent1.putExtra("isFriend", CommonUtils.isInContact(familyBean.accid) ? 1 : 0);
                            intent1.putExtra("familyMemberId", familyBean.familyMemberId);
                            startActivity(intent1);

                        }
                        break;
                    //设置家庭成员权限
                    case R.id.content:
                        gotoPermission(familyManagerFragment.isOwner, null, (ContactBean) v.getTag(), false);
                        break;
                    case R.id.main_property:
                        // The notice page is a local HTML file under
                        // H5ResourceManager.HTML_ROOT_DIR, given the notice id, the session values
                        // from UserPrefs, the notice list's accid and the current community as
                        // query parameters. With a null tag nothing opens, though a new
                        // WebShowFragment is still assigned.
                        webShowFragment = new WebShowFragment();
                        JSONObject web_json = (JSONObject) v.getTag();
                        if (web_json != null) {
                            Bundle bundle2 = new Bundle();
                            String hr = H5ResourceManager.HTML_ROOT_DIR
                                    + "html/" + "estate_notice" + ".html?"
                                    + "propertyMessagesId" + "=" + web_json.getString("id")
                                    + "&" + "appkey" + "=" + UserPrefs.getInstance().get("appkey")
                                    + "&" + "accessToken" + "=" + UserPrefs.getInstance().get("accessToken")
                                    + "&accid=" + propertyNoticeFragment.accid
                                    + "&" + "sessionId" + "=" + UserPrefs.getInstance().get("sessionId")
                                    + "&communityId=" + UserPrefs.getInstance().get("communityId");
                            bundle2.putString("link", hr);
                            webShowFragment.setArguments(bundle2);
                            fragmentManager.beginTransaction().hide(propertyNoticeFragment).add(android.R.id.content, webShowFragment).commitAllowingStateLoss();
                        }
                        break;
                    //提醒列表：查看说说详情或回复
                    case R.id.item_remider_main_content:
                    case R.id.reply_tv:
                        // A reply tap carries the reminder JSON and takes the post id from
                        // neighborBoardVo; a content tap carries the id string itself. The post is
                        // fetched first, so a deleted one is reported instead of opened.
                        ArrayMap<String, String> getNeighborhoodContentMap = SmartApplication.params;
                        getNeighborhoodContentMap.put("neighborhoodId", UserPrefs.getInstance().get("neighborhoodId"));
                        if (v.getId() == R.id.reply_tv) {
                            getNeighborhoodContentMap.put("boardId", ((JSONObject) v.getTag()).getJSONObject("neighborBoardVo").getString("id"));
                        } else {
                            getNeighborhoodContentMap.put("boardId", (String) v.getTag());
                        }
                        getNeighborhoodContentMap.put("methodName", "/neighborRest/queryNeighborBoardInfo");
                        getNeighborhoodContentMap.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                        HttpClient.http(getNeighborhoodContentMap, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject jsonObject) {
                                if (jsonObject.getBoolean("result")) {
                                    JSONObject jsonData = JSON.parseObject(jsonObject.getString("content"));
                                    // A live post either opens the reply box, addressed to the
                                    // replier's nickname and tagged with the reminder JSON, or
                                    // opens the detail page; the isReminder key makes toDetailFra
                                    // skip its own fetch.
                                    if (jsonData.getBoolean("isDel")) {
                                        ToastUtils.showToast("该条说说已经删除");
                                    } else if (v.getId() == R.id.reply_tv) {
                                        replayView = v;
                                        reminderFragment.popWindow.show(fragmentManager, "reply");
                                        reminderFragment.popWindow.setText("回复 " + ((JSONObject) v.getTag()).getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName") + " :");
                                        reminderFragment.popWindow.setTag(v.getTag());
                                    } else {
                                        jsonData.put("isReminder", "1");
                                        toDetailFra(v, jsonData);
                                    }
                                } else if (jsonObject.getIntValue("code") == 9004) {
                                    ToastUtils.showToast(jsonObject.getString("msg"));
                                    SocialDelete socialDelete = new SocialDelete();
                                    if (v.getId() == R.id.reply_tv) {
                                        socialDelete.id = ((JSONObject) v.getTag()).getJSONObject("neighborBoardVo").getString("id");
                                    } else {
                                        socialDelete.id = (String) v.getTag();
                                    }
                                    Bus.getDefault().post(socialDelete);
                                }
                            }
                        });
                        break;
                    // The tag is the image URL list; the preview starts at the first image.
                    case R.id.sig_img:
                        goPreview(0, (ArrayList<String>) v.getTag());
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // Refetches contacts and families, then rewrites the ContactBean table, familyList and the
    // family and community prefs, and, depending on refreshReason, the family views and the social
    // and life tabs. It runs on the main handler after the delay set in reFreshData.
    Runnable refreshContactsRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayMap<String, String> param = SmartApplication.params;
            param.put("methodName", "/friendShipRest/getContacts");
            param.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
            HttpClient.http(param, new Action1<JSONObject>() {
                @Override
                public void call(JSONObject jsonObject) {
                    if (jsonObject.getBoolean("result")) {
                        // The whole response is kept as the decor view's tag.
                        getWindow().getDecorView().setTag(jsonObject);
                        JSONArray allFamily = jsonObject.getJSONObject("content").getJSONArray("familyInfo");
                        // Contacts are replaced, not merged: the table is emptied before each
                        // fetched contact is saved again.
                        DatabaseHolder.getDbUtil().delete(ContactBean.class);
                        JSONArray allContact = jsonObject.getJSONObject("content").getJSONArray("contacts");
                        for (Object obj : allContact) {
                            JSONObject o = (JSONObject) obj;
                            ContactBean contactBean = JSON.parseObject(o.toJSONString(), ContactBean.class);
                            // When a fetched contact's account matches the stored applay_Accid, a
                            // CommBean describing it is posted on the bus.
                            if (TextUtils.equals(contactBean.accid, UserPrefs.getInstance().get("applay_Accid"))) {
                                CommBean commBean = new CommBean();
                                commBean.id = contactBean.id;
                                commBean.familyMemberId = contactBean.familyMemberId;
                                commBean.nickName = contactBean.nickName;
                                commBean.accid = contactBean.accid;
                                commBean.isDel = false;
                                Bus.getDefault().post(commBean);
                            }

                            contactBean.myMobile = UserPrefs.getInstance().get("mobile");
                            contactBean.friendNickName = o.getString("primitive");
                            // Contacts are grouped under the upper-cased first letter of the
                            // nickname's pinyin; anything else, including an empty pinyin, goes
                            // under #. Example: pinyin zhang gives Z, and a leading digit 8 gives
                            // #.
                            String pinyin = PinyinUtils.getPinYin(contactBean.nickName);
                            String sortString = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();
                            if (sortString.matches("[A-Z]")) {
                                contactBean.sortLetters = sortString.toUpperCase();
                            } else {
                                contactBean.sortLetters = "#";
                            }
                            DatabaseHolder.getDbUtil().save(contactBean);
                        }

                        familyList.clear();
                        familyList.addAll(JSON.parseArray(allFamily.toJSONString(), FamilyBean.class));
                        UserPrefs.getInstance().put("familySize", familyList.size() + "");
                        UserPrefs.getInstance().put("family", allFamily.toJSONString());
                        // The contact list redraws 300 ms later through its own runnable.
                        if (contactFragment != null && contactFragment.isAdded()) {
                            MainThreadHandler.getMainHandler().postDelayed(contactFragment.runnable, 300);
                        }
                        if (!TextUtils.equals(refreshReason, "deleteFriend")) {
                            communityBeans.clear();
                            // Free families add no community; contains relies on CommunityBean's
                            // equals to keep one entry per community.
                            for (FamilyBean bean : familyList) {
                                if (!bean.isFree) {
                                    CommunityBean cb = new CommunityBean(bean.communityVo.id, bean.communityVo.photoUrl, bean.communityVo.name, bean.communityVo.street, bean.id, bean.accid);
                                    if (!communityBeans.contains(cb)) {
                                        communityBeans.add(cb);
                                    }
                                }
                            }

                            // With no community left, the current community, home and list are
                            // cleared, and the title shows the not-joined text if a community tab
                            // is showing.
                            if (communityBeans.size() == 0) {
                                UserPrefs.getInstance().put("communityId", "");
                                UserPrefs.getInstance().put("communityName", "");
                                UserPrefs.getInstance().put("homeId", "");
                                UserPrefs.getInstance().put("communityList", "");
                                if ((socialFragment != null && socialFragment.isVisible()) || (lifeFragment != null && lifeFragment.isVisible())) {
                                    tool_title.setText("未加入社区");
                                    tool_title.setCompoundDrawables(null, null, null, null);
                                }
                            } else {
                                // Otherwise the first community becomes current, even if another
                                // one was chosen before the refresh.
                                UserPrefs.getInstance().put("communityId", communityBeans.get(0).getId());
                                UserPrefs.getInstance().put("communityName", communityBeans.get(0).getName());
                                UserPrefs.getInstance().put("communityList", JSON.toJSONString(communityBeans));
                            }
                        }

                        // After a family is added or removed, the social and life fragments are
                        // discarded and recreated so they load the new community: the visible one
                        // is re-added to main_content at once, and the hidden one is only replaced
                        // by a fresh instance that setChoiceItem adds later.
                        if (TextUtils.equals(refreshReason, "addNewFamily") || TextUtils.equals(refreshReason, "removeFamily")) {
                            refreshFamilyViews(refreshReason);
                            if (nowIndex == 1 || socialFragment.isVisible()) {
                                updateCommunityTitle();
                                fragmentManager.beginTransaction().remove(socialFragment).commitAllowingStateLoss();

                                socialFragment = new CommunityFragment();
                                fragmentManager.beginTransaction().add(R.id.main_content, socialFragment).commitAllowingStateLoss();

                                fragmentManager.beginTransaction().remove(lifeFragment).commitAllowingStateLoss();
                                lifeFragment = new HomeLifeFragment();
                            } else if (nowIndex == 2 || lifeFragment.isVisible()) {
                                updateCommunityTitle();
                                fragmentManager.beginTransaction().remove(lifeFragment).commitAllowingStateLoss();
                                lifeFragment = new HomeLifeFragment();
                                fragmentManager.beginTransaction().add(R.id.main_content, lifeFragment).commitAllowingStateLoss();
                                if (socialFragment != null && socialFragment.isAdded()) {
                                    fragmentManager.beginTransaction().remove(socialFragment).commitAllowingStateLoss();
                                    socialFragment = new CommunityFragment();
                                }
                            } else {
                                if (socialFragment.isAdded()) {
                                    fragmentManager.beginTransaction().remove(socialFragment).commitAllowingStateLoss();
                                    socialFragment = new CommunityFragment();
                                }
                                if (lifeFragment.isAdded()) {
                                    fragmentManager.beginTransaction().remove(lifeFragment).commitAllowingStateLoss();
                                    lifeFragment = new HomeLifeFragment();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    // The right icon acts on the visible tab: on the chat tabs it clears the red add marker and
    // opens AddFriendActivity with familyList (request 300), on social it opens the reminder list,
    // on life it opens the cart for the current community when online (request 3000), and
    // otherwise message settings. CommonUtils.isFastClick drops rapid repeats.
    View.OnClickListener rightIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!CommonUtils.isFastClick()) {

                if (recentFragment.isVisible() || contactFragment.isVisible()) {
                    if (addContact) {
                        right_icon.setImageResource(R.mipmap.ic_add);
                        UserPrefs.getInstance().put("addContact", false);
                        addContact = false;
                    }
                    Intent intent = new Intent(HomeActivity.this, AddFriendActivity.class);
                    intent.putExtra("data", familyList);
                    startActivityForResult(intent, 300);
                } else if (socialFragment.isVisible()) {
                    socialFragment.resetRightPoint();
                    reminderFragment = new ReminderFragment();
                    fragmentManager.beginTransaction().add(android.R.id.content, reminderFragment).hide(socialFragment).commitAllowingStateLoss();
                } else if (lifeFragment.isVisible()) {
                    if (CommonUtils.isConnected()) {
                        //点击进入购物车
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "home");
                        Intent intent = new Intent(HomeActivity.this, ShopCartActivity.class);
                        intent.putExtra("communityId", UserPrefs.getInstance().get("communityId"));
                        startActivityForResult(intent, 3000);
                    }
                } else {
                    startActivity(new Intent(HomeActivity.this, MessageSettingActivity.class));
                }
            }
        }
    };

    public ImageView right_icon;
    // System dialogs close with reason homekey when Home is pressed; the NIM chatting account is
    // then set to none, the same step the last back press takes before moving the task back.
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {  //表示按了home键.程序到了后台.
                    NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
                }
            }
        }
    };
    // Handles the three actions registered in onCreate: network changes, HomeActivityRefreshData,
    // whose permission extra becomes the refresh reason, and redPoint, which clears the red add
    // marker.
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) HomeActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();

                // On reconnect the H5 resources are initialised when H5ResourceManager.isUpdata is
                // false, and if the recent list's offline banner was showing, a full refresh runs
                // with reason addNewFamily before the banner is hidden.
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (!H5ResourceManager.isUpdata) {
                        H5ResourceManager.getInstance().init();
                    }
                    if (recentFragment.network != null) {
                        if (recentFragment.network.getVisibility() == View.VISIBLE) {
                            reFreshData("addNewFamily");
                        }
                        recentFragment.network.setVisibility(View.GONE);
                    }
                } else {
                    ToastUtils.showToast("网络不给力，请检查网络设置");
                    if (recentFragment.network != null) {
                        recentFragment.network.setVisibility(View.VISIBLE);
                    }
                }
            } else if (TextUtils.equals(intent.getAction(), "HomeActivityRefreshData")) {
                reFreshData(intent.getStringExtra("permission"));
            } else if (TextUtils.equals(intent.getAction(), "redPoint")) {
                addContact = false;
                UserPrefs.getInstance().put("addContact", addContact);
                right_icon.setImageResource(R.mipmap.ic_add);
            }

        }
    };

    // Schedules refreshContactsRunnable 1300 ms later with the given reason; a call that
    // CommonUtils.isFastClick rejects is dropped without touching refreshReason. Each accepted
    // call posts another run, and each run reads whichever reason was stored last.
    public void reFreshData(String permission) {
        if (!CommonUtils.isFastClick()) {
            refreshReason = permission;
            MainThreadHandler.getMainHandler().postDelayed(refreshContactsRunnable, 1300);
        }
    }

    // Copies contact nicknames onto the matching families, found through familyList's equals-based
    // lookup, then redraws whichever family screens exist: the chooser, the property notices
    // (emptied, then refetched from the family prefs) and a visible manager whose family account
    // matches the stored pad_Aid.
    private void refreshFamilyViews(String permission) {
        List<ContactBean> list = CommonUtils.getContact();
        if (list != null && list.size() > 0) {
            for (ContactBean integer : list) {
                if (familyList.contains(integer)) {
                    FamilyBean familyBean = familyList.get(familyList.indexOf(integer));
                    familyBean.nickName = integer.nickName;
                }
            }
        }
        if (familyListFragment != null) {
            familyListFragment.ll_familyList.removeAllViews();
            familyListFragment.setUi(familyListFragment.mainView);
        }
        if (propertyNoticeFragment != null) {
            propertyNoticeFragment.array.clear();
            propertyNoticeFragment.communityBeanList.clear();
            propertyNoticeFragment.stringBuilder.delete(0, propertyNoticeFragment.stringBuilder.length());
            propertyNoticeFragment.http(UserPrefs.getInstance().get("family"));
        }
        if (familyManagerFragment != null) {
            if (familyManagerFragment.isVisible()) {
                if (TextUtils.equals(UserPrefs.getInstance().get("pad_Aid"), familyManagerFragment.familyBean.accid)) {
                    // removeFamily switches the manager to its quit layout; any other reason
                    // refreshes it.
                    if (TextUtils.equals(permission, "removeFamily")) {
                        familyManagerFragment.quitFamUI(familyManagerFragment.mainView);
                    } else {
                        familyManagerFragment.updateQu();
                    }
                }
            }
        }
    }

    // Receives the device list requested by the door call button; closes its progress dialog and
    // hands the list to the visitor history page if one exists.
    @BusReceiver
    public void onEvent(List<DeviceModen> deviceModens) {
        if (loadingDialog2 != null)
            if (loadingDialog2.isShowing()) {
                loadingDialog2.dismiss();
            }
        if (deviceListFragment != null) {
            deviceListFragment.setDeviceList(deviceModens);
        }
    }

    // An empty community list removes the title icons and, on the social or life tab, the right
    // icon; a null list or a non-empty one shows the location and more icons. The text falls back
    // to the not-joined label when communityName is empty.
    private void updateCommunityTitle() {
        String communityName = UserPrefs.getInstance().get("communityName");
        if (communityBeans != null && communityBeans.size() == 0) {
            tool_title.setCompoundDrawables(null, null, null, null);
            if (nowIndex == 2 || nowIndex == 1)
                right_icon.setImageDrawable(null);
        } else {
            tool_title.setCompoundDrawables(socialLocationIcon, null, socialMoreIcon, null);
        }
        tool_title.setText(TextUtils.isEmpty(communityName) ? "未加入社区" : communityName);
    }

    // Starts the camera writing to images/<timestamp>.jpg under external storage and keeps that
    // file as cameraUri; the result returns as request 111, which calls cutPhoto. The name has
    // one-second resolution, so two shots within the same second share a file.
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File dirpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/images/");
        if (!dirpath.exists()) {
            dirpath.mkdirs();
        }
        File file = new File(dirpath, photoFileName);
        Uri uri = Uri.fromFile(file);
        cameraUri = uri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

        startActivityForResult(intent, 111);
    }

    // Crops cameraUri into a circle of 450 by 450 pixels, written to a new timestamp file in
    // FileUtils.DIR, and the finished crop returns as CropMainActivity.CUT_RESULT. Without mounted
    // external storage nothing starts. A mkdirs or createNewFile failure is only printed and the
    // crop still starts.
    public void cutPhoto() {
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File dir = null;
        File cache = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(FileUtils.DIR);
            cache = new File(FileUtils.DIR, photoFileName);
        }
        if (cache != null) {
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!cache.exists()) {
                try {
                    cache.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cropUri = Uri.fromFile(cache);
            ImageCropper crop = ImageCropper.of(cameraUri, cropUri);
            crop.asCircle();
            crop.withOutputSize(450, 450);
            crop.start(this);
        }
    }

    // Applies a finished upload. The avatar branch is taken whenever personalSettingFragment
    // exists, otherwise the family branch when jb is set. UserPrefs and the images change at once,
    // before the server answers; only the toast reflects the result.
    @BusReceiver
    public void onEvent(final ImageUploadEvent uploadImg) {
        // Only the upload this screen started counts; while "newCount" is true in prefs, upload events are ignored.
        if (!awaitingUpload || UserPrefs.getInstance().getBollean("newCount")) {
            return;
        }
        // Cleared before anything else, so a second event for the same upload is ignored.
        awaitingUpload = false;
        if (!TextUtils.equals(uploadImg.img, uploadedImageUrl)) {
            uploadedImageUrl = uploadImg.img;
            if (personalSettingFragment != null) {
                String nickName = personalSettingFragment.tv_nickname.getText().toString();
                ArrayMap<String, String> para = SmartApplication.params;
                para.put("headImage", uploadedImageUrl);
                para.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                para.put("nickName", nickName);
                para.put("accId", UserPrefs.getInstance().get("accid"));
                para.put("methodName", "/familyMemberRest/updateMember");
                UserPrefs.getInstance().put("nickName", personalSettingFragment.tv_nickname.getText().toString());
                UserPrefs.getInstance().put("headImage", uploadedImageUrl);
                // An empty URL falls back to the nickname letter avatar.
                if (TextUtils.isEmpty(uploadedImageUrl)) {
                    myHomeFragment.avatarImageView.setTextAndColor(UserPrefs.getInstance().get("nickName").substring(0, 1), Color.parseColor("#FF2195F2"));
                } else {
                    Picasso.with(SmartApplication.application).load(uploadedImageUrl).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(myHomeFragment.avatarImageView);
                }
                HttpClient.http(para, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        cancelLoadingDialog();
                        if (jsonObject.getBoolean("result")) {
                            ToastUtils.showToast("设置成功");
                            //头像修改后更新recentConstact
                            if (recentFragment != null) {
                                JSONObject object = new JSONObject();
                                object.put("imgPic", UserPrefs.getInstance().get("headImage"));
                                recentFragment.updateAll(UserPrefs.getInstance().get("accid"), object, false);
                            }
                            Picasso.with(SmartApplication.application).load(UserPrefs.getInstance().get("headImage")).into(personalSettingFragment.riv_head);
                            Picasso.with(SmartApplication.application).load(UserPrefs.getInstance().get("headImage")).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(myHomeFragment.avatarImageView);
                        } else {
                            ToastUtils.showToast("设置失败");
                        }
                    }
                });
            } else if (jb != null) {
                // Puts the new family picture and the manager's current name into the manager,
                // detail and chooser pages and the prefs, then saves the picture on the server.
                // This branch needs familyListFragment and familyManagerFragment to exist.
                String home_ImageHttp = uploadImg.img;
                ArrayMap<String, String> para = SmartApplication.params;
                para.put("headImg", home_ImageHttp);
                para.put("homeId", jb.id);
                para.put("familyAccId", jb.accid);
                para.put("methodName", "/familyInfoRest/setFamilyHeadImg");
                if (familyManagerFragment != null)
                    familyManagerFragment.setData(home_ImageHttp, familyManagerFragment.et_family.getText().toString());
                if (familyDetailFragment != null && familyManagerFragment != null)
                    familyDetailFragment.setData(home_ImageHttp, familyManagerFragment.et_family.getText().toString());
                familyListFragment.refreshImg(jb.id, home_ImageHttp);
                UserPrefs.getInstance().put("homeNickName", familyManagerFragment.et_family.getText().toString());
                UserPrefs.getInstance().put("homePicImg", home_ImageHttp);
                HttpClient.http(para, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            ToastUtils.showToast("设置成功");
                        } else {
                            ToastUtils.showToast("设置失败");
                        }
                    }
                });
            }
        }
    }

    // Loads the crop from cropUri, saves it under photoFileName, sets awaitingUpload before
    // starting the upload so the ImageUploadEvent handler accepts the result, and previews it on
    // the avatar or on the family picture. A null bitmap does nothing; read errors reach the
    // caller as IOException.
    private void applyCroppedPhoto(boolean isPersonal) throws IOException {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cropUri);
        if (bitmap != null) {
            FileUtils.saveBitmap(bitmap, photoFileName, 100);
            awaitingUpload = true;
            ImageUploader.uploadImage(FileUtils.getBitmapByte(bitmap));
            if (isPersonal) {
                personalSettingFragment.riv_head.setImageBitmap(bitmap);
            } else familyDetailFragment.riv_familyDetail.setImageBitmap(bitmap);
        }
    }

    // Undoes what onCreate set up: both receivers, the bus registration and the network thread.
    // removeCallbacksAndMessages(null) drops every pending main-handler callback, including a
    // queued refreshContactsRunnable or a delayed search close. Fragment and listener fields are
    // nulled.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyReceiver);
        jb = null;

        networkThread.interrupt();
        networkThread = null;
        networkThread = null;
        contactFragment = null;
        socialFragment = null;
        lifeFragment = null;
        seekFragment = null;
        myHomeFragment = null;
        recentFragment = null;
        aboutFragment = null;
        addressFragment = null;
        personalSettingFragment = null;
        nickNameFragment = null;
        detailChildFragment = null;
        selectContactFragment = null;
        familyListFragment = null;
        propertyNoticeFragment = null;
        walletFragment = null;
        photoFileName = null;
        uploadedImageUrl = null;
        nowIndex = -1;
        addContact = false;
        rightIconClickListener = null;
        onClickListener = null;
        MainThreadHandler.getMainHandler().removeCallbacksAndMessages(null);
        unregisterReceiver(connectivityReceiver);
        CommonUtils.fixInputMethodManagerLeak(this);
        Bus.getDefault().unregister(this);
        CacheUtils.getResourceCache(this).recycleAll();
    }

    // Worker built on CustomNotificationHandler.mNetworkQueue in onCreate and interrupted in
    // onDestroy.
    NetworkThread networkThread;

    // Runs the base back handling first, then closes at most one overlay per press, checked in a
    // fixed order from the scan result down to the family manager, usually by removing it and
    // showing the screen it was opened from. With no overlay visible, NIM is told no chat is open
    // and the task moves to the background instead of finishing.
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A FamilyDetailFragment held in the inherited fragment field with data set is only
        // cleared, and the press stops there.
        if (fragment != null) {
            if (fragment instanceof FamilyDetailFragment) {
                if (((FamilyDetailFragment) fragment).data != null) {
                    fragment = null;
                    return;
                }
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The scan result path commits and returns at once; the other branches share the single
        // commit at the end.
        if (scanResultFragment != null && scanResultFragment.isVisible()) {
            transaction.remove(scanResultFragment).show(familyListFragment).commit();
            fragmentManager.executePendingTransactions();

            scanResultFragment = null;
            return;
        } else if (deviceListFragment != null && deviceListFragment.isVisible()) {
            // The history page decides through canBack whether back closes it; if not, the
            // transaction stays empty.
            if (deviceListFragment.canBack()) {
                if (familyManagerFragment != null) {
                    transaction.remove(deviceListFragment).show(familyManagerFragment);
                } else {
                    transaction.remove(deviceListFragment).show(familyListFragment);
                }
            }
        } else if (familyListFragment != null && familyListFragment.isVisible()) {
            transaction.remove(familyListFragment).show(myHomeFragment);
        } else if (webShowFragment != null && webShowFragment.isVisible()) {
            if (propertyNoticeFragment != null) {
                transaction.remove(webShowFragment).show(propertyNoticeFragment);
            } else {
                transaction.remove(webShowFragment).show(lifeFragment);
                webShowFragment = null;
            }

        } else if (messageFragment != null && messageFragment.isVisible()) {
            if (familyDetailFragment != null) {
                transaction.remove(messageFragment).show(familyManagerFragment);
            } else if (familyManagerFragment != null) {
                transaction.remove(messageFragment).show(familyManagerFragment);
            } else transaction.remove(messageFragment).show(familyListFragment);
        } else if (detailFragment != null && detailFragment.isVisible()) {
            if (reminderFragment != null) {
                transaction.remove(detailFragment).show(reminderFragment);
                detailFragment = null;
            } else {
                transaction.remove(detailFragment).show(socialFragment);
                socialFragment.refreshCommendAfterDetailChild(detailFragment.jsonObject.getString("favour"), TextUtils.isEmpty(detailFragment.jsonObject.getString("replyCounts")) ? detailFragment.jsonObject.getString("replyCounts") : detailFragment.jsonObject.getString("replyCounts"), detailFragment.jsonObject.getBoolean("isfavour"));
                detailFragment = null;
            }
        } else if (reminderFragment != null && reminderFragment.isVisible()) {
            transaction.remove(reminderFragment).show(socialFragment);
            reminderFragment = null;
        } else if (addressFragment != null && addressFragment.isVisible()) {
            // The address page is a web view: at its root page back closes it, and deeper pages
            // get jumpLink through the bridge instead.
            if (addressFragment.webView.getUrl().contains("html/address.html"))
                transaction.show(myHomeFragment).hide(addressFragment);
            else
                addressFragment.webView.callHandler("jumpLink", "jumpLink", null);
        } else if (aboutFragment != null && aboutFragment.isVisible()) {
            transaction.show(myHomeFragment).hide(aboutFragment);
        } else if (personalSettingFragment != null && personalSettingFragment.isVisible()) {
            transaction.show(myHomeFragment).remove(personalSettingFragment);
            personalSettingFragment = null;
        } else if (nickNameFragment != null && nickNameFragment.isVisible()) {
            transaction.show(personalSettingFragment).remove(nickNameFragment);
            nickNameFragment = null;
            InputMethodUtils.hideSoftInput(this);
        } else if (familyDetailFragment != null && familyDetailFragment.isVisible()) {
            transaction.show(familyManagerFragment).remove(familyDetailFragment);
            familyDetailFragment = null;
        } else if (familyListFragment != null && familyListFragment.isVisible()) {
            transaction.show(myHomeFragment).remove(familyListFragment);
        } else if (addFamilyMemberFragment != null && addFamilyMemberFragment.isVisible()) {
            transaction.show(familyManagerFragment).hide(addFamilyMemberFragment);
        } else if (seekFragment != null && seekFragment.isVisible()) {
            // A search page opened with arguments is left in place.
            if (seekFragment.getArguments() == null) {
                transaction.remove(seekFragment);
                seekFragment = null;
                setChoiceItem(0);
            }
        } else if (selectContactFragment != null && selectContactFragment.isVisible()) {
            transaction.show(familyManagerFragment).hide(selectContactFragment);
            selectContactFragment = null;
        } else if (walletFragment != null && walletFragment.isVisible()) {
            transaction.show(myHomeFragment).remove(walletFragment);
        } else if (propertyNoticeFragment != null && propertyNoticeFragment.isVisible()) {
            transaction.show(myHomeFragment).remove(propertyNoticeFragment);
            propertyNoticeFragment = null;
        } else if (familyManagerFragment != null && familyManagerFragment.isVisible()) {
            fragmentManager.beginTransaction().show(familyListFragment).remove(familyManagerFragment).commitAllowingStateLoss();
            transaction.show(familyListFragment).remove(familyManagerFragment);
            familyManagerFragment = null;
        } else {
            NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);

            moveTaskToBack(true);
        }

        transaction.commit();
        fragmentManager.executePendingTransactions();
    }

    // Opens PreviewImgActivity at index i over urlList; the keyboard is hidden first only when a
    // network connection exists.
    public void goPreview(int i, ArrayList<String> urlList) {
        if (CommonUtils.isConnected()) {
            InputMethodUtils.hideSoftInput(HomeActivity.this);
        }
        Intent intent = new Intent(HomeActivity.this, PreviewImgActivity.class);
        intent.putExtra("index", i);
        intent.putExtra("data", urlList);
        startActivity(intent);
    }

    // Opens a post's detail page when online; offline nothing happens. Data marked with isReminder
    // was just fetched and opens directly; otherwise the post is fetched by id, and a deleted
    // post, or failure code 9004, is posted as a SocialDelete instead of opened.
    public void toDetailFra(final View v, final JSONObject js) {
        if (CommonUtils.isConnected()) {
            if (!js.containsKey("isReminder")) {
                ArrayMap<String, String> getNeighborhoodContentMap = SmartApplication.params;
                getNeighborhoodContentMap.put("boardId", js.getString("id"));
                getNeighborhoodContentMap.put("methodName", "/neighborRest/queryNeighborBoardInfo");
                getNeighborhoodContentMap.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                HttpClient.http(getNeighborhoodContentMap, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {

                        if (jsonObject.getBoolean("result")) {
                            if (jsonObject.getJSONObject("content").getBoolean("isDel")) {
                                ToastUtils.showToast("该条说说已经删除");
                                socialJsonObject = jsonObject.getJSONObject("content");
                                SocialDelete socialDelete = new SocialDelete();
                                socialDelete.id = jsonObject.getJSONObject("content").getString("id");
                                Bus.getDefault().post(socialDelete);
                            } else {
                                showDetailFragment(jsonObject.getJSONObject("content"), v);
                            }

                        } else {
                            if (jsonObject.getIntValue("code") == 9004) {
                                ToastUtils.showToast(jsonObject.getString("msg"));
                                SocialDelete socialDelete = new SocialDelete();
                                socialDelete.id = js.getString("id");
                                Bus.getDefault().post(socialDelete);
                            }
                        }
                    }
                });
            } else {
                showDetailFragment(js, v);
            }

        }
    }

    // Keeps the post as socialJsonObject and the tapped row in view, marking image taps, then
    // opens the detail page. Over the reminder list it is added and the list hidden; otherwise it
    // replaces what is in android.R.id.content. executePendingTransactions attaches it before
    // return.
    private void showDetailFragment(JSONObject jsonObject, View v) {
        socialJsonObject = jsonObject;
        if (v instanceof ImageView) {
            view = (View) v.getParent();
            socialJsonObject.put("imageView", true);
        } else {
            view = v;
        }
        detailFragment = new SocialDetailFragment();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (reminderFragment != null) {
            fragmentTransaction.add(android.R.id.content, detailFragment).hide(reminderFragment);
        } else {
            fragmentTransaction.replace(android.R.id.content, detailFragment).hide(socialFragment);
        }
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    // Called with the family picked in the chooser, whose own arguments decide what opens: message
    // opens that family's message board, histroy its visitor history, and no flag a fresh family
    // manager after isOwner is set by comparing the stored accid with the family's owner. An
    // existing manager is removed first, so only one stays added.
    public void familyDetail(Object object) {
        jb = (FamilyBean) object;

        if (familyListFragment.getArguments().getBoolean("message", false)) {
            messageFragment = null;
            messageFragment = new MessageBoardFragment();
            Bundle bundle_ = new Bundle();
            bundle_.putString("homeId", jb.id);
            bundle_.putString("accid", jb.accid);
            messageFragment.setArguments(bundle_);
            fragmentManager.beginTransaction().add(android.R.id.content, messageFragment).hide(familyListFragment).commitAllowingStateLoss();

        } else if (familyListFragment.getArguments().getBoolean("histroy", false)) {
            deviceListFragment = new VisitorHistoryFragment();
            Bundle bundleFamily = new Bundle();
            bundleFamily.putString("FamilyInfo", JSONObject.toJSONString(jb));
            deviceListFragment.setArguments(bundleFamily);
            fragmentManager.beginTransaction().add(android.R.id.content, deviceListFragment).commitAllowingStateLoss();
        } else {
            jb.isOwner = TextUtils.equals(UserPrefs.getInstance().get("accid"), jb.ownerAccid);
            Bundle bundle = new Bundle();
            if (familyManagerFragment != null && familyManagerFragment.isAdded()) {
                fragmentManager.beginTransaction().remove(familyManagerFragment).commitAllowingStateLoss();
                familyManagerFragment = new FamilyManagerFragment();
                familyManagerFragment.setArguments(bundle);
                fragmentManager.beginTransaction().hide(familyListFragment).add(android.R.id.content, familyManagerFragment).commitAllowingStateLoss();
            } else {
                familyManagerFragment = new FamilyManagerFragment();
                familyManagerFragment.setArguments(bundle);
                fragmentManager.beginTransaction().hide(familyListFragment).add(android.R.id.content, familyManagerFragment).commitAllowingStateLoss();
            }
        }
    }

    // Owners open SetFamilyPermissionActivity for the member in jsonObject or contactBean, with
    // jsonObject taking precedence for the member id; others open ToOwnerPermissionActivity to ask
    // the owner of jb, with contactBean taking precedence for the member fields. Either way the
    // result returns as request 200, and at least one of the two arguments must be non-null.
    public void gotoPermission(boolean owner, JSONObject jsonObject, ContactBean contactBean, boolean toast) {
        Intent intent = new Intent(HomeActivity.this, SetFamilyPermissionActivity.class);
        if (owner) {
            if (contactBean != null)
                intent.putExtra("add", true);
            if (jsonObject != null)
                intent.putExtra("padAdd", jsonObject.getBooleanValue("padAdd"));
            intent.putExtra("rsl", jb);
            intent.putExtra("toast", toast);
            intent.putExtra("otherFamilyMemberId", jsonObject != null ? jsonObject.getString("familyMemberId") : contactBean.familyMemberId);
            intent.putExtra("pad", jsonObject != null && jsonObject.getBooleanValue("pad"));
            intent.putExtra("familyMemberId", jb.familyMemberId);
            startActivityForResult(intent, 200);
        } else {
            Intent intent1 = new Intent(HomeActivity.this, ToOwnerPermissionActivity.class);
            intent1.putExtra("ownerAccId", jb.ownerAccid);
            intent1.putExtra("homeId", jb.id);
            intent1.putExtra("nickName", contactBean != null ? contactBean.nickName : jsonObject.getString("nickName"));
            intent1.putExtra("imgPic", contactBean != null ? contactBean.headImage : jsonObject.getString("headImage"));
            intent1.putExtra("accid", contactBean != null ? contactBean.accid : jsonObject.getString("accid"));
            intent1.putExtra("homeNickname", jb.nickName);
            intent1.putExtra("respondentFamilyMemberId", (contactBean != null) ? contactBean.familyMemberId : jsonObject.getString("familyMemberId"));
            intent1.putExtra("homeMsg", jb);
            intent1.putExtra("data", JSON.toJSONString(jb));
            startActivityForResult(intent1, 200);

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // what 1 selects index 5 and anything else 4; both show the first tab, and using them instead
    // of 0 keeps setChoiceItem from skipping the switch when index 0 is current.
    @BusReceiver
    public void onEvent(Message message) {
        if (message.what == 1) {
            setChoiceItem(5);
        } else {
            setChoiceItem(4);
        }
    }

    // Marks a pending contact request in the field and the prefs, and turns the add icon red when
    // a chat tab is visible; the mark stays until the icon is tapped, request 300 returns or
    // redPoint arrives.
    @BusReceiver
    public void onEvent(AddContactEvent message) {
        addContact = true;
        UserPrefs.getInstance().put("addContact", addContact);
        if (recentFragment.isVisible() || contactFragment.isVisible()) {
            right_icon.setImageResource(R.mipmap.ic_add_red);
        }
    }

    // Removes and re-adds the custom notification observer, so repeated resumes leave one
    // registration. When the intent carries a NIM notification payload, every other activity is
    // finished, back is pressed up to 25 times until one of the five tab fragments is visible, the
    // first segment and tab are selected, and the intent is cleared so the next resume skips this.
    @Override
    protected void onResume() {
        super.onResume();
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(CustomNotificationHandler.getInstance().customNotificationObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(CustomNotificationHandler.getInstance().customNotificationObserver, true);
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("com.netease.nim.EXTRA.NOTIFY_CONTENT") != null) {
            for (Activity activity : SmartApplication.application.activities) {
                if (!(activity instanceof HomeActivity)) {
                    activity.finish();
                }
            }
            for (int i1 = 0; i1 < 25; i1++) {
                if (recentFragment.isVisible() || contactFragment.isVisible() || lifeFragment.isVisible() || myHomeFragment.isVisible() || socialFragment.isVisible()) {
                    break;
                }
                onBackPressed();
            }
            segmentedControl.textView2.setTextColor(Color.WHITE);
            segmentedControl.textView1.setTextColor(Color.parseColor("#2196F3"));
            segmentedControl.textView1.setSelected(true);
            segmentedControl.textView2.setSelected(false);
            setChoiceItem(0);
            setIntent(new Intent());
        }

    }

    // Creates fragment instances for the tabs and some overlays; none is added here, and
    // setChoiceItem adds a tab's fragment the first time it is selected.
    public void initFragment() {

        contactFragment = new ContactFragment();
        socialFragment = new CommunityFragment();
        lifeFragment = new HomeLifeFragment();
        myHomeFragment = new MyHomeFragment();
        detailChildFragment = new CommentDetailChildFragment();
        recentFragment = new RecentFragment();
        aboutFragment = new AboutFragment();
        addFamilyMemberFragment = new AddFamilyFragment();
    }

    // Registers the receivers, opens the NIM local cache for the stored account and applies the
    // notification settings before the layout is set. initFragment must run before
    // setChoiceItem(0), which adds the recent list, and familyList and communityBeans must exist
    // before the contacts response arrives.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TextUtils.isEmpty(UserPrefs.getInstance().get("isLogin"))) {
            finish();
            startActivity(new Intent(this, LoginMainActivity.class));
        }
        NIMClient.getService(AuthService.class).openLocalCache(UserPrefs.getInstance().get("accid"));
        // The status-bar notices follow the sound and vibrate settings (MessageSettingActivity).
        NIMClient.updateStatusBarNotificationConfig(SmartApplication.notificationConfig());
        // The launch URI's query, or an empty string when there is no URI, goes to
        // CommonUtils.handleCode.
        CommonUtils.handleCode(getIntent().getData() != null ? getIntent().getData().getQuery() : "");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("HomeActivityRefreshData");
        intentFilter.addAction("redPoint");
        registerReceiver(connectivityReceiver, intentFilter);
        IntentFilter homeKeyFilter = new IntentFilter();
        homeKeyFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeKeyFilter);
        // setContentView fires onContentChanged, which wires the tab labels and the right icon
        // that clearChoice needs in setChoiceItem(0).
        setContentView(R.layout.activity_home);
        segmentedControl = (SegmentedControl) findViewById(R.id.tool_title_sc);
        tool_title = (TextView) findViewById(R.id.tool_title);
        tool_title.setOnClickListener(onClickListener);
        topLine = findViewById(R.id.top_line);
        initFragment();
        Bus.getDefault().register(this);
        familyList = new ArrayList<>();
        communityBeans = new ArrayList<>();
        setChoiceItem(0);

        // The first contacts fetch does what refreshContactsRunnable does, without the CommBean
        // post or the reason handling, and the first community found becomes current.
        ArrayMap<String, String> param = SmartApplication.params;
        param.put("methodName", "/friendShipRest/getContacts");
        param.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        HttpClient.http(param, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("result")) {
                    getWindow().getDecorView().setTag(jsonObject);
                    JSONArray allFamily = jsonObject.getJSONObject("content").getJSONArray("familyInfo");

                    DatabaseHolder.getDbUtil().delete(ContactBean.class);
                    JSONArray allContact = ((JSONObject) getWindow().getDecorView().getTag()).getJSONObject("content").getJSONArray("contacts");
                    for (Object obj : allContact) {
                        JSONObject o = (JSONObject) obj;
                        ContactBean contactBean = JSON.parseObject(o.toJSONString(), ContactBean.class);
                        contactBean.myMobile = UserPrefs.getInstance().get("mobile");
                        String pinyin = PinyinUtils.getPinYin(contactBean.nickName);
                        String sortString = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();
                        contactBean.friendNickName = o.getString("primitive");
                        if (sortString.matches("[A-Z]")) {
                            contactBean.sortLetters = sortString.toUpperCase();
                        } else {
                            contactBean.sortLetters = "#";
                        }
                        DatabaseHolder.getDbUtil().save(contactBean);
                    }

                    familyList.clear();
                    communityBeans.clear();
                    familyList.addAll(JSON.parseArray(allFamily.toJSONString(), FamilyBean.class));
                    UserPrefs.getInstance().put("familySize", familyList.size() + "");
                    UserPrefs.getInstance().put("family", allFamily.toJSONString());
                    for (int i = 0; i < familyList.size(); i++) {
                        if (!familyList.get(i).isFree) {
                            CommunityBean cb = new CommunityBean(familyList.get(i).communityVo.id,
                                    familyList.get(i).communityVo.photoUrl, familyList.get(i).communityVo.name, familyList.get(i).communityVo.street,
                                    familyList.get(i).id, familyList.get(i).accid);
                            if (!communityBeans.contains(cb)) {
                                communityBeans.add(cb);
                            }
                        }
                    }

                    if (communityBeans.size() > 0) {
                        UserPrefs.getInstance().put("communityId", communityBeans.get(0).getId());
                        UserPrefs.getInstance().put("communityName", communityBeans.get(0).getName());
                        UserPrefs.getInstance().put("communityList", JSON.toJSONString(communityBeans));

                    } else {
                        UserPrefs.getInstance().put("communityId", "");
                        UserPrefs.getInstance().put("communityName", "");
                        UserPrefs.getInstance().put("communityList", "");
                    }


                    if (CommonUtils.isFirstRun())
                    {
                        // Shown only on first run: a stored isOwner of "false", or no
                        // familyManageStr, gives the join-family prompt; otherwise a welcome
                        // naming the family.
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        if (TextUtils.equals(UserPrefs.getInstance().get("isOwner"), "false"))
                        {
                            builder.setMessage("请尽快联系业主加入家庭");
                        } else if (!TextUtils.isEmpty(UserPrefs.getInstance().get("familyManageStr"))) {
                            CharSequence charSequence = TextUtils.concat("欢迎使用慧管家", "\n",
                                    "您是", "“", UserPrefs.getInstance().get("familyManageStr"), "”",
                                    "的业主", ",", "您可以将家人添加到联系人后设置Ta的家庭权限");
                            builder.setMessage(charSequence.toString());
                        } else builder.setMessage("请尽快联系业主加入家庭");
                        builder.setPositiveButton("确定", null);
                        builder.show();
                    }
                }
            }
        });

        networkThread = new NetworkThread(CustomNotificationHandler.mNetworkQueue);
        networkThread.quit();
        networkThread.start();
        checkUpdate();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void checkUpdate() {
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "/rom/checkMobile");
        params.put("type", "phone");
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                try {
                    JSONObject js = jsonObject.getJSONArray("infoList").getJSONObject(0);
                    String version = js.getString("version");
                    String[] str = version.split("\\.");
                    String localInfo = CommonUtils.getAppVersionName() + "." + CommonUtils.getAppVersionCode();
                    if (!TextUtils.equals(CommonUtils.getAppVersionCode() + "", str[3]) && CommonUtils.getAppVersionCode() <= Integer.parseInt(str[3]) && !TextUtils.equals(version, localInfo)) {
                        UpdateDialog dialog = new UpdateDialog(HomeActivity.this, js, jsonObject.getString("remark"));
                        if (js.getBoolean("necessaryUpdate")) {
                            dialog.setCancelable(false);
                        }
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Keeps the new intent as the current one so the notification check in onResume sees it; an
    // add extra returns to the first tab.
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        intent = getIntent();
        String add = intent.getStringExtra("add");
        if (add != null) {
            setChoiceItem(0);
        }
        super.onNewIntent(intent);
    }

    // The result is checked in several independent blocks, so one result can trigger more than one
    // of them.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 111 follows takePhoto, 300 AddFriendActivity, 3000 ShopCartActivity, and 200 the
        // permission and friend-apply screens. 222 is handled as a picked image and CUT_RESULT as a
        // finished crop.
        if (resultCode == RESULT_OK) {
            if (requestCode == 111) {//调用系统相机后的回调
                cutPhoto();
            } else if (requestCode == 222) {
                cameraUri = data.getData();
                cutPhoto();
            } else if (requestCode == 300) {
                if (addContact) {
                    addContact = false;
                    UserPrefs.getInstance().put("addContact", addContact);
                    right_icon.setImageResource(R.mipmap.ic_add);
                }
            } else if (requestCode == 3000) {

                lifeFragment.getShopCart();
            } else if (requestCode == CropMainActivity.CUT_RESULT) {
                if (!CommonUtils.isConnected()) {
                    ToastUtils.showToast("没有网络哦");
                    return;
                } else {
                    try {
                        if (personalSettingFragment != null && personalSettingFragment.isVisible()) {
                            applyCroppedPhoto(true);
                            showLoadingDialog(false);
                        } else {
                            if (familyDetailFragment != null && familyDetailFragment.isVisible()) {
                                applyCroppedPhoto(false);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (requestCode == 200) {
                if (selectContactFragment != null) {
                    fragmentManager.beginTransaction().remove(selectContactFragment).show(familyManagerFragment).commitAllowingStateLoss();
                } else if (scanResultFragment != null) {
                    ToastUtils.showToast("200");
                    fragmentManager.beginTransaction().remove(scanResultFragment).show(familyListFragment).commitAllowingStateLoss();
                    scanResultFragment = null;
                }
            }
        }

        if (resultCode == shopCartResultCode) {
            lifeFragment.getShopCart();
        }

        if (resultCode == 2000) {
            setChoiceItem(2);
        }

        // Any request 200 result, OK or not, closes an open scan result page.
        if (requestCode == 200) {
            if (scanResultFragment != null) {
                fragmentManager.beginTransaction().remove(scanResultFragment).show(familyListFragment).commitAllowingStateLoss();
            }
            scanResultFragment = null;
        }

        // Result code 2 carries a QR scan: join-home codes go to CommonUtils.handleCode, this
        // app's card codes open ScanResultFragment over the chooser unless they contain the user's
        // own mobile, and anything else is refused.
        if (resultCode == 2) {
            res = QrScanHelper.scanForResult(requestCode, resultCode, data);
            if (res.contains("type=joinHome")) {
                CommonUtils.handleCode(res);
            } else if (res.contains("mobile") && res.contains("ZHSHMYQRCODE")) {
                if (res.contains(UserPrefs.getInstance().get("mobile"))) {
                    ToastUtils.showToast("请不要使用自己的二维码名片");
                } else {
                    fragmentManager.beginTransaction().add(android.R.id.content, scanResultFragment = new ScanResultFragment()).hide(familyListFragment).commitAllowingStateLoss();
                }
            } else {
                ToastUtils.showToast("请使用本软件的二维码哦");
            }
        }
    }

    // Text of the last QR scan read in onActivityResult.
    public String res;

    // Highlights one tab: 0, 4 and 5 select the first, 1, 2 and 3 the others. The chosen label
    // gets its selected icon and blue text, the rest their idle icon and grey text; for 2 that is
    // contactIcon, socialUpIcon, groceryIcon and myHomeUpIcon, with only the third label blue. The
    // negative padding pulls each icon and its text together.
    private void updateTabColors(int num) {
        text_one.setCompoundDrawables(null, num == 4 ? contactDownIcon : num == 0 ? contactDownIcon : num == 5 ? contactDownIcon : contactIcon, null, null);
        textTwo.setCompoundDrawables(null, num == 5 ? socialUpIcon : num == 4 ? socialUpIcon : num == 0 ? socialUpIcon : num == 1 ? bookmarkIcon : socialUpIcon, null, null);
        textThree.setCompoundDrawables(null, num == 5 ? lifeUpIcon : num == 4 ? lifeUpIcon : num == 0 ? lifeUpIcon : num == 1 ? lifeUpIcon : num == 2 ? groceryIcon : lifeUpIcon, null, null);
        textFour.setCompoundDrawables(null, num == 5 ? myHomeUpIcon : num == 4 ? myHomeUpIcon : num == 0 ? myHomeUpIcon : num == 1 ? myHomeUpIcon : num == 2 ? myHomeUpIcon : personIcon, null, null);
        text_one.setCompoundDrawablePadding(-15);
        textTwo.setCompoundDrawablePadding(-15);
        textThree.setCompoundDrawablePadding(-15);
        textFour.setCompoundDrawablePadding(-15);
        text_one.setTextColor(num == 5 ? ResourcesCompat.getColor(getResources(), R.color.blue_text_bg, null) : num == 4 ? ResourcesCompat.getColor(getResources(), R.color.blue_text_bg, null) : num == 0 ? ResourcesCompat.getColor(getResources(), R.color.blue_text_bg, null) : num == 1 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 2 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 3 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null));
        textTwo.setTextColor(num == 5 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 4 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 0 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 1 ? ResourcesCompat.getColor(getResources(), R.color.blue_text_bg, null) : num == 2 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 3 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null));
        textThree.setTextColor(num == 5 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 4 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 0 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 1 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 2 ? ResourcesCompat.getColor(getResources(), R.color.blue_text_bg, null) : num == 3 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null));
        textFour.setTextColor(num == 5 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 4 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 0 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 1 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 2 ? ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null) : num == 3 ? ResourcesCompat.getColor(getResources(), R.color.blue_text_bg, null) : ResourcesCompat.getColor(getResources(), R.color.gary_text_tis, null));
    }

    // Sets the tab highlight and the title bar for an index: the first tab shows the segmented
    // switch and no title; social and life show the community name with location and more icons,
    // or the not-joined text without icons when familySize is "0" or no name is stored; my home
    // shows a fixed title.
    public void clearChoice(int num) {
        updateTabColors(num);
        switch (num) {
            case 0:
            case 4:
            case 5:

                segmentedControl.setVisibility(View.VISIBLE);
                tool_title.setText("");
                tool_title.setCompoundDrawables(null, null, null, null);
                break;
            case 1:
                segmentedControl.setVisibility(View.GONE);
                tool_title.setCompoundDrawables(null, null, null, null);
                tool_title.setText(TextUtils.equals(UserPrefs.getInstance().get("familySize"), "0") ? "未加入社区" : (TextUtils.isEmpty(UserPrefs.getInstance().get("communityName")) ? "未加入社区" : UserPrefs.getInstance().get("communityName")));
                if (!TextUtils.equals(tool_title.getText().toString().trim(), "未加入社区")) {
                    tool_title.setCompoundDrawables(socialLocationIcon, null, socialMoreIcon, null);
                }
                tool_title.setCompoundDrawablePadding(15);
                break;
            case 2:
                segmentedControl.setVisibility(View.GONE);
                tool_title.setCompoundDrawables(null, null, null, null);
                tool_title.setText(TextUtils.equals(UserPrefs.getInstance().get("familySize"), "0") ? "未加入社区" : (TextUtils.isEmpty(UserPrefs.getInstance().get("communityName")) ? "未加入社区" : UserPrefs.getInstance().get("communityName")));

                if (!TextUtils.equals(tool_title.getText().toString().trim(), "未加入社区")) {
                    tool_title.setCompoundDrawables(socialLocationIcon, null, socialMoreIcon, null);
                }
                tool_title.setCompoundDrawablePadding(15);
                break;
            case 3:
                segmentedControl.setVisibility(View.GONE);
                tool_title.setCompoundDrawables(null, null, null, null);
                tool_title.setText("我的");
                break;
        }
    }


    // Hides each given fragment that is non-null and added; with none given the transaction is
    // unchanged.
    private void hideFragments(FragmentTransaction transaction, Fragment... fragments) {
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
    }

    // Switches the main content to a tab and does nothing when index equals nowIndex. Otherwise it
    // hides the five tab fragments, updates the bar and shows the chosen one, adding it to
    // main_content on first use. Indexes 0, 4 and 5 pick the recent or contacts list by the
    // selected segment, and show neither if no segment is selected. The commit runs at once so
    // callers see the new state.
    public void setChoiceItem(int index) {
        if (nowIndex != index) {
            nowIndex = index;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            hideFragments(transaction, recentFragment, contactFragment, socialFragment, lifeFragment, myHomeFragment);
            //更新按钮的文字颜色和图片背景
            clearChoice(index);
            switch (index) {
                case 0:
                case 4:
                case 5:
                    tool_title.setText("");
                    tool_title.setCompoundDrawables(null, null, null, null);
                    if (segmentedControl.textView1.isSelected()) {
                        if (recentFragment.isAdded()) {
                            transaction.show(recentFragment);
                        } else {
                            transaction.add(R.id.main_content, recentFragment);
                        }
                    } else if (segmentedControl.textView2.isSelected()) {
                        if (contactFragment.isAdded()) {
                            transaction.show(contactFragment);
                        } else if (!contactFragment.isAdded()) {
                            transaction.add(R.id.main_content, contactFragment);
                        }
                    }
                    break;
                case 1:
                    if (socialFragment.isAdded()) {
                        transaction.show(socialFragment);
                    } else if (!socialFragment.isAdded()) {
                        transaction.add(R.id.main_content, socialFragment);
                    }
                    break;
                case 2:
                    if (lifeFragment.isAdded()) {
                        transaction.show(lifeFragment);
                        // Returning to a life tab that is already added refreshes it; the first
                        // add does not call refreshView.
                        lifeFragment.refreshView();
                    } else if (!lifeFragment.isAdded()) {
                        transaction.add(R.id.main_content, lifeFragment);
                    }
                    break;
                case 3:
                    if (myHomeFragment.isAdded()) {
                        transaction.show(myHomeFragment);
                    } else if (!myHomeFragment.isAdded()) {
                        transaction.add(R.id.main_content, myHomeFragment);
                    }
                    break;
            }
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    // With the first tab's badge showing, the first segment is forced on and index 5 used, so a
    // tap while index 0 is current still runs setChoiceItem and shows the recent list.
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main:
                    if (text_one.mBadgeViewHeler.isShowBg()) {
                        segmentedControl.textView2.setTextColor(Color.WHITE);
                        segmentedControl.textView1.setTextColor(Color.parseColor("#2196F3"));
                        segmentedControl.textView1.setSelected(true);
                        segmentedControl.textView2.setSelected(false);
                        setChoiceItem(5);
                    } else {
                        setChoiceItem(0);
                    }
                    break;
                case R.id.text_two:
                    setChoiceItem(1);
                    break;
                case R.id.text_three:
                    setChoiceItem(2);
                    break;
                case R.id.text_four:
                    setChoiceItem(3);
                    break;
                default:
                    break;
            }
        }
    };

    // Runs when setContentView installs the layout: wires the right icon and the tab labels, loads
    // and sizes the icons, and turns the add icon red 200 ms later if UserPrefs still has
    // addContact set.
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        right_icon = (ImageView) findViewById(R.id.right_icon);
        right_icon.setOnClickListener(rightIconClickListener);
        if (UserPrefs.getInstance().getBollean("addContact")) {
            right_icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addContact = true;
                    right_icon.setImageResource(R.mipmap.ic_add_red);
                }
            }, 200);
        }
        contactDownIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.contact_down, null);
        contactIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.contact, null);
        bookmarkIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_collections_bookmark, null);
        socialUpIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.social_up, null);
        groceryIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_local_grocery_store_black, null);
        lifeUpIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.life_up, null);
        personIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_person, null);
        myHomeUpIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.myhome_up, null);
        socialMoreIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.social_more, null);
        socialLocationIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.social_location, null);
        setBound(contactDownIcon, contactIcon, bookmarkIcon, socialUpIcon, groceryIcon, lifeUpIcon, personIcon, myHomeUpIcon, socialMoreIcon, socialLocationIcon);
        text_one = (BGABadgeTextView) findViewById(R.id.text_one);
        textTwo = (TextView) findViewById(R.id.text_two);
        textThree = (TextView) findViewById(R.id.text_three);
        textFour = (TextView) findViewById(R.id.text_four);
        findViewById(R.id.main).setOnClickListener(tabClickListener);
        textTwo.setOnClickListener(tabClickListener);
        textFour.setOnClickListener(tabClickListener);
        textThree.setOnClickListener(tabClickListener);
    }

    // Gives each drawable bounds of 6% of screen width by 3.5% of screen height; a 1080 by 1920
    // screen gives 64 by 67 pixels, which setCompoundDrawables then uses.
    public void setBound(BitmapDrawable... view) {
        for (BitmapDrawable view1 : view) {
            view1.setBounds(0, 0, (int) (ScreenUtils.getScreanWidth() * 0.06), (int) (ScreenUtils.getScreanHeight() * 0.035));
        }
    }
}
