/*
 * Settings screen with two switches, "sw_voice" and "sw_shock", that are saved in UserPrefs and
 * pushed into the NIM status-bar notification config whenever one changes. Tapping a switch's
 * label flips it. Two other taps add an AboutFragment or a MessageSizeFragment over
 * android.R.id.content. onBackPressed removes a visible one of these before it leaves the screen.
 * The logout entry finishes all tracked activities, logs out of NIM and the server, and clears the
 * local cache and preferences.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.fragment.AboutFragment;
import com.velteza.smartlife.user.ui.fragment.MessageSizeFragment;
import com.velteza.smartlife.user.utils.CacheManager;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.xbus.Bus;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import rx.functions.Action1;

public class MessageSettingActivity extends BaseActivity
{

    Switch voiceSwitch;
    Switch shockSwitch;

    TextView aboutSmartView;
    TextView logoutView;
    /**
     * Null until first opened; each tap creates a new instance, and the field keeps the latest one
     * so onBackPressed can remove it.
     */
    AboutFragment aboutSmartFragment;
    MessageSizeFragment settingFragment;

    /**
     * Attached only after the initial states are set in onContentChanged, so loading the saved
     * values does not write them back or reconfigure notifications.
     */
    CompoundButton.OnCheckedChangeListener checkedListener=new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            switch(buttonView.getId())
            {
                case R.id.sw_voice:
                    // The key matches the one read with getDefaultTrue in onContentChanged.
                    UserPrefs.getInstance().put("sw_voice",isChecked);
                    break;
                case R.id.sw_shock:
                    UserPrefs.getInstance().put("sw_shock",isChecked);
                    break;
            }
            // The status-bar notices follow both switches.
            NIMClient.updateStatusBarNotificationConfig(SmartApplication.notificationConfig());
        }
    };
    public View.OnClickListener onClickListener=new View.OnClickListener()
    {


        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.back:
                case R.id.iv_aboutClose:
                    onBackPressed();
                    break;
                // Flipping the switch fires checkedListener, so a label tap saves the pref just as
                // a direct switch tap does.
                case R.id.tv_voice:
                    voiceSwitch.setChecked(!voiceSwitch.isChecked());
                    break;
                case R.id.tv_shock:
                    shockSwitch.setChecked(!shockSwitch.isChecked());
                    break;
                case R.id.tv_AboutSmart:
                    // commitAllowingStateLoss lets the add go through even if the activity state
                    // has already been saved.
                    fragmentManager.beginTransaction().add(android.R.id.content,aboutSmartFragment=new AboutFragment()).commitAllowingStateLoss();
                    break;
                case R.id.tv_settingText:
                    fragmentManager.beginTransaction().add(android.R.id.content,settingFragment=new MessageSizeFragment()).commitAllowingStateLoss();
                    break;

                case R.id.tv_loginOff:
                    // The login screen is started before the tracked activities are finished, so
                    // the app still has a screen to show after logout.
                    Intent intent = new Intent(MessageSettingActivity.this, LoginMainActivity.class);
                    startActivity(intent);
                    CacheManager.get(MessageSettingActivity.this).clear();
                    // Unregisters each tracked activity from the bus and finishes it; the list is
                    // cleared only after NIM logout.
                    for (Activity activity : SmartApplication.application.activities)
                    {
                        Bus.getDefault().unregister(activity);
                        activity.finish();
                    }
                    NIMClient.getService(AuthService.class).logout();
                    SmartApplication.application.activities.clear();
                    // This is the shared static parameter map itself, so the entries put here
                    // remain in it afterwards.
                    ArrayMap<String, String> paramss = SmartApplication.params;
                    paramss.put("methodName", "/familyMemberRest/logOut");
                    // The app key must be read here, before UserPrefs.clearData below wipes it.
                    paramss.put("appKey", UserPrefs.getInstance().get("appkey"));
                    // Fire-and-forget server logout; the empty callback ignores the response.
                    HttpClient.http(paramss, new Action1<JSONObject>()
                    {
                        @Override
                        public void call(JSONObject jsonObject)
                        {
                        }
                    });
                    UserPrefs.clearData();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // Back first closes the about overlay, then the message-size overlay, and leaves the
        // screen only when neither is visible.
        if (aboutSmartFragment!=null && aboutSmartFragment.isVisible())
        {
            fragmentManager.beginTransaction().remove(aboutSmartFragment).commitAllowingStateLoss();
        }
        else if (settingFragment!=null && settingFragment.isVisible())
        {
            fragmentManager.beginTransaction().remove(settingFragment).commitAllowingStateLoss();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting);
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        findViewById(R.id.back).setOnClickListener(onClickListener);
        findViewById(R.id.tv_voice).setOnClickListener(onClickListener);
        findViewById(R.id.tv_shock).setOnClickListener(onClickListener);
        voiceSwitch= (Switch) findViewById(R.id.sw_voice);
        shockSwitch= (Switch) findViewById(R.id.sw_shock);
        aboutSmartView= (TextView) findViewById(R.id.tv_AboutSmart);
        logoutView= (TextView) findViewById(R.id.tv_loginOff);
        aboutSmartView.setOnClickListener(onClickListener);
        findViewById(R.id.tv_settingText).setOnClickListener(onClickListener);
        logoutView.setOnClickListener(onClickListener);
        // The switches are only ever turned on here, so a false pref leaves each switch in the
        // state the layout gives it.
        if (UserPrefs.getInstance().getDefaultTrue("sw_voice"))
        {
            voiceSwitch.setChecked(true);
        }
        if (UserPrefs.getInstance().getDefaultTrue("sw_shock"))
        {
            shockSwitch.setChecked(true);
        }
        // Listeners are attached last, after the initial states are applied above.
        voiceSwitch.setOnCheckedChangeListener(checkedListener);
        shockSwitch.setOnCheckedChangeListener(checkedListener);
    }
}
