/*
 * Shows the signed-in user's stored permission requests, newest first, and lets each be answered
 * from its row. onContentChanged finds the running HomeActivity and loads Permission rows from the
 * local database for the stored mobile number. The shared click listener then acts on the
 * Permission held in the tapped view's tag: it opens a chat with the applicant, or checks
 * friendship online before opening SetFamilyPermissionActivity. When that screen returns
 * RESULT_OK, the rows of the same respondent are dropped from the list and the database.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.PermissionApplyAdapter;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.Permission;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.marshalchen.ultimaterecyclerview.ui.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;

import rx.functions.Action1;

/**
 * Relies on HomeActivity being in the application's activity list, since both click paths read its
 * fragment and family list without a null check.
 */
public class PermissionReminderActivity extends BaseActivity {
    ArrayList<Permission> permissions;
    PermissionApplyAdapter adapter;
    RecyclerView recyclerView;
    HomeActivity homeActivity;
    /**
     * Set when the permission button is tapped and read in onActivityResult to decide which rows
     * to remove.
     */
    Permission selectedPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_reminderofpermissionapply);
    }

    @Override
    public void onContentChanged() {
        // Runs when setContentView in onCreate installs the layout, so every view lookup below
        // finds the inflated views.
        super.onContentChanged();
        // Takes the first HomeActivity found; homeActivity stays null if none is open.
        for (Activity activity : SmartApplication.application.activities) {
            if (activity instanceof HomeActivity) {
                homeActivity = (HomeActivity) activity;
                break;
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.back).setOnClickListener(onClickListener);
        // Restricts the list to rows saved for the mobile number in UserPrefs, ordered by the time
        // column with the newest first.
        WhereBuilder whereBuilder = new WhereBuilder(Permission.class, "myMobile = ?", new Object[]{UserPrefs.getInstance().get("mobile")});
        QueryBuilder<Permission> queryBuilder = new QueryBuilder<>(Permission.class).where(whereBuilder).appendOrderDescBy("time");
        permissions = DatabaseHolder.getDbUtil().query(queryBuilder);
        // The adapter gets this same list object, so removals in onActivityResult show after
        // notifyDataSetChanged.
        adapter = new PermissionApplyAdapter(permissions);
        recyclerView.setAdapter(adapter);
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.iv_messgeTo:
                    Permission permission = (Permission) v.getTag();
                    // When the only unread message comes from this applicant, it is about to be
                    // read in the chat, so the badge count is cleared at once. If one recent entry
                    // has 1 unread but the total is 2, the count is left alone.
                    if (homeActivity.recentFragment.unReadCount == 1) {
                        for (RecentBean recent : homeActivity.recentFragment.dataList) {
                            if (recent.accid.equals(permission.applicantAccId) && recent.unreadCount == 1) {
                                homeActivity.recentFragment.unReadCount = 0;
                            }
                        }
                    }
                    Intent intent = new Intent(PermissionReminderActivity.this, NewChatActivity.class);
                    intent.putExtra("contactId", permission.applicantAccId);//发送对象
                    intent.putExtra("homeId", permission.homeId);//家庭id
                    intent.putExtra("msgType", "0");//消息类型
                    intent.putExtra("contact_user", permission.applicantName);//发送对象名字
                    intent.putExtra("imgPic", permission.applicantImgPic);
                    intent.putExtra("id", permission.respondentFamilyMemberId);
                    intent.putExtra("familyMemberId", permission.respondentFamilyMemberId);//被申请人familyMember id
                    // contactId was set just above to the applicant's account id, so this checks
                    // whether the applicant is already a contact.
                    intent.putExtra("isFriend", CommonUtils.getIsFriend(intent.getExtras().getString(
                            "contactId")) ? 1 : 0);
                    // For a friend, familyMemberId is replaced by the contact's own member id,
                    // overwriting the respondent id set above.
                    if (intent.getIntExtra("isFriend", 0) == 1 && CommonUtils.contactBean != null) {
                        intent.putExtra("familyMemberId", CommonUtils.contactBean.familyMemberId);// 对方的familyMember id
                    }
                    intent.setAction("permissionIntent");//权限界面
                    startActivity(intent);
                    break;
                case R.id.tv_setPermission:
                    // The button stays disabled until the request callback re-enables it, so a
                    // second tap cannot start a second request. An unbound family re-enables it
                    // at once, as no request is sent.
                    if (!CommonUtils.isFastClick()) {
                        v.setEnabled(false);
                        selectedPermission = (Permission) v.getTag();
                        final Intent intentA = new Intent(PermissionReminderActivity.this, SetFamilyPermissionActivity.class);
                        // This is the shared application-wide map, and entries put here stay in
                        // it. padAccId is cleared first and only written when a family matches
                        // homeId.
                        ArrayMap<String, String> params = SmartApplication.params;
                        params.remove("padAccId");
                        // Keeps the tapped row for the callback, so a later tap that changes
                        // selectedPermission cannot redirect this response.
                        final Permission requested = selectedPermission;
                        // There is no break, so if several families share homeId the last match
                        // fills padAccId and the extras. If none match, padAccId stays removed and
                        // intentA has no familyMemberId or accid.
                        for (FamilyBean familyBean : homeActivity.familyList) {
                            if (familyBean.id.equals(selectedPermission.homeId)) {
                                if (familyBean.isFree) {
                                    ToastUtils.showToast("不可以对解绑的家庭操作");
                                    v.setEnabled(true);
                                    return;
                                }
                                params.put("padAccId", familyBean.accid);
                                intentA.putExtra("familyMemberId", familyBean.familyMemberId);
                                intentA.putExtra("accid", familyBean.accid);
                            }
                        }
                        params.put("methodName", "/friendShipRest/isPadFriends");
                        params.put("otherAccId", selectedPermission.respondentAccId);
                        HttpClient.http(params, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject o) {
                                // If result is false, no screen opens and only the button is
                                // re-enabled. Otherwise content true means already friends, so add
                                // is false.
                                if (o.getBoolean("result")) {
                                    if (o.getBoolean("content")) {
                                        intentA.putExtra("add", false);
                                    } else {
                                        intentA.putExtra("add", true);
                                    }
                                    selectedPermission = requested;
                                    intentA.putExtra("otherFamilyMemberId", requested
                                            .respondentFamilyMemberId);
                                    intentA.putExtra("homeId", requested.homeId);
                                    intentA.putExtra("toast", true);
                                    // Request code 300 is the one onActivityResult checks.
                                    startActivityForResult(intentA, 300);
                                }
                                v.setEnabled(true);
                            }
                        });
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 300) {
                // Uses the iterator's remove so rows can be dropped while looping. Every row with
                // the same respondent goes: with three rows, two for respondent X, tapping either
                // X row leaves one.
                Iterator<Permission> iterator = permissions.iterator();
                while (iterator.hasNext()) {
                    Permission permission = iterator.next();
                    if (TextUtils.equals(permission.respondentAccId, selectedPermission.respondentAccId)) {
                        iterator.remove();
                        // Also deletes the row from the database, so it does not reappear the next
                        // time the screen loads.
                        DatabaseHolder.getDbUtil().delete(permission);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
