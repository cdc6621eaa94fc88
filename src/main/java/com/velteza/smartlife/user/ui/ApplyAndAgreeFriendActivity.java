/*
 * Drives both sides of a friend request, with the boolean "apply" intent extra choosing which. In
 * apply mode, onCreate shows a RemarksFragment first. Its next_step click copies the typed
 * postscript into jsonObject and shows an AddContactFragment, whose send_tv click posts
 * applyAddFriends and finishes with result 200. In agree mode, onCreate shows the
 * AddContactFragment directly and send_tv posts agreeAddFriends. On success that path saves the
 * new contact to the local database, posts a bus event and stores a local tip message for the
 * chat. Both fragments receive the parsed jsonObject through argsBundle, and the public
 * onClickListener dispatches clicks by view id.
 */
package com.velteza.smartlife.user.ui;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.ContactDelete;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.fragment.AddContactFragment;
import com.velteza.smartlife.user.ui.fragment.RemarksFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.CustomNotificationHandler;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.PinyinUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.xbus.Bus;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import rx.functions.Action1;

public class ApplyAndAgreeFriendActivity extends BaseActivity {
    public AddContactFragment addContactFragment;
    public RemarksFragment remarksFragment;
    /**
     * Request data parsed from the "jsonObject" intent extra in onCreate; later code reads its
     * accid, id and familyMemberId, and next_step adds a postScript key to it.
     */
    public JSONObject jsonObject;
    /**
     * One Bundle reused as fragment arguments; it is cleared before each "data" entry is put into
     * it.
     */
    Bundle argsBundle;
    /**
     * True when the user is sending a request and false when accepting one; it picks the first
     * fragment, the back behaviour and the endpoint used on send.
     */
    boolean applyMode;
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {

                case R.id.next_step:
                    // The keyboard is hidden on every tap, but the rest is skipped when
                    // CommonUtils.isFastClick() returns true.
                    InputMethodUtils.hideSoftInput(ApplyAndAgreeFriendActivity.this);
                    if (!CommonUtils.isFastClick()) {
                        jsonObject.put("postScript", remarksFragment.editText.getText().toString());
                        // The AddContactFragment is built once with the data bundle; later visits
                        // pass it the updated jsonObject through setJson instead of new arguments.
                        if (addContactFragment == null) {
                            addContactFragment = new AddContactFragment();
                            argsBundle.clear();
                            argsBundle.putSerializable("data", jsonObject);
                            addContactFragment.setArguments(argsBundle);
                        } else {
                            addContactFragment.setJson(jsonObject);
                        }
                        // A fragment that is already added is shown rather than added again, which
                        // would stack a second copy in android.R.id.content.
                        if (addContactFragment.isAdded()) {
                            fragmentManager.beginTransaction().hide(remarksFragment).show(addContactFragment).commitAllowingStateLoss();
                        } else {
                            fragmentManager.beginTransaction().hide(remarksFragment).add(android.R.id.content, addContactFragment).commitAllowingStateLoss();
                        }
                    }
                    break;
                case R.id.send_tv:
                    // Disabled at once to block duplicate sends; each early return and failure
                    // path re-enables it, and success finishes the activity.
                    v.setEnabled(false);
                    if (!applyMode) {
                        // A tag of 2 on remarks_et marks a remark that must not be blank after
                        // trimming; e.g. text of two spaces trims to empty, shows a toast and
                        // stops the send.
                        if ((int) addContactFragment.remarks_et.getTag() == 2 && TextUtils.isEmpty(addContactFragment.remarks_et.getText().toString().trim())) {
                            ToastUtils.showToast("备注不能为空格");
                            v.setEnabled(true);
                            return;
                        }
                        // Writes into the application-wide params map held by SmartApplication
                        // rather than a new map.
                        ArrayMap<String, String> par = SmartApplication.params;
                        par.put("methodName", "/friendShipRest/agreeAddFriends");
                        par.put("remark", addContactFragment.remarks_et.getText().toString().trim());
                        par.put("friendShipId", jsonObject.getString("id"));
                        HttpClient.http(par, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject jsonObject) {
                                // On success, builds a ContactBean from the response's content
                                // object plus the current user's stored mobile.
                                if (jsonObject.getBoolean("result")) {
                                    ContactBean contactBean = new ContactBean();
                                    contactBean.accid = jsonObject.getJSONObject("content").getString("accid");
                                    contactBean.id = jsonObject.getJSONObject("content").getString("id");
                                    contactBean.nickName = jsonObject.getJSONObject("content").getString("nickName");
                                    contactBean.memberType = jsonObject.getJSONObject("content").getString("memberType");
                                    contactBean.myMobile = UserPrefs.getInstance().get("mobile");
                                    contactBean.headImage = jsonObject.getJSONObject("content").getString("headImage");
                                    contactBean.friendNickName = jsonObject.getJSONObject("content").getString("primitive");
                                    contactBean.familyMemberId = jsonObject.getJSONObject("content").getString("familyMemberId");
                                    contactBean.friendMobile = jsonObject.getJSONObject("content").getString("mobile");
                                    // remark is set only when the returned nickName differs from
                                    // primitive; e.g. nickName Tom with primitive Thomas gives
                                    // remark Tom.
                                    if (!contactBean.nickName.equals(contactBean.friendNickName)) {
                                        contactBean.remark = contactBean.nickName;
                                    }
                                    String pinyin = PinyinUtils.getPinYin(contactBean.nickName);
                                    // The sort letter is the upper-cased first pinyin character of
                                    // nickName, or # when pinyin is empty; e.g. pinyin zhang gives
                                    // Z, while a first character such as 3 fails the [A-Z] test
                                    // and also becomes #.
                                    String sortString = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();

                                    if (sortString.matches("[A-Z]")) {
                                        contactBean.sortLetters = sortString.toUpperCase();
                                    } else {
                                        contactBean.sortLetters = "#";
                                    }
                                    // Saves the contact locally, then posts a ContactDelete event
                                    // on the default bus.
                                    DatabaseHolder.getDbUtil().save(contactBean);
                                    Bus.getDefault().post(new ContactDelete());
                                    // The tip message targets the accid from the activity's
                                    // jsonObject, not the callback parameter that shadows that
                                    // name here.
                                    IMMessage msg = MessageBuilder.createTipMessage(ApplyAndAgreeFriendActivity.this.jsonObject.getString("accid"), SessionTypeEnum.P2P);
                                    msg.setConfig(CustomNotificationHandler.customMessageConfig);
                                    msg.setStatus(MsgStatusEnum.success);
                                    if (!TextUtils.isEmpty(addContactFragment.remarks_et.getText().toString().trim())) {
                                        // A non-blank remark is stored in the application map,
                                        // keyed by that accid.
                                        SmartApplication.application.map.put(ApplyAndAgreeFriendActivity.this.jsonObject.getString("accid"), addContactFragment.remarks_et.getText().toString().trim());
                                    }
                                    // The fixed greeting goes into the from-account field, and the
                                    // message is saved locally with status success rather than
                                    // sent.
                                    msg.setFromAccount("我们已经成为好友，现在开始聊天吧~");
                                    NIMClient.getService(MsgService.class).saveMessageToLocal(msg, true);
                                    // Result code 200 tells the caller the request succeeded.
                                    setResult(200);
                                    finish();

                                } else {
                                    // Responses that carry a timeOut key show no toast; other
                                    // failures show their msg field.
                                    if (!jsonObject.containsKey("timeOut")) {
                                        ToastUtils.showToast(jsonObject.getString("msg"));
                                    }
                                    v.setEnabled(true);
                                }
                            }
                        });
                    } else {
                        if ((int) addContactFragment.remarks_et.getTag() == 2 && TextUtils.isEmpty(addContactFragment.remarks_et.getText().toString().trim())) {
                            ToastUtils.showToast("备注不能为空格");
                            v.setEnabled(true);
                            return;
                        }
                        ArrayMap<String, String> par = SmartApplication.params;
                        par.put("methodName", "/friendShipRest/applyAddFriends");
                        // The sender is the memberId stored in UserPrefs and the target is the
                        // familyMemberId in the request data; remark is added only when non-blank,
                        // while postScript is always added.
                        par.put("myFamilyMemberId", UserPrefs.getInstance().get("memberId"));
                        if (!TextUtils.isEmpty(addContactFragment.remarks_et.getText().toString().trim())) {
                            par.put("remark", addContactFragment.remarks_et.getText().toString().trim());
                        }
                        par.put("postScript", remarksFragment.editText.getText().toString());
                        par.put("friendMemberId", jsonObject.getString("familyMemberId"));
                        HttpClient.http(par, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject s) {
                                if (s.getBoolean("result")) {
                                    if (!TextUtils.isEmpty(addContactFragment.remarks_et.getText().toString().trim())) {
                                        SmartApplication.application.map.put(jsonObject.getString("accid"), addContactFragment.remarks_et.getText().toString().trim());
                                    }
                                    // Each fragment is removed in its own transaction before
                                    // finishing; the null checks allow either one to be absent.
                                    if (addContactFragment != null && addContactFragment.isAdded()) {
                                        fragmentManager.beginTransaction().remove(addContactFragment).commitAllowingStateLoss();
                                    }
                                    if (remarksFragment != null && remarksFragment.isAdded()) {
                                        fragmentManager.beginTransaction().remove(remarksFragment).commitAllowingStateLoss();
                                    }
                                    setResult(200);
                                    finish();

                                } else {
                                    // Unlike the agree branch, this branch reads the error text
                                    // from the message key.
                                    if (!s.containsKey("timeOut")) {
                                        ToastUtils.showToast(s.getString("message"));
                                    }

                                    v.setEnabled(true);
                                }
                            }
                        });
                    }

                    break;
                case R.id.back:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // In apply mode, back from a visible AddContactFragment returns to the remarks step;
        // otherwise back falls through to BaseActivity.onBackPressed.
        if (addContactFragment != null && addContactFragment.isVisible()) {
            if (applyMode) {
                fragmentManager.beginTransaction().hide(addContactFragment).show(remarksFragment).commitAllowingStateLoss();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        argsBundle = new Bundle();
        // apply defaults to false, and the jsonObject extra carries the request data as a JSON
        // string.
        applyMode = getIntent().getBooleanExtra("apply", false);
        jsonObject = JSON.parseObject(getIntent().getStringExtra("jsonObject"));
        if (!applyMode) {
            addContactFragment = new AddContactFragment();
            argsBundle.clear();
            argsBundle.putSerializable("data", jsonObject);
            addContactFragment.setArguments(argsBundle);
            fragmentManager.beginTransaction().add(android.R.id.content, addContactFragment).commitAllowingStateLoss();
        } else {
            remarksFragment = new RemarksFragment();
            // Apply mode stores the target accid in UserPrefs under applay_Accid before showing
            // the remarks step.
            UserPrefs.getInstance().put("applay_Accid", jsonObject.getString("accid"));
            argsBundle.clear();
            argsBundle.putSerializable("data", jsonObject);
            remarksFragment.setArguments(argsBundle);
            fragmentManager.beginTransaction().add(android.R.id.content, remarksFragment).commitAllowingStateLoss();
        }
    }
}
