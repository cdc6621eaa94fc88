/*
 * Shows the member's new-contact list and the ways to add contacts: QR scanning, the member's own
 * QR card, search, share invitations and community neighbours. onCreate registers with the event
 * bus and calls setContentView, which runs onContentChanged. That callback wires the views to the
 * one onClickListener, builds the delete dialog and share name, and makes the first getData
 * request. getData sends lastContactId as its sort cursor; reloads from bus events, activity
 * results and pull-to-refresh reset the cursor to empty first. Overlay fragments are added over
 * android.R.id.content, and onBackPressed closes them in a fixed order before finishing with
 * result 300.
 */
package com.velteza.smartlife.user.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.CustomerLogo;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.ContactAdapter;
import com.velteza.smartlife.user.bean.CommunityBean;
import com.velteza.smartlife.user.event.AddContactEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.scancode.QrScanHelper;
import com.velteza.smartlife.user.ui.fragment.MyQrFragment;
import com.velteza.smartlife.user.ui.fragment.FamilyChooseFragment;
import com.velteza.smartlife.user.ui.fragment.NeighborFragment;
import com.velteza.smartlife.user.ui.fragment.ScanResultFragment;
import com.velteza.smartlife.user.ui.fragment.EnsureInfoFragment;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ClipboardUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.view.DividerItemDecoration;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;

import rx.functions.Action1;

/**
 * 添加联系人
 */
