/*
 * Builds the welcome screen for LoginMainActivity: a full-screen background image plus rule, login
 * and register controls. Every control is wired to the host's shared onClickListener, so the host
 * decides what each tap does.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.squareup.picasso.Picasso;

public class WelcomeFragment extends Fragment {

    private LoginMainActivity loginActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException under any other host.
        loginActivity = (LoginMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.activity_layout_welcome, container, false);

        ImageView bgImage = content.findViewById(R.id.main_bg);

        // 设置规则监听事件
        content.findViewById(R.id.rule_lv).setOnClickListener(loginActivity.onClickListener);

        // fit().centerCrop() scales the image to the view's measured size, cropping the overflow.
        Picasso.with(loginActivity).load(R.mipmap.welcome).fit().centerCrop().into(bgImage);

        content.findViewById(R.id.login_button).setOnClickListener(loginActivity.onClickListener);

        content.findViewById(R.id.register_button).setOnClickListener(loginActivity.onClickListener);

        return content;
    }
}
