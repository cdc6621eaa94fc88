/*
 * Shows one contact's profile screen: avatar, name, a bottom bar with message, video-call and
 * voice-call buttons or an add-contact button, and a paged list of that person's neighbor-board
 * posts with like, delete and detail actions. onCreate's setContentView triggers onContentChanged,
 * which reads the launching intent's extras into fields and calls setupBottomBar. setupBottomBar
 * picks the friend or non-friend layout, then either fetches posts through getData or asks the
 * server for the contact's status through loadUserInfo. Paging state lives in pageIndex and
 * lastSortId, which onRefresh, onLoadMoreRequested, onNewIntent and onEvent reset or advance
 * before calling getData. Every request writes its parameters into the shared
 * SmartApplication.params map, like changes are copied into the home screen's lists, and deletions
 * are posted on the event bus.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.CommentAdapter2;
import com.velteza.smartlife.user.bean.CommBean;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.SocialDelete;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.fragment.SocialDetailFragment;
import com.velteza.smartlife.user.ui.fragment.comment.NeighborBoardFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.PercentRelativeLayout;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import rx.functions.Action1;

/**
 * The activity is also the refresh and load-more listener for its own list, so the
 * SwipeRefreshLayout and the adapter call onRefresh and onLoadMoreRequested below.
 */
