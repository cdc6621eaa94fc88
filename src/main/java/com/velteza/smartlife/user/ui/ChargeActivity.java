/*
 * Runs the wallet's top-up and withdrawal flows on fragments placed in android.R.id.content. For a
 * top-up, the outcome arrives later as a local broadcast to payReceiver, which closes the loading
 * dialog and ends the screen on success. For a withdrawal, the chosen channel is kept in
 * cashChannel until the amount page submits. Requests put their keys into the shared
 * SmartApplication.params map before calling HttpClient, and answers come back as JSONObject with
 * a boolean "result".
 */
package com.velteza.smartlife.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.PayResult;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.fragment.CashFragment;
import com.velteza.smartlife.user.ui.fragment.PaymentChooseFragment;
import com.velteza.smartlife.user.ui.fragment.WithdrawalsFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;

import java.math.BigDecimal;

import rx.functions.Action1;

/**
 * The wallet's top-up and withdraw screen. Extras: type ("charge" or "cash"), balance (the shown
 * text) and password (the pay password checked before a withdrawal). Top-up: PaymentChooseFragment
 * → amount → recharge order → WeChat/Alipay. Withdraw: CashFragment (bound accounts) →
 * WithdrawalsFragment (amount) → withdraw.
 */
public class ChargeActivity extends BaseActivity {

    /**
     * "wechat" or "alipay": the account the withdrawal goes to.
     */
    private String cashChannel;

