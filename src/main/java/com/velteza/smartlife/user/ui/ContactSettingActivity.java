/*
 * Manages one contact from inside a chat app: the activity builds its own FrameLayout container,
 * shows a ContactSettingFragment in it, and swaps in child fragments for editing the remark, the
 * do-not-recommend list and a report. onCreate reads the intent extras and loads the contact from
 * the local database. It must create setContactFragment before setContentView, because
 * onContentChanged adds that fragment to the container. A single click listener, which the
 * fragments' views use, handles every action. Saving a remark and deleting a friend each go
 * through HttpClient; on success they update the local database and other open activities, and
 * post events on Bus. Back presses close whichever child fragment is visible before leaving the
 * activity.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.CommBean;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.ContactDelete;
import com.velteza.smartlife.user.bean.EstateMessage;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.bean.RecommendMessage;
import com.velteza.smartlife.user.customMsg.Recommend;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.fragment.ContactSelectFragment;
import com.velteza.smartlife.user.ui.fragment.ContactSettingFragment;
import com.velteza.smartlife.user.ui.fragment.ReportFragment;
import com.velteza.smartlife.user.ui.fragment.SetNickNameFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.CustomNotificationHandler;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.HashMap;

import rx.functions.Action1;

/**
 * 联系人管理
 */
public class ContactSettingActivity extends BaseActivity {
    /**
     * Remark text from the last save, with all spaces removed; the HTTP callback reads it to
     * update views and the database.
     */
    private String remark;
    /**
     * IM account id of the contact being managed; it is used for database lookups, the self check
     * in deleteFriend, and as the card account in recommendations.
     */
    public String contactId;//accid
    public String contact_user;
    /**
     * Friendship record id from the intent, sent as friendShipId to both the remark and the remove
     * endpoints.
     */
    public String id;//friendshipId
    public ContactBean contactBean;
    public ContactSettingFragment setContactFragment;
    private SetNickNameFragment remarksFragment;
    private ContactSelectFragment forbidFragment;
    public ReportFragment tipsOfFragment;
    /**
     * Intent "position" extra, -1 when the extra is absent.
     */
    int position;
    Bundle bundle;
    public String neighborhoodId;
    public String title;
    public String imgPic;
    /**
     * Built once in onCreate and reshown on each delete click; its confirm button calls
     * deleteFriend.
     */
    private AlertDialog.Builder deleteDialogBuilder;
    /**
     * 界面标题
     */
    public TextView tool_title;

