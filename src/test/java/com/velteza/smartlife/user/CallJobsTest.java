/*
 * Drives the app's call screen, VoipActivity, against a second NIM client signed in as m2002, with
 * StubServer carrying the call signalling between them. twoAccounts signs the app user in on the
 * backend and on the default NIM client. It then creates the peer client and records the calls and
 * callee answers the peer gets into lists that the tests poll with waitFor. Each test opens the
 * call screen from a contact's page or with an incoming-call intent, moves the looper clock on
 * with ring, acts on the peer's side with accept2 or hangUp2, and checks the fragments' views,
 * audio state and toasts. closeAll logs out the clients made here and the default one after each
 * test.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.avchat.h;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.ui.VoipActivity;
import com.velteza.smartlife.user.ui.fragment.AudioCallFragment;
import com.velteza.smartlife.user.ui.fragment.VideoCallFragment;
import com.velteza.smartlife.user.utils.CallSoundPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Voice and video calls between 张伟 (m2001, the app) and 李娜 (m2002, a second NIM client). */
public class CallJobsTest extends AppTest {

    /**
     * Every client made by client() goes here so closeAll can log it out; this includes peer and
     * the third account of the busy and offline cases.
     */
    private final List<SdkClient> others = new ArrayList<>();
    private SdkClient peer;
    /**
     * The SDK observers add to these lists while waitFor's loop reads them, so copy-on-write lists
     * let both run without a ConcurrentModificationException. Arrival order gives the indices the
     * tests use, e.g. peerIncoming.get(1) is the second call the peer received.
     */
    private final List<AVChatData> peerIncoming = new CopyOnWriteArrayList<>();
    private final List<AVChatEventType> peerAcks = new CopyOnWriteArrayList<>();
    /**
     * Only incomingCallAcceptedOrRejected sets this; it is kept in a field so closeAll can
     * unregister it and later tests do not feed a stale list.
     */
    private Observer<AVChatData> mineObserver;

    @After
    public void closeAll() {
        // JUnit runs this subclass @After before AppTest's stopServer, so screens are destroyed
        // and clients logged out while StubServer still answers. stopServer's own closeActivities
        // then finds an empty list.
        closeActivities();
        for (SdkClient c : others) {
            c.logout();
        }
        if (mineObserver != null) {
            AVChatManager.getInstance().observeIncomingCall(mineObserver, false);
        }
        SdkClient.getDefault().logout();
        CallSoundPlayer.release();
    }

    /**
     * Login here does not block, so callers wait on isLoggedIn before they rely on the client, as
     * twoAccounts and the third account in the busy case do.
     */
    private SdkClient client(String accid, String token) {
        SdkClient c = SdkClient.create();
        c.login(new LoginInfo(accid, token));
        others.add(c);
        return c;
    }

    /** 张伟 signed in (app and NIM); 李娜 on NIM, noting the calls and answers she gets. */
    private void twoAccounts() throws Exception {
        // signIn saves the login content to prefs. The extra of the outgoing call carries the
        // nickname that the voice test reads back on the peer's side.
        signIn("13800000001", "123456");
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        peer = client("m2002", "t2002");
        // true registers the observer; the peer's observers stay until closeAll logs the client
        // out.
        peer.getAVChat().observeIncomingCall(new Observer<AVChatData>() {
            @Override
            public void onEvent(AVChatData data) {
                peerIncoming.add(data);
            }
        }, true);
        peer.getAVChat().observeCalleeAckNotification(new Observer<AVChatCalleeAckEvent>() {
            @Override
            public void onEvent(AVChatCalleeAckEvent e) {
                peerAcks.add(e.getEvent());
            }
        }, true);
        // Both logins finish later, so no test places a call until both sessions are up.
        waitFor(() -> SdkClient.getDefault().isLoggedIn() && peer.isLoggedIn());
    }

    /** The call screen that UserInfoActivity (a contact's page) opens with the button. */
    private VoipActivity callFromProfile(String accid, String name, int button) {
        // UserInfoActivity's startActivity is only recorded by Robolectric. The recorded intent is
        // read with getNextStartedActivity and started by hand, so the real call screen runs and
        // lands in controllers for teardown.
        Intent intent = new Intent(SmartApplication.application, UserInfoActivity.class);
        intent.putExtra("contactId", accid);
        intent.putExtra("contact_user", name);
        intent.putExtra("isFriend", 1);
        UserInfoActivity info = start(UserInfoActivity.class, intent);
        info.findViewById(button).performClick();
        return start(VoipActivity.class, shadowOf(info).getNextStartedActivity());
    }

