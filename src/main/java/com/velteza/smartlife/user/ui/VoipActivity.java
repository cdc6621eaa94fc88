/*
 * Runs one audio or video call screen on the AVChat SDK. onCreate reads the intent: with source 0
 * it takes an incoming AVChatData and gets the peer's name and avatar from its JSON extra or the
 * local contact table. With source 1 it takes the receiver, call type and display data from extras
 * and packs the caller's own profile into an AVChatNotifyOption. It then enables RTC, installs
 * AvChatEngineHook with a leave listener, prepares the camera and adds the audio or video
 * fragment. SDK observers, registered in onCreate and removed in onDestroy, close the screen on
 * hang-up, timeout, busy or reject. onCallEstablished switches the fragment to its in-call layout.
 */
package com.velteza.smartlife.user.ui;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.avchat.AvChatEngineHook;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.ui.fragment.AudioCallFragment;
import com.velteza.smartlife.user.ui.fragment.VideoCallFragment;
import com.velteza.smartlife.user.utils.CallSoundPlayer;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.PhoneCallStateObserver;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.yuntx.util.AVChatManager2;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoCapturerFactory;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoRender;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * 音视频主界面Activity
 */
public class VoipActivity extends BaseActivity implements AVChatStateObserver {

    /**
     * Set from the KEY_IN_CALLING intent extra near the end of onCreate, defaulting to false.
     */
    public boolean mIncomingCall = false;
    /**
     * onCreate creates only one of these two fragments, chosen by state, and the other stays null.
     * toggleAudioRoute and switchSpeak pick which fragment to update by checking which one is
     * non-null.
     */
    public VideoCallFragment videoFragment;
    public AudioCallFragment voipFragment;
    /**
     * Holds an AVChatType value. For incoming calls it comes from the chat type of avChatData; for
     * outgoing calls it comes from KEY_CALL_TYPE, which defaults to -1. Only VIDEO selects the
     * video path in onCreate, so -1 gets the audio fragment, yet onUserJoined still builds a
     * remote view for it, because -1 differs from AUDIO.
     */
    public int state;
    public String receiverId, otherNickName, otherHeadIco;
    /**
     * Assigned in onCreate only on the incoming path. hangUp and the hang-up and timeout observers
     * skip their chat-ID work while it is null.
     */
    public AVChatData avChatData;
    /**
     * onCallEstablished and onDestroy both remove this from the main handler. If it is posted, it
     * therefore fires only when the call was not established first, and it then tears the call
     * down, closes the screen and releases the call sound.
     */
    public Runnable timeoutRunnble = new Runnable() {
        @Override
        public void run() {
            // Removing itself also drops any other pending posts of this same runnable, so a
            // repeat cannot hang up a second time.
            MainThreadHandler.getMainHandler().removeCallbacks(this);
            hangUp();
            finish();
            CallSoundPlayer.release();
        }
    };
    /**
     * onCreate assigns this to AvChatEngineHook.onLeaveObserver. onDestroy compares by identity,
     * so it disables RTC only while this listener is still installed.
     */
    AvChatEngineHook.OnLeaveListener leaveListener = new AvChatEngineHook.OnLeaveListener() {

        @Override
        public void onLeave() {
            hangUp();
            finish();
        }
    };
    /**
     * Built only on the outgoing path of onCreate; it carries the caller's profile JSON and the
     * push options.
     */
    public AVChatNotifyOption extendMessage;
    /**
     * Starts true. It gates the incoming stop and accept buttons so they act only before an
     * answer. It is cleared when the user declines or when accept2 succeeds.
     */
    private boolean awaitingAnswer = true;
    private SurfaceView localSurfaceView, remoteSurfaceView;
    private AVChatVideoRender localRender, remoteRender;
    private String localAccount;
    private String remoteAccount;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private AVChatCameraCapturer cameraCapturer;
    /**
     * Together with CommonUtils.isFastClick, a rapid second tap is ignored only when it lands on
     * the same button as the previous tap.
     */
    private int lastClickId;
    public View.OnClickListener voipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For example, a fast double tap on accept returns early on the second tap. A fast tap
            // on accept followed by stop still runs stop, because the view IDs differ.
            if (CommonUtils.isFastClick() && v.getId() == lastClickId) {
                return;
            }
            lastClickId = v.getId();
            switch (v.getId()) {
                case R.id.negative_video_stop:
                    // Declining clears the flag first, so a second tap on stop does nothing while
                    // the screen is closing.
                    if (awaitingAnswer) {
                        awaitingAnswer = false;
                        hangUp();
                        finish();
                    }
                    break;
                case R.id.negative_video_accept:
                    if (awaitingAnswer) {
                        // Only the audio fragment's accept icon is greyed here; the video
                        // fragment's button is left as it is.
                        if (voipFragment != null) {
                            ((ImageView) voipFragment.positiveCall.findViewById(R.id.img)).setImageResource(R.mipmap.ic_perm_phone_msg_hui);
                        }
                        // Accepts using the chat ID from the incoming avChatData. awaitingAnswer
                        // stays true until onSuccess, so the buttons remain active while the
                        // request is pending.
                        AVChatManager.getInstance().accept2(avChatData.getChatId(), new AVChatCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                awaitingAnswer = false;
                            }

                            @Override
                            public void onFailed(int i) {
                                // On failure the call is torn down but the screen stays open; on
                                // an exception it is also closed.
                                hangUp();
                            }

                            @Override
                            public void onException(Throwable throwable) {
                                hangUp();
                                finish();
                            }
                        });
                    }
                    break;
                case R.id.positive_stop:
                    // Records that the local user ended the call, then stops the sound and tears
                    // down before closing.
                    willHangUp = true;
                    CallSoundPlayer.release();
                    hangUp();
                    finish();
                    break;
                case R.id.speaking_switch:
                    // Toggles the microphone mute. switchAudio toggles between speaker and
                    // earpiece, and switchVideo swaps which view shows which account.
                    switchSpeak();
                    break;
                case R.id.volume_switch:
                    switchAudio();
                    break;
                case R.id.small_video:
                    switchVideo();
                    break;
                case R.id.videoing_stop:
                    CallSoundPlayer.release();
                    hangUp();
                    finish();
                    break;
                case R.id.videoing_camera_switch:
                    switchCamera();
                    break;
                case R.id.videoing_audio_on_off:
                    switchAudio();
                    break;
            }
        }
    };
    /**
     * Starts true. toggleAudioRoute inverts it to decide the route, so the first toggle, made in
     * onCallEstablished for audio calls, selects the earpiece and sets this to false. The next
     * toggle turns the speakerphone on.
     */
    private boolean earpieceRouting = true;
    Observer<AVChatControlEvent> controlObserver = new Observer<AVChatControlEvent>() {
        @Override
        public void onEvent(AVChatControlEvent netCallControlNotification) {
            // When the control command equals 9, the screen shows a toast, releases the sound and
            // closes without calling hangUp.
            if (netCallControlNotification.getControlCommand() == 9) {
                ToastUtils.showToast("占线");
                CallSoundPlayer.release();
                finish();
            }
        }
    };
    /**
     * Fires when PhoneCallStateObserver hangs up automatically because of a local phone call. The
     * screen then tells the user to retry later and closes.
     */
    Observer<Integer> phoneHangUpObserver = new Observer<Integer>() {
        @Override
        public void onEvent(Integer integer) {
            ToastUtils.showToast("正在通话，稍后再试");
            CallSoundPlayer.release();
            finish();
        }
    };
    Observer<Long> timeoutObserver = new Observer<Long>() {
        @Override
        public void onEvent(Long event) {
            if (avChatData != null) {
                // The Long event is unboxed and compared with this call's ID, so a timeout for any
                // other chat ID is ignored.
                if (avChatData.getChatId() == event) {
                    CallSoundPlayer.release();
                    finish();
                }
            }
        }
    };
    Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent avChatCommonEvent) {
            // Uses the same chat-ID filter as the timeout observer: only a hang-up of this call
            // closes the screen.
            if (avChatData != null && avChatCommonEvent.getChatId() == avChatData.getChatId()) {
                CallSoundPlayer.release();
                finish();
            }
        }
    };
    Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent ackInfo) {
            // The ringing sound is released for every ack. Busy and reject then queue their own
            // tone through addresource before closing. Agree needs no action here, because the UI
            // changes when onCallEstablished arrives.
            CallSoundPlayer.release();
            if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_BUSY) {
                ToastUtils.showToast("对方正忙");
                CallSoundPlayer.addresource(R.raw.avchat_peer_busy);
                finish();
            } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_REJECT) {
                CallSoundPlayer.addresource(R.raw.avchat_peer_reject);
                ToastUtils.showToast("对方挂断");
                finish();
            } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {

            }
        }
    };
    /**
     * Set only by the positive_stop button in the code here.
     */
    public boolean willHangUp = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the lock that onResume acquired. Each onResume creates a new lock, so the
        // acquire and release calls pair up across each resume and pause.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Uses a dim-screen wake lock with ACQUIRE_CAUSES_WAKEUP to light the screen. The window flags
     * keep it on and let the call show over the keyguard.
     */
    private void acquireWakeLock() {

        PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "VoipTime");
        wakeLock.acquire();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The empty override never calls super, so Back does not close the call. The screen ends only
     * through the buttons, the observers or the timeout.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the runnable first stops it from running hangUp and finish on a destroyed
        // activity.
        MainThreadHandler.getMainHandler().removeCallbacks(timeoutRunnble);
        AVChatManager2.getInstance().setAVChatting(false);
        // hangUp already nulls onLeaveObserver. So after a normal hang-up this check fails and
        // disableRtc is not called again; it runs only when the screen is destroyed without
        // hangUp.
        if (AvChatEngineHook.onLeaveObserver == leaveListener) {
            AvChatEngineHook.onLeaveObserver = null;
            AVChatManager.getInstance().disableRtc();
        }
        // Unregisters the same observer instances that onCreate registered.
        registerObservers(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquired on every resume and released in onPause.
        acquireWakeLock();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Observers are registered before RTC is enabled, so the SDK's call events already reach
        // this screen during setup.
        registerObservers(true);
        AVChatManager2.getInstance().setAVChatting(true);
        //这行代码保持屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //判断接听或是外拨
        if (getIntent().getIntExtra("source", -1) == 0) {
            //接听获取avChatData参数
            avChatData = (AVChatData) getIntent().getSerializableExtra("KEY_CALL_CONFIG");
            // The caller's account becomes receiverId, which onCallEstablished later uses to
            // unmute the remote audio.
            receiverId = avChatData.getAccount();
            String extra = avChatData.getExtra();
            // A missing extra gets the same default name and avatar used below for empty fields.
            if (null == extra) {
                otherNickName = "未知用户";
                otherHeadIco = "http://www.a.com";
            } else {
                // Reads the nickName and imgPic keys, which the outgoing branch writes into its
                // extendMessage.
                JSONObject jsonObject = JSON.parseObject(extra);
                try {
                    otherNickName = jsonObject.getString("nickName");
                    otherHeadIco = jsonObject.getString("imgPic");
                } catch (Exception e) {
                    Log.e("voipActivity", "json转换异常");
                }
                // Empty or missing fields fall back to the same defaults as a missing extra.
                if (TextUtils.isEmpty(otherNickName)) {
                    otherNickName = "未知用户";
                }
                if (TextUtils.isEmpty(otherHeadIco)) {
                    otherHeadIco = "http://www.a.com";
                }
                // With a type key, the nickname is decoded with CommonUtils.unicode2String.
                // Without one, the local ContactBean row for this accid may override it.
                if (jsonObject.containsKey("type")) {
                    otherNickName = CommonUtils.unicode2String(otherNickName);
                } else {
                    WhereBuilder wb = new WhereBuilder(ContactBean.class, "accid = ?", new Object[]{receiverId});
                    QueryBuilder<ContactBean> qb = new QueryBuilder<>(ContactBean.class).where(wb);
                    List<ContactBean> list = DatabaseHolder.getDbUtil().query(qb);
                    // An empty result keeps the name from the extra. A row whose nickName equals
                    // primitive also keeps it. Only a row whose nickName differs from primitive
                    // replaces the displayed name.
                    if (list.size() > 0 && !TextUtils.equals(list.get(0).nickName, list.get(0).primitive)) {
                        otherNickName = list.get(0).nickName;
                    }
                }
            }
            // Both branches set state before the RTC and fragment setup below, which depends on
            // it.
            state = avChatData.getChatType().getValue();
        } else if (getIntent().getIntExtra("source", -1) == 1) {
            //外拨获取receiverId参数
            receiverId = getIntent().getStringExtra("voip");
            // A missing KEY_CALL_TYPE leaves -1, which the fragment choice below treats as audio.
            state = getIntent().getIntExtra("KEY_CALL_TYPE", -1);
            otherNickName = getIntent().getStringExtra("name");
            otherHeadIco = getIntent().getStringExtra("ico");
            // Packs this user's own nickname, avatar and neighborhoodId from UserPrefs so that the
            // callee can show who is calling.
            JSONObject extends1 = new JSONObject();
            extends1.put("nickName", UserPrefs.getInstance().get("nickName"));
            extends1.put("imgPic", UserPrefs.getInstance().get("headImage"));
            extends1.put("neighborhoodId", UserPrefs.getInstance().get("neighborhoodId"));
            extendMessage = new AVChatNotifyOption();
            extendMessage.extendMessage = extends1.toJSONString();

            // These push settings travel with the outgoing call notification.
            extendMessage.pushSound = "video_chat_tip_receiver.aac";
            extendMessage.apnsInuse = true;
        }
        mIncomingCall = getIntent().getBooleanExtra("KEY_IN_CALLING", false);

        //开启音视频引擎
        AVChatManager.getInstance().enableRtc();
        // The hook must be installed before its static listener field is set just below.
        AvChatEngineHook.install();
        // Incoming leave events from the hook end the call through leaveListener until hangUp or
        // onDestroy clears this field.
        AvChatEngineHook.onLeaveObserver = leaveListener;
        // The capturer is created once per activity, even for audio calls, and switchCamera relies
        // on it being non-null.
        if (cameraCapturer == null) {
            cameraCapturer = AVChatVideoCapturerFactory
                    .createCameraCapturer();
            AVChatManager.getInstance().setupVideoCapturer(
                    cameraCapturer);
        }
        // For video calls, video and the local preview are started before the fragment is added.
        if (state == AVChatType.VIDEO.getValue()) {
            AVChatManager.getInstance().enableVideo();
            AVChatManager.getInstance().startVideoPreview();
        }

        // The fragment receives the activity's intent extras as its arguments.
        // commitAllowingStateLoss avoids an exception if the state has already been saved.
        if (state == AVChatType.VIDEO.getValue()) {
            videoFragment = new VideoCallFragment();
            videoFragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(
                    android.R.id.content, videoFragment).commitAllowingStateLoss();

        } else {
            voipFragment = new AudioCallFragment();
            voipFragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(
                    android.R.id.content, voipFragment).commitAllowingStateLoss();
        }
    }

    /**
     * 切换图像显示，一般用于大图全屏显示和小图显示切换
     *  @param account1 Surfaceview显示的account
     * @param account2 Surfaceview显示的account*/
    public void switchSurfaceView(String account1, String account2) {
        // First detaches both accounts from their renders by passing null. The accid check decides
        // between the local and remote setup call for each account.
        if (UserPrefs.getInstance().get("accid").equals(account1)) {
            AVChatManager.getInstance().setupLocalVideoRender(null, false, 0);
        } else {
            AVChatManager.getInstance().setupRemoteVideoRender(account1, null, false, 0);
        }
        if (UserPrefs.getInstance().get("accid").equals(account2)) {
            AVChatManager.getInstance().setupLocalVideoRender(null, false, 0);
        } else {
            AVChatManager.getInstance().setupRemoteVideoRender(account2, null, false, 0);
        }
        // Example: with localAccount as this user and remoteAccount as the peer, this user moves
        // to remoteRender and the peer to localRender. After switchVideo swaps the fields, the
        // next call puts each back.
        AVChatVideoRender avChatRender1 = account1.equals(localAccount) ? remoteRender : localRender;
        AVChatVideoRender avChatRender2 = account1.equals(localAccount) ? localRender : remoteRender;
        if (TextUtils.equals(account1, UserPrefs.getInstance().get("accid"))) {
            AVChatManager.getInstance().setupLocalVideoRender(avChatRender1, false, 2);
        } else {
            AVChatManager.getInstance().setupRemoteVideoRender(account1, avChatRender1, false, 2);
        }
        if (TextUtils.equals(account2, UserPrefs.getInstance().get("accid"))) {
            AVChatManager.getInstance().setupLocalVideoRender(avChatRender2, false, 2);
        } else {
            AVChatManager.getInstance().setupRemoteVideoRender(account2, avChatRender2, false, 2);
        }
    }

    /**
     * Called from onCallEstablished for video calls. It reuses an existing render, records this
     * user's accid as localAccount, binds it and hands the view to the video fragment.
     */
    public void initLocalSurfaceView() {
        if (localRender == null) {
            this.localRender = new AVChatVideoRender(this);
        }
        this.localAccount = UserPrefs.getInstance().get("accid");
        AVChatManager.getInstance().setupLocalVideoRender(this.localRender, false, 2);
        this.localSurfaceView = this.localRender;
        if (videoFragment != null) {
            videoFragment.addIntoLocalSurfaceView(this.localSurfaceView);
        }
    }

    /**
     * Called from onUserJoined. If the joining account is this user's own accid, the render is
     * bound as the local one.
     */
    public void initRemoteSurfaceView(String account) {
        if (remoteRender == null) {
            this.remoteRender = new AVChatVideoRender(this);
        }
        this.remoteAccount = account;
        if (UserPrefs.getInstance().get("accid").equals(account)) {
            AVChatManager.getInstance().setupLocalVideoRender(remoteRender, false, 2);
        } else {
            AVChatManager.getInstance().setupRemoteVideoRender(account, remoteRender, false, 2);
        }
        this.remoteSurfaceView = this.remoteRender;
        if (videoFragment != null) {
            videoFragment.addIntoRemoteSurfaceView(this.remoteSurfaceView);
        }
    }

    /**
     * 挂断
     */
    public void hangUp() {
        // With no avChatData, the SDK hang-up is skipped but the local teardown below still runs.
        // Every callback outcome releases the call sound.
        if (avChatData != null) {
            AVChatManager.getInstance().hangUp2(avChatData.getChatId(), new AVChatCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    CallSoundPlayer.release();
                }

                @Override
                public void onFailed(int i) {
                    CallSoundPlayer.release();
                }

                @Override
                public void onException(Throwable throwable) {
                    CallSoundPlayer.release();
                    ToastUtils.showToast("异常信息: " + throwable);
                }
            });
        }

        // A failure to stop the preview is only printed, so RTC is still disabled afterwards.
        try {
            if (state == AVChatType.VIDEO.getValue()) {
                AVChatManager.getInstance().stopVideoPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the hook listener stops later leave events from calling hangUp again and makes
        // onDestroy skip its own disableRtc.
        AVChatManager.getInstance().disableRtc();
        AvChatEngineHook.onLeaveObserver = null;
    }

    /**
     * The fields are swapped after the renders, so localAccount always names the account currently
     * shown in localRender.
     */
    public void switchVideo() {
        this.switchSurfaceView(localAccount, remoteAccount);
        String temp = remoteAccount;
        remoteAccount = localAccount;
        localAccount = temp;
    }

    /**
     * 音频输出模式切换
     */
    private void toggleAudioRoute() {
        // When this is true the speakerphone is turned on. Otherwise the earpiece route is forced,
        // the volume keys control the voice-call stream, and the mode becomes MODE_IN_CALL.
        final boolean bspeaker = !earpieceRouting;
        if (bspeaker) {
            audioManager.setSpeakerphoneOn(true);
            // The icon goes to whichever fragment exists: the audio fragment if present, otherwise
            // the video fragment.
            if (voipFragment != null) {
                voipFragment.volumeSwitch.setBackgroundResource(R.mipmap.audio_on);
            } else {
                videoFragment.turnAudioSwitch.setBackgroundResource(R.mipmap.video_audio_on);
            }
        } else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE,
                    AudioManager.ROUTE_ALL);
            this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            //定义switch的状态
            if (voipFragment != null) {
                voipFragment.volumeSwitch.setBackgroundResource(R.mipmap.audio_off);
            } else {
                videoFragment.turnAudioSwitch.setBackgroundResource(R.mipmap.video_audio_off);
            }
        }
        // Flipped only after the route is applied, so each call alternates between earpiece and
        // speaker.
        earpieceRouting = !earpieceRouting;
    }

    public void switchAudio() {
        this.toggleAudioRoute();
    }

    /**
     * Works only in audio calls. It toggles the mute and then reads the state back to choose the
     * icon, showing speak_on when unmuted.
     */
    public void switchSpeak() {
        if (voipFragment != null) {
            AVChatManager.getInstance().muteLocalAudio(!AVChatManager.getInstance().isLocalAudioMuted());
            if (!AVChatManager.getInstance().isLocalAudioMuted()) {
                voipFragment.speakSwitch.setBackgroundResource(R.mipmap.speak_on);
            } else {
                voipFragment.speakSwitch.setBackgroundResource(R.mipmap.speak_off);
            }
        }
    }


    // 状态变化通知

    private void registerObservers(boolean register) {
        // The same flag either adds or removes every observer, so onCreate and onDestroy stay
        // symmetric.
        AVChatManager.getInstance().observeAVChatState(this, register);
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, register);
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, register);
        AVChatManager.getInstance().observeTimeoutNotification(timeoutObserver, register);
        AVChatManager.getInstance().observeControlNotification(controlObserver, register);
        PhoneCallStateObserver.getInstance().observeAutoHangUpForLocalPhone(phoneHangUpObserver, register);
    }

    @Override
    public void onTakeSnapshotResult(String s, boolean b, String s1) {

    }

    /**
     * 连接类型改变。
     *
     * @param netType 网络类型 {@link com.netease.nimlib.sdk.avchat.constant.AVChatNetworkType}
     */
    @Override
    public void onConnectionTypeChanged(int netType) {

    }


    @Override
    public void onAVRecordingCompletion(String account, String filePath) {
        // Shows the account and path when both are present; otherwise it shows a generic
        // end-of-recording message.
        if (account != null && filePath != null && filePath.length() > 0) {
            String content = "音视频录制已结束, 账号：" + account + " 录制文件已保存至：" + filePath;
            Toast.makeText(VoipActivity.this, content, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(VoipActivity.this, "录制已结束.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 仅仅录制音频的完成
     *
     * @param filePath
     */
    @Override
    public void onAudioRecordingCompletion(String filePath) {
        // An empty or null path gets the generic message.
        if (filePath != null && filePath.length() > 0) {
            String content = "音频录制已结束, 录制文件已保存至：" + filePath;
            Toast.makeText(VoipActivity.this, content, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(VoipActivity.this, "录制已结束.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 录制过程中，可用空间不足
     *
     * @param spaceSize 当前可用空间
     */
    @Override
    public void onLowStorageSpaceWarning(long spaceSize) {
        // Only warns the user; recording is not stopped here.
        ToastUtils.showToast("存储空间不足");

    }

    /**
     * 视频第一帧解码后回调
     */
    @Override
    public void onFirstVideoFrameAvailable(String s) {

    }

    /**
     * 视频帧率回调
     */
    @Override
    public void onVideoFpsReported(String s, int i) {

    }

    /**
     * 视频采集数据回调
     */
    @Override
    public boolean onVideoFrameFilter(AVChatVideoFrame avChatVideoFrame, boolean b) {
        return false;
    }

    @Override
    public void onJoinedChannel(int i, String s, String s1) {

    }

    @Override
    public void onLeaveChannel() {

    }

    @Override
    public void onUserJoined(String account) {
        // Any state other than AUDIO, including video and -1, creates the remote view for the
        // joining account.
        if (state != AVChatType.AUDIO.getValue()) {
            this.initRemoteSurfaceView(account);
        }
    }

    @Override
    public void onUserLeave(String s, int i) {
    }

    /**
     * 客户端SDK与服务器不兼容通知
     */
    @Override
    public void onProtocolIncompatible(int i) {

    }

    /**
     * 与服务器断开连接时挂断并关闭通话界面
     */
    @Override
    public void onDisconnectServer() {
        // The call is torn down first. The chronometer is stopped and finish is called only inside
        // the check for the matching fragment.
        ToastUtils.showToast("服务器连接失败");
        this.hangUp();
        if (state == AVChatType.AUDIO.getValue()) {
            if (voipFragment != null) {
                voipFragment.voicingChronometer.stop();
                finish();
            }
        } else {
            if (videoFragment != null) {
                videoFragment.chronometer.stop();
                finish();
            }
        }
    }

    /**
     * 网络状况回调
     */
    @Override
    public void onNetworkQuality(String s, int i, AVChatNetworkStats avChatNetworkStats) {

    }

    /**
     * 通话建立完成，连接建立时收到此回调，之后会进入通话状态。此后可以进行通话
     */
    @Override
    public void onCallEstablished() {
        // Cancels the pending timeout and the ringing as soon as the call connects.
        MainThreadHandler.getMainHandler().removeCallbacks(timeoutRunnble);
        CallSoundPlayer.release();
        if (state == AVChatType.AUDIO.getValue()) {
            if (voipFragment != null) {
                voipFragment.positiveCall.setVisibility(View.VISIBLE);
                voipFragment.negativeCall.setVisibility(View.GONE);
                voipFragment.videoingCall.setVisibility(View.GONE);
                voipFragment.positiveTips.setVisibility(View.GONE);
                voipFragment.speakSwitch.setVisibility(View.VISIBLE);
                voipFragment.volumeSwitch.setVisibility(View.VISIBLE);
                // The timer base is set to the moment the call connects, so it counts up from
                // zero.
                voipFragment.voicingChronometer.setBase(SystemClock.elapsedRealtime());
                voipFragment.voicingChronometer.start();
                voipFragment.voicingChronometer.setVisibility(View.VISIBLE);
                //设置接听界面
                voipFragment.positiveNickName.setText(otherNickName);
                // A non-empty avatar loads through Picasso with a placeholder. Otherwise, the
                // first character of the nickname is drawn on a blue badge, for example L for Lee.
                // With neither, a default person icon is shown.
                if (!TextUtils.isEmpty(otherHeadIco)) {
                    Picasso.with(SmartApplication.application)
                            .load(CommonUtils.getImg(otherHeadIco))
                            .placeholder(R.mipmap.ic_placepersonimg)
                            .error(R.mipmap.ic_placepersonimg)
                            .into(voipFragment.positiveHeadIco);
                } else {
                    if (!TextUtils.isEmpty(otherNickName)) {
                        voipFragment.positiveHeadIco.setTextAndColor(otherNickName.substring(0, 1), Color.parseColor("#FF2195F2"));
                    } else {
                        voipFragment.positiveHeadIco.setImageResource(R.mipmap.ic_person);
                    }
                }
                // Unmutes both directions, then makes the first route toggle, which by the
                // earpieceRouting trace selects the earpiece.
                AVChatManager.getInstance().muteRemoteAudio(receiverId, false);
                AVChatManager.getInstance().muteLocalAudio(false);
                this.toggleAudioRoute();
            }
        } else {
            if (videoFragment != null) {
                // The local render is bound only after connection. The remote one is bound in
                // onUserJoined.
                this.initLocalSurfaceView();
                videoFragment.positiveCall.setVisibility(View.GONE);
                videoFragment.negativeCall.setVisibility(View.GONE);
                videoFragment.videoing.setVisibility(View.VISIBLE);
                //设置接听界面
                videoFragment.positiveNickName.setText(otherNickName);
                videoFragment.videoingNickName.setText(otherNickName);
                // Uses the same avatar fallback order as the audio branch, applied to the in-call
                // icon.
                if (!TextUtils.isEmpty(otherHeadIco)) {
                    Picasso.with(SmartApplication.application)
                            .load(CommonUtils.getImg(otherHeadIco))
                            .placeholder(R.mipmap.ic_placepersonimg)
                            .error(R.mipmap.ic_placepersonimg)
                            .into(videoFragment.videoingIco);
                } else {
                    if (!TextUtils.isEmpty(otherNickName)) {
                        videoFragment.videoingIco.setTextAndColor(otherNickName.substring(0, 1), Color.parseColor("#FF2195F2"));
                    } else {
                        videoFragment.videoingIco.setImageResource(R.mipmap.ic_person);
                    }
                }
                videoFragment.chronometer.setBase(SystemClock.elapsedRealtime());
                videoFragment.chronometer.start();
            }
        }
    }

    @Override
    public void onDeviceEvent(int i, String s) {

    }

    /**
     * 视频第一帧绘制后回调
     */
    @Override
    public void onFirstVideoFrameRendered(String s) {

    }

    /**
     * 本地视频采集、远端视频解码的分辨率发生变化.
     *
     * @param user   用户ID
     * @param width  画面宽
     * @param height 画面高
     * @param rotate 旋转角度
     */
    @Override
    public void onVideoFrameResolutionChanged(String user, int width, int height, int rotate) {

    }

    /**
     * 音频帧数据全局监听
     */
    @Override
    public boolean onAudioFrameFilter(AVChatAudioFrame audioFrame) {
        return true;
    }

    /**
     * 音频设备状态变化
     */
    @Override
    public void onAudioDeviceChanged(int deviceEvent) {

    }

    /**
     * 报告当前时间的讲话人
     */
    @Override
    public void onReportSpeaker(Map<String, Integer> map, int i) {

    }

    /**
     * 旁路直播相关事件回调
     *
     * @param event 直播事件码
     */
    @Override
    public void onLiveEvent(int event) {

    }

    /**
     * 音频混音事件回调
     */
    @Override
    public void onAudioMixingEvent(int i) {

    }

    /**
     * 通话结束时的统计信息回调。包括本地音视频的码率、帧率及网络类型信息。
     *
     * @param sessionStats 统计信息
     */
    @Override
    public void onSessionStats(AVChatSessionStats avChatSessionStats) {

    }

    /**
     * Relies on the capturer created in onCreate, which is set up for every call type.
     */
    public void switchCamera() {
        cameraCapturer.switchCamera();
    }

}
