/*
 * Handles the final step of a password reset inside LoginMainActivity: two password fields share
 * an input filter, and the next button checks them and then sends the change request. The request
 * takes the phone number from the activity's login_by_yanzheng_fragment and the captcha from
 * activity.capture, so both must be filled before this step; on success it hands over to
 * activity.login(false).
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;

import rx.functions.Action1;

public class SetNewPasswordFragment extends Fragment {
    public EditText input, input_password;
    LoginMainActivity activity;
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both fields are compared trimmed, and the match test comes before the length test:
            // "12345" typed twice passes the first and fails the second with the six-character
            // toast.
            if (!TextUtils.equals(input.getText().toString().trim(), input_password.getText().toString().trim())) {
                ToastUtils.showToast("两次密码输入不一致");
            } else if (input.getText().toString().trim().length() < 6) {
                ToastUtils.showToast("密码至少6位");
            } else {

                ArrayMap<String, String> params = SmartApplication.params;
                params.put("methodName", "/familyMemberRest/changePassword");
                params.put("mobile", activity.login_by_yanzheng_fragment.input_phone.getText().toString().trim());
                params.put("password", input.getText().toString().trim());
                params.put("scene", "retrieve");
                params.put("captcha", activity.capture);
                HttpClient.http(params, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            // A failed reply only shows the server's msg.
                            activity.login(false);
                        } else
                            ToastUtils.showToast(jsonObject.getString("msg"));
                    }
                });
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = ((LoginMainActivity) context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_new_password, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        input_password = (EditText) view.findViewById(R.id.input_password);
        input = (EditText) view.findViewById(R.id.input);
        view.findViewById(R.id.next_btn).setOnClickListener(nextClickListener);
        view.findViewById(R.id.text_cancel).setOnClickListener(activity.onClickListener);
        // Each field gets the same filter, so both enforce the same limits as characters are
        // typed.
        input.setFilters(new InputFilter[]{passwordFilter});
        input_password.setFilters(new InputFilter[]{passwordFilter});
    }

    // Rejects spaces, input beyond 16 characters and anything the character check refuses
    private InputFilter passwordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            // Returning null keeps the typed text as is, while "" drops it, per the InputFilter
            // contract.
            String s = null;
            // Only a source that is exactly one space matches here; a space inside pasted text
            // goes on to the later checks.
            if (source.equals(" ")) {
                s = "";
                ToastUtils.showToast("密码只能是字母或者数字");
            } else if (dest.length() - (dend - dstart) + (end - start) > 16) {
                s = "";
                ToastUtils.showToast("密码最多16位");
            } else if (!CommonUtils.check(source.toString().trim())) {
                s = "";
                ToastUtils.showToast("密码只能是字母或者数字");
            }
            return s;
        }
    };

}