    /** Lets the connecting tone end and the call go out (the clock moves at most 5 s). */
    private static void ring(Callable<Boolean> until) throws Exception {
        // Each round moves the looper clock 100 ms and sleeps 30 ms of real time so network
        // threads can deliver. 50 rounds cap the clock at 5 s: if the condition holds after 12
        // rounds, the clock moved 1.2 s. waitFor then keeps polling, without moving the clock, for
        // up to 30 s.
        for (int i = 0; i < 50 && !until.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        waitFor(until);
    }

    /** The incoming-call screen as the app's incoming-call observer starts it. */
    private VoipActivity incoming(AVChatData data) {
        Intent intent = new Intent(SmartApplication.application, VoipActivity.class);
        intent.putExtra("source", 0);
        intent.putExtra("KEY_CALL_CONFIG", data);
        intent.putExtra("KEY_IN_CALLING", true);
        return start(VoipActivity.class, intent);
    }

    private void peerCalls(AVChatType type) {
        AVChatNotifyOption option = new AVChatNotifyOption();
        // The JSON carries the caller's nickname and avatar path; the incoming screen shows the
        // nickname, which incomingCallAcceptedOrRejected checks in negativeNickName.
        option.extendMessage = "{\"nickName\":\"李娜\",\"imgPic\":\"files/head2002.png\"}";
        peer.getAVChat().call2("m2001", type, option, done());
    }

    /** The media engine's field (behind the app's engine hook). */
    private static Object engine(String name) throws Exception {
        // Reads field z of the AVChatManager singleton and goes through its "wrapped" field when
        // it has one. The named field is read from the object this yields.
        Object e = field(AVChatManager.getInstance(), "z");
        try {
            e = field(e, "wrapped");
        } catch (NoSuchFieldException notHooked) {
            // the stand-in's own engine
        }
        return field(e, name);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so a missing
        // field throws NoSuchFieldException; engine relies on that to tell whether "wrapped"
        // exists.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void voiceCallAnsweredThenPeerHangsUp() throws Exception {
        twoAccounts();
        final VoipActivity call = callFromProfile("m2002", "李娜", R.id.call_phone);
        final AudioCallFragment f = call.voipFragment;
        // The peer's observer firing shows the call went out after the connecting tone.
        ring(() -> !peerIncoming.isEmpty());
        waitFor(() -> "正在等待对方接收邀请".equals(f.positiveTips.getText().toString()));
        assertEquals("张伟", JSON.parseObject(peerIncoming.get(0).getExtra()).getString("nickName"));

        // The same chat id is used for accepting and then hanging up on the peer's side.
        final long chatId = peerIncoming.get(0).getChatId();
        peer.getAVChat().accept2(chatId, done());
        // The chronometer only shows once the peer's accept has come back to the app.
        waitFor(() -> f.voicingChronometer.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, f.speakSwitch.getVisibility());

        // speakSwitch toggles the local microphone mute, and volumeSwitch turns the speakerphone
        // on from its starting off state.
        f.speakSwitch.performClick();
        assertTrue(AVChatManager.getInstance().isLocalAudioMuted());
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        f.volumeSwitch.performClick();
        assertTrue(audio.isSpeakerphoneOn());

        peer.getAVChat().hangUp2(chatId, done());
        // The peer's hang-up alone must finish the screen; the app takes no step of its own here.
        waitFor(call::isFinishing);
    }

    @Test
    public void videoCallRendersSwapThenHangUp() throws Exception {
        twoAccounts();
        final VoipActivity call = callFromProfile("m2002", "李娜", R.id.call_video);
        final VideoCallFragment f = call.videoFragment;
        ring(() -> !peerIncoming.isEmpty());
        assertEquals(AVChatType.VIDEO, peerIncoming.get(0).getChatType());
        peer.getAVChat().accept2(peerIncoming.get(0).getChatId(), done());
        waitFor(() -> f.videoing.getVisibility() == View.VISIBLE);
        // Kept before the swap so the test can check the large container's view becomes the local
        // render after the tap.
        final View remote = f.largeVideo.getChildAt(0);
        assertSame(f.smallVideo.getChildAt(0), engine("localRender"));

        // Tapping the small window swaps the renders: the view that was remote, in the large
        // container, is now the engine's local render.
        f.smallVideo.performClick();
        assertSame(remote, engine("localRender"));
        call.findViewById(R.id.videoing_camera_switch).performClick();

        // The stop button finishes the screen at once. The peer's current chat id returns to 0
        // only after the hang-up has been relayed.
        call.findViewById(R.id.videoing_stop).performClick();
        assertTrue(call.isFinishing());
        waitFor(() -> peer.getAVChat().getCurrentChatId() == 0);
    }

    @Test
    public void outgoingCallRejectedBusyOfflineTimedOut() throws Exception {
        twoAccounts();
        VoipActivity call = callFromProfile("m2002", "李娜", R.id.call_phone);
        ring(() -> !peerIncoming.isEmpty());
        // The peer hangs up before accepting; the first toast is checked after the screen
        // finishes.
        peer.getAVChat().hangUp2(peerIncoming.get(0).getChatId(), done());
        waitFor(call::isFinishing);
        assertEquals("对方挂断", ShadowToast.getTextOfLatestToast());

        // 李娜 is being called by someone else
        SdkClient third = client("m2003", "t2003");
        waitFor(third::isLoggedIn);
        // The third account's call, with no notify option, makes the peer busy, which is why
        // peerIncoming reaches 2 before the app calls again.
        third.getAVChat().call2("m2002", AVChatType.AUDIO, null, done());
        waitFor(() -> peerIncoming.size() == 2);
        call = callFromProfile("m2002", "李娜", R.id.call_phone);
        ring(call::isFinishing);
        assertEquals("对方正忙", ShadowToast.getTextOfLatestToast());
        // Ends the third account's call so the peer is free for the unanswered case.
        third.getAVChat().hangUp2(peerIncoming.get(1).getChatId(), done());
        waitFor(() -> peer.getAVChat().getCurrentChatId() == 0);

        third.logout();
        // Waits until StubServer no longer counts m2003 online, so the next call meets an offline
        // callee.
        waitFor(() -> !server.online("m2003"));
        call = callFromProfile("m2003", "王芳", R.id.call_phone);
        ring(call::isFinishing);
        assertEquals("对方已离线", ShadowToast.getTextOfLatestToast());

        // This call makes peerIncoming's third entry; the earlier accepted rings gave the first
        // two.
        final VoipActivity unanswered = callFromProfile("m2002", "李娜", R.id.call_phone);
        ring(() -> peerIncoming.size() == 3
                && "正在等待对方接收邀请".equals(unanswered.voipFragment.positiveTips.getText().toString()));
        // One 40-second step of the looper clock lets the screen's no-answer timer fire without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(unanswered.isFinishing());
        waitFor(() -> peer.getAVChat().getCurrentChatId() == 0);
    }

    @Test
    public void incomingCallAcceptedOrRejected() throws Exception {
        twoAccounts();
        final List<AVChatData> mine = new CopyOnWriteArrayList<>();
        mineObserver = new Observer<AVChatData>() {
            @Override
            public void onEvent(AVChatData data) {
                mine.add(data);
            }
        };
        // The app's own incoming-call observer, registered by the test, hands over the AVChatData
        // that the SDK delivered.
        AVChatManager.getInstance().observeIncomingCall(mineObserver, true);
        peerCalls(AVChatType.AUDIO);
        waitFor(() -> mine.size() == 1);
        final VoipActivity call = incoming(mine.get(0));
        final AudioCallFragment f = call.voipFragment;
        assertEquals("李娜", f.negativeNickName.getText().toString());
        assertEquals(View.VISIBLE, f.negativeCall.getVisibility());
        // Accepting from the incoming layout must both start the timer on screen and send
        // CALLEE_ACK_AGREE to the peer.
        f.negativeAcceptCall.performClick();
        waitFor(() -> f.voicingChronometer.getVisibility() == View.VISIBLE);
        waitFor(() -> !peerAcks.isEmpty());
        assertEquals(AVChatEventType.CALLEE_ACK_AGREE, peerAcks.get(0));
        f.positiveStop.performClick();
        assertTrue(call.isFinishing());
        waitFor(() -> peer.getAVChat().getCurrentChatId() == 0);

        peerCalls(AVChatType.VIDEO);
        waitFor(() -> mine.size() == 2);
        VoipActivity second = incoming(mine.get(1));
        // Stopping the incoming video screen rejects the call; the peer's second answer is
        // CALLEE_ACK_REJECT.
        second.findViewById(R.id.negative_video_stop).performClick();
        assertTrue(second.isFinishing());
        waitFor(() -> peerAcks.size() == 2);
        assertEquals(AVChatEventType.CALLEE_ACK_REJECT, peerAcks.get(1));
    }

    @Test
    public void hangUpNoticeBeforeOwnCallIsPlacedIgnored() throws Exception {
        twoAccounts();
        // the connecting tone still plays (the clock does not move): no call is placed yet
        VoipActivity call = callFromProfile("m2003", "王芳", R.id.call_phone);
        // While the app's own call has not gone out, the peer calls in and then hangs up.
        peerCalls(AVChatType.AUDIO);
        // A non-zero current chat id shows the peer's call has reached the app's SDK.
        waitFor(() -> ((h) AVChatManager.getInstance()).getCurrentChatId() != 0);
        peer.getAVChat().hangUp2(peer.getAVChat().getCurrentChatId(), done());
        waitFor(() -> ((h) AVChatManager.getInstance()).getCurrentChatId() == 0);
        // The hang-up of a call that is not the screen's own must leave the screen open.
        assertFalse(call.isFinishing());
    }
}