public class AddFriendActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Toolbar TextViews found in onContentChanged; taps on both go to onClickListener.
     */
    public TextView scanCode, search;
    /**
     * Created once in onCreate and added over the content when a scan yields a contact card;
     * removed on back, or when a child screen returns result 200.
     */
    private ScanResultFragment cardFragment;
    /**
     * Created once in onCreate and added for scans that carry the register markers; removed in the
     * same cases as cardFragment.
     */
    private EnsureInfoFragment registerFragment;
    /**
     * Created in onContentChanged and reused: it is added the first time, then only shown and
     * hidden.
     */
    private MyQrFragment qrCodeFragment;
    /**
     * A new instance is made on each riv_icon tap; goCommunityNeighboru hides it, and
     * onBackPressed shows it again when the neighbour list closes.
     */
    private FamilyChooseFragment communityFragment;
    private UltimateRecyclerView recyclerView;
    private ContactAdapter contactAdapter;
    /**
     * The agree_tv view tapped last; its text decides which screen opens.
     */
    private TextView clickedTextView;
    /**
     * Row tag captured by the long-click listener; the delete dialog reads its "id" and "position"
     * when the user confirms.
     */
    private JSONObject selectedContact;
    /**
     * lastContactId is sent as sortId: empty asks for the list from the start, otherwise it holds
     * the id of the last row received. shareUserName is the encoded nickname appended to share
     * links, built in onContentChanged.
     */
    String lastContactId, shareUserName;
    /**
     * One listener serves the clickable views and the share panel's custom logos; it tells views
     * apart first by tag type, then by view id.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Custom share logos are handled before the fast-click check, so that check never
            // throttles them.
            if (v.getTag() instanceof CustomerLogo) {
                CustomerLogo customerLogo = (CustomerLogo) v.getTag();
                if (TextUtils.equals(customerLogo.label, "手机短信")) {
                    // An empty smsto: URI opens the SMS composer with no recipient, and the
                    // sms_body extra pre-fills the share link.
                    Uri uri = Uri.parse("smsto:");
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                    sendIntent.putExtra("sms_body", TextUtils.concat("http://share.example/share.html", "?userid=", UserPrefs.getInstance().get("memberId"), "&username=", shareUserName).toString());
                    startActivity(sendIntent);
                } else if (TextUtils.equals(customerLogo.label, "复制链接")) {
                    ClipboardUtils.copyToClipboardSupport(TextUtils.concat("http://share.example/share.html", "?userid=", UserPrefs.getInstance().get("memberId"), "&username=", shareUserName).toString());
                    ToastUtils.showToast("复制成功");
                }
            } else {
                // Taps that CommonUtils.isFastClick flags as too quick are ignored, which keeps
                // one tap from starting two screens.
                if (!CommonUtils.isFastClick()) {


                    switch (v.getId()) {
                        case R.id.main_content:
                            // The row's tag is read as the contact JSONObject; its accid,
                            // nickName, headImage and familyMemberId travel as extras.
                            JSONObject jsonObject = (JSONObject) v.getTag();
                            Intent toCSetting = new Intent(AddFriendActivity.this, UserInfoActivity.class);
                            toCSetting.putExtra("contactId", jsonObject.getString("accid"));
                            toCSetting.putExtra("contact_user", jsonObject.getString("nickName"));
                            toCSetting.putExtra("imgPic", jsonObject.getString("headImage"));
                            toCSetting.putExtra("familyMemberId", jsonObject.getString("familyMemberId"));
                            // Property-type members open as friends, with message type 4 and the
                            // owner flag. Other members keep the server's isFriend value and
                            // message type 0. memberType must be present, because equals is called
                            // on it.
                            if (jsonObject.getString("memberType").equals("property")) {
                                toCSetting.putExtra("isFriend", 1);
                                toCSetting.putExtra("msgType", "4");
                                toCSetting.putExtra("owner", true);
                            } else {
                                toCSetting.putExtra("msgType", "0");
                                toCSetting.putExtra("isFriend", jsonObject.getIntValue("isFriend"));
                            }
                            // Request code 400 makes onActivityResult reload the list on return,
                            // whatever result code comes back.
                            startActivityForResult(toCSetting, 400);
                            break;
                        case R.id.agree_tv:
                            // clickedTextView and object keep this row after the tap.
                            clickedTextView = (TextView) v;
                            object = (JSONObject) v.getTag();

                            // A button labelled 设置权限 opens the permission screen for that contact;
                            // any other label opens the agree flow with apply set to false.
                            if (TextUtils.equals(clickedTextView.getText(), "设置权限")) {
                                Intent intent = new Intent(AddFriendActivity.this, SetFamilyPermissionActivity.class);
                                intent.setAction("newChat");
                                intent.putExtra("toast", true);
                                intent.putExtra("otherAccId", object.getString("accid"));
                                intent.putExtra("otherFamilyMemberId", object.getString("familyMemberId"));
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AddFriendActivity.this, ApplyAndAgreeFriendActivity.class);
                                intent.putExtra("jsonObject", object.toJSONString());
                                intent.putExtra("apply", false);
                                // A reload follows only if that screen returns result code 200,
                                // because onActivityResult tests the result code, not request 200.
                                startActivityForResult(intent, 200);
                            }
                            break;
                        // isadd and iv_addNeighbor both open the apply flow with apply set to true
                        // for the tagged contact.
                        case R.id.isadd:
                            object = (JSONObject) v.getTag();
                            Intent intent = new Intent(AddFriendActivity.this, ApplyAndAgreeFriendActivity.class);
                            intent.putExtra("jsonObject", object.toJSONString());
                            intent.putExtra("apply", true);
                            startActivityForResult(intent, 200);
                            break;
                        case R.id.iv_addNeighbor:
                            object = (JSONObject) v.getTag();
                            Intent intentApply = new Intent(AddFriendActivity.this, ApplyAndAgreeFriendActivity.class);
                            intentApply.putExtra("jsonObject", object.toJSONString());
                            intentApply.putExtra("apply", true);
                            startActivityForResult(intentApply, 200);
                            break;
                        case R.id.search:
                            startActivityForResult(new Intent(AddFriendActivity.this, SearchActivity.class), 200);
                            break;
                        case R.id.text_cancel:
                            onBackPressed();
                            break;
                        case R.id.back:
                            onBackPressed();
                            break;
                        case R.id.image_one:
                        case R.id.scanCode:
                            // The scan frame is 60% of screen width by 34% of screen height. On a
                            // 1080x1920 screen the int casts truncate this to 648 by 652 pixels.
                            QrScanHelper.starScanWithQRSize(AddFriendActivity.this, (int) (ScreenUtils.getScreanWidth() * 0.6), (int) (ScreenUtils.getScreanHeight() * 0.34), "对方的二维码名片");
                            break;
                        case R.id.image_code:
                        case R.id.two_dimension_code:

                            // isAdded chooses between showing the kept instance and adding it the
                            // first time, so the fragment is never added twice.
                            if (qrCodeFragment.isAdded()) {
                                fragmentManager.beginTransaction().show(qrCodeFragment).commitAllowingStateLoss();
                            } else {
                                fragmentManager.beginTransaction().add(android.R.id.content, qrCodeFragment).commitAllowingStateLoss();
                            }
                            break;
                        case R.id.image_two:
                        case R.id.invite:
                            // this listener also handles the custom share logos (SMS, copy link)
                            final OnekeyShare onekeyShare = new OnekeyShare(this);
                            // The title URL, URL and text all carry the same link: the share page
                            // plus userid from memberId and the encoded username.
                            onekeyShare.setTitleUrl(TextUtils.concat("http://share.example/share.html", "?userid=", UserPrefs.getInstance().get("memberId"), "&username=", shareUserName).toString());
                            onekeyShare.setUrl(TextUtils.concat("http://share.example/share.html", "?userid=", UserPrefs.getInstance().get("memberId"), "&username=", shareUserName).toString());
                            onekeyShare.setText(TextUtils.concat("http://share.example/share.html", "?userid=", UserPrefs.getInstance().get("memberId"), "&username=", shareUserName).toString());
                            onekeyShare.show(AddFriendActivity.this);
                            break;
                        case R.id.riv_icon:
                            // communityList holds the member's communities as JSON; when none is
                            // stored, a toast refuses the neighbour view.
                            if (TextUtils.isEmpty(UserPrefs.getInstance().get("communityList"))) {
                                ToastUtils.showToast("您还没加入任何家庭，无法查看社区邻居!");
                            } else {
                                communityFragment = new FamilyChooseFragment();
                                Bundle bundle = new Bundle();
                                if (!TextUtils.isEmpty(UserPrefs.getInstance().get("communityList"))) {
                                    // The stored JSON is parsed into CommunityBean items and
                                    // passed as the "data" parcelable list.
                                    bundle.putParcelableArrayList("data", (ArrayList<CommunityBean>) JSON.parseArray(UserPrefs.getInstance().get("communityList"), CommunityBean.class));
                                }
                                communityFragment.setArguments(bundle);
                                fragmentManager.beginTransaction().add(android.R.id.content, communityFragment).commitAllowingStateLoss();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ShareSDK was started in onContentChanged. The bus registration made in onCreate is
        // undone here, so events stop reaching a destroyed activity.
        ShareSDK.stopSDK(AddFriendActivity.this);
        Bus.getDefault().unregister(this);
        onClickListener = null;
    }

    public View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The long-pressed row's tag becomes the delete target; returning true consumes the
            // press, so no click follows.
            selectedContact = (JSONObject) v.getTag();
            // The builder is prepared in onContentChanged, and each show builds a new dialog from
            // it.
            deleteDialogBuilder.show();
            return true;
        }
    };
    Bundle bundle;
    AlertDialog.Builder deleteDialogBuilder;
    private NeighborFragment neighborFragment;

    /**
     * Opens one community's neighbour list over the content and hides communityFragment in the
     * same transaction. This needs communityFragment already set by a riv_icon tap; onBackPressed
     * undoes it.
     */
    public void goCommunityNeighboru(CommunityBean familyBean) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", familyBean);
        neighborFragment = new NeighborFragment();
        neighborFragment.setArguments(bundle);
        fragmentManager.beginTransaction().add(android.R.id.content, neighborFragment).hide(communityFragment).commitAllowingStateLoss();
    }

    @BusReceiver
    public void onEvent(AddContactEvent relpayAddFriend) {
        lastContactId = "";
        getData();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first in every case.
        InputMethodUtils.hideSoftInput(this);
        if (qrCodeFragment != null && qrCodeFragment.isVisible()) {
            fragmentManager.beginTransaction().hide(qrCodeFragment).commitAllowingStateLoss();
        } else if (cardFragment != null && cardFragment.isVisible()) {
            fragmentManager.beginTransaction().remove(cardFragment).commitAllowingStateLoss();
        } else if (registerFragment != null && registerFragment.isVisible()) {
            fragmentManager.beginTransaction().remove(registerFragment).commitAllowingStateLoss();
        } else if (communityFragment != null && communityFragment.isVisible()) {
            fragmentManager.beginTransaction().remove(communityFragment).commitAllowingStateLoss();
        } else if (neighborFragment != null && neighborFragment.isVisible()) {
            fragmentManager.beginTransaction().remove(neighborFragment).show(communityFragment).commitAllowingStateLoss();
        } else {
            setResult(300);
            finish();
        }
    }

    /**
     * Asks for up to 1000 new contacts of this member after lastContactId, then replaces the
     * adapter's rows with the reply instead of appending.
     */
    public void getData() {
        // Entries are put into the shared SmartApplication.params map itself, so they stay set on
        // that map after the call.
        final ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/friendShipRest/getNewContactList");
        par.put("pageSize", "1000");
        par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        par.put("sortId", lastContactId);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject object) {
                // Every reply stops the refresh spinner; a reply with result false changes nothing
                // else.
                if (object.getBoolean("result")) {
                    recyclerView.mSwipeRefreshLayout.setRefreshing(false);
                    if (object.getJSONArray("content") != null && object.getJSONArray("content").size() != 0) {
                        // The cursor moves to the id of the last row. For example, rows with ids
                        // 7, 9 and 12 leave lastContactId at "12".
                        lastContactId = object.getJSONArray("content").getJSONObject(object.getJSONArray("content").size() - 1).getString("id");
                        if (noMessageLayout.getVisibility() == View.VISIBLE) {
                            noMessageLayout.setVisibility(View.GONE);
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        // The first reply, or the first after onRefresh cleared the adapter,
                        // builds a new adapter. Later replies refill the same jsonArray and notify
                        // the list.
                        if (contactAdapter == null) {
                            contactAdapter = new ContactAdapter(object.getJSONArray("content"));
                            recyclerView.setAdapter(contactAdapter);
                        } else {
                            contactAdapter.jsonArray.clear();
                            contactAdapter.jsonArray.addAll(object.getJSONArray("content"));
                            contactAdapter.notifyDataSetChanged();
                        }
                    } else {
                        ((TextView) noMessageLayout.findViewById(R.id.noMessage)).setText("暂无记录");
                        // A missing or empty content array shows the 暂无记录 (no records) message.
                        noMessageLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    recyclerView.mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    RelativeLayout noMessageLayout;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView in onCreate triggers this callback. So all view setup and the first
        // request happen inside setContentView, before cardFragment and registerFragment exist.
        noMessageLayout = (RelativeLayout) findViewById(R.id.no_M);
        try {
            // The nickname loses spaces and hyphens, is URL-encoded as UTF-8, then Base64-encoded
            // without line breaks. For example, "Ann Lee" becomes "AnnLee" and then "QW5uTGVl".
            shareUserName = URLEncoder.encode(UserPrefs.getInstance().get("nickName").replaceAll(" ", "").replaceAll("-", ""), "UTF-8");
            shareUserName = Base64.encodeToString(shareUserName.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            shareUserName = "";
        }
        // The share SDK is initialised before any invite panel can open; onDestroy stops it.
        ShareSDK.initSDK(AddFriendActivity.this);
        bundle = new Bundle();
        qrCodeFragment = new MyQrFragment();
        deleteDialogBuilder = new AlertDialog.Builder(this);
        deleteDialogBuilder.setTitle("提示");
        deleteDialogBuilder.setMessage("确认删除？");
        // Confirming sends delContact with the selected row's "id" as friendShipId, through the
        // same shared params map.
        deleteDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final ArrayMap<String, String> par = SmartApplication.params;
                par.put("methodName", "/friendShipRest/delContact");
                par.put("friendShipId", selectedContact.getString("id"));
                HttpClient.http(par, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            // With at least one row, the row at the tag's "position" is removed.
                            // If that empties the data, the empty-state view replaces the list.
                            // With no rows, only the list's child views are cleared.
                            if (contactAdapter.getItemCount() > 0) {
                                contactAdapter.removeAt(selectedContact.getInteger("position"));
                                if (contactAdapter.jsonArray.size() == 0) {
                                    ((TextView) noMessageLayout.findViewById(R.id.noMessage)).setText("暂无记录");
                                    noMessageLayout.setVisibility(View.VISIBLE);
                                    recyclerView.disableLoadmore();
                                    recyclerView.setVisibility(View.GONE);
                                }
                                contactAdapter.notifyDataSetChanged();
                            } else {
                                recyclerView.removeAllViews();
                            }
                        }
                    }
                });
            }
        });

        // Cancel only dismisses the dialog.
        deleteDialogBuilder.setNegativeButton("取消", null);
        scanCode = (TextView) findViewById(R.id.scanCode);
        search = (TextView) findViewById(R.id.search);
        findViewById(R.id.two_dimension_code).setOnClickListener(onClickListener);
        findViewById(R.id.image_code).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tool_title)).setText("添加联系人");

        findViewById(R.id.riv_icon).setOnClickListener(onClickListener);
        findViewById(R.id.image_one).setOnClickListener(onClickListener);
        findViewById(R.id.image_two).setOnClickListener(onClickListener);
        findViewById(R.id.back).setOnClickListener(onClickListener);
        findViewById(R.id.invite).setOnClickListener(onClickListener);
        recyclerView = (UltimateRecyclerView) findViewById(R.id.list_item);
        // Rows are separated by a grey divider; the 0.3 dp and 80 dp values are converted to
        // pixels before being passed.
        recyclerView.addItemDecoration(new DividerItemDecoration("#B6B6B6", ScreenUtils.dip2px(0.3F), ScreenUtils.dip2px(80F), 0));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Pull-to-refresh calls onRefresh on this activity.
        recyclerView.setDefaultOnRefreshListener(this);
        recyclerView.mSwipeRefreshLayout.setProgressViewOffset(false, 0, 50);
        // The spinner starts before the first getData, and that request's callback stops it.
        recyclerView.mSwipeRefreshLayout.setRefreshing(true);
        search.setOnClickListener(onClickListener);
        scanCode.setOnClickListener(onClickListener);

        getData();
    }

    public Drawable drawable;
    public JSONObject object;
    public String res;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before setContentView, so events reach the activity while setup runs;
        // onDestroy unregisters.
        Bus.getDefault().register(this);
        setContentView(R.layout.addcontact);
        cardFragment = new ScanResultFragment();
        registerFragment = new EnsureInfoFragment();
        // The drawable's bounds are set to its minimum size.
        drawable = ContextCompat.getDrawable(this, R.mipmap.ic_done_blue);

        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 marks a returned QR scan. The scanned text is kept in res and checked
        // against marker substrings in the order below; the first match wins.
        if (resultCode == 2) {
            res = QrScanHelper.scanForResult(requestCode, resultCode, data);
            if (res.contains("type=joinHome")) {
                CommonUtils.handleCode(res);
            } else if (res.contains("mobile") && res.contains("ZHSHMYQRCODE")) {
                // A card that contains the member's own stored mobile number is refused.
                if (res.contains(UserPrefs.getInstance().get("mobile"))) {
                    ToastUtils.showToast("请不要使用自己的二维码名片");
                } else {
                    fragmentManager.beginTransaction().add(android.R.id.content, cardFragment).commitAllowingStateLoss();
                }
            } else if (res.contains("home") && res.contains("ZHSHREGISTER") && res.contains("deadline")) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(android.R.id.content, registerFragment);
                fragmentTransaction.commitAllowingStateLoss();
                registerFragment.isAdded();
            } else {
                ToastUtils.showToast("请使用本软件的二维码哦");
            }

        } else if (resultCode == 200 || requestCode == 400) {
            if (cardFragment != null && cardFragment.isVisible()) {
                fragmentManager.beginTransaction().remove(cardFragment).commitAllowingStateLoss();
            }
            if (registerFragment != null && registerFragment.isVisible()) {
                fragmentManager.beginTransaction().remove(registerFragment).commitAllowingStateLoss();
            }
            lastContactId = "";
            getData();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the adapter makes the next successful getData create and attach a fresh one.
        contactAdapter = null;
        recyclerView.mSwipeRefreshLayout.setRefreshing(true);
        lastContactId = "";
        getData();
    }
}
