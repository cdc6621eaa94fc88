/*
 * Drives the login side through its screens under Robolectric, with the stub server held by
 * AppTest as the backend. Each test builds LoginMainActivity or RegisterActivity and acts on its
 * views. It then checks what a user would meet: the visible fragment, the latest toast, the next
 * started activity, and finally what the login stored in UserPrefs. Checks that need a server
 * reply wait on a condition. Checks of local input validation read the latest toast right after
 * the click.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.velteza.smartlife.user.service.NimLoginService;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.ui.RegisterActivity;
import com.velteza.smartlife.user.ui.fragment.LoginByPassFragment;
import com.velteza.smartlife.user.ui.fragment.UserAgreementFragment;
import com.velteza.smartlife.user.ui.fragment.WelcomeFragment;
import com.velteza.smartlife.user.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** Jobs of the login side: start, password login, SMS reset, registration, agreement. */
public class StartJobsTest extends AppTest {

    @Test
    public void startSignedOutShowsWelcomeWithKickoutDialog() {
        // The "kickout" extra makes the start screen raise a dialog; signed out, the welcome
        // fragment must still be the one shown.
        Activity a = Robolectric.buildActivity(LoginMainActivity.class, launcher().putExtra("kickout", true)).setup().get();
        assertNotNull(visible(a, WelcomeFragment.class));
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Only the start of the message is compared, so the dialog may add more text after it.
        assertTrue(msg.getText().toString().startsWith("你的账号被移动端踢出下线"));
    }