    /**
     * Shared click handler for the activity's own views and the child fragments; each case is
     * chosen by the clicked view id.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.remarks_et://备注名称
                    // Every click creates a new remark fragment and hides, rather than removes,
                    // the settings fragment, so back or save can show it again.
                    remarksFragment = new SetNickNameFragment();
                    fragmentManager.beginTransaction()
                            .hide(setContactFragment)
                            .add(R.id.main_content, remarksFragment)
                            .commitAllowingStateLoss();

                    break;
                case R.id.recommend_tv://禁止被推荐名单
                    // The forbid fragment gets the contact's accid and goes into
                    // android.R.id.content instead of main_content, so it sits in the window
                    // content, not in the activity's own FrameLayout.
                    forbidFragment = new ContactSelectFragment();
                    forbidFragment.forbiddenUser = contactId;
                    fragmentManager.beginTransaction()
                            .hide(setContactFragment)
                            .add(android.R.id.content, forbidFragment)
                            .commitAllowingStateLoss();
                    break;
                case R.id.deletelink_tv://删除联系人
                    deleteDialogBuilder.show();
                    break;
                case R.id.text_report://发送举报
                    tipsOfFragment = new ReportFragment();
                    fragmentManager.beginTransaction()
                            .hide(setContactFragment)
                            .add(R.id.main_content, tipsOfFragment)
                            .commitAllowingStateLoss();
                    break;
                case R.id.tv_save://保存
                    InputMethodUtils.hideSoftInput(v);
                    // Reads the remark fragment's field, so this case expects that fragment to
                    // have been created by a remarks_et click. All spaces are removed: " Bob Lee "
                    // becomes "BobLee", and an all-space entry becomes "", which clears the
                    // remark.
                    remark = remarksFragment.et_setNickName.getText().toString()
                            .replace(" ", "");
                    // Request parameters go into the shared SmartApplication.params map; entries
                    // put by earlier requests stay in it.
                    ArrayMap<String, String> directorySettingMap =
                            SmartApplication.params;
                    directorySettingMap.put("friendShipId", id);
                    directorySettingMap.put("methodName", "/friendShipRest/contactRemarkSetting");
                    directorySettingMap.put("remark", remark);
                    HttpClient.http(directorySettingMap, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            // On success an empty remark shows the placeholder label and falls
                            // back to friendNickName; a non-empty one becomes both nickName and
                            // remark.
                            if (jsonObject.getBoolean("result")) {
                                if (setContactFragment != null) {
                                    setContactFragment.remarks_et.setText(TextUtils.isEmpty(remark) ? "未设置备注" : remark);
                                }
                                updateNickName(contactId, remark);
                                // isInContact loads the matching contact into
                                // CommonUtils.contactBean, which is then changed, saved back to
                                // the database and announced with a ContactDelete event.
                                CommonUtils.isInContact(contactId);
                                if (CommonUtils.contactBean != null) {
                                    if (TextUtils.isEmpty(remark)) {
                                        CommonUtils.contactBean.nickName = CommonUtils.contactBean.friendNickName;
                                        CommonUtils.contactBean.remark = "";
                                    } else {
                                        CommonUtils.contactBean.nickName = remark;
                                        CommonUtils.contactBean.remark = remark;
                                    }
                                    DatabaseHolder.getDbUtil().save(CommonUtils.contactBean);
                                    Bus.getDefault().post(new ContactDelete());
                                }
                            }
                            // The server message is shown and the remark fragment removed whether
                            // or not the save succeeded.
                            ToastUtils.showToast(jsonObject.getString("message"));

                            fragmentManager.beginTransaction()
                                    .remove(remarksFragment)
                                    .show(setContactFragment)
                                    .commitAllowingStateLoss();
                        }
                    });
                    break;
                // Recommends the contact being managed to another contact. The clicked view's tag
                // holds the receiving ContactBean, and the card fields describe contactId plus
                // names from the intent extras.
                case R.id.content:
                    ContactBean contactBean = (ContactBean) v.getTag();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "300");
                    jsonObject.put("cardImgPic", imgPic);
                    jsonObject.put("cardName", getIntent().getStringExtra("friendNickName"));
                    jsonObject.put("cardAccid", contactId);
                    jsonObject.put("familyMemberId", getIntent().getStringExtra("familyMemberId"));
                    jsonObject.put("friendNickName", getIntent().getStringExtra("friendNickName"));

                    final IMMessage imMessage = MessageBuilder.createCustomMessage(contactBean.accid,
                            SessionTypeEnum.P2P, new Recommend(jsonObject));
                    imMessage.setPushContent("你收到了一条推荐联系人消息");
                    // The push extension carries the sender's own head image and nickname from
                    // UserPrefs, not the recommended contact's.
                    final HashMap<String, Object> pushPayload = SmartApplication.stringParams;
                    pushPayload.put("imgPic", UserPrefs.getInstance().get("headImage"));
                    pushPayload.put("nickName", UserPrefs.getInstance().get("nickName"));
                    imMessage.setConfig(CustomNotificationHandler.customMessageConfig);
                    imMessage.setRemoteExtension(pushPayload);//额外数据
                    RecommendMessage recommendMessage = new RecommendMessage();
                    recommendMessage.imMessage = imMessage;
                    // A RecommendMessage is posted on Bus before the IM send, so listeners get the
                    // message object; the activity then closes.
                    Bus.getDefault().post(recommendMessage);
                    NIMClient.getService(MsgService.class).sendMessage(imMessage, false);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removes the report fragment and shows the settings fragment again; it is the same
     * transaction back press uses for the report fragment.
     */
    public void TipsSuccess() {
        fragmentManager.beginTransaction()
                .remove(tipsOfFragment)
                .show(setContactFragment)
                .commitAllowingStateLoss();
    }