public class UserInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    String memberType;
    public String id;
    RecyclerView recyclerView;
    public CommentAdapter2 socialAdapter;
    String lastSortId; //最后一条数据的id，分页时作为sortId
    SwipeRefreshLayout refreshLayout;
    public String familyMemberId;
    public String imgPic;
    AvatarImageView avatarView;
    TextView nameView;
    public String contact_user;
    public String contactId;
    /**
     * 1 means the contact is a friend and 0 means not. It starts from the "isFriend" extra with a
     * default of 2, which setupBottomBar treats as not a friend until loadUserInfo sets it to 1 or
     * 0.
     */
    int friendStatus;
    /**
     * Kept as a field because, for owner contacts, UserClick builds the intent but the
     * loadUserInfo callback starts it later, after adding homeId.
     */
    Intent chatIntent;
    View divider;
    /**
     * Null until the non-friend layout first adds the add-contact button. Until then,
     * setupBottomBar's friend loop leaves the bottom bar's children alone.
     */
    TextView addFriendView;
    /**
     * 0 makes the next getData page replace the list, and any larger value makes it append. The
     * server receives lastSortId, not this index.
     */
    private int pageIndex = 0;
    public int position;
    public boolean dian;
    /**
     * Set true by isFreeFamily when no family member matches. loadUserInfo clears it, calls
     * isFreeFamily and then reads only this flag.
     */
    boolean noFreeMatch;
    PercentRelativeLayout bottomToolLayout;
    ImageView rightButton;
    public JSONObject jsonObject;
    private AlertDialog.Builder deleteDialog;
    /**
     * The post the user asked to delete. The delete dialog's confirm handler reads it, so it must
     * be set before deleteDialog.show().
     */
    JSONObject pendingDeleteJson;
    public SocialDetailFragment detailFragment;
    /**
     * The list-item view that opened the detail fragment. The favorite_iv handler writes the new
     * like count and icon back into it.
     */
    public View view;
    private RelativeLayout contentLayout;
    public HomeActivity homeActivity;
    public String title;
    boolean deleted;
    /**
     * Result of the last isInContact lookup, or null when the contact is not in the local
     * database.
     */
    ContactBean contactBean;
    TextView toolTitle;

    /**
     * Returns isFree of the first family member whose accid matches. Without a HomeActivity or a
     * match, it sets noFreeMatch and returns false. The caller clears it before each lookup.
     */
    public boolean isFreeFamily(String accid) {
        if(homeActivity!=null){
            ArrayList<FamilyBean> familyList = homeActivity.familyList;
            for (FamilyBean familyBean : familyList) {
                if (TextUtils.equals(familyBean.accid, accid)) {
                    return familyBean.isFree;
                }
            }
            noFreeMatch = true;
            return false;
        }
        noFreeMatch = true;
        return false;
    }


    /**
     * Handles the message, video-call and voice-call buttons, told apart by view id.
     */
    public void UserClick(View view) {
        switch (view.getId()) {
            case R.id.call_message:
                // The unread count for the one-to-one session with this contact is cleared before
                // the chat opens.
                NIMClient.getService(MsgService.class).clearUnreadCount(contactId, SessionTypeEnum.P2P);
                chatIntent = new Intent(this, NewChatActivity.class);
                chatIntent.putExtra("imgPic", imgPic);
                chatIntent.putExtra("contact_user", nameView.getText().toString().trim());
                chatIntent.putExtra("contactId", contactId);
                chatIntent.putExtra("msgType", getIntent().getStringExtra("msgType"));
                chatIntent.putExtra("friendNickName",getIntent().getStringExtra("friendNickName"));
                chatIntent.putExtra("owner", getIntent().getBooleanExtra("owner", false));
                chatIntent.putExtra("isFriend", friendStatus);
                chatIntent.putExtra("familyMemberId", familyMemberId);
                // For owner contacts the chat can't open yet. loadUserInfo with pad true fetches
                // the home record, adds its id as homeId and then starts chatIntent itself or
                // shows a toast instead.
                if (getIntent().getBooleanExtra("owner", false)) {
                    chatIntent.putExtra("showBottom", "0");
                    loadUserInfo(contactId, true);
                } else {
                    startActivity(chatIntent);
                }
                break;
            case R.id.call_video:
                // Calls to one's own account are refused by comparing contactId with the accid
                // stored in UserPrefs. The voice branch below does the same.
                if (TextUtils.equals(contactId, UserPrefs.getInstance().get("accid"))) {
                    ToastUtils.showToast("不能跟本人通话");
                    return;
                }
                Intent intent2 = new Intent(this, VoipActivity.class);
                intent2.putExtra("name", nameView.getText().toString().trim());
                intent2.putExtra("voip", contactId);
                intent2.putExtra("ico", imgPic);
                intent2.putExtra("KEY_IN_CALLING", false);
                // The video and voice launches differ only in KEY_CALL_TYPE and in the video one
                // also passing KEY_IN_CALLING false.
                intent2.putExtra("KEY_CALL_TYPE", AVChatType.VIDEO.getValue());
                intent2.putExtra("source", 1);
                startActivity(intent2);
                break;
            case R.id.call_phone:
                if (TextUtils.equals(contactId, UserPrefs.getInstance().get("accid"))) {
                    ToastUtils.showToast("不能跟本人通话");
                    return;
                }
                Intent intent1 = new Intent(this, VoipActivity.class);
                intent1.putExtra("name", nameView.getText().toString().trim());
                intent1.putExtra("voip", contactId);
                intent1.putExtra("ico", imgPic);
                intent1.putExtra("KEY_CALL_TYPE", AVChatType.AUDIO.getValue());
                intent1.putExtra("source", 1);

                startActivity(intent1);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the image previewer at position index within urlList.
     */
    public void goPreview(int index, ArrayList<String> urlList) {
        Intent intent = new Intent(this, PreviewImgActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("data", urlList);
        startActivity(intent);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register call in onCreate, so the bus no longer delivers CommBean events to
        // this activity.
        Bus.getDefault().unregister(this);
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the @BusReceiver method onEvent receive CommBean posts. onDestroy
        // undoes it.
        Bus.getDefault().register(this);
        // The confirm dialog is built once and reused for every delete_btn tap. Its handler reads
        // pendingDeleteJson at click time, so it acts on the most recently tapped post.
        deleteDialog = new AlertDialog.Builder(this);
        deleteDialog.setTitle("提示");
        deleteDialog.setMessage("确认删除?");
        deleteDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArrayMap<String, String> params = SmartApplication.params;
                params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                // The server is asked to remove the post given by neighborBoardId on behalf of the
                // logged-in member from UserPrefs.
                params.put("neighborBoardId", pendingDeleteJson.getString("id"));
                params.put("methodName", "/neighborRest/removeNeighborBoard");
                HttpClient.http(params, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            deleted = true;
                            // The post's position is found with indexOf on the adapter's
                            // jsonArray, compared against the object taken from the delete
                            // button's tag.
                            socialAdapter.remove(socialAdapter.jsonArray.indexOf(pendingDeleteJson));
                            SocialDelete socialDelete = new SocialDelete();
                            socialDelete.user = true;
                            socialDelete.id = pendingDeleteJson.getString("id");
                            // Screens listening for SocialDelete receive the removed id with user
                            // set true.
                            Bus.getDefault().post(socialDelete);
                            // If that was the last post, check swaps the list for the empty
                            // placeholder.
                            check();
                        }
                    }
                });
                // The dialog closes at once. The list changes only after the server answers with
                // result true.
                dialog.dismiss();
            }
        });
        deleteDialog.setNegativeButton("取消", null);
        // setContentView makes the platform call onContentChanged, where all views are looked up
        // and the first load starts. Code above this line must not touch views.
        setContentView(R.layout.activity_userinfo);
    }

    /**
     * Called after a deletion. The placeholder replaces the list only when the adapter holds no
     * posts.
     */
    public void check(){
        if (socialAdapter.jsonArray.size() == 0) {
            showEmptyView();
        }
    }


    public void onBackPressed() {
        // Back first closes an open detail overlay by hiding it. Only a second press leaves the
        // screen.
        if (detailFragment != null && detailFragment.isVisible()) {
            fragmentManager
                    .beginTransaction()
                    .hide(detailFragment)
                    .commitAllowingStateLoss()
            ;
        } else {
            if (pendingDeleteJson != null) {
                if (deleted) {
                }
            }
            if (dian) {

            }
            // Result code 400 is returned whenever the screen is left through this path, including
            // the toolbar back arrow.
            setResult(400);
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the contact-settings screen started from chatlist_right, and a 200 result
        // from it closes this profile too. Results for request 200 from the add-contact screen are
        // not acted on here.
        if (requestCode == 100 && resultCode == 200) {
            finish();
        }
    }

    public ContactBean isInContact(String contactId) {
        // The local contacts table is searched by accid. When several rows match, only the first
        // is used.
        WhereBuilder whereBuilder = new WhereBuilder(ContactBean.class, "accid =?", new Object[]{contactId});
        QueryBuilder<ContactBean> builder = new QueryBuilder<>(ContactBean.class).where(whereBuilder);
        ArrayList<ContactBean> list = DatabaseHolder.getDbUtil().query(builder);
        // Stored in contactBean as well as returned, because onNewIntent and setupBottomBar read
        // the field afterwards.
        contactBean = list.size() > 0 ? list.get(0) : null;
        return contactBean;
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes every later getIntent() call, including the extras written by
        // setupBottomBar, see the new contact's intent.
        setIntent(intent);
        friendStatus = getIntent().getIntExtra("isFriend", 2);
        contactId = getIntent().getStringExtra("contactId");
        familyMemberId = getIntent().getStringExtra("familyMemberId");
        contact_user = getIntent().getStringExtra("contact_user");
        imgPic = getIntent().getStringExtra("imgPic");
        id = getIntent().getStringExtra("id");
        // Paging restarts for the new contact: page 0 with an empty sort id requests the first
        // page.
        pageIndex = 0;
        lastSortId = "";
        if (!TextUtils.isEmpty(imgPic)) {
            Picasso.with(SmartApplication.application).load(imgPic).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(avatarView);
        } else {
            avatarView.setTextAndColor(CommonUtils.subString(contact_user, 0, 1), Color.parseColor("#FF2195F2"));
        }
        isInContact(contactId);
        nameView.setText(contactBean == null ? contact_user : contactBean.nickName);
        if (socialAdapter != null) {
            // Old posts are cleared at once, so the previous contact's list is not shown while the
            // new one loads.
            socialAdapter.setNewData(new JSONArray());
        }
        setupBottomBar();
    }

    public void onContentChanged() {
        // The home screen is found by scanning the application's activity list. homeActivity stays
        // null when none is open, and isFreeFamily and the like-sync loops check for that.
        for (Activity activity : SmartApplication.application.activities) {
            if (activity instanceof HomeActivity) {
                homeActivity = (HomeActivity) activity;
                break;
            }
        }
        findViewById(R.id.back).setOnClickListener(onClickListener);
        contentLayout = findViewById(R.id.main_content);
        toolTitle=findViewById(R.id.tool_title);
        toolTitle.setText("个人详情");
        nameView = findViewById(R.id.user_name);
        divider = findViewById(R.id.view4);
        TextView call_message = (TextView) findViewById(R.id.call_message);
        TextView call_video = (TextView) findViewById(R.id.call_video);
        TextView call_phone = (TextView) findViewById(R.id.call_phone);
        Drawable message = ContextCompat.getDrawable(this, R.mipmap.call_message);
        // setCompoundDrawables draws with the bounds already set on each drawable, so each icon
        // gets a 25dp square first.
        message.setBounds(0, 0, ScreenUtils.fromDPToPix(25), ScreenUtils.fromDPToPix(25));
        call_message.setCompoundDrawables(message, null, null, null);
        Drawable video = ContextCompat.getDrawable(this, R.mipmap.call_video);
        video.setBounds(0, 0, ScreenUtils.fromDPToPix(25), ScreenUtils.fromDPToPix(25));
        call_video.setCompoundDrawables(video, null, null, null);
        Drawable phone = ContextCompat.getDrawable(this, R.mipmap.call_voip);
        phone.setBounds(0, 0, ScreenUtils.fromDPToPix(25), ScreenUtils.fromDPToPix(25));
        call_phone.setCompoundDrawables(phone, null, null, null);
        rightButton = findViewById(R.id.chatlist_right);
        bottomToolLayout = findViewById(R.id.bottom_tool);
        friendStatus = getIntent().getIntExtra("isFriend", 2);
        contactId = getIntent().getStringExtra("contactId");
        familyMemberId = getIntent().getStringExtra("familyMemberId");
        contact_user = getIntent().getStringExtra("contact_user");
        imgPic = getIntent().getStringExtra("imgPic");
        id = getIntent().getStringExtra("id");
        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        refreshLayout.setProgressViewOffset(false, 0, 10);
        refreshLayout.setOnRefreshListener(this);
        // The spinner stays on until getData gets an answer or loadUserInfo fails.
        refreshLayout.setRefreshing(true);
        avatarView = findViewById(R.id.user_avatar);
        // isInContact has not run yet on first creation, so contactBean is still null and the name
        // comes from the contact_user extra. setupBottomBar may replace it with the stored
        // nickname.
        nameView.setText(contactBean == null ? contact_user : contactBean.nickName);
        // Without a picture URL, the avatar shows the first character of contact_user on a fixed
        // background color.
        if (!TextUtils.isEmpty(imgPic)) {
            Picasso.with(SmartApplication.application).load(imgPic).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(avatarView);
        } else {
            avatarView.setTextAndColor(CommonUtils.subString(contact_user, 0, 1), Color.parseColor("#FF2195F2"));
        }
        setupBottomBar();
    }

    private void setupBottomBar() {
        // Friends are looked up in the local contacts, so id, familyMemberId, the name and the
        // nickname extras come from the stored record rather than the intent.
        if (friendStatus == 1) {
            isInContact(contactId);
            if (contactBean != null) {
                id = contactBean.id;
                getIntent().putExtra("friendNickName", contactBean.friendNickName);
                getIntent().putExtra("nickName", contactBean.nickName);
                familyMemberId = contactBean.familyMemberId;
                nameView.setText(contactBean.nickName);
                // A stored contact whose memberType is "pad" and who appears in the home screen's
                // familyList is treated as owner with msgType "4", which makes UserClick send the
                // message button through loadUserInfo. Other contacts get msgType "0" unless one
                // was passed in.
                if ("pad".equals(contactBean.memberType) && homeActivity != null && homeActivity.familyList.contains(contactBean)) {
                    getIntent().putExtra("owner", true);
                    getIntent().putExtra("msgType", "4");
                } else {
                    if(TextUtils.isEmpty(getIntent().getStringExtra("msgType"))){
                        getIntent().putExtra("msgType", "0");
                    }
                }
            }
        }
        if (friendStatus == 1) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(onClickListener);
            // Hides the add-contact button and shows every other bottom-bar child, but only once
            // addFriendView exists. On a first friend layout the children keep their layout
            // visibility.
            for (int i = 0; addFriendView != null && i < bottomToolLayout.getChildCount(); i++) {
                bottomToolLayout.getChildAt(i).setVisibility(bottomToolLayout.getChildAt(i).getId() == R.id.id_addfriend ? View.GONE : View.VISIBLE);
            }
            getData();
        } else {
            rightButton.setVisibility(View.GONE);
            // Non-friends lose every bottom-bar child and get a centered add-contact button.
            // loadUserInfo then asks the server for the real status and may switch to the friend
            // layout.
            for (int i = 0; i < bottomToolLayout.getChildCount(); i++) {
                bottomToolLayout.getChildAt(i).setVisibility(View.GONE);
            }
            bottomToolLayout.setVisibility(View.VISIBLE);
            addFriendView = new TextView(this);
            addFriendView.setId(R.id.id_addfriend);
            addFriendView.setOnClickListener(onClickListener);
            addFriendView.setText("添加联系人");
            addFriendView.setGravity(Gravity.CENTER);
            addFriendView.setTextColor(ContextCompat.getColor(SmartApplication.application, R.color.blue_main_bg));
            addFriendView.setTextSize(19);
            Drawable addfriend = ContextCompat.getDrawable(SmartApplication.application, R.drawable.addfriend);
            addfriend.setBounds(0, 0, ScreenUtils.dip2px(23), ScreenUtils.dip2px(23));
            addFriendView.setCompoundDrawables(addfriend, null, null, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dip2px(40));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            bottomToolLayout.addView(addFriendView, layoutParams);
            loadUserInfo(contactId, false);
        }
        // These checks run in order and the last match wins. For example, a friend marked owner
        // gets GONE and then VISIBLE again. So only one's own accid, or a non-friend, leaves the
        // settings button hidden.
        if (TextUtils.equals(UserPrefs.getInstance().get("accid"), contactId) || getIntent().getBooleanExtra("owner", false)) {
            rightButton.setVisibility(View.GONE);
        }
        if (friendStatus == 1) {
            rightButton.setVisibility(View.VISIBLE);
        }
        if (TextUtils.equals(UserPrefs.getInstance().get("accid"), contactId)) {
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * One listener dispatches on view id for list items, the back arrow, the add-contact and
     * settings buttons, delete buttons, list like icons (guanzhu_iv), and favorite_iv, which works
     * on detailFragment's post.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.liuyan_iv:
                case R.id.main_content:
                    // The tapped view carries its post as a tag. It is stored in jsonObject before
                    // toDetailFra reads it.
                    jsonObject = (JSONObject) v.getTag();
                    toDetailFra(v);
                    break;
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.id_addfriend:
                    JSONObject object = new JSONObject();
                    object.put("nickName", contact_user);
                    object.put("accid", contactId);
                    object.put("headImage", imgPic);
                    object.put("familyMemberId", familyMemberId);
                    // The contact's profile fields are passed as one JSON string, and the screen
                    // is started with request code 200.
                    Intent intent2 = new Intent(UserInfoActivity.this, ApplyAndAgreeFriendActivity.class);
                    intent2.putExtra("jsonObject", object.toJSONString());
                    intent2.putExtra("apply", true);
                    UserInfoActivity.this.startActivityForResult(intent2, 200);
                    break;
                case R.id.chatlist_right:
                    // Started with request 100, so that a 200 result from settings also closes
                    // this profile.
                    Intent intent = new Intent(UserInfoActivity.this, ContactSettingActivity.class);
                    intent.putExtra("contactId", contactId);
                    intent.putExtra("contact_user", nameView.getText().toString().trim());
                    intent.putExtra("friendNickName",getIntent().getStringExtra("friendNickName"));
                    intent.putExtra("id", id);
                    intent.putExtra("familyMemberId", familyMemberId);
                    intent.putExtra("recommend", getIntent().getBooleanExtra("recommend", false));
                    intent.putExtra("imgPic", imgPic);
                    intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                    intent.putExtra("isFriend", friendStatus);
                    UserInfoActivity.this.startActivityForResult(intent, 100);
                    break;
                case R.id.delete_btn:
                    // Only remembers the post and asks for confirmation. The dialog's confirm
                    // handler sends the request.
                    pendingDeleteJson = (JSONObject) v.getTag();
                    deleteDialog.show();
                    break;
                case R.id.guanzhu_iv:
                    // The post is read from the tag of the icon's parent row, not from the icon
                    // itself.
                    jsonObject = (JSONObject) ((RelativeLayout) v.getParent()).getTag();
                    ArrayMap<String, String> guanzhu_ivMap = SmartApplication.params;
                    guanzhu_ivMap.put("methodName", "/neighborRest/favourNeighborBoard");
                    // isFavour carries the current state, not the wanted one. It is true when the
                    // post is already liked, and on success the like is undone. Example: favour
                    // "3" with isfavour true becomes favour 2, isfavour false and a grey icon.
                    if (jsonObject.getBoolean("isfavour")) {
                        guanzhu_ivMap.put("isFavour", "true");
                    } else {
                        guanzhu_ivMap.put("isFavour", "false");
                    }
                    guanzhu_ivMap.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                    guanzhu_ivMap.put("neighborBoardId", jsonObject.getString("id"));
                    HttpClient.http(guanzhu_ivMap, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject Object) {
                            if (Object.getBoolean("result")) {
                                if (jsonObject.getBoolean("isfavour")) {
                                    v.setBackground(ContextCompat.getDrawable(UserInfoActivity.this, R.mipmap.favorite_grey));
                                    // favour is parsed from its string form, changed by one and
                                    // stored back as an integer.
                                    jsonObject.put("favour", (Integer.valueOf(jsonObject.getString("favour")) - 1));
                                    jsonObject.put("isfavour", false);
                                } else {
                                    jsonObject.put("isfavour", true);
                                    jsonObject.put("favour", (Integer.valueOf(jsonObject.getString("favour")) + 1));
                                    v.setBackground(ContextCompat.getDrawable(UserInfoActivity.this, R.mipmap.ic_favorite_red));
                                }
                                ((TextView) ((RelativeLayout) v.getParent()).findViewById(R.id.dianzan_tv)).setText("已赞 " + jsonObject.getString("favour"));
                                // The icon and its row both get the updated object, so later taps
                                // read the new state.
                                v.setTag(jsonObject);
                                ((RelativeLayout) v.getParent()).setTag(jsonObject);
                                // 同步首页邻里圈列表中同一条数据的点赞状态
                                for (int i = 0; homeActivity != null && homeActivity.socialFragment.adapter != null && i < homeActivity.socialFragment.adapter.getCount(); i++) {
                                    // A home-screen page fragment may not exist yet or may have no
                                    // adapter; such pages are skipped.
                                    NeighborBoardFragment shareFragment = homeActivity.socialFragment.adapter.getFragmentByIndex(i);
                                    if (shareFragment == null || shareFragment.socialAdapter == null) continue;
                                    for (int p = 0; p < shareFragment.socialAdapter.jsonArray.size(); p++) {
                                        // Posts are matched by id. Only the first match on each
                                        // page is updated and redrawn.
                                        if (shareFragment.socialAdapter.jsonArray.getJSONObject(p).getString("id").equals(jsonObject.getString("id"))) {
                                            JSONObject sJson = shareFragment.socialAdapter.jsonArray.getJSONObject(p);
                                            sJson.put("favour", jsonObject.getIntValue("favour"));
                                            sJson.put("isfavour", jsonObject.getBooleanValue("isfavour"));
                                            shareFragment.socialAdapter.notifyItemChanged(p);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Any failed like shows the server message, broadcasts the post's
                                // id as deleted and closes this screen.
                                ToastUtils.showToast(Object.getString("msg"));
                                SocialDelete socialDelete1 = new SocialDelete();
                                socialDelete1.id = jsonObject.getString("id");
                                Bus.getDefault().post(socialDelete1);
                                finish();
                            }
                        }
                    });
                    break;
                case R.id.favorite_iv:
                    // The loading dialog stays up until the server answers. It is cancelled at the
                    // top of the callback on both success and failure.
                    showLoadingDialog(true);
                    ArrayMap<String, String> par = SmartApplication.params;
                    par.put("methodName", "/neighborRest/favourNeighborBoard");
                    // Same toggle rule as guanzhu_iv, applied to the post shown in detailFragment.
                    if (detailFragment.jsonObject.getBoolean("isfavour")) {
                        par.put("isFavour", "true");
                    } else {
                        par.put("isFavour", "false");
                    }
                    par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                    par.put("neighborBoardId", detailFragment.jsonObject.getString("id"));
                    HttpClient.http(par, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            cancelLoadingDialog();
                            if (jsonObject.getBoolean("result")) {
                                if (detailFragment.jsonObject.getBoolean("isfavour")) {
                                    v.setBackground(ContextCompat.getDrawable(UserInfoActivity.this, R.mipmap.favorite_grey));
                                    detailFragment.jsonObject.put("favour", (Integer.valueOf(detailFragment.jsonObject.getString("favour")) - 1));
                                    detailFragment.jsonObject.put("isfavour", false);
                                } else {
                                    v.setBackground(ContextCompat.getDrawable(UserInfoActivity.this, R.mipmap.ic_favorite_red));
                                    detailFragment.jsonObject.put("favour", (Integer.valueOf(detailFragment.jsonObject.getString("favour")) + 1));
                                    detailFragment.jsonObject.put("isfavour", true);
                                }
                                ((TextView) ((RelativeLayout) v.getParent().getParent()).findViewById(R.id.praise_tv)).setText("已赞 " + detailFragment.jsonObject.getString("favour"));
                                ((TextView) UserInfoActivity.this.view.findViewById(R.id.dianzan_tv)).setText(((TextView) ((RelativeLayout) v.getParent().getParent()).findViewById(R.id.praise_tv)).getText().toString().trim());
                                ((TextView) UserInfoActivity.this.view.findViewById(R.id.regard_tv)).setText(((TextView) ((RelativeLayout) v.getParent().getParent()).findViewById(R.id.comment_tv)).getText().toString().trim());
                                // The list row saved in this.view has just had its count texts
                                // copied from the detail view. Its like icon and tag are updated
                                // here, so the row matches once the overlay is hidden.
                                if (detailFragment.jsonObject.getBoolean("isfavour")) {
                                    UserInfoActivity.this.view.findViewById(R.id.guanzhu_iv).setBackground(ContextCompat.getDrawable(UserInfoActivity.this, R.mipmap.ic_favorite_red));
                                } else {
                                    UserInfoActivity.this.view.findViewById(R.id.guanzhu_iv).setBackground(ContextCompat.getDrawable(UserInfoActivity.this, R.mipmap.favorite_grey));
                                }
                                UserInfoActivity.this.view.findViewById(R.id.guanzhu_iv).setTag(detailFragment.jsonObject);
                                for (int i = 0; homeActivity != null && homeActivity.socialFragment.adapter != null && i < homeActivity.socialFragment.adapter.getCount(); i++) {
                                    NeighborBoardFragment shareFragment = homeActivity.socialFragment.adapter.getFragmentByIndex(i);
                                    if (shareFragment == null || shareFragment.socialAdapter == null) continue;
                                    for (int p = 0; p < shareFragment.socialAdapter.jsonArray.size(); p++) {
                                        if (shareFragment.socialAdapter.jsonArray.getJSONObject(p).getString("id").equals(detailFragment.jsonObject.getString("id"))) {
                                            JSONObject sJson = shareFragment.socialAdapter.jsonArray.getJSONObject(p);
                                            sJson.put("favour", detailFragment.jsonObject.getIntValue("favour"));
                                            sJson.put("isfavour", detailFragment.jsonObject.getBooleanValue("isfavour"));
                                            shareFragment.socialAdapter.notifyItemChanged(p);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Code 9004 also broadcasts the post's id as deleted and closes
                                // the screen. The message toast is shown for every failure.
                                if (jsonObject.getIntValue("code") == 9004) {
                                    SocialDelete socialDelete = new SocialDelete();
                                    socialDelete.id = detailFragment.jsonObject.getString("id");
                                    Bus.getDefault().post(socialDelete);
                                    finish();
                                }
                                ToastUtils.showToast(jsonObject.getString("msg"));
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads one page of up to 10 of the contact's posts in the community stored in UserPrefs,
     * using lastSortId as the cursor.
     */
    public void getData() {
        // Without a communityId nothing is requested and the placeholder is shown.
        if (TextUtils.isEmpty(UserPrefs.getInstance().get("communityId"))) {
            refreshLayout.setRefreshing(false);
            showEmptyView();
            return;
        }
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/neighborRest/queryNeighborBoardList");
        par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        par.put("communityId", UserPrefs.getInstance().get("communityId"));
        // memberId is the viewed contact's familyMemberId, while familyMemberId is the logged-in
        // member.
        par.put("memberId", familyMemberId);
        par.put("sortId", lastSortId);
        par.put("pageSize", "10");
        HttpClient.http(par, new Action1<JSONObject>() {
            public void call(JSONObject jsonObject) {
                // The spinner stops on every answer, before result is checked. A false result
                // leaves the list as it was.
                refreshLayout.setRefreshing(false);
                if (jsonObject.getBoolean("result")) {
                    JSONArray jsonArray = jsonObject.getJSONObject("content").getJSONArray("neighborBoardList");
                    if (jsonArray != null && jsonArray.size() > 0) {
                        // The last post's id becomes the next cursor. Example: a first page of 10
                        // sets lastSortId to the tenth post's id, and the next load-more sends it
                        // as sortId.
                        lastSortId = jsonArray.getJSONObject(jsonArray.size() - 1).getString("id");
                        // The first non-empty page creates the adapter and hooks load-more to this
                        // activity. The size check below does not run on this path.
                        if (socialAdapter == null) {
                            socialAdapter = new CommentAdapter2(R.layout.item_linliquan, jsonArray, onClickListener);
                            recyclerView.setAdapter(socialAdapter);
                            socialAdapter.openLoadAnimation();
                            socialAdapter.setOnLoadMoreListener(UserInfoActivity.this, recyclerView);
                            socialAdapter.openLoadAnimation();
                        } else {
                            // pageIndex 0, set by refresh, a new intent or a friendship event,
                            // replaces the data. Load-more pages are appended.
                            if (pageIndex == 0) {
                                socialAdapter.setNewData(jsonArray);

                                socialAdapter.setEnableLoadMore(true);
                            } else {
                                socialAdapter.addData(jsonArray);

                                socialAdapter.loadMoreComplete();
                            }

                            // A page shorter than 10 means there are no more posts, so load-more
                            // is ended. Example: 7 posts ends paging, while 10 keeps it on.
                            if (jsonArray.size() < 10) {
                                socialAdapter.loadMoreEnd();
                            } else {
                                socialAdapter.setEnableLoadMore(true);
                            }
                        }

                        // Removes the placeholder if one is showing and puts the list back if
                        // showEmptyView had detached it.
                        contentLayout.removeView(findViewById(R.id.no_M));
                        if (recyclerView.getParent() == null) {
                            contentLayout.addView(recyclerView);
                        }
                    } else {
                        // An empty answer shows the placeholder only when no posts are held.
                        // Otherwise it just ends load-more.
                        if (socialAdapter == null) {
                            showEmptyView();
                        }
                        if (socialAdapter != null) {
                            if (socialAdapter.jsonArray.size() == 0) {
                                showEmptyView();
                            }
                            socialAdapter.loadMoreEnd();
                        }
                    }
                }
            }
        });
    }

    private void showEmptyView() {
        // The list's layout params are taken before it is removed, so the placeholder takes its
        // exact place.
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        contentLayout.removeView(recyclerView);
        // Any earlier placeholder is removed first, so repeated calls never stack two.
        contentLayout.removeView(findViewById(R.id.no_M));
        // Inflated against contentLayout without attaching, then added explicitly with the
        // borrowed params.
        RelativeLayout no = (RelativeLayout) getLayoutInflater().inflate(R.layout.no_message, contentLayout, false);
        ((TextView) no.findViewById(R.id.noMessage)).setText("还未发表任何邻里墙");
        no.setLayoutParams(layoutParams);
        contentLayout.addView(no);
    }

    public void toDetailFra(View view) {
        // A tap on an image marks the post with imageView true and remembers the image's parent
        // row. Other taps clear the flag and remember the tapped view itself.
        if (view instanceof ImageView) {
            jsonObject.put("imageView", true);
            this.view = (View) view.getParent();
        } else {
            jsonObject.remove("imageView");
            this.view = view;
        }
        // Any previous detail overlay is removed, so only one SocialDetailFragment sits over the
        // window content.
        if (detailFragment != null) {
            fragmentManager.beginTransaction().remove(detailFragment).commitAllowingStateLoss();
        }
        detailFragment = new SocialDetailFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added over android.R.id.content, so it covers the whole screen. onBackPressed hides it.
        fragmentTransaction.add(android.R.id.content, detailFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * A CommBean for this contact that is not a delete means it is now a friend. The screen switches to
     * the friend layout: settings button, call buttons back, add-contact button hidden. Paging
     * then restarts from the first page.
     */
    @BusReceiver
    public void onEvent(CommBean commBean) {
        if (!commBean.isDel && TextUtils.equals(commBean.accid, contactId)) {
            id = commBean.id;
            familyMemberId = commBean.familyMemberId;
            contact_user = commBean.nickName;
            nameView.setText(contact_user);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(onClickListener);
            // Shows all children and then hides the add-contact button, which is the same final
            // state setupBottomBar gives friends.
            for (int i = 0; i < bottomToolLayout.getChildCount(); i++) {
                bottomToolLayout.getChildAt(i).setVisibility(View.VISIBLE);
                if (bottomToolLayout.getChildAt(i).getId() == R.id.id_addfriend) {
                    bottomToolLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
            bottomToolLayout.setVisibility(View.VISIBLE);
            lastSortId = "";
            pageIndex = 0;
            getData();
        }
    }

    /**
     * Fetches the user record for an accid. With pad false it settles friend status, rebuilds the
     * bottom bar and loads posts. With pad true it decides whether chatIntent may start.
     */
    private void loadUserInfo(String contactId, boolean pad) {
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "/familyMemberRest/getUserByAccId");
        params.put("accId", contactId);
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("result")) {
                    if (!pad) {
                        // Friendship is decided by CommonUtils.getIsFriend on the returned accid.
                        // A memberType of "property" always counts as a friend, but without the
                        // settings button.
                        friendStatus = CommonUtils.getIsFriend(jsonObject.getJSONObject("content").getString("accid")) ? 1 : 0;
                        familyMemberId = jsonObject.getJSONObject("content").getString("familyMemberId");
                        memberType = jsonObject.getJSONObject("content").getString("memberType");
                        nameView.setText(jsonObject.getJSONObject("content").getString("nickName"));
                        if (TextUtils.equals(memberType, "property")) {
                            friendStatus = 1;
                            rightButton.setVisibility(View.GONE);
                        }
                        // Not a friend: the bottom bar becomes a single centered add-contact
                        // button, built the same way as in setupBottomBar.
                        if (friendStatus == 0) {
                            for (int i = 0; i < bottomToolLayout.getChildCount(); i++) {
                                bottomToolLayout.getChildAt(i).setVisibility(View.GONE);
                            }
                            bottomToolLayout.setVisibility(View.VISIBLE);
                            addFriendView = new TextView(UserInfoActivity.this);
                            addFriendView.setId(R.id.id_addfriend);
                            addFriendView.setOnClickListener(onClickListener);
                            addFriendView.setText("添加联系人");
                            addFriendView.setGravity(Gravity.CENTER);
                            addFriendView.setTextColor(ContextCompat.getColor(SmartApplication.application, R.color.blue_main_bg));
                            addFriendView.setTextSize(19);
                            Drawable addfriend = ContextCompat.getDrawable(SmartApplication.application, R.drawable.addfriend);
                            addfriend.setBounds(0, 0, ScreenUtils.dip2px(23), ScreenUtils.dip2px(23));
                            addFriendView.setCompoundDrawables(addfriend, null, null, null);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dip2px(40));
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            bottomToolLayout.addView(addFriendView, layoutParams);
                        } else {
                            // The settings button is shown only for members that are neither "pad"
                            // nor "property".
                            if (!TextUtils.equals(jsonObject.getJSONObject("content").getString("memberType"), "pad") && !TextUtils.equals(jsonObject.getJSONObject("content").getString("memberType"),"property")) {
                                rightButton.setVisibility(View.VISIBLE);
                                rightButton.setOnClickListener(onClickListener);
                            }
                            for (int i = 0; i < bottomToolLayout.getChildCount(); i++) {
                                bottomToolLayout.getChildAt(i).setVisibility(View.VISIBLE);
                                if (bottomToolLayout.getChildAt(i).getId() == R.id.id_addfriend) {
                                    bottomToolLayout.getChildAt(i).setVisibility(View.GONE);
                                }
                            }
                            bottomToolLayout.setVisibility(View.VISIBLE);
                        }
                        // Once the status is known, posts are loaded from the first page in both
                        // cases.
                        pageIndex = 0;
                        getData();
                    } else {
                        // Only the flag set by isFreeFamily is read, not its return value.
                        // Example: with isFree true and contactId found in familyList, noFreeMatch
                        // stays false and the toast shows. If contactId is not found, the flag
                        // becomes true and the chat starts with homeId.
                        if (jsonObject.getJSONObject("content").getBoolean("isFree")) {
                            noFreeMatch = false;
                            isFreeFamily(contactId);
                            if (noFreeMatch) {
                                chatIntent.putExtra("homeId", jsonObject.getJSONObject("content").getString("id"));
                                startActivity(chatIntent);
                            } else {
                                ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
                            }
                        } else {
                            // When the record is not free, the chat starts straight away with the
                            // record's id as homeId.
                            chatIntent.putExtra("homeId", jsonObject.getJSONObject("content").getString("id"));
                            startActivity(chatIntent);
                        }
                    }
                } else {
                    // A failed lookup only stops the spinner. The bottom bar stays as
                    // setupBottomBar left it.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }


    /**
     * Pull-to-refresh clears the cursor and page, so getData replaces the list with the first
     * page.
     */
    public void onRefresh() {
        lastSortId = "";
        pageIndex = 0;
        getData();
    }

    public void onLoadMoreRequested() {
        // Advancing pageIndex makes getData append. The server position still comes from
        // lastSortId.
        pageIndex++;
        getData();
    }
}