    /**
     * Dispatched by view id; any id not listed is treated as a payment row.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.text1:
                    bindAccount("weChat");
                    break;
                case R.id.add:
                    bindAccount("aliPay");
                    break;
                case R.id.submit:
                    withdraw();
                    break;
                case R.id.tv_wihtDrawalsAll:
                    // Fills the amount with the whole balance in plain digits, such as "128.50",
                    // and puts the cursor at the end; it does nothing unless the amount page is
                    // shown.
                    if (shown() instanceof WithdrawalsFragment) {
                        EditText numberEdit = ((WithdrawalsFragment) shown()).number_edit;
                        numberEdit.setText(getBalance().toPlainString());
                        numberEdit.setSelection(numberEdit.length());
                    }
                    break;
                default:
                    // The two payment rows of PaymentChooseFragment, told apart by their label.
                    View label = v.findViewById(R.id.text_one);
                    if (label instanceof TextView) {
                        // A label containing 支付宝 (Alipay) picks the Alipay channel and any other
                        // label picks WeChat; a row with no text_one TextView does nothing.
                        charge(((TextView) label).getText().toString().contains("支付宝") ? "alipay" : "wechat");
                    }
                    break;
            }
        }
    };

    /**
     * Results of the payment stand-ins: "paySuccess" (Alipay, raw result in "data"), "lifeActivity"
     * (WeChat paid) and "wxPay_error".
     */
    private BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast ends the loading dialog that recharge left open.
            cancelLoadingDialog();
            if (TextUtils.equals(intent.getAction(), "paySuccess")) {
                PayResult payResult = new PayResult(intent.getStringExtra("data"));
                // Status 9000 shows a successful top-up and closes the screen; 8000 shows that the
                // payment result is still being confirmed and keeps the screen open; any other
                // status shows a failure.
                if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                    ToastUtils.showToast("充值成功");
                    finish();
                } else if (TextUtils.equals(payResult.getResultStatus(), "8000")) {
                    ToastUtils.showToast("支付结果确认中");
                } else {
                    ToastUtils.showToast("充值失败");
                }
            } else if (TextUtils.equals(intent.getAction(), "lifeActivity")) {
                ToastUtils.showToast("充值成功");
                finish();
            } else {
                ToastUtils.showToast("充值失败");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MyWalletActivity reloads the balance whenever this screen returns.
        setResult(100);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("paySuccess");
        intentFilter.addAction("lifeActivity");
        intentFilter.addAction("wxPay_error");
        // Registered on the application context and unregistered in onDestroy, so results arrive
        // for as long as this screen exists, even when it is not in front.
        LocalBroadcastManager.getInstance(SmartApplication.application).registerReceiver(payReceiver, intentFilter);
        if (savedInstanceState != null) {
            // The fragments come back by themselves.
            cashChannel = savedInstanceState.getString("cashChannel");
            return;
        }
        Fragment first;
        // Any type other than "charge", a missing one included, opens the withdrawal path, and
        // that type is passed on to CashFragment as its argument.
        if (TextUtils.equals(getIntent().getStringExtra("type"), "charge")) {
            first = new PaymentChooseFragment();
        } else {
            first = new CashFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", getIntent().getStringExtra("type"));
            first.setArguments(bundle);
        }
        fragmentManager.beginTransaction().add(android.R.id.content, first).commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across recreation because withdraw takes the account type from it after the amount
        // page is restored.
        outState.putString("cashChannel", cashChannel);
    }

    /**
     * The page on screen.
     */
    private Fragment shown() {
        // Null while no fragment sits in the content container; callers test it with instanceof,
        // which is false for null.
        return fragmentManager.findFragmentById(android.R.id.content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(SmartApplication.application).unregisterReceiver(payReceiver);
    }

    /**
     * Asks the server which withdrawal accounts are bound and shows it in CashFragment.
     */
    public void findBind() {
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "/accountBindRest/findBind");
        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                // A failed call shows the server's message and still refreshes the page, with both
                // accounts shown as unbound.
                JSONObject content = jsonObject.getBooleanValue("result") ? jsonObject.getJSONObject("content") : null;
                if (content == null) {
                    showMessage(jsonObject);
                }
                JSONObject bindState = new JSONObject();
                bindState.put("isBindAliPay", content != null && content.getBooleanValue("isBindAliPay"));
                bindState.put("isBindWeChat", content != null && content.getBooleanValue("isBindWeChat"));
                // If the page was replaced by the amount page, or has lost its view while the
                // request ran, the answer is dropped.
                if (shown() instanceof CashFragment && shown().getView() != null) {
                    ((CashFragment) shown()).refreshUI(bindState);
                }
            }
        });
    }

    /**
     * Binds or unbinds (what 8) a withdrawal account, then reloads the bind state.
     */
    public void bind(ArrayMap<String, String> params, final int what) {
        // The dialog stays up until the answer comes, success or not.
        showLoadingDialog(true);
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                cancelLoadingDialog();
                if (jsonObject.getBooleanValue("result")) {
                    // what is 8 for an unbind and 7 from bindAccount; either way, a success
                    // reloads the bind state so the page shows it.
                    ToastUtils.showToast(what == 8 ? "已删除绑定" : "绑定成功");
                    findBind();
                } else {
                    showMessage(jsonObject);
                }
            }
        });
    }

    /**
     * type is "weChat" or "aliPay", as the server names them.
     */
    private void bindAccount(final String type) {
        final EditText accountEdit = new EditText(this);
        accountEdit.setSingleLine(true);
        accountEdit.setHint(TextUtils.equals(type, "weChat") ? "请输入微信号" : "请输入支付宝帐号");
        new AlertDialog.Builder(this)
                .setTitle(TextUtils.equals(type, "weChat") ? "绑定微信帐号" : "绑定支付宝帐号")
                .setView(accountEdit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String account = accountEdit.getText().toString().trim();
                        // Trimmed empty input shows the toast and sends nothing; the dialog still
                        // closes, because AlertDialog buttons dismiss it.
                        if (TextUtils.isEmpty(account)) {
                            ToastUtils.showToast("帐号不能为空");
                            return;
                        }
                        ArrayMap<String, String> params = SmartApplication.params;
                        params.put("methodName", "/accountBindRest/bind");
                        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                        params.put("type", type);
                        params.put("account", account);
                        // 7 marks a bind, so the success toast reads as bound.
                        bind(params, 7);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Tops the balance up through WeChat or Alipay ("wechat" or "alipay").
     */
    public void charge(final String channel) {
        // WeChat needs both the registered API object and the installed app before the amount is
        // asked for; Alipay has no such check.
        if (TextUtils.equals(channel, "wechat") && (SmartApplication.api == null || !SmartApplication.api.isWXAppInstalled())) {
            ToastUtils.showToast("请先安装微信");
            return;
        }
        final EditText moneyEdit = new EditText(this);
        moneyEdit.setSingleLine(true);
        // The keyboard allows only digits and a decimal point; parseMoney still rejects zero and
        // more than two decimals.
        moneyEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        moneyEdit.setHint("请输入充值金额");
        new AlertDialog.Builder(this)
                .setTitle(TextUtils.equals(channel, "alipay") ? "支付宝充值" : "微信充值")
                .setView(moneyEdit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BigDecimal money = parseMoney(moneyEdit.getText().toString());
                        if (money == null) {
                            ToastUtils.showToast("请输入正确的金额");
                            return;
                        }
                        recharge(channel, money);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Creates the top-up order on the server and hands its number to the payment SDK.
     */
    private void recharge(final String channel, BigDecimal money) {
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "/business/memberAccountRest/recharge");
        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        params.put("money", money.toPlainString());
        params.put("payType", channel);
        showLoadingDialog(true);
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (!jsonObject.getBooleanValue("result")) {
                    cancelLoadingDialog();
                    showMessage(jsonObject);
                    return;
                }
                Object content = jsonObject.get("content");
                // content is either an object holding orderNo or the order number itself as a
                // string.
                String orderNo = content instanceof JSONObject ? ((JSONObject) content).getString("orderNo") : jsonObject.getString("content");
                if (TextUtils.isEmpty(orderNo)) {
                    cancelLoadingDialog();
                    ToastUtils.showToast("充值失败");
                    return;
                }
                // The outcome comes back through payReceiver.
                if (TextUtils.equals(channel, "alipay")) {
                    // On this path the loading dialog is left open.
                    CommonUtils.getPayExtraZFB(orderNo);
                } else {
                    CommonUtils.getPayExtra(orderNo);
                }
            }
        });
    }

    /**
     * Withdraws to a bound account ("wechat" or "alipay"): asks for the amount next.
     */
    public void toCash(String channel) {
        // Saved in onSaveInstanceState and read by withdraw for the account type.
        cashChannel = channel;
        // The page is added to the back stack, so Back returns to the account page.
        fragmentManager.beginTransaction().replace(android.R.id.content, new WithdrawalsFragment())
                .addToBackStack(null).commitAllowingStateLoss();
    }

    private void withdraw() {
        // Submit does nothing unless the amount page is on screen.
        if (!(shown() instanceof WithdrawalsFragment)) {
            return;
        }
        String text = ((WithdrawalsFragment) shown()).number_edit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showToast("请输入提现金额");
            return;
        }
        BigDecimal money = parseMoney(text);
        if (money == null) {
            ToastUtils.showToast("请输入正确的金额");
            return;
        }
        // The amount is checked against the balance text the wallet passed in; a balance that did
        // not parse counts as 0 and refuses any amount.
        if (money.compareTo(getBalance()) > 0) {
            ToastUtils.showToast("余额不足");
            return;
        }
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "/business/memberAccountRest/withdraw");
        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        params.put("money", money.toPlainString());
        // "alipay" maps to the server's "aliPay"; any other value, null included, maps to
        // "weChat".
        params.put("type", TextUtils.equals(cashChannel, "alipay") ? "aliPay" : "weChat");
        // A missing password is sent as an empty string.
        params.put("password", TextUtils.isEmpty(getIntent().getStringExtra("password")) ? "" : getIntent().getStringExtra("password"));
        showLoadingDialog(false);
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                cancelLoadingDialog();
                if (jsonObject.getBooleanValue("result")) {
                    ToastUtils.showToast("提现申请已提交");
                    finish();
                } else {
                    showMessage(jsonObject);
                }
            }
        });
    }

    /**
     * A positive amount with at most two decimals, else null.
     */
    private BigDecimal parseMoney(String text) {
        try {
            BigDecimal money = new BigDecimal(text.trim());
            // For example, "12.5" and "12.50" pass, while "0", "-3" and "1.005" fail; "1E+2"
            // parses with scale -2 and passes as 100.
            if (money.signum() <= 0 || money.scale() > 2) {
                return null;
            }
            return money;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The balance passed by MyWalletActivity; 0 when it is not a number.
     */
    private BigDecimal getBalance() {
        try {
            // A missing extra throws NullPointerException on trim and also lands in the catch.
            return new BigDecimal(getIntent().getStringExtra("balance").trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private void showMessage(JSONObject jsonObject) {
        // The server's text comes from "msg" when that key exists, else from "message"; nothing is
        // shown when neither holds text.
        String msg = jsonObject.containsKey("msg") ? jsonObject.getString("msg") : jsonObject.getString("message");
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showToast(msg);
        }
    }
}
