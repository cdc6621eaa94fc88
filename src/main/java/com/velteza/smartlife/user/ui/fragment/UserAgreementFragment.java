/*
 * Shows the user agreement page during login. It inflates a fixed layout, sets a fixed title and
 * heading, and fills the body from the agreement string resource. The back icon is handed to the
 * hosting LoginMainActivity's click listener.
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
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.LoginMainActivity;

/**
 * 用户协议界面
 */

public class UserAgreementFragment extends Fragment {
    /**
     * On this screen it holds the agreement heading, not weather data.
     */
    TextView weatherText;
    TextView toolTitle;
    ImageView backIcon; //返回图标
    TextView contentText;
    private LoginMainActivity loginActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException unless the host is LoginMainActivity;
        // onViewCreated needs this reference for the back listener.
        loginActivity = (LoginMainActivity) context;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_useragree, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        weatherText = (TextView) view.findViewById(R.id.weather_tv);
        backIcon = (ImageView) view.findViewById(R.id.back);
        contentText = (TextView) view.findViewById(R.id.tv_content);
        backIcon.setOnClickListener(loginActivity.onClickListener);
        toolTitle = (TextView) view.findViewById(R.id.tool_title);
        toolTitle.setText("法律声明和隐私政策");
        // The trailing newline leaves a blank line below the heading.
        weatherText.setText("慧管家用户协议" + "\n");
        contentText.setText(R.string.agreement);

    }
}
