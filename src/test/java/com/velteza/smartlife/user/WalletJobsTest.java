/*
 * Exercises the wallet screens and the map, with the stub server as the backend. The helpers cover
 * shared steps: balance reads member 2001's balance straight from the server, password types into
 * the pay-password dialog once it shows, answer fills and confirms the latest AlertDialog, and
 * shown returns the fragment ChargeActivity holds in its content area. Most tests sign in, start a
 * screen and act on its views. They then check a toast or the server's own state, so an effect is
 * verified where it lands.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.velteza.smartlife.user.bean.LocationInfo;
import com.velteza.smartlife.user.dialog.PayPasswordDialog;
import com.velteza.smartlife.user.ui.BillActivity;
import com.velteza.smartlife.user.ui.ChargeActivity;
import com.velteza.smartlife.user.ui.MapActivity;
import com.velteza.smartlife.user.ui.MyWalletActivity;
import com.velteza.smartlife.user.ui.fragment.CashFragment;
import com.velteza.smartlife.user.ui.fragment.PaymentChooseFragment;
import com.velteza.smartlife.user.ui.fragment.WithdrawalsFragment;
import com.velteza.smartlife.user.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs of the wallet (balance, top-up, withdraw, pay password, accounts, bills) and the map. */
public class WalletJobsTest extends AppTest {

    private static String balance() throws Exception {
        // Reads the balance from the server's content field, e.g. "200.00", independent of what
        // any screen shows.
        return post("/business/memberAccountRest/getFamilyMemberBalance", "familyMemberId", "2001").getString("content");
    }

    /** Types a password into the pay-password dialog once it shows. */
    private static void password(String text) throws Exception {
        // Waiting on the latest dialog lets two calls in a row type the first entry and then the
        // confirmation into the dialog as it moves between steps.
        waitWithClock(() -> ShadowDialog.getLatestDialog() instanceof PayPasswordDialog && ShadowDialog.getLatestDialog().isShowing());
        ((PayPasswordDialog) ShadowDialog.getLatestDialog()).passwordView.inputView.setText(text);
    }

