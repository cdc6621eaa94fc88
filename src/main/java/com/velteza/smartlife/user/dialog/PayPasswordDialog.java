/*
 * Drives a grid PIN-pad dialog through a small state machine kept in the password view's tag: 1 is
 * the first entry of a new payment password, 2 is its confirmation, and 3 checks the existing one.
 * A caller picks the starting state with initSetViews or initValidateViews. Each time the grid
 * fills, PayPasswordListener.onMaxLength reads the tag, advances or resets it, and calls the
 * server through HttpClient with the member id from UserPrefs. A successful check then depends on
 * setCash. With cash set, it posts the password on the bus as a PasswordEvent; without it, it
 * moves straight into setting a new password. The back and acknowledge buttons use a listener
 * borrowed from the hosting activity.
 */
package com.velteza.smartlife.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.event.PasswordEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.LifeActivity;
import com.velteza.smartlife.user.ui.MyWalletActivity;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.widget.GridPasswordView;
import com.velteza.smartlife.user.xbus.Bus;

import rx.functions.Action1;

public class PayPasswordDialog extends Dialog {

    /**
     * Confirmation panel, shown together with knowButton once the server accepts a new password.
     */
    private View payPasswordView;
    public GridPasswordView passwordView;
    public ImageView return_back;
    public TextView set_main_dec;
    GridPasswordView.OnPasswordChangedListener passwordListener;

    /**
     * The entry made in state 1, kept so that state 2 can compare the repeated entry against it.
     */
    private String firstPassword;
    private String secondPassword;

    private TextView knowButton;

    View.OnClickListener clickListener;
    /**
     * Decides what a successful check in state 3 does; it is false unless setCash is called.
     */
    boolean cash;

    public void setCash(boolean cash) {
        this.cash = cash;
    }

    public PayPasswordDialog(Context context) {
        super(context, R.style.alert_dialog);
        // The listener must be chosen before initView runs, because initView attaches it to both
        // buttons; changing clickListener afterwards would not reach them.
        if (context instanceof MyWalletActivity) {
            this.clickListener = ((MyWalletActivity) context).onClickListener;
        } else if (context instanceof LifeActivity) {
            this.clickListener = ((LifeActivity) context).onClickListener;
        } else {
            // Hosts other than the two activities get a listener that only closes the dialog.
            this.clickListener = v -> dismiss();
        }
        // Neither back nor an outside touch closes the dialog. It ends through clickListener or
        // through a successful check made with cash set.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.input_password, null);
        passwordView = (GridPasswordView) view.findViewById(R.id.password);
        return_back = (ImageView) view.findViewById(R.id.return_back);
        set_main_dec = (TextView) view.findViewById(R.id.set_main_dec);
        payPasswordView = view.findViewById(R.id.view_payPassword);
        knowButton = (TextView) view.findViewById(R.id.tv_iKnow);
        return_back.setOnClickListener(clickListener);
        knowButton.setOnClickListener(clickListener);
        setContentView(view);
    }

    /**
     * Enters state 1. The prompt text is left as the layout, or an earlier state, set it.
     */
    public void initSetViews() {
        passwordView.clearPassword();
        passwordView.setTag(1);
        passwordListener = new PayPasswordListener();
        passwordView.setOnPasswordChangedListener(passwordListener);
    }

    public void initValidateViews() {
        passwordView.clearPassword();
        // Enters state 3 and replaces the prompt with a request for the current payment password.
        passwordView.setTag(3);
        set_main_dec.setText("请输入支付密码，以验证身份");
        passwordListener = new PayPasswordListener();
        passwordView.setOnPasswordChangedListener(passwordListener);
    }

