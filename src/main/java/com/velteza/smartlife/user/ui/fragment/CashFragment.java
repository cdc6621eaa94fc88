/*
 * Shows WeChat and Alipay account rows for a ChargeActivity host and is used for both charging and
 * withdrawing, chosen by the "type" argument. onAttach caches the host, a dialog builder and
 * payType. onViewCreated wires both rows and calls the host's findBind. The public refreshUI sets
 * each row's bound state. The state lives in view visibility: a visible text1 means WeChat is
 * unbound, and a visible add means Alipay is unbound. A tap on an unbound row starts binding
 * through the host listener. A tap on a bound row charges or withdraws. A long press on a bound
 * row offers to unbind.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.ChargeActivity;
import com.velteza.smartlife.user.utils.UserPrefs;

public class CashFragment extends Fragment {

    /**
     * Built once in onAttach and reused for every long press; each press sets the title, message
     * and buttons again, which replaces the previous positive listener.
     */
    private AlertDialog.Builder dialogBuilder;
    public RelativeLayout relativeLayout1;
    public RelativeLayout relativeLayout2;
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public TextView text5;
    public TextView add;
    ChargeActivity chargeActivity;
    /**
     * Stays null when the fragment has no arguments, and the click handler then treats the row tap
     * as a withdrawal.
     */
    String payType;
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // Returning true consumes the long press on an unbound row without a dialog, so the
            // row's click listener does not fire for that gesture.
            if ((v.getId() == R.id.relativeLayout1 && text1.getVisibility() == View.VISIBLE) || (v.getId() == R.id.relativeLayout2 && add.getVisibility() == View.VISIBLE)) {
                return true;
            }
            dialogBuilder.setTitle("提示");
            dialogBuilder.setMessage("确定删除？");
            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This is the shared SmartApplication.params map itself, so the keys put here
                    // stay in it alongside any left by earlier requests.
                    ArrayMap<String, String> par = SmartApplication.params;
                    par.put("methodName", "/accountBindRest/unbind");
                    par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                    String type;
                    // v is the long-pressed row; relativeLayout1 means WeChat and any other row
                    // means Alipay.
                    if (v.getId() == R.id.relativeLayout1) {
                        type = "weChat";
                    } else {
                        type = "aliPay";
                    }
                    par.put("type", type);
                    chargeActivity.bind(par, 8);
                }
            });
            dialogBuilder.setNegativeButton("取消", null);
            dialogBuilder.show();
            return true;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Two separate checks rather than else-if; the ids differ, so at most one matches a
            // given view.
            if (v.getId() == R.id.relativeLayout1) {
                if (text1.getVisibility() == View.VISIBLE) {
                    // An unbound row forwards the tap to text1, which onViewCreated wired to the
                    // host's onClickListener, so the host handles binding.
                    text1.performClick();
                } else {
                    // TextUtils.equals accepts a null payType, so a fragment without arguments
                    // goes to toCash.
                    if (TextUtils.equals(payType, "charge")) {
                        chargeActivity.charge("wechat");
                    } else {
                        chargeActivity.toCash("wechat");
                    }
                }
            }
            if (v.getId() == R.id.relativeLayout2) {
                if (add.getVisibility() == View.VISIBLE) {
                    add.performClick();
                } else {
                    if (TextUtils.equals(payType, "charge")) {
                        chargeActivity.charge("alipay");
                    } else {
                        chargeActivity.toCash("alipay");
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cash_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clickListener = null;
    }

    /**
     * Call only after onViewCreated, because it writes to the views. Both isBindAliPay and
     * isBindWeChat must be present, since fastjson's getBoolean returns a Boolean that is unboxed
     * here.
     */
    public void refreshUI(JSONObject jsonObject) {
        if (jsonObject.getBoolean("isBindAliPay")) {
            // Hiding add marks Alipay as bound, which the click and long-click handlers read. For
            // example, isBindAliPay true hides add, so a long press on relativeLayout2 opens the
            // unbind dialog.
            add.setVisibility(View.GONE);
            text4.setText("已绑定");
            text5.setText("长按删除绑定");
        } else {
            text4.setText("未添加支付宝帐号");
            text5.setText("点击添加支付宝帐号");
            add.setVisibility(View.VISIBLE);
        }

        if (jsonObject.getBoolean("isBindWeChat")) {
            // Hiding text1 marks WeChat as bound in the same way.
            text1.setVisibility(View.GONE);
            text2.setText("已绑定");
            text3.setText("长按删除绑定");
        } else {
            text2.setText("未绑定微信");
            text1.setVisibility(View.VISIBLE);
            text3.setText("点击授权绑定微信帐号");
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View rootView = view;
        rootView.findViewById(R.id.back).setOnClickListener(chargeActivity.onClickListener);
        relativeLayout1 = rootView.findViewById(R.id.relativeLayout1);
        relativeLayout2 = rootView.findViewById(R.id.relativeLayout2);
        // Listeners are attached before the text views are looked up; they read those views only
        // on user events, after this method has finished.
        relativeLayout1.setOnLongClickListener(longClickListener);
        relativeLayout1.setOnClickListener(clickListener);
        relativeLayout2.setOnLongClickListener(longClickListener);
        relativeLayout2.setOnClickListener(clickListener);
        text4 = rootView.findViewById(R.id.text4);
        text5 = rootView.findViewById(R.id.text5);
        text2 = rootView.findViewById(R.id.text2);
        text3 = rootView.findViewById(R.id.text3);
        add = rootView.findViewById(R.id.add);
        text1 = rootView.findViewById(R.id.text1);
        text1.setOnClickListener(chargeActivity.onClickListener);
        add.setOnClickListener(chargeActivity.onClickListener);
        // Asks the host for the current binding state; until refreshUI runs, the rows show the
        // layout's defaults.
        chargeActivity.findBind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to ChargeActivity, and the dialog builder uses that activity
        // as its context.
        chargeActivity = (ChargeActivity) context;
        dialogBuilder = new AlertDialog.Builder(chargeActivity);

        // Arguments are optional here, unlike FamilyChooseFragment, which reads them without a
        // check.
        if (getArguments() != null) {
            payType = getArguments().getString("type");
        }
    }
}