    /** Answers the latest dialog: its text field (if text) and its positive button. */
    private static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) {
            // A null text means only the positive button is pressed, as for the unbind
            // confirmation.
            editText(d.getWindow().getDecorView()).setText(text);
        }
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's follow-up work and the dismissal before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first and returns the first EditText in child order, or null if the tree has
     * none; answer relies on one existing whenever it is given text.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static Fragment shown(Activity a) {
        // Only works on ChargeActivity, which places its steps in android.R.id.content.
        return ((ChargeActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void withdrawAfterThePayPasswordToABoundAccount() throws Exception {
        signIn("13800000001", "123456");
        // The WeChat account is bound on the server beforehand so the withdrawal list shows a
        // bound account.
        post("/accountBindRest/bind", "familyMemberId", "2001", "type", "weChat", "account", "wx2001");
        final MyWalletActivity w = start(MyWalletActivity.class, new Intent());
        final TextView shownBalance = w.findViewById(R.id.tv_balance);
        // Member 2001 starts with 200.00, shown once the wallet's request returns.
        waitFor(() -> "200.00".equals(shownBalance.getText().toString()));
        w.findViewById(R.id.prl_left).performClick();
        password("123456");
        // The entered pay password is passed on to the cash screen as the "password" extra.
        Intent cash = started(w, ChargeActivity.class);
        assertEquals("123456", cash.getStringExtra("password"));
        ChargeActivity c = start(ChargeActivity.class, cash);
        final CashFragment accounts = (CashFragment) shown(c);
        // The account row reports its bound state only after the bind lookup returns.
        waitWithClock(() -> "已绑定".equals(((TextView) accounts.getView().findViewById(R.id.text2)).getText().toString()));
        accounts.getView().findViewById(R.id.relativeLayout1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WithdrawalsFragment amount = (WithdrawalsFragment) shown(c);
        amount.number_edit.setText("50");
        amount.getView().findViewById(R.id.submit).performClick();
        // Withdrawing 50 from 200.00 must leave 150.00 on the server, read through balance rather
        // than the screen.
        waitFor(() -> "150.00".equals(balance()));
    }

    @Test
    public void payPasswordIsSetTwiceThenChecked() throws Exception {
        signIn("13800000002", "123456");
        MyWalletActivity w = start(MyWalletActivity.class, new Intent());
        w.findViewById(R.id.prl_right).performClick();
        // The first entry and its confirmation differ, so the mismatch toast shows; the next
        // matching pair sets the password.
        password("111111");
        password("222222");
        assertEquals("两次密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        password("111111");
        password("111111");
        waitFor(() -> "支付密码设置成功".equals(ShadowToast.getTextOfLatestToast()));
        ((PayPasswordDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_iKnow).performClick();
        w.findViewById(R.id.prl_right).performClick();
        // A wrong entry is rejected by the server, then the set password is accepted.
        password("000000");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        password("111111");
        waitFor(() -> "验证成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payPasswordNotShownAsSetWhenTheRequestFails() throws Exception {
        signIn("13800000002", "123456");
        MyWalletActivity w = start(MyWalletActivity.class, new Intent());
        w.findViewById(R.id.prl_right).performClick();
        password("111111");
        // Stopping the server between the first entry and the confirmation makes the set request
        // fail.
        StubServer.stop(); // the network drops before the password is sent
        password("111111");
        final PayPasswordDialog d = (PayPasswordDialog) ShadowDialog.getLatestDialog();
        // After the failure, the dialog returns to its set-password prompt with the input visible,
        // instead of showing success.
        waitWithClock(() -> "设置您的支付密码".equals(d.set_main_dec.getText().toString()));
        assertEquals(View.VISIBLE, d.passwordView.getVisibility());
    }

    @Test
    public void topUpAsksForWeChatAndThroughAlipayStaysUnpaid() throws Exception {
        signIn("13800000001", "123456");
        MyWalletActivity w = start(MyWalletActivity.class, new Intent());
        w.findViewById(R.id.prl_middle).performClick();
        Intent charge = started(w, ChargeActivity.class);
        assertEquals("charge", charge.getStringExtra("type"));
        ChargeActivity c = start(ChargeActivity.class, charge);
        PaymentChooseFragment choose = (PaymentChooseFragment) shown(c);
        View alipay = null;
        View wechat = null;
        // The payment options are told apart by their label text among the touchable views.
        for (View v : choose.getView().getTouchables()) {
            TextView label = v.findViewById(R.id.text_one);
            if (label != null && label.getText().toString().contains("支付宝")) {
                alipay = v;
            } else if (label != null && label.getText().toString().contains("微信")) {
                wechat = v;
            }
        }
        // WeChat is not installed
        wechat.performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        alipay.performClick();
        // Alipay asks for an amount in a dialog; the payment cannot complete here, so a failure
        // toast follows and the balance stays 200.00.
        answer("30");
        waitFor(() -> "充值失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("200.00", balance());
    }

    @Test
    public void withdrawalAccountsBindAndUnbind() throws Exception {
        signIn("13800000001", "123456");
        // The extras match the ones a withdrawal start carries: type "cash" and the current
        // balance.
        ChargeActivity c = start(ChargeActivity.class, new Intent().putExtra("type", "cash").putExtra("balance", "200.00"));
        final CashFragment accounts = (CashFragment) shown(c);
        final TextView state = accounts.getView().findViewById(R.id.text4);
        // Starts from the state with no Alipay account added.
        waitWithClock(() -> "未添加支付宝帐号".equals(state.getText().toString()));
        accounts.getView().findViewById(R.id.add).performClick();
        // The add button opens a dialog that takes the account, and the row turns to bound once
        // the server accepts it.
        answer("ali2001@example.com");
        waitWithClock(() -> "已绑定".equals(state.getText().toString()));
        // A long click on the second account row asks for confirmation, answered without text,
        // which unbinds it.
        accounts.getView().findViewById(R.id.relativeLayout2).performLongClick();
        answer(null);
        waitWithClock(() -> "未添加支付宝帐号".equals(state.getText().toString()));
        // The server itself must report no Alipay binding after the unbind.
        assertTrue(!post("/accountBindRest/findBind", "familyMemberId", "2001").getJSONObject("content").getBooleanValue("isBindAliPay"));
    }

    @Test
    public void billsOfTheChosenMonth() throws Exception {
        signIn("13800000001", "123456");
        // An order for three of product 5201 is created and paid 6.00 from the account fund, so
        // this month's bill total shows -6.00.
        JSONObject o = post("business/shopOrderRest/createOrder", "familyMemberId", "2001", "shopId", "5101",
                "products", "[{\"shopProductId\":\"5201\",\"shopProductSum\":\"3\"}]").getJSONObject("content");
        post("payByAccountFund", "memberId", "2001", "password", "123456", "no", o.getString("orderNo"), "pay", "6.00");
        final BillActivity b = start(BillActivity.class, new Intent());
        final RecyclerView list = b.findViewById(R.id.list_item);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals("-6.00", ((TextView) b.findViewById(R.id.amount)).getText().toString());
        b.findViewById(R.id.sp_month).performClick();
        PopupWindow months = shadowOf(SmartApplication.application).getLatestPopupWindow();
        // Month entries are tagged with the values from getLast12Months; index 1 picks a month
        // other than the first, where no bills exist and the total is 0.00.
        months.getContentView().findViewWithTag(CommonUtils.getLast12Months()[1]).performClick();
        waitFor(() -> b.findViewById(R.id.noMessage).getVisibility() == View.VISIBLE);
        assertEquals("0.00", ((TextView) b.findViewById(R.id.amount)).getText().toString());
        // with the network down a refresh fails and its spinner stops
        stubserver.StubServer.stop();
        // The refresh is called directly, without a swipe gesture.
        b.onRefresh();
        waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) b.findViewById(R.id.refresh_layout)).isRefreshing());
    }

    @Test
    public void mapSendsMyLocation() throws Exception {
        signIn("13800000001", "123456");
        final MapActivity m = start(MapActivity.class, new Intent());
        m.findViewById(R.id.chatlist_right).performClick();
        // The send button stores the current location as the result, here latitude 39.9087 with
        // its street address.
        Intent result = shadowOf(m).getResultIntent();
        LocationInfo where = result.getParcelableExtra("data");
        assertEquals(39.9087, where.getLatitude(), 0.0001);
        assertEquals("北京市东城区东长安街", where.getAddress());
        // In receive mode the screen shows the passed point instead of sending one; the zoom
        // arrives as the string "16.0".
        MapActivity seen = start(MapActivity.class, new Intent().putExtra("receive", true).putExtra("latitude", 30.5)
                .putExtra("longitude", 114.3).putExtra("zoom", "16.0"));
        BaiduMap map = ((MapView) seen.findViewById(R.id.mapView)).getMap();
        assertEquals(1, map.overlays.size());
        // The map must hold a single overlay and a zoom of 16 read from that extra.
        assertEquals(16f, map.getMapStatus().zoom, 0.01f);
    }
}
