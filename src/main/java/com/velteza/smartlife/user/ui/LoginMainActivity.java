/*
 * Runs the login screen, where a welcome page, password login, SMS-code login, a new-password page
 * and a user agreement page are all fragments added to android.R.id.content and swapped with
 * hide/show transactions. One shared click listener handles every button and picks its action by
 * view id. Each server call puts its fields into SmartApplication.params and sends the map through
 * HttpClient.http. A successful login saves the response and opens HomeActivity after a short
 * delay. onCreate must run first, because it creates the welcome, password and scan-result
 * fragments that the listener and onBackPressed use.
 */
package com.velteza.smartlife.user.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ninegrid.NineGridImageLoader;
import com.velteza.smartlife.user.ninegrid.NineGridView;
import com.velteza.smartlife.user.scancode.QrScanHelper;
import com.velteza.smartlife.user.service.NimLoginService;
import com.velteza.smartlife.user.ui.fragment.EnsureInfoFragment;
import com.velteza.smartlife.user.ui.fragment.LoginByCodeFragment;
import com.velteza.smartlife.user.ui.fragment.LoginByPassFragment;
import com.velteza.smartlife.user.ui.fragment.SetNewPasswordFragment;
import com.velteza.smartlife.user.ui.fragment.UserAgreementFragment;
import com.velteza.smartlife.user.ui.fragment.WelcomeFragment;
import com.velteza.smartlife.user.utils.CacheManager;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.SmsCodeCountDownTimer;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.taobao.sophix.SophixManager;

import rx.functions.Action1;