    @Test
    public void startSignedInGoesHome() throws Exception {
        // With a stored sign-in the start screen adds no fragment at all: it starts HomeActivity
        // and NimLoginService, then finishes itself.
        signIn("13800000001", "123456");
        LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class, launcher()).setup().get();
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
        started(a, HomeActivity.class);
        assertEquals(NimLoginService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void passwordLogin() throws Exception {
        LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class, launcher()).setup().get();
        click(a, R.id.login_button);
        assertNotNull(visible(a, LoginByPassFragment.class));
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, the no-network toast comes first even though both fields are
        // still empty; the saved NetworkInfo is put back so the later clicks reach the input
        // checks.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, R.id.login_btn);
        assertEquals("无网络哦", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(connected);
        // Each click exposes one check in order: ten digits fail the phone-number check, then
        // eleven digits pass and the empty password is caught.
        type(a, R.id.input, "1380000000");
        click(a, R.id.login_btn);
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.input, "13800000001");
        click(a, R.id.login_btn);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // A wrong password is only rejected by the server, so its toast is awaited rather than
        // read at once.
        type(a, R.id.input_password, "654321");
        click(a, R.id.login_btn);
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.input_password, "123456");
        click(a, R.id.login_btn);
        started(a, HomeActivity.class);
        // A successful login stores the marker string "isLogin" and the account id the stub server
        // gives this phone number.
        assertEquals("isLogin", UserPrefs.getInstance().get("isLogin"));
        assertEquals("m2001", UserPrefs.getInstance().get("accid"));
    }

    @Test
    public void resetPasswordBySmsWithCountdown() throws Exception {
        LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class, launcher()).setup().get();
        click(a, R.id.login_button);
        // Switches from the password login to the verification-code flow; pressing next before any
        // code was requested must be refused.
        click(a, R.id.go_yanzheng);
        type(a, R.id.input, "13800000002");
        click(a, R.id.next_btn);
        assertEquals("没有获取验证码,请获取验证码", ShadowToast.getTextOfLatestToast());
        click(a, R.id.getCode);
        // The code button is taken from the activity's fragment field so its countdown text can be
        // read after the clock moves.
        TextView getCode = a.login_by_yanzheng_fragment.getCode;
        waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(getCode.isEnabled());
        // Advancing the main looper by 30 seconds runs the countdown; the pattern accepts two
        // neighbouring values, so one tick of rounding does not fail the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("(89|90)秒"));
        // The code typed is the one the stub server recorded for this phone under "retrieve";
        // registration reads it under "register".
        type(a, R.id.input_password, server.lastCaptcha("13800000002", "retrieve"));
        click(a, R.id.next_btn);
        waitFor(() -> a.setNewPasswordFragment != null && a.setNewPasswordFragment.isVisible());
        // Once the new-password fragment shows, the code button is back on its idle label, so the
        // countdown no longer shows.
        assertEquals("获取验证码", getCode.getText().toString());
        // Five characters fail the six-character minimum locally; six pass, and the reset then
        // logs in and lands on HomeActivity with the second test account.
        a.setNewPasswordFragment.input.setText("abc12");
        a.setNewPasswordFragment.input_password.setText("abc12");
        click(a, R.id.next_btn);
        assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());
        a.setNewPasswordFragment.input.setText("abc123");
        a.setNewPasswordFragment.input_password.setText("abc123");
        click(a, R.id.next_btn);
        started(a, HomeActivity.class);
        assertEquals("m2002", UserPrefs.getInstance().get("accid"));
    }

    @Test
    public void registerThenHome() throws Exception {
        // The controller is kept so the activity can be destroyed when the test ends.
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity a = c.get();
        type(a, R.id.input, "13900000009");
        click(a, R.id.getCode);
        waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.input_password, server.lastCaptcha("13900000009", "register"));
        click(a, R.id.next_btn);
        // Verifying the code brings up the profile step, which is detected by its submit button
        // becoming shown.
        waitFor(() -> a.findViewById(R.id.cint_btn) != null && a.findViewById(R.id.cint_btn).isShown());
        // Avatar: gallery pick (222), the crop screen's output (1010), upload.
        click(a, R.id.user_touxiang);
        // The avatar opens a popup window outside the activity's view tree, so its gallery entry
        // is found through the latest popup and clicked directly.
        shadowOf(SmartApplication.application).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        // A real 40x40 PNG is written so the gallery result points at an image file that can be
        // decoded.
        File picked = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the gallery request with the file's Uri makes the activity start its crop
        // request next.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        // No crop screen runs here, so the test writes the picked image to the crop intent's
        // "output" Uri itself before reporting success.
        Files.copy(picked.toPath(), new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The upload goes to the stub server, so its success toast is awaited before the profile
        // is filled in.
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.et_nicheng, "小新");
        // Same five-versus-six character rule as the reset flow, with this screen's own message.
        type(a, R.id.et_password, "abc12");
        click(a, R.id.cint_btn);
        assertEquals("密码不能少于六位,请重新设置", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_password, "abc123");
        click(a, R.id.cint_btn);
        started(a, HomeActivity.class);
        assertEquals("isLogin", UserPrefs.getInstance().get("isLogin"));
        assertEquals("小新", UserPrefs.getInstance().get("nickName"));
        // A new account starts with familySize "0", and its head image URL points into the stub
        // server's files path.
        assertEquals("0", UserPrefs.getInstance().get("familySize"));
        assertTrue(UserPrefs.getInstance().get("headImage").startsWith(server.baseUrl() + "files/"));
        c.destroy();
    }

    @Test
    public void agreementBackClearsPrefs() throws Exception {
        // A stored account id makes it visible whether leaving the agreement wipes the prefs.
        UserPrefs.getInstance().put("accid", "m2001");
        LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class, launcher()).setup().get();
        click(a, R.id.rule_lv);
        UserAgreementFragment f = (UserAgreementFragment) visible(a, UserAgreementFragment.class);
        // The length check only shows that the agreement text loaded, without tying the test to
        // its wording.
        assertTrue(((TextView) f.getView().findViewById(R.id.tv_content)).getText().length() > 100);
        click(a, R.id.back);
        assertNotNull(visible(a, WelcomeFragment.class));
        // After back, the stored account id reads as an empty string.
        assertEquals("", UserPrefs.getInstance().get("accid"));
    }
}