    /**
     * 更新名称
     */
    private void updateNickName(String accid, String newName) {
        // Pushes the new display name into open activities; an empty name falls back to the
        // friendNickName intent extra in every branch.
        for (Activity activity : SmartApplication.application.activities) {
            if (activity instanceof UserInfoActivity) {
                if (((UserInfoActivity) activity).nameView != null) {
                    ((UserInfoActivity) activity).nameView.setText(TextUtils.isEmpty(newName) ? getIntent().getStringExtra("friendNickName") : newName);
                    ((UserInfoActivity) activity).contact_user = TextUtils.isEmpty(newName) ? getIntent().getStringExtra("friendNickName") : newName;
                }
            } else if (activity instanceof NewChatActivity && !getIntent().getBooleanExtra("recommend", true)) {
                if (((NewChatActivity) activity).tool_title != null) {
                    ((NewChatActivity) activity).tool_title.setText(TextUtils.isEmpty(newName) ?
                            getIntent().getStringExtra("friendNickName") : newName);
                    ((NewChatActivity) activity).contact_user = TextUtils.isEmpty(newName)
                            ? getIntent().getStringExtra("friendNickName") : newName;
                }
            } else if (activity instanceof HomeActivity) {
                HomeActivity ac = (HomeActivity) activity;
                JSONObject updateObject = new JSONObject();
                updateObject.put("nickName", TextUtils.isEmpty(newName) ? getIntent().getStringExtra("friendNickName") : newName);
                // The home screen's recent list is changed for this accid with the new nickName
                // and then refreshed.
                ac.recentFragment.updateAll(accid, updateObject, false);
                ac.recentFragment.updateData();
            }
        }
    }

