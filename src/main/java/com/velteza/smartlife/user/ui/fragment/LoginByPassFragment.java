/*
 * Holds the phone and password login form for LoginMainActivity, whose onClickListener handles the
 * cancel, login and switch-to-code-login views. The host reads the public input fields. An input
 * filter caps the phone number at 11 characters and moves focus to the password field once it is
 * full.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.utils.InputMethodUtils;

/**
 * 密码登录框的填写部分
 */

public class LoginByPassFragment extends Fragment {
    TextView cancelText;
    public EditText input_password;
    public EditText input_phone;
    private LoginMainActivity loginActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a LoginMainActivity host.
        loginActivity = (LoginMainActivity)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_layout_login_by_pass, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelText = (TextView) view.findViewById(R.id.text_cancel);
        cancelText.setOnClickListener(loginActivity.onClickListener);
        /**
         * 手机号输入限制为11位，输入完成后，自动到密码
         */
        input_phone = (EditText) view.findViewById(R.id.input);
        // The filter reads both input fields when it runs, so input_password must be assigned
        // before any typing happens.
        input_phone.setFilters(new InputFilter[]{phoneFilter});
        input_password = (EditText) view.findViewById(R.id.input_password);
        Button login_btn = (Button) view.findViewById(R.id.login_btn);
        login_btn.setOnClickListener(loginActivity.onClickListener);
        view.findViewById(R.id.go_yanzheng).setOnClickListener(loginActivity.onClickListener);

    }

    /**
     * 手机号过滤
     */
    private InputFilter phoneFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Once the trimmed phone text already has 11 characters, an empty result rejects the
            // new input.
            if (input_phone.getText().toString().trim().length() == 11) {
                source = "";
            } else {
                // For example, with 10 characters present and 1 being typed, the total reaches 11.
                // The character is kept, focus jumps to the password field, and the soft keyboard
                // opens.
                if (dest.length() + source.length() == 11) {
                    input_password.requestFocus();
                    InputMethodUtils.showSoftInput(input_password);
                }
            }
            return source;
        }
    };

}