public class LoginMainActivity extends BaseActivity {
    /**
     * Created lazily the first time the go_yanzheng button is clicked, then reused, so every later
     * visit keeps the same instance and its input fields.
     */
    public LoginByCodeFragment login_by_yanzheng_fragment;
    private WelcomeFragment mainLoginFragment;
    private LoginByPassFragment passwordLoginFragment;
    private EnsureInfoFragment scanResultFragment;
    /**
     * Holds the last captcha passed to Verification; nothing in this class reads it back.
     */
    public String capture;
    /**
     * Raw text from the last QR scan with result code 2, kept after onActivityResult returns.
     */
    public String res;
    private UserAgreementFragment ruleFragment;
    /**
     * One SMS countdown that is created on the first successful send and started again on later
     * sends; onFinish is called whenever the code flow is left or the phone number changes.
     */
    private SmsCodeCountDownTimer countDownTimer;
    /**
     * Phone number of the last sendCaptcha request; next_btn compares the current input to it, so
     * a code sent to one number is not checked against another.
     */
    private String lastRequestPhone = "";
    public SetNewPasswordFragment setNewPasswordFragment;
    /**
     * Shared by all login fragments as their click handler; onDestroy sets it to null, so
     * fragments must not use it after the activity is destroyed.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back from the header wipes the cache and stored user data before going back,
                // unlike text_cancel, which only clears the visible inputs.
                case R.id.back:
                    CacheManager.get(LoginMainActivity.this).clear();
                    UserPrefs.clearData();
                    onBackPressed();
                    break;
                // Clears the inputs of whichever login fragment is visible, then defers to
                // onBackPressed for the fragment switch, so the password page can be hidden here
                // and again there.
                case R.id.text_cancel:
                    if (passwordLoginFragment != null && passwordLoginFragment.isVisible()) {
                        passwordLoginFragment.input_phone.setText("");
                        passwordLoginFragment.input_password.setText("");
                        fragmentManager.beginTransaction().hide(passwordLoginFragment).show(mainLoginFragment).commitAllowingStateLoss();
                    }
                    if (login_by_yanzheng_fragment != null && login_by_yanzheng_fragment.isVisible()) {

                        login_by_yanzheng_fragment.input_phone.setText("");
                        login_by_yanzheng_fragment.input_password.setText("");

                        // Ending the timer early lets the code button be used again the next time
                        // this page is shown.
                        if (countDownTimer != null) {
                            countDownTimer.onFinish();
                        }
                    }
                    if (setNewPasswordFragment != null && setNewPasswordFragment.isVisible()) {
                        setNewPasswordFragment.input.setText("");
                        setNewPasswordFragment.input_password.setText("");

                    }
                    InputMethodUtils.hideSoftInput(LoginMainActivity.this);
                    onBackPressed();

                    break;
                // Moves from password login to code login; passwordLoginFragment must already
                // exist, which onCreate guarantees unless the user was logged in.
                case R.id.go_yanzheng:
                    if (login_by_yanzheng_fragment == null) {
                        login_by_yanzheng_fragment = new LoginByCodeFragment();
                    }
                    // A fragment can be added only once, so it is shown if it is already in the
                    // manager and added otherwise; the same pattern is used for every page switch
                    // below.
                    if (login_by_yanzheng_fragment.isAdded()) {
                        fragmentManager.beginTransaction().hide(passwordLoginFragment).show(login_by_yanzheng_fragment).commitAllowingStateLoss();
                    } else if (!login_by_yanzheng_fragment.isAdded()) {
                        fragmentManager.beginTransaction().hide(passwordLoginFragment).add(android.R.id.content, login_by_yanzheng_fragment).commitAllowingStateLoss();
                    }
                    // The password page's fields are cleared so that they start empty when the
                    // user comes back to it.
                    passwordLoginFragment.input_phone.setText("");
                    passwordLoginFragment.input_password.setText("");
                    break;
                // Asks the server to text a code, but only for a non-empty number that passes
                // CommonUtils.isMobileNo; the scene value "retrieve" is sent here and again in
                // Verification.
                case R.id.getCode:
                    if (!TextUtils.isEmpty(login_by_yanzheng_fragment.input_phone.getText().toString()) && CommonUtils.isMobileNo(login_by_yanzheng_fragment.input_phone.getText().toString())) {
                        // This is the application-wide map itself, not a copy, so keys put by
                        // earlier requests stay in it unless they are overwritten here.
                        ArrayMap<String, String> par = SmartApplication.params;
                        par.put("methodName", "/familyMemberRest/sendCaptcha");
                        par.put("mobile", login_by_yanzheng_fragment.input_phone.getText().toString());
                        par.put("scene", "retrieve");
                        // Saved before the reply arrives, so a failed send still updates the
                        // number that next_btn compares against.
                        lastRequestPhone = login_by_yanzheng_fragment.input_phone.getText().toString();
                        HttpClient.http(par, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject response) {
                                if (response.getBoolean("result")) {
                                    ToastUtils.showToast("发送成功");
                                    login_by_yanzheng_fragment.getCode.setEnabled(false);
                                    if (countDownTimer == null) {
                                        // 120000 ms total with 1000 ms ticks gives 120 one-second
                                        // steps, and the button is disabled for that period.
                                        countDownTimer = new SmsCodeCountDownTimer(120000, 1000, login_by_yanzheng_fragment.getCode);
                                    }
                                    countDownTimer.start();
                                } else {
                                    ToastUtils.showToast(response.getString("msg"));
                                }
                            }
                        });
                    } else {
                        ToastUtils.showToast("请填写正确的手机号码");
                        // Closes any loading dialog, since no request was made.
                        cancelLoadingDialog();
                    }
                    break;
                // Checks, in order, the network, an 11-digit number, that a code was requested,
                // that the number matches the one the code went to, and a non-empty code, stopping
                // at the first failure before the code is sent to the server.
                case R.id.next_btn:
                    if (!CommonUtils.isConnected()) {
                        ToastUtils.showToast("无网络哦");
                        break;
                    }
                    String phoneNumber = login_by_yanzheng_fragment.input_phone.getText().toString();
                    // Only the length is checked here, not isMobileNo, so any 11 characters pass
                    // to the next step.
                    if (TextUtils.isEmpty(phoneNumber) || 11 != phoneNumber.length()) {
                        ToastUtils.showToast("请填写正确的手机号码");
                        break;
                    }

                    // While the code button still shows this literal label, the click is refused
                    // as if no code had been requested.
                    if (TextUtils.equals("获取验证码", login_by_yanzheng_fragment.getCode.getText().toString())) {
                        ToastUtils.showToast("没有获取验证码,请获取验证码");
                        break;
                    } else {
                        // Example: a code is sent to one number and the user then edits the field,
                        // so the numbers differ; the timer is ended and the user must request a
                        // new code.
                        if (!TextUtils.equals(lastRequestPhone, login_by_yanzheng_fragment.input_phone.getText().toString())) {
                            ToastUtils.showToast("已换号，请重新获取验证码");
                            countDownTimer.onFinish();
                            break;
                        }

                        if (TextUtils.isEmpty(login_by_yanzheng_fragment.input_password.getText().toString().trim())) {
                            ToastUtils.showToast("请填写验证码");
                            break;
                        } else {
                            Verification(login_by_yanzheng_fragment.input_password.getText().toString());
                        }
                    }

                    break;
                // Opens the password page from the welcome page.
                case R.id.login_button:

                    if (passwordLoginFragment.isAdded()) {
                        fragmentManager.beginTransaction().hide(mainLoginFragment).show(passwordLoginFragment).commitAllowingStateLoss();
                    } else if (!passwordLoginFragment.isAdded()) {
                        fragmentManager.beginTransaction().hide(mainLoginFragment).add(android.R.id.content, passwordLoginFragment).commitAllowingStateLoss();
                    }
                    break;
                // Validates the number with isMobileNo and then the password before login(true);
                // each failure closes the loading dialog and shows a toast.
                case R.id.login_btn:
                    if (!CommonUtils.isConnected()) {
                        ToastUtils.showToast("无网络哦");
                        cancelLoadingDialog();
                        break;
                    }
                    if (TextUtils.isEmpty(passwordLoginFragment.input_phone.getText().toString()) || !CommonUtils.isMobileNo(passwordLoginFragment.input_phone.getText().toString())) {
                        ToastUtils.showToast("请填写正确的手机号码");
                        cancelLoadingDialog();
                    } else if (TextUtils.isEmpty(passwordLoginFragment.input_password.getText().toString())) {
                        ToastUtils.showToast("请输入密码");
                        cancelLoadingDialog();
                    } else {
                        // Login goes ahead only when CommonUtils.stringPass returns a string equal
                        // to the typed password; any other result is reported as a wrong password
                        // without a request.
                        if (!TextUtils.equals(passwordLoginFragment.input_password.getText().toString(), CommonUtils.stringPass(passwordLoginFragment.input_password.getText().toString()))) {
                            ToastUtils.showToast("登录失败!密码错误");
                            cancelLoadingDialog();
                        } else {
                            InputMethodUtils.hideSoftInput(v);
                            // login(true) reads from passwordLoginFragment, so it is only called
                            // while that page is showing.
                            if (passwordLoginFragment != null && passwordLoginFragment.isVisible()) {
                                login(true);
                            }
                        }

                    }

                    break;
                case R.id.register_button:
                    // Request code 200; onActivityResult acts on result code 200, not on this
                    // request code.
                    startActivityForResult(new Intent(LoginMainActivity.this, RegisterActivity.class), 200);
                    break;
                case R.id.rule_lv:
                    if (ruleFragment == null) {
                        ruleFragment = new UserAgreementFragment();
                    }
                    if (ruleFragment.isAdded()) {
                        fragmentManager.beginTransaction().hide(mainLoginFragment).show(ruleFragment).commitAllowingStateLoss();
                    } else if (!ruleFragment.isAdded()) {
                        fragmentManager.beginTransaction().hide(mainLoginFragment).add(android.R.id.content, ruleFragment).commitAllowingStateLoss();
                    }
                    break;
                case R.id.rl_addFamily:
                    // The scan window is 60% of the screen width by 34% of the screen height; for
                    // example, a 1080×1920 screen gives 648×652 pixels.
                    QrScanHelper.starScanWithQRSize(LoginMainActivity.this, (int) (ScreenUtils.getScreanWidth() * 0.6),
                            (int) (ScreenUtils.getScreanHeight() * 0.34), "扫描二维码验证身份");
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * show true sends the password page's phone and password; show false sends the code page's
     * phone with the new password from setNewPasswordFragment, so that fragment must exist when
     * false is passed.
     */
    public void login(boolean show) {
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/familyMemberRest/login");
        if (show) {
            par.put("mobile", passwordLoginFragment.input_phone.getText().toString());
            par.put("password", passwordLoginFragment.input_password.getText().toString());
        } else {
            par.put("mobile", login_by_yanzheng_fragment.input_phone.getText().toString());
            par.put("password", setNewPasswordFragment.input_password.getText().toString());
        }

        // osType is "android" followed by the SDK string, for example "android28".
        par.put("deviceType", android.os.Build.MODEL);
        par.put("osType", "android" + android.os.Build.VERSION.SDK);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                if (response.getBoolean("result")) {
                    JSONObject obj = response.getJSONObject("content");
                    // Stores the response content and the login markers before goToHome; onCreate
                    // checks the isLogin value to skip the login screen on the next start.
                    CommonUtils.saveJsontoSp(obj);//保存json到sp
                    UserPrefs.getInstance().put("family", "false");
                    NineGridView.setImageLoader(new NineGridImageLoader());
                    UserPrefs.getInstance().put("isLogin", "isLogin");
                    goToHome();
                } else {
                    ToastUtils.showToast(response.getString("msg"));
                }
            }
        });
    }


    /**
     * Checks the SMS code with the server; on success it ends the countdown and adds a new
     * SetNewPasswordFragment on top of the hidden code page.
     */
    public void Verification(final String capture) {
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/familyMemberRest/checkCaptcha");
        par.put("captcha", capture);
        par.put("mobile", login_by_yanzheng_fragment.input_phone.getText().toString());
        par.put("scene", "retrieve");
        this.capture = capture;
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("result")) {

                    countDownTimer.onFinish();
                    // A new instance is created each time and assigned inline, so the field always
                    // refers to the page that was just added; onBackPressed removes it instead of
                    // hiding it.
                    fragmentManager.beginTransaction().hide(login_by_yanzheng_fragment).add(android.R.id.content, setNewPasswordFragment = new SetNewPasswordFragment()).commitAllowingStateLoss();

                } else {
                    ToastUtils.showToast(jsonObject.getString("msg"));
                }
                // Runs on both success and failure so the loading dialog never stays open.
                cancelLoadingDialog();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 comes from the QR scan flow and 200 from RegisterActivity; any other code
        // is ignored.
        if (resultCode == 2) {
            res = QrScanHelper.scanForResult(requestCode, resultCode, data);
            // Scan text missing any of the four markers is refused with a toast; text containing
            // all of them opens the confirmation fragment. res stays set after this method returns.
            if (!(res.contains("home") && res.contains("myMobile") && res.contains("ZHSHREGISTER") && res.contains("deadline"))) {
                ToastUtils.showToast("请使用本软件的二维码哦");
            } else {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The scan-result fragment is only added, never shown, so a later valid scan
                // commits an empty transaction and relies on the fragment still being visible.
                if (!scanResultFragment.isAdded()) {
                    fragmentTransaction.add(android.R.id.content, scanResultFragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
            }

        } else if (resultCode == 200) {
            // After registering, the password page replaces the welcome page and the code page is
            // hidden too if it was ever created.
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            if (passwordLoginFragment.isAdded()) {
                beginTransaction.hide(mainLoginFragment).show(passwordLoginFragment);
            } else if (!passwordLoginFragment.isAdded()) {
                beginTransaction.hide(mainLoginFragment).add(android.R.id.content, passwordLoginFragment);
            }
            if (login_by_yanzheng_fragment != null) {
                beginTransaction.hide(login_by_yanzheng_fragment);
            }
            beginTransaction.commitAllowingStateLoss();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is ended before the reference is dropped, so it does not keep ticking against
        // the destroyed views.
        if (countDownTimer != null) {
            countDownTimer.onFinish();
        }
        countDownTimer = null;
        onClickListener = null;
    }

    @Override
    public void onBackPressed() {
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        if (passwordLoginFragment != null && passwordLoginFragment.isVisible()) {
            beginTransaction.hide(passwordLoginFragment).show(mainLoginFragment);
        } else if (mainLoginFragment.isVisible()) {
            moveTaskToBack(true);
        } else if (login_by_yanzheng_fragment != null && login_by_yanzheng_fragment.isVisible()) {
            login_by_yanzheng_fragment.input_phone.setText("");
            login_by_yanzheng_fragment.input_password.setText("");
            beginTransaction.hide(login_by_yanzheng_fragment).show(passwordLoginFragment);
            if (countDownTimer != null) {
                countDownTimer.onFinish();
            }

        } else if (setNewPasswordFragment != null && setNewPasswordFragment.isVisible()) {
            // Removing the new-password page means Verification builds a fresh one after each
            // successful check.
            beginTransaction.remove(setNewPasswordFragment).show(login_by_yanzheng_fragment);
        } else if (ruleFragment != null && ruleFragment.isVisible()) {
            // The transaction is committed even when no branch matched, which then commits an
            // empty transaction.
            beginTransaction.hide(ruleFragment).show(mainLoginFragment);
        }
        beginTransaction.commitAllowingStateLoss();
    }


    /**
     * Waits 500 ms on the main thread, then starts NimLoginService and HomeActivity, clears the
     * app's tracked activities and finishes this one.
     */
    private void goToHome() {
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(new Intent(LoginMainActivity.this, NimLoginService.class));
                Intent intent = new Intent(LoginMainActivity.this, HomeActivity.class);
                startActivity(intent);
                NineGridView.setImageLoader(new NineGridImageLoader());
                SmartApplication.application.activities.clear();
                finish();
            }
        }, 500);
    }

    /**
     * Skips the login pages when a login marker is stored; otherwise creates the fragments and
     * shows the welcome page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the chatting account to "all" with SessionTypeEnum.None on every start, before any
        // early return.
        NIMClient.getService(MsgService.class).setChattingAccount("all", SessionTypeEnum.None);
        // A launcher start that reaches an activity which is not the task root finishes at once,
        // so a second copy does not appear over the running task.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }

        // The patch query and the H5 resource setup run before the login check, so they also run
        // for users who are already logged in.
        SophixManager.getInstance().queryAndLoadNewPatch();
        H5ResourceManager.getInstance().init();
        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("isLogin"))) {
            goToHome();
        } else {
            // When the activity is started with the kickout extra, a dismissible notice explains
            // that the account was signed out elsewhere.
            if (getIntent().getBooleanExtra("kickout", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("下线通知");
                builder.setMessage("你的账号被移动端踢出下线，请注意账号信息安全");
                builder.setPositiveButton("确定", null);
                builder.setCancelable(true);
                builder.show();

            }
            // All three fragments are created here, but only the welcome page is added; the others
            // are added when first shown.
            mainLoginFragment = new WelcomeFragment();
            passwordLoginFragment = new LoginByPassFragment();
            scanResultFragment = new EnsureInfoFragment();
            if (!mainLoginFragment.isAdded()) {
                fragmentManager.beginTransaction().add(android.R.id.content, mainLoginFragment).commitAllowingStateLoss();
            }
        }
    }

}
