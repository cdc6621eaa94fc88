/*
 * Shows personal settings from stored user preferences: the avatar, the nickname and the bound
 * mobile. The back button, nickname and avatar all send their clicks to the HomeActivity host's
 * onClickListener. The options menu is cleared while this fragment takes part in the menu.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

/**
 * 个人设置页面
 */
public class PersonalSettingFragment extends Fragment {
    private HomeActivity activity;
    /**
     * These public view fields are set in onViewCreated and are null before it.
     */
    public AvatarImageView riv_head;
    public TextView tv_nickname, tv_bandingPhone, tool_title;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity. setHasOptionsMenu(true) makes onCreateOptionsMenu run,
        // and there the menu is cleared, so the host's items are hidden.
        this.activity = (HomeActivity) context;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        riv_head = (AvatarImageView) view.findViewById(R.id.riv_head);
        tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
        tv_bandingPhone = (TextView) view.findViewById(R.id.tv_bandingPhone);
        view.findViewById(R.id.back).setOnClickListener(activity.onClickListener);

        tool_title = (TextView) view.findViewById(R.id.tool_title);
        tool_title.setText(R.string.personalSetting);
        // A stored head image is loaded as stored, without the CommonUtils.getImg step used for
        // the QR card, with the placeholder shown while loading and on error. Otherwise the avatar
        // shows the first character of a non-empty nickname.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("headImage"))) {
            Picasso.with(SmartApplication.application).load(UserPrefs.getInstance().get("headImage")).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(riv_head);

        } else if (!TextUtils.isEmpty(UserPrefs.getInstance().get("nickName"))) {
            riv_head.setTextAndColor(UserPrefs.getInstance().get("nickName").substring(0, 1), Color.parseColor("#FF2195F2"));
        }
        // Nickname and mobile are set only when they are stored and non-empty; otherwise the
        // layout's text stays.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("nickName"))) {
            tv_nickname.setText(UserPrefs.getInstance().get("nickName"));
        }
        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("mobile"))) {
            tv_bandingPhone.setText(UserPrefs.getInstance().get("mobile"));
        }
        tv_nickname.setOnClickListener(activity.onClickListener);
        riv_head.setOnClickListener(activity.onClickListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personalsetting, container, false);
    }
}
