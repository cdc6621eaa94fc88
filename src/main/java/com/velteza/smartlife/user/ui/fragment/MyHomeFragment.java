/*
 * Shows the personal tab inside HomeActivity: the user's nickname and avatar read from UserPrefs,
 * plus entries whose clicks all go to the host's shared onClickListener. It sets the host's right
 * icon to the settings image when the view is created and again when the tab is shown at nowIndex
 * 3. A no-network toast appears on resume and on every show or hide.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.PercentRelativeLayout;
import com.squareup.picasso.Picasso;

public class MyHomeFragment extends Fragment{

    /**
     * Set by the cast in onAttach, so the host must be HomeActivity.
     */
    private HomeActivity homeActivity;
    public TextView tv_familyManager,tv_Point;
    public AvatarImageView avatarImageView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_myhome, container, false);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when the fragment is hidden as well as when it is shown.
        if (!CommonUtils.isConnected()) {
            ToastUtils.showToast("无网络");
        }
        // The icon is restored only when the fragment becomes visible and the host's nowIndex is
        // 3.
        if(!hidden && homeActivity.nowIndex==3){
            homeActivity.right_icon.setImageResource(R.mipmap.ic_settings);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!CommonUtils.isConnected()) {
            ToastUtils.showToast("无网络");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set on creation regardless of nowIndex.
        homeActivity.right_icon.setImageResource(R.mipmap.ic_settings);
        view.findViewById(R.id.right_parent).setOnClickListener(homeActivity.onClickListener);
        avatarImageView = (AvatarImageView) view.findViewById(R.id.touxiang_iv);
        tv_Point = (TextView)view.findViewById(R.id.tv_pointText);
        tv_Point.setText(UserPrefs.getInstance().get("nickName"));
        tv_familyManager = (TextView) view.findViewById(R.id.tv_familyManager);
        PercentRelativeLayout left_parent = (PercentRelativeLayout) view.findViewById(R.id.left_parent);

        // A stored headImage is loaded with Picasso, showing the placeholder drawable while
        // loading and on error; without one, a letter avatar is drawn instead.
        if(!TextUtils.isEmpty(UserPrefs.getInstance().get("headImage"))){
            Picasso.with(SmartApplication.application).load(UserPrefs.getInstance().get("headImage")).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(avatarImageView);
        }else{
            // The guard keeps substring(0,1) off an empty nickname; a nickname "abc" gives the
            // letter "a".
            if(!TextUtils.isEmpty(UserPrefs.getInstance().get("nickName"))){
                avatarImageView.setTextAndColor(UserPrefs.getInstance().get("nickName").substring(0,1),Color.parseColor("#FFFFFFFF"));
            }
            // Applied even when no nickname is stored and no letter was set.
            avatarImageView.setTextColor(Color.parseColor("#FF2195F2"));
        }
        // Every clickable entry shares the host's listener, so the handling for each entry lives
        // in HomeActivity.
        left_parent.setOnClickListener(homeActivity.onClickListener);
        view.findViewById(R.id.tv_addressManager).setOnClickListener(homeActivity.onClickListener);
        avatarImageView.setOnClickListener(homeActivity.onClickListener);
        view.findViewById(R.id.toLiu).setOnClickListener(homeActivity.onClickListener);
        view.findViewById(R.id.histroy).setOnClickListener(homeActivity.onClickListener);
        tv_familyManager.setOnClickListener(homeActivity.onClickListener);
        view.findViewById(R.id.tv_propertyNotice).setOnClickListener(homeActivity.onClickListener);
        view.findViewById(R.id.tv_wallet).setOnClickListener(homeActivity.onClickListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity=(HomeActivity)context;
    }
}
