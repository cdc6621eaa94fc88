/*
 * Shows the home and owner details that a user is asked to confirm before binding. onAttach keeps
 * the host activity, which can be HomeActivity, LoginMainActivity or AddFriendActivity.
 * onViewCreated then wires the confirm and cancel views to that host's shared click listener. It
 * also takes a homeId from the host's res string and sends a getFamilyInfoById request. The
 * response fills the views and sets communityId, which the host can read once the callback has
 * run. onAttach must run before onViewCreated, since every branch below tests the stored activity.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.RoundImageView;
import com.squareup.picasso.Picasso;

import rx.functions.Action1;

/**
 * 确认绑定信息
 */
public class EnsureInfoFragment extends Fragment {
    RoundImageView avatarImage;
    TextView verifyText;
    TextView addressText;
    TextView ownerNameText;
    TextView ownerPhoneText;
    TextView ownerHouseText;
    Button ensureButton;
    /**
     * Public so the host can read it when confirm is clicked. It stays null until the
     * getFamilyInfoById response arrives.
     */
    public String communityId;
    ImageView cancelIcon;

    /**
     * Left null when the context is none of the three known hosts; then onViewCreated wires no
     * listeners and sends no request.
     */
    private AppCompatActivity activity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each branch casts to the matching subclass, but all of them store the same
        // AppCompatActivity reference.
        if (context instanceof HomeActivity){
            activity = (HomeActivity) context;
        }else if (context instanceof LoginMainActivity){
            activity = (LoginMainActivity)context;
        }else if (context instanceof AddFriendActivity){
            activity = (AddFriendActivity)context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_layout_ensure_infomation, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarImage = (RoundImageView) view.findViewById(R.id.user_touxiang);
        verifyText = (TextView) view.findViewById(R.id.go_yanzheng);
        addressText = (TextView) view.findViewById(R.id.tv_address);
        ownerNameText = (TextView) view.findViewById(R.id.proprietorname_tv);
        ownerPhoneText = (TextView) view.findViewById(R.id.proprietortel_tv);
        ownerHouseText = (TextView) view.findViewById(R.id.proprietormen_tv);
        ensureButton = (Button) view.findViewById(R.id.ensure_btn);
        cancelIcon = (ImageView) view.findViewById(R.id.text_cancel);
        // Clicks are not handled here: both views forward to the host's onClickListener, which
        // must tell them apart by view id.
        if (activity instanceof HomeActivity) {
            ensureButton.setOnClickListener(((HomeActivity) activity).onClickListener);
            cancelIcon.setOnClickListener(((HomeActivity) activity).onClickListener);
        }else if (activity instanceof LoginMainActivity){
            ensureButton.setOnClickListener(((LoginMainActivity) activity).onClickListener);
            cancelIcon.setOnClickListener(((LoginMainActivity) activity).onClickListener);
        }else if (activity instanceof AddFriendActivity) {
            ensureButton.setOnClickListener(((AddFriendActivity) activity).onClickListener);
            cancelIcon.setOnClickListener(((AddFriendActivity) activity).onClickListener);
        }
        if (activity instanceof HomeActivity) {
            // par is the application-wide params map itself, not a copy, so the puts below
            // overwrite homeId and methodName for any later request that reads it. Other keys
            // already in the map are sent along unchanged.
            ArrayMap<String, String> par = SmartApplication.params;
            // An empty or null res skips the request entirely, leaving the views as laid out and
            // communityId null.
            if (!TextUtils.isEmpty(((HomeActivity) activity).res)) {
                try {
                    // homeId is the value of the first key=value pair in res. For example,
                    // "homeId=42&x=1" splits on "&" to "homeId=42", then on "=" to "42".
                    par.put("homeId", ((HomeActivity) activity).res.split("&")[0].split("=")[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If res has no "=" in its first pair, the index fails and an empty homeId is
                    // sent instead, so the request still goes out.
                    par.put("homeId", "");
                }
                par.put("methodName", "getFamilyInfoById");
                HttpClient.http(par, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        // Every field is read from the response's "content" object. communityId is
                        // set first, so it is available even if a later view update throws.
                        EnsureInfoFragment.this.communityId = jsonObject.getJSONObject("content").getString("communityId");
                        // CommonUtils.getImg turns imgPic into what Picasso loads; on a load
                        // failure the placeholder image is shown instead.
                        Picasso.with(SmartApplication.application).load(CommonUtils.getImg(jsonObject.getJSONObject("content").getString("imgPic"))).error(R.mipmap.ic_placeholderimg).into(avatarImage);
                        verifyText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("nickName")));
                        addressText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("street")));
                        ownerNameText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("name")));
                        ownerPhoneText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("mobile")));
                        ownerHouseText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("houseNo")));
                    }
                });
            }
        } else if (activity instanceof LoginMainActivity){
            ArrayMap<String, String> par = SmartApplication.params;
            // Unlike the HomeActivity branch, res is split here without an emptiness check or
            // catch, so any exception from the split propagates.
            par.put("homeId",((LoginMainActivity) activity).res.split("&")[0].split("=")[1]);
            par.put("methodName", "getFamilyInfoById");
            HttpClient.http(par, new Action1<JSONObject>() {
                @Override
                public void call(JSONObject jsonObject) {
                    EnsureInfoFragment.this.communityId = jsonObject.getJSONObject("content").getString("communityId");
                    Picasso.with(SmartApplication.application).load(CommonUtils.getImg(jsonObject.getJSONObject("content").getString("imgPic"))).error(R.mipmap.ic_placeholderimg).into(avatarImage);
                    verifyText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("nickName")));
                    addressText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("street")));
                    ownerNameText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("name")));
                    ownerPhoneText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("mobile")));
                    ownerHouseText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("houseNo")));
                }
            });
        } else if(activity instanceof AddFriendActivity) {
            ArrayMap<String, String> par = SmartApplication.params;
            // Same parsing and request as the LoginMainActivity branch, using AddFriendActivity's
            // res.
            par.put("homeId",((AddFriendActivity) activity).res.split("&")[0].split("=")[1]);
            par.put("methodName", "getFamilyInfoById");
            HttpClient.http(par, new Action1<JSONObject>() {
                @Override
                public void call(JSONObject jsonObject) {
                    EnsureInfoFragment.this.communityId = jsonObject.getJSONObject("content").getString("communityId");
                    Picasso.with(SmartApplication.application).load(CommonUtils.getImg(jsonObject.getJSONObject("content").getString("imgPic"))).error(R.mipmap.ic_placeholderimg).into(avatarImage);
                    verifyText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("nickName")));
                    addressText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("street")));
                    ownerNameText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("name")));
                    ownerPhoneText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("mobile")));
                    ownerHouseText.setText(CommonUtils.isStringEmpty(jsonObject.getJSONObject("content").getString("houseNo")));
                }
            });
        }
    }

}
