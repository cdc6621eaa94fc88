/*
 * Holds the phone and verification-code form shared by login and registration. onAttach keeps the
 * host, and onViewCreated routes every click to that host's onClickListener. The host reads the
 * public fields directly. In registration, an "already have an account" link is shown and the
 * title and button text are changed.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.ui.RegisterActivity;

/***
 * 验证码登录框的填写部分
 */


public class LoginByCodeFragment extends Fragment {
    /**
     * The public fields are read by the host activity when it handles clicks.
     */
    ImageView cancelIcon;
    public EditText input_phone;
    public TextView getCode;
    public EditText input_password;
    public Button next_btn;
    public TextView login_title;

    /**
     * Set only for LoginMainActivity or RegisterActivity hosts.
     */
    private AppCompatActivity activity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginMainActivity){
            activity = (LoginMainActivity)context;
        }else if (context instanceof RegisterActivity){
            activity = (RegisterActivity)context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_layout_login_by_yanzheng, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelIcon = (ImageView) view.findViewById(R.id.text_cancel);
        input_phone = (EditText) view.findViewById(R.id.input);
        getCode = (TextView) view.findViewById(R.id.getCode);
        next_btn = (Button) view.findViewById(R.id.next_btn);
        input_password = (EditText) view.findViewById(R.id.input_password);
        login_title = (TextView) view.findViewById(R.id.login_title);
        // Any host that is not LoginMainActivity is treated as RegisterActivity by the casts
        // below.
        if (activity instanceof LoginMainActivity) {
            cancelIcon.setOnClickListener(((LoginMainActivity) activity).onClickListener);
            getCode.setOnClickListener(((LoginMainActivity) activity).onClickListener);
            next_btn.setOnClickListener(((LoginMainActivity) activity).onClickListener);
        }else{
            // have_account is shown and wired only for registration.
            view.findViewById(R.id.have_account).setVisibility(View.VISIBLE);
            view.findViewById(R.id.have_account).setOnClickListener(((RegisterActivity) activity).onClickListener);
            cancelIcon.setOnClickListener(((RegisterActivity) activity).onClickListener);
            getCode.setOnClickListener(((RegisterActivity) activity).onClickListener);
            next_btn.setOnClickListener(((RegisterActivity) activity).onClickListener);
            login_title.setText("验证手机号");
            next_btn.setText("下一步");
        }
    }
}
