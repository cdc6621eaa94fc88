/*
 * Runs the door-intercom call screen: it shows either an incoming call or a monitoring view,
 * accepts or hangs up the session through DeviceApi, draws video into a SurfaceView, and handles
 * push-to-talk, door opening, snapshots and muting. onCreate reads the media parameters from the
 * launching Intent, then sets up the views, applies the call mode and registers the receivers.
 * Accepting runs connectUI, the DeviceApi accept calls and connect, in that order. The fields
 * duplex, isAccept, session_id and pad_accid are shared by the click, key, touch and lifecycle
 * handlers. onDestroy hangs up an accepted session and releases audio and receivers.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.device.DeviceApi;
import com.velteza.smartlife.user.utils.CallSoundPlayer;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.squareup.picasso.Picasso;

public class DoorManagerActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener {
    private ImageView acceptButton;
    private ImageView stopButton;
    private ImageView photoButton;
    private ImageView audioButton;
    private ImageView videoStopButton;
    private ImageView doorIcon;
    private ImageView speakOpenDoorButton;
    private ImageView videoOpenDoorButton;
    private ImageView speakImage;
    private TextView callText;
    private TextView speakText;
    private TextView fromText;

    private SurfaceView videoSurface;
    private View connectedView;

    private RelativeLayout callLayout;
    private LinearLayout videoingLayout;
    private LinearLayout speakLayout;

    private AudioManager audioManager;
    /**
     * Stays true until the audio button mutes. savedVolume keeps the CallSoundPlayer value from
     * the moment of muting, so that unmuting and onDestroy can put it back.
     */
    private boolean audioEnabled = true;
    private int savedVolume;
    /**
     * Set by any headset-hook key-down; the next key-up of any key stops speaking and is consumed.
     */
    private boolean isSpeaking = false;
    private PowerManager.WakeLock wakeLock;
    int audioSampleRate, audioChannel, audioBitsPerSample;
    String ipAddress;
    /**
     * 0 when the Intent's "duplex" extra is "true"; it selects the push-to-talk layout and the
     * speak open-door button. Any other value gives 1, the video open-door button and a hidden
     * speak area.
     */
    public int duplex;
    /**
     * Holds the result of the DeviceApi accept call in connect(). It decides whether the headset
     * hook hangs up or accepts, and whether onDestroy hangs up.
     */
    public boolean isAccept;
    int timeout = 0;
    public long session_id;
    public String pad_accid;
    public String icon_img;

    private DoorOpenDialog doorOpenDialog;
    private DoorManagerActivity.VolumeChangedReceiver volumeReceiver;
    public static String padAccid = "";
    /**
     * Becomes true at the first onPause and is not cleared afterwards. surfaceCreated hands a new
     * surface to DeviceApi only once this is set; before that, connect() supplies the surface.
     */
    private boolean isPaused = false;

    /**
     * One static receiver serves every instance and forwards only to the last activity, when that
     * is a DoorManagerActivity. A state of 1 (plugged) turns the speakerphone off; 0 or a missing
     * extra (-1) turns it on.
     */
    private static BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                boolean isHead = false;
                if (state == 1) {
                    isHead = true;
                }
                Activity activity = SmartApplication.application.getLastActivity();
                if (activity != null && activity instanceof DoorManagerActivity) {
                    ((DoorManagerActivity) activity).setSpeak(isHead);
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.door_manager_layout_old);

        initWakeLock();

        // Missing media extras default to 0; a missing timeout defaults to 200.
        audioSampleRate = getIntent().getIntExtra("audio_sample_rate", 0);
        audioChannel = getIntent().getIntExtra("audio_channel", 0);
        audioBitsPerSample = getIntent().getIntExtra("audio_bits_per_sample", 0);
        ipAddress = getIntent().getStringExtra("ip_address");
        try {
            // Boolean.valueOf is true only for "true" in any case. For example, "TRUE" gives
            // duplex 0, while "false", "yes" or a missing extra gives 1.
            String bName = getIntent().getStringExtra("duplex");
            boolean b = Boolean.valueOf(bName).booleanValue();
            duplex = b ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            duplex = 0;
        }
        timeout = getIntent().getIntExtra("timeout", 200);

        DeviceApi.initDoorMessage();
        initViews();
        handleIntent();
        initReceivers();

        // The speakerphone is forced on only when no wired headset is present; after that, the
        // headset receiver switches it through setSpeak.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean is = audioManager.isWiredHeadsetOn();
        if (!is) {
            Log.w("test_bug", "setSpeakerphoneOn");
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Acquired in onResume and released in onPause, so the two calls must stay paired.
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
     */
    private void initWakeLock() {
        PowerManager pw = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pw.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "SimpleTimer");
    }

    /**
     * Does nothing until onCreate has fetched the AudioManager. A plugged headset (true) routes
     * audio away from the speakerphone.
     */
    public void setSpeak(boolean headPlugn) {
        if (audioManager != null) {
            Log.w("test_bug","setSpeakerphoneOn = " + !headPlugn);
            audioManager.setSpeakerphoneOn(headPlugn ? false : true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
        try {
            InputMethodUtils.hideSoftInput(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent so that handleIntent reads the new extras. The media
        // parameters, ipAddress and duplex read in onCreate are not reread.
        this.setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        wakeLock.release();
    }

    private void initViews() {
        doorIcon = (ImageView) findViewById(R.id.door_icon);

        fromText = (TextView) findViewById(R.id.from);
        fromText.setText(getIntent().getStringExtra("from"));

        videoSurface = (SurfaceView) findViewById(R.id.door_manager_videoing);
        videoSurface.getHolder().addCallback(this);
        // Places the video surface above the window, so the SurfaceView draws over its sibling
        // views.
        videoSurface.setZOrderOnTop(true);

        acceptButton = (ImageView) findViewById(R.id.door_manager_video_accept);
        acceptButton.setOnClickListener(this);
        stopButton = (ImageView) findViewById(R.id.door_manager_video_stop);
        stopButton.setOnClickListener(this);

        callLayout = (RelativeLayout) findViewById(R.id.door_manager_call);
        callText = (TextView) findViewById(R.id.door_call_text);
        videoingLayout = (LinearLayout) findViewById(R.id.door_manager_videoing_rl);
        speakLayout = (LinearLayout) findViewById(R.id.button_to_speak_ll);
        speakImage = (ImageView) findViewById(R.id.speak_img);
        speakText = (TextView) findViewById(R.id.speak_tv);

        photoButton = (ImageView) findViewById(R.id.door_manager_video_photo);
        photoButton.setOnClickListener(this);
        audioButton = (ImageView) findViewById(R.id.door_manager_video_audio);
        audioButton.setOnClickListener(this);
        // Being long-clickable makes the view consume ACTION_DOWN even though onTouch returns
        // false. That is what lets the later UP or CANCEL events reach onTouch and stop speaking.
        speakLayout.setLongClickable(true);
        speakLayout.setOnTouchListener(this);
        videoStopButton = (ImageView) findViewById(R.id.door_manager_videoimg_stop);
        videoStopButton.setOnClickListener(this);
        connectedView = findViewById(R.id.door_are_connected);
        
        videoOpenDoorButton = (ImageView) findViewById(R.id.door_manager_video_opendoor);
        videoOpenDoorButton.setOnClickListener(this);
        speakOpenDoorButton = (ImageView) findViewById(R.id.door_manager_speak_opendoor);
        speakOpenDoorButton.setOnClickListener(this);
    }

    /**
     * Besides registering the volume and headset receivers, this resets the screen to the ringing
     * state: isAccept is false, the door icon is shown, and both image areas are given a 4:3
     * height.
     */
    private void initReceivers() {
        volumeReceiver = new DoorManagerActivity.VolumeChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);

        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Both receivers are on the activity context and are unregistered in onDestroy.
        registerReceiver(headsetReceiver, headsetFilter);
        
        isAccept = false;
        doorIcon.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp_door_icon = (RelativeLayout.LayoutParams) doorIcon.getLayoutParams();
        // Integer division runs first: a width of 1080 gives 1080/4*3 = 810, and 1082 also gives
        // 270*3 = 810.
        lp_door_icon.height = ScreenUtils.getScreanWidth() / 4 * 3;
        doorIcon.setLayoutParams(lp_door_icon);

        RelativeLayout.LayoutParams layoutParams_door_videoing = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        layoutParams_door_videoing.height = ScreenUtils.getScreanWidth() / 4 * 3;
        videoSurface.setLayoutParams(layoutParams_door_videoing);

        // The mute icon follows the current CallSoundPlayer value; only 0 shows it as off.
        if (CallSoundPlayer.getValue(SmartApplication.application) == 0) {
            audioButton.setImageResource(R.mipmap.door_manager_video_audio_off);
        } else {
            audioButton.setImageResource(R.mipmap.door_manager_video_audio_on);
        }
    }

    /**
     * Model "5" switches straight to the monitoring layout. Model "0" shows the ringing screen
     * with the caller's picture and name. Any other model leaves the layout unchanged. A missing
     * session extra gives 0.
     */
    private void handleIntent() {
        String model = getIntent().getStringExtra("model");
        session_id = getIntent().getLongExtra("session", 0);
        pad_accid = getIntent().getStringExtra("pad_accid");
        if (TextUtils.equals(model, "5")) {
            //监控
            monitoringUI();
        } else if (TextUtils.equals(model, "0")) {
            //来电
            icon_img = getIntent().getStringExtra("imgPic");
            updateIcon();
            // Both open-door buttons stay hidden until the call is accepted.
            callText.setText(getIntent().getStringExtra("from") + "正在呼叫");
            callText.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.VISIBLE);
            speakLayout.setVisibility(View.GONE);
            videoingLayout.setVisibility(View.GONE);
            speakOpenDoorButton.setVisibility(View.GONE);
            videoOpenDoorButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The first surface is given to DeviceApi by connect(); this path only re-supplies a
        // surface that was recreated after a pause.
        if (isPaused) {
            DeviceApi.setSurfaceView(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the surface in DeviceApi so that it does not keep a surface that has been
        // destroyed.
        DeviceApi.setSurfaceView(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This ringing-screen button uses the hangup that takes no arguments. The in-call stop
            // button below passes the account and the session instead.
            case R.id.door_manager_video_stop:
                //挂断
                DeviceApi.hangupDoor();
                finish();
                break;
            case R.id.door_manager_video_accept:
                //接听
                CallSoundPlayer.release();
                connectUI();
                DeviceApi.acceptDoorManager(pad_accid);
                connect();
                // connectUI has just hidden both open-door buttons, so exactly one is shown again
                // here, chosen by duplex.
                if (duplex == 0) {
                    speakOpenDoorButton.setVisibility(View.VISIBLE);
                    videoOpenDoorButton.setVisibility(View.GONE);
                } else {
                    speakOpenDoorButton.setVisibility(View.GONE);
                    videoOpenDoorButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.door_manager_video_photo:
                //image
                CommonUtils.saveImageToGallery(CommonUtils.getBitmap(videoSurface));
                ToastUtils.showToast("保存图片成功!");
                break;
            case R.id.door_manager_videoimg_stop:
                //挂断
                DeviceApi.hangupDoor(pad_accid, String.valueOf(session_id));
                finish();
                break;
            // Both open-door buttons send the same DeviceApi.openDoor request for the current pad
            // account.
            case R.id.door_manager_speak_opendoor:
            case R.id.door_manager_video_opendoor:
                //开门
                DeviceApi.openDoor(pad_accid);
                break;
            case R.id.door_manager_video_audio:
                // Toggles mute. If the volume is 5, muting saves 5 and sets 0; unmuting sets it
                // back to 5.
                if (audioEnabled) {
                    audioButton.setImageResource(R.mipmap.door_manager_video_audio_off);
                    savedVolume = CallSoundPlayer.getValue(SmartApplication.application);
                    CallSoundPlayer.setValue(SmartApplication.application, 0);
                    CallSoundPlayer.muteVoice(SmartApplication.application);
                    audioEnabled = false;
                } else {
                    audioButton.setImageResource(R.mipmap.door_manager_video_audio_on);
                    CallSoundPlayer.setValue(SmartApplication.application, savedVolume);
                    CallSoundPlayer.unMuteVoice(SmartApplication.application);
                    audioEnabled = true;
                }
                break;
        }
    }

    /**
     * Overwrites the session, address and timeout read from the Intent; the next connect() uses
     * these values.
     */
    public void initDoor(String mIp, int time, long session) {
        session_id = session;
        ipAddress = mIp;
        timeout = time;
        Log.w("test_bug_door", "initDoor mIp = " + mIp + " time = " + time
                + " sample = " + audioSampleRate
                + " channel = " + audioChannel
                + " bits = " + audioBitsPerSample);
    }

    /**
     * Hides the "connected" view, shows the video and caller name, and passes the surface to
     * DeviceApi before the accept call, so the stream has a target. isAccept keeps the result.
     */
    public void connect() {
        if (connectedView != null && connectedView.getVisibility() == View.VISIBLE) {
            connectedView.setVisibility(View.GONE);
        }
        Log.w("test_bug_door", "connect session = " + session_id);
        videoSurface.setVisibility(View.GONE);
        videoSurface.setVisibility(View.VISIBLE);
        fromText.setVisibility(View.VISIBLE);
        DeviceApi.setSurfaceView(videoSurface.getHolder().getSurface());
        isAccept = DeviceApi.acceptDoorManager(ipAddress, timeout, audioSampleRate,
                audioChannel, audioBitsPerSample, duplex, session_id);
    }

    /**
     * Monitoring reuses the in-call layout and also shows the connected view.
     */
    public void monitoringUI() {
        connectUI();
        if (connectedView != null && connectedView.getVisibility() == View.GONE) {
            connectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches from ringing to the in-call layout and hides both open-door buttons. With duplex 0
     * the push-to-talk area is visible; otherwise it keeps its space but is hidden.
     */
    public void connectUI() {
        doorIcon.setVisibility(View.INVISIBLE);
        callText.setVisibility(View.INVISIBLE);
        callLayout.setVisibility(View.INVISIBLE);
        videoingLayout.setVisibility(View.VISIBLE);
        videoOpenDoorButton.setVisibility(View.GONE);
        speakOpenDoorButton.setVisibility(View.GONE);
        if (duplex == 0) {
            speakLayout.setVisibility(View.VISIBLE);
        } else {
            speakLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isRet = true;
        // Volume keys adjust the CallSoundPlayer value and return true, so the default key
        // handling does not run.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            CallSoundPlayer.bigValue(SmartApplication.application);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            CallSoundPlayer.smallValue(SmartApplication.application);
        } else if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            isSpeaking = true;
            // Only the first event of a press (repeat count 0) that CommonUtils.isFastClick
            // accepts toggles the call: it hangs up once accepted and accepts otherwise.
            if (event.getRepeatCount() == 0) {
                if (CommonUtils.isFastClick()) {

                    if (isAccept) {
                        DeviceApi.hangupDoor(pad_accid, String.valueOf(session_id));
                        finish();
                    } else {
                        //接听: the same steps as the on-screen accept button
                        onClick(acceptButton);
                    }
                }
            } else {
                // Holding the key produces repeats, and each repeat calls startSpeak. onKeyUp
                // stops speaking because isSpeaking was set on the first press.
                DeviceApi.startSpeak();
                speakImage.setImageResource(R.mipmap.door_speak_on);
                speakText.setText("松开停止");
            }
        } else {
            isRet = super.onKeyDown(keyCode, event);
        }

        return isRet;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the key-up while speaking and resets the push-to-talk icon and text.
        if (isSpeaking) {
            isSpeaking = false;
            DeviceApi.stopSpeak();
            speakImage.setImageResource(R.mipmap.door_speak_off);
            speakText.setText("按键说话");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.button_to_speak_ll:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        DeviceApi.startSpeak();
                        speakImage.setImageResource(R.mipmap.door_speak_on);
                        speakText.setText("松开停止");
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        DeviceApi.stopSpeak();
                        speakImage.setImageResource(R.mipmap.door_speak_off);
                        speakText.setText("按键说话");
                        break;
                }
                break;
        }
        // Returning false lets the view's own touch handling run as well.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static account so that a later instance starts with an empty value.
        padAccid = "";
        unregisterReceiver(volumeReceiver);
        unregisterReceiver(headsetReceiver);
        // When the screen closes while muted, the saved volume is restored and the sound unmuted.
        if (!audioEnabled) {
            CallSoundPlayer.setValue(SmartApplication.application, savedVolume);
            CallSoundPlayer.unMuteVoice(SmartApplication.application);
            audioEnabled = true;
        }
        CallSoundPlayer.release();
        // Only an accepted session is hung up here; a call that was only ringing is left to the
        // stop buttons.
        if (isAccept) {
            DeviceApi.hangupDoor(pad_accid, String.valueOf(session_id));
        }
        DeviceApi.unInstall();
        // The session and icon are cleared after DeviceApi has been uninstalled.
        session_id = 0;
        icon_img = "";
    }

    public void updateIcon() {
        // Loads the caller picture through CommonUtils.getImg. The door icon is shown while
        // loading and whenever loading fails.
        Picasso.with(SmartApplication.application)
                .load(CommonUtils.getImg(icon_img))
                .placeholder(R.mipmap.door_icon)
                .error(R.mipmap.door_icon)
                .into(doorIcon);
    }

    /**
     * Creates the dialog once and shows it only when it is not already showing, so repeated calls
     * do not stack dialogs.
     */
    public void showDoorOpenDialog() {
        if (doorOpenDialog == null) {
            doorOpenDialog = new DoorOpenDialog(DoorManagerActivity.this);
        }
        if (!doorOpenDialog.isShowing()) {
            doorOpenDialog.show();
        }
    }

    /**
     * Keeps the mute icon in step when the volume changes elsewhere. For example, lowering it to 0
     * switches the icon to off.
     */
    private class VolumeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                if (CallSoundPlayer.getValue(SmartApplication.application) == 0) {
                    audioButton.setImageResource(R.mipmap.door_manager_video_audio_off);
                } else {
                    audioButton.setImageResource(R.mipmap.door_manager_video_audio_on);
                }
            }
        }
    }
}