    /**
     * getFocusedChild can return null, hence the guard; the window token comes from whichever view
     * is passed.
     */
    public void hideSoftKeyboard(View editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        }
    }

    class PayPasswordListener implements GridPasswordView.OnPasswordChangedListener {

        @Override
        public void onChanged(String psw) {
        }

        // tag 1: first entry of a new password, 2: confirmation, 3: validation of the existing password
        @Override
        public void onMaxLength(String psw) {
            // The tag is always an Integer at this point, because the only code that installs this
            // listener is initSetViews or initValidateViews, and both set the tag first.
            switch ((int) passwordView.getTag()) {
                case 1:
                    if (!TextUtils.isEmpty(passwordView.getPassWord())) {
                        firstPassword = passwordView.getPassWord();
                        set_main_dec.setText("请再次输入");
                        // Clearing the grid and moving to state 2 makes the next full entry the
                        // confirmation.
                        passwordView.setPassword("");
                        passwordView.setTag(2);
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(passwordView.getPassWord())) {
                        secondPassword = passwordView.getPassWord();
                        // A mismatch drops back to state 1 and the user starts over. For example,
                        // 123456 followed by 123465 resets the flow, while two equal entries go on
                        // to the server.
                        if (!TextUtils.equals(firstPassword, secondPassword)) {
                            ToastUtils.showToast("两次密码不一致，请重新输入");
                            set_main_dec.setText("设置您的支付密码");
                            passwordView.setPassword("");
                            passwordView.setTag(1);
                        } else {
                            hideSoftKeyboard(passwordView.getFocusedChild());
                            ArrayMap<String, String> paramMap = new ArrayMap<>();
                            // Sends the first entry as payPass together with the stored member id.
                            // The boolean "result" in the reply picks the branch below.
                            paramMap.put("methodName", "/familyMemberRest/setPaymentPassword");
                            paramMap.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                            paramMap.put("payPass", firstPassword);
                            paramMap.put("type", "client");
                            HttpClient.http(paramMap, new Action1<JSONObject>() {
                                @Override
                                public void call(JSONObject response) {
                                    if (response.getBoolean("result")) {
                                        // On success the grid is hidden and the confirmation panel
                                        // and acknowledge button appear; the tag stays at 2.
                                        knowButton.setVisibility(View.VISIBLE);
                                        payPasswordView.setVisibility(View.VISIBLE);
                                        passwordView.setVisibility(View.GONE);
                                        set_main_dec.setText("支付密码设置成功");
                                        ToastUtils.showToast(response.getString("content"));
                                    } else {
                                        // A rejected save resets to state 1 so the user enters a
                                        // fresh pair of passwords.
                                        set_main_dec.setText("设置您的支付密码");
                                        passwordView.setPassword("");
                                        passwordView.setTag(1);
                                        ToastUtils.showToast("支付密码设置失败，请重新输入");
                                    }
                                }
                            });

                        }
                    }
                    break;
                case 3:
                    if (!TextUtils.isEmpty(passwordView.getPassWord())) {
                        // Kept in a field because the delayed Runnable below reads it after this
                        // callback has returned.
                        validatePassword = passwordView.getPassWord();
                        ArrayMap<String, String> pa = new ArrayMap<>();
                        pa.put("methodName", "/familyMemberRest/validatePayPwd");
                        pa.put("type", "client");
                        pa.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                        pa.put("payPass", validatePassword);
                        HttpClient.http(pa, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject response) {
                                if (response.getBoolean("result")) {
                                    ToastUtils.showToast(response.getString("content"));
                                    // With cash set, the dialog closes 500 ms after the success
                                    // toast. It then publishes the verified password in a
                                    // PasswordEvent for subscribers on the bus.
                                    if (cash) {
                                        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideSoftKeyboard(PayPasswordDialog.this.passwordView.getFocusedChild());
                                                PayPasswordDialog.this.dismiss();
                                                PasswordEvent passwordEvent = new PasswordEvent();
                                                passwordEvent.str = validatePassword;
                                                Bus.getDefault().post(passwordEvent);
                                            }
                                        }, 500);
                                    } else {
                                        // Without cash, a correct current password leads into
                                        // state 1, so a new password can be set in the same
                                        // dialog.
                                        set_main_dec.setText("设置您的支付密码");
                                        passwordView.setPassword("");
                                        passwordView.setTag(1);
                                        ToastUtils.showToast("验证成功");
                                    }
                                } else {
                                    // A wrong password clears the grid and stays in state 3 for
                                    // another attempt.
                                    passwordView.setPassword("");
                                    passwordView.setTag(3);
                                    ToastUtils.showToast("密码错误");
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    private String validatePassword;
}