    private void deleteFriend() {
        // Compares the text after the last underscore in the user's own accid and in contactId.
        // For "a_17" and "b_17" both give "17", so the delete is refused. With no underscore,
        // lastIndexOf is -1, so the whole string is compared.
        if (TextUtils.equals(UserPrefs.getInstance().get("accid").substring(UserPrefs.
                        getInstance().get("accid").lastIndexOf("_") + 1,
                UserPrefs.getInstance().get("accid").length()),
                contactId.substring(contactId.lastIndexOf("_") + 1, contactId.length()))
                ) {
            ToastUtils.showToast("不能对自己家操作");
        } else {
            ArrayMap<String, String> par = SmartApplication.params;
            par.put("friendShipId", id);
            par.put("methodName", "/friendShipRest/removeFriends");
            HttpClient.http(par, new Action1<JSONObject>() {
                @Override
                public void call(JSONObject jsonObject) {
                    // On success the local recent-session and contact rows are removed, but only
                    // rows with this accid that belong to the current user's mobile. Then three
                    // Bus events are posted, result code 200 is set and the activity finishes.
                    if (jsonObject.getBoolean("result")) {
                        ToastUtils.showToast("删除成功");
                        WhereBuilder builder = new WhereBuilder(RecentBean.class)
                                .where("accid = ? ", new String[]{contactId})
                                .and("myMobile = ? ", new String[]{UserPrefs.getInstance().get("mobile")});
                        DatabaseHolder.getDbUtil().delete(builder);

                        WhereBuilder ContactBuilder = new WhereBuilder(ContactBean.class)
                                .where("accid = ? ", new String[]{contactId})
                                .and("myMobile = ? ", new String[]{UserPrefs.getInstance().get("mobile")});
                        DatabaseHolder.getDbUtil().delete(ContactBuilder);
                        ContactDelete contactDelete = new ContactDelete();
                        contactDelete.accid = contactId;
                        Bus.getDefault().post(contactDelete);
                        CommBean commBean = new CommBean();
                        commBean.accid = contactId;
                        commBean.isDel = true;
                        Bus.getDefault().post(commBean);
                        Bus.getDefault().post(new EstateMessage());
                        setResult(200);
                        finish();
                    }

                    // A response with a "timeOut" key gets no toast; otherwise the server message
                    // is shown, so a successful delete shows two toasts.
                    if (!jsonObject.containsKey("timeOut")) {
                        ToastUtils.showToast(jsonObject.getString("message"));
                    }

                }

            });
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Checks the child fragments in a fixed order. The remark and forbid fragments are hidden,
        // the report fragment is removed, and the activity is left only when none of them is
        // visible.
        if (null != remarksFragment && remarksFragment.isVisible()) {
            fragmentManager.beginTransaction()
                    .hide(remarksFragment)
                    .show(setContactFragment)
                    .commitAllowingStateLoss();
            // Closes the keyboard that the remark edit field may have opened.
            InputMethodUtils.hideSoftInput(this);
        } else if (null != tipsOfFragment && tipsOfFragment.isVisible()) {
            fragmentManager.beginTransaction()
                    .remove(tipsOfFragment)
                    .show(setContactFragment)
                    .commitAllowingStateLoss();
        } else if (null != forbidFragment && forbidFragment.isVisible()) {
            fragmentManager.beginTransaction()
                    .hide(forbidFragment)
                    .show(setContactFragment)
                    .commitAllowingStateLoss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs when setContentView installs the layout. The isAdded check stops a fragment
        // restored after recreation from being added twice, and the "contactSetting" tag lets
        // onCreate find it again.
        if (!setContactFragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .add(R.id.main_content, setContactFragment, "contactSetting")
                    .commitAllowingStateLoss();
        }
        // The drawable is loaded and given its own size as bounds, but it is not attached to any
        // view here.
        Drawable doneDrawable = ContextCompat.getDrawable(this, R.mipmap.ic_done_blue);
        doneDrawable.setBounds(0, 0, doneDrawable.getMinimumWidth(), doneDrawable.getMinimumHeight());


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = new Bundle();
        deleteDialogBuilder = new AlertDialog.Builder(this);
        deleteDialogBuilder.setTitle("提示");
        deleteDialogBuilder.setMessage("确认删除?");
        deleteDialogBuilder.setNegativeButton("取消", null);
        deleteDialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFriend();
            }
        });
        // All contact data comes from intent extras; a missing string extra leaves the field null.
        contactId = getIntent().getStringExtra("contactId");
        contact_user = getIntent().getStringExtra("contact_user");
        id = getIntent().getStringExtra("id");
        // Also sets the contactBean field inside getContact; it is null when no local row matches.
        contactBean = getContact(contactId);//从数据库读取联系人
        neighborhoodId = getIntent().getStringExtra("neighborhoodId");
        position = getIntent().getIntExtra("position", -1);
        title = getIntent().getStringExtra("title");
        imgPic = getIntent().getStringExtra("imgPic");
        setContactFragment = new ContactSettingFragment();
        setContactFragment = new ContactSettingFragment();
        // After recreation the fragment manager already holds the tagged fragment, so that
        // instance replaces the new one and onContentChanged does not add a second copy.
        if (savedInstanceState != null
                && fragmentManager.findFragmentByTag("contactSetting") instanceof ContactSettingFragment) {
            setContactFragment = (ContactSettingFragment) fragmentManager.findFragmentByTag("contactSetting");
        }

        LinearLayout rootLinearLayout = new LinearLayout(this);
        rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rootLinearLayoutLP =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        rootLinearLayout.setLayoutParams(rootLinearLayoutLP);
        FrameLayout frameLayout = new FrameLayout(this);
        // The main_content id lets fragment transactions target this FrameLayout.
        frameLayout.setId(R.id.main_content);
        rootLinearLayout.addView(frameLayout, rootLinearLayoutLP);

        // Must stay after setContactFragment is created and after the FrameLayout gets the
        // main_content id. This call triggers onContentChanged, which adds the fragment into that
        // container unless a restored one is already there.
        setContentView(rootLinearLayout);

    }


    /**
     * Queries local ContactBean rows by accid and returns the first match, or null when there are
     * none; the contactBean field is set to the same value.
     */
    public ContactBean getContact(String accid) {
        WhereBuilder builder = new WhereBuilder(ContactBean.class, "accid = ?", new Object[]{String.valueOf(accid)});
        QueryBuilder<ContactBean> query = new QueryBuilder<ContactBean>(ContactBean.class).where(builder);
        ArrayList<ContactBean> list = DatabaseHolder.getDbUtil().query(query);
        contactBean = list.size() > 0 ? list.get(0) : null;

        return contactBean;
    }

}
