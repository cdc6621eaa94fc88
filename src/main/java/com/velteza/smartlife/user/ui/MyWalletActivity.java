/*
 * Shows the user's wallet balance and sends each wallet action to the right screen. Top-up opens
 * ChargeActivity directly, while the other two tiles first ask the server whether a payment
 * password is set and then show a PayPasswordDialog to enter or set one. The balance is fetched
 * when the content view is set and again when ChargeActivity returns result code 100. A
 * PasswordEvent from the bus carries the entered password to goCash, which opens ChargeActivity in
 * cash mode.
 */
package com.velteza.smartlife.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.dialog.PayPasswordDialog;
import com.velteza.smartlife.user.event.PasswordEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.PercentRelativeLayout;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

import rx.functions.Action1;

public class MyWalletActivity extends BaseActivity {

    PercentRelativeLayout leftLayout, middleLayout, rightLayout;
    TextView balanceView;
    public PayPasswordDialog passwordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bus.getDefault().register(this);
        setContentView(R.layout.fragment_mywallet);
    }

    /**
     * Called by the framework after setContentView, so the view lookups happen here rather than in
     * onCreate; this is also where the first balance request is made.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        leftLayout = (PercentRelativeLayout) findViewById(R.id.prl_left);
        middleLayout = (PercentRelativeLayout) findViewById(R.id.prl_middle);
        rightLayout = (PercentRelativeLayout) findViewById(R.id.prl_right);
        findViewById(R.id.back).setOnClickListener(onClickListener);
        findViewById(R.id.tv_bill).setOnClickListener(onClickListener);
        findViewById(R.id.tv_waterCharge).setOnClickListener(onClickListener);
        findViewById(R.id.tv_electricCharge).setOnClickListener(onClickListener);
        findViewById(R.id.tv_gasCharge).setOnClickListener(onClickListener);
        findViewById(R.id.tv_boardhand).setOnClickListener(onClickListener);
        findViewById(R.id.tv_propertyCharge).setOnClickListener(onClickListener);
        findViewById(R.id.tv_phoneRecharge).setOnClickListener(onClickListener);
        findViewById(R.id.tv_cableTV).setOnClickListener(onClickListener);
        leftLayout.setOnClickListener(onClickListener);
        middleLayout.setOnClickListener(onClickListener);
        rightLayout.setOnClickListener(onClickListener);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        loadBalance();
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.tv_bill:
                    startActivity(new Intent(MyWalletActivity.this, BillActivity.class));
                    break;
                case R.id.tv_waterCharge:
                case R.id.tv_electricCharge:
                case R.id.tv_gasCharge:
                case R.id.tv_boardhand:
                case R.id.tv_propertyCharge:
                case R.id.tv_phoneRecharge:
                case R.id.tv_cableTV:
                // tv_cancel, return_back and tv_iKnow are not wired in onContentChanged; the last
                // two dereference passwordDialog, so they need showPasswordView to have run first.
                case R.id.tv_cancel:
                    ToastUtils.showToast("此功能暂未开放，敬请期待");
                    break;
                case R.id.prl_left:
                    showPasswordView(true);
                    break;
                case R.id.prl_middle: {
                    Intent chargeIntent = new Intent(MyWalletActivity.this, ChargeActivity.class);
                    chargeIntent.putExtra("type", "charge");
                    // Passes the balance exactly as displayed, trimmed; onActivityResult refreshes
                    // it when the child returns result code 100.
                    chargeIntent.putExtra("balance", balanceView.getText().toString().trim());
                    startActivityForResult(chargeIntent, 100);
                }
                break;
                case R.id.prl_right:
                    showPasswordView(false);
                    break;
                case R.id.return_back:
                case R.id.tv_iKnow:
                    InputMethodUtils.hideSoftInput(passwordDialog.passwordView.inputView);
                    passwordDialog.passwordView.inputView.setFocusableInTouchMode(false);
                    passwordDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * The password from the dialog is forwarded as an extra together with the displayed balance;
     * it uses the same request code and refresh path as top-up.
     */
    public void goCash(String password) {
        Intent cashIntent = new Intent(MyWalletActivity.this, ChargeActivity.class);
        cashIntent.putExtra("type", "cash");
        cashIntent.putExtra("balance", balanceView.getText().toString().trim());
        cashIntent.putExtra("password", password);
        startActivityForResult(cashIntent, 100);
    }

    /**
     * Each call builds a fresh dialog. A true payPwdIsSet result shows the validation views, and a
     * false one with code "9107" shows the set-password views. Any other false result shows
     * nothing, yet the keyboard setup below still runs.
     */
    public void showPasswordView(boolean cash) {
        passwordDialog = new PayPasswordDialog(MyWalletActivity.this);
        passwordDialog.setCancelable(true);
        passwordDialog.setCash(cash);
        passwordDialog.setCanceledOnTouchOutside(false);

        // This writes into the shared SmartApplication.params map itself, not a copy, so "type"
        // and the other keys stay in it for later requests that use the map.
        ArrayMap<String, String> parame = SmartApplication.params;
        parame.put("type", "client");
        parame.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        parame.put("methodName", "/familyMemberRest/payPwdIsSet");
        HttpClient.http(parame, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("result")) {
                    passwordDialog.initValidateViews();
                    passwordDialog.show();
                } else {
                    if (TextUtils.equals(jsonObject.getString("code"), "9107")) {
                        passwordDialog.initSetViews();
                        passwordDialog.show();
                    }
                }

                passwordDialog.passwordView.inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                passwordDialog.passwordView.inputView.setFocusableInTouchMode(true);
                // The keyboard is opened after 500 ms rather than at once, once the dialog is on
                // screen.
                MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodUtils.showSoftInput(passwordDialog.passwordView.inputView);
                    }
                }, 500);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks the result code, not the request code, so any child that returns 100 triggers a
        // reload.
        if (resultCode == 100) {
            loadBalance();
        }
    }

    private void loadBalance() {
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "/business/memberAccountRest/getFamilyMemberBalance");
        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));

        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                // A false result leaves the previously shown balance unchanged.
                if (jsonObject.getBoolean("result")) {
                    balanceView.setText(jsonObject.getString("content"));
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bus.getDefault().unregister(this);
    }

    @BusReceiver
    public void onEvent(PasswordEvent passwordEvent) {
        // Any PasswordEvent received while this activity is registered opens the cash flow with
        // its str value.
        goCash(passwordEvent.str);
    }
}
