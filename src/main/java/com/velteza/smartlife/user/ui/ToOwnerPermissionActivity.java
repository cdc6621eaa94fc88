/*
 * Lets the user apply for permissions in another member's family. The screen reads the family
 * member's and the owner's names and avatars from a JSON string passed as the "data" extra.
 * onCreate calls setContentView, which triggers onContentChanged; that callback binds the views,
 * fills them and wires the listeners. Submitting checks three rules in order and then sends the
 * request through HttpClient, using extras from the launching intent and the applicant's own
 * details from UserPrefs. A successful reply sets result code 200 and closes the screen; a failed
 * one shows the server's message.
 */
package com.velteza.smartlife.user.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

import rx.functions.Action1;

public class ToOwnerPermissionActivity extends BaseActivity {
    JSONObject ownerData;
    EditText verificationEdit;
    TextView wordCountView;
    AvatarImageView ownerHeadView;
    TextView ownerNameView;
    AvatarImageView familyHeadView;
    TextView familyNameView;
    CheckBox displayCheckBox;
    CheckBox openRightsCheckBox;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        wordCountView = (TextView) findViewById(R.id.text_id);
        verificationEdit = (EditText) findViewById(R.id.number_edit);
        verificationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left out of 60. For example, 12 typed characters display
                // "48字".
                wordCountView.setText(60 - s.length() + "字");
            }
        });

        ownerData = JSON.parseObject(getIntent().getStringExtra("data"));
        // The question icon closes the screen, the same as a back button, and shares the submit
        // listener, which switches on the view id.
        findViewById(R.id.iv_question).setOnClickListener(submitClickListener);
        findViewById(R.id.submit).setOnClickListener(submitClickListener);
        familyHeadView = (AvatarImageView) findViewById(R.id.aiv_familyHead);
        familyNameView = (TextView) findViewById(R.id.tv_familyName);
        ownerHeadView = (AvatarImageView) findViewById(R.id.aiv_ownerHead);
        ownerNameView = (TextView) findViewById(R.id.overName);

        displayCheckBox = (CheckBox) findViewById(R.id.cb_isDisplay);
        // The display box starts disabled, so the user can change it only after checking and then
        // unchecking the open-rights box.
        displayCheckBox.setEnabled(false);
        openRightsCheckBox = (CheckBox) findViewById(R.id.cb_isOpenRights);
        openRightsCheckBox.setOnCheckedChangeListener(rightsCheckedListener);

        // With no head image, the avatar shows the first character of nickName in a fixed blue,
        // and only when nickName is non-empty. Otherwise Picasso loads the URL in RGB_565 and
        // falls back to ic_placepersonimg on error.
        if (TextUtils.isEmpty(ownerData.getString("headImage"))) {
            if (!TextUtils.isEmpty(ownerData.getString("nickName")))
                familyHeadView.setTextAndColor(ownerData.getString("nickName").substring(0, 1)
                        , Color.parseColor("#FF2195F2"));
        } else {
            Picasso.with(SmartApplication.application).load(ownerData.getString("headImage"))
                    .config(Bitmap.Config.RGB_565).error(R.mipmap.ic_placepersonimg).into(familyHeadView);
        }
        familyNameView.setText(ownerData.getString("nickName"));
        ownerNameView.setText(ownerData.getString("ownerName"));
        // The owner avatar is loaded only when a URL is present and has no error fallback, unlike
        // the family avatar.
        if (!TextUtils.isEmpty(ownerData.getString("ownerHeadImage"))) {
            Picasso.with(SmartApplication.application).load(ownerData.getString
                    ("ownerHeadImage")).config(Bitmap.Config.RGB_565).into(ownerHeadView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.framgment_permissionopen);

    }

    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.iv_question:
                    finish();
                    break;
                case R.id.submit:
                    // The button is disabled first so repeated taps cannot send the request twice.
                    // Each validation branch below and the response callback turn it back on.
                    v.setEnabled(false);
                    // The checks run in order: the respondent must not be the family owner, at
                    // least one permission box must be checked, and the trimmed message must not
                    // be empty. Only the first failing check shows its toast.
                    if (TextUtils.equals(getIntent().getStringExtra("ownerAccId"),
                            getIntent().getStringExtra("accid"))) {
                        ToastUtils.showToast("此用户是该家庭业主");
                        v.setEnabled(true);
                    } else if (!openRightsCheckBox.isChecked() && !displayCheckBox.isChecked()) {
                        ToastUtils.showToast("提交申请，必须至少申请开通一条权限");
                        v.setEnabled(true);
                    } else if (TextUtils.isEmpty(verificationEdit.getText().toString().trim())) {
                        ToastUtils.showToast("申请留言不能为空");
                        v.setEnabled(true);
                    } else {
                        // Writes into the application-wide map held in SmartApplication.params
                        // rather than a new map, so it is shared with any other code that uses
                        // that field. put replaces any earlier value under the same key.
                        ArrayMap<String, String> params = SmartApplication.params;
                        params.put("methodName", "/familyInfoRest/sendApplyPermissions");
                        params.put("ownerAccId", getIntent().getStringExtra("ownerAccId"));
                        params.put("applicantAccId", UserPrefs.getInstance().get("accid"));
                        params.put("applicantName", UserPrefs.getInstance().get("nickName"));
                        params.put("applicantHeadImage", UserPrefs.getInstance().get("headImage"));
                        params.put("respondentAccId", getIntent().getStringExtra("accid"));
                        params.put("respondentName", getIntent().getStringExtra("nickName"));
                        params.put("respondentHeadImage", getIntent().getStringExtra("imgPic"));
                        params.put("homeName", getIntent().getStringExtra("homeNickname"));
                        params.put("homeId", getIntent().getStringExtra("homeId"));
                        // The message is trimmed here as in the emptiness check, so the value sent
                        // is the one that was validated.
                        params.put("verificationInformation", verificationEdit.getText().toString().trim());
                        params.put("respondentFamilyMemberId", getIntent().getStringExtra("respondentFamilyMemberId"));
                        HttpClient.http(params, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject jsonObject) {
                                // On success the caller receives result code 200 through setResult
                                // before finish. On failure the screen stays open and shows the
                                // msg field from the response.
                                if (jsonObject.getBoolean("result")) {
                                    setResult(200);
                                    finish();
                                } else {
                                    ToastUtils.showToast(jsonObject.getString("msg"));
                                }
                                // This runs after both outcomes, so after a failure the user can
                                // edit and resubmit.
                                v.setEnabled(true);
                            }
                        });
                    }
                    break;
            }
        }
    };
    // Opening rights forces the display permission on and locks it while checked.
    CheckBox.OnCheckedChangeListener rightsCheckedListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                displayCheckBox.setChecked(true);
                displayCheckBox.setEnabled(false);
            } else {
                // Unchecking open-rights unlocks the display box but leaves it checked, so the
                // user must clear it by hand.
                displayCheckBox.setEnabled(true);
            }
        }
    };
}
