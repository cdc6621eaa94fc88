// Stand-in for the NetEase NIM SDK's AVChatManager implementation (no registry serves the SDK; the SDK
// names it com.netease.nimlib.avchat.h and the app's AvChatEngineHook swaps its engine field z by
// reflection). Calls are signalled between two accounts as relay items of kind "avchat" whose body is
// {"op": "call"|"ack"|"hangup"|"timeout"|"control", "chatId", "type", "extra", "ack", "command"}.
// Media is not carried: the engine is a plain stand-in that keeps its switches, and leaving a channel
// always goes through z.leaveChannel().
package com.netease.nimlib.avchat;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class h extends AVChatManager {
    /** An unanswered call ends after this long (caller side sends "timeout"). */
    public static long RING_TIMEOUT_MS = 45000;

    private enum State {IDLE, OUTGOING, INCOMING, ACTIVE}

    private final SdkClient client;
    private IRtcEngine z = new Engine();

    private State state = State.IDLE;
    private long chatId;
    private String peer;
    private AVChatType type;
    private boolean caller;
    private long establishedAt;
    private boolean inChannel;
    private boolean rtcEnabled;
    private final Random random = new Random();

    private final List<AVChatStateObserver> stateObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatData>> incomingObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatCalleeAckEvent>> ackObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatCommonEvent>> hangUpObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<Long>> timeoutObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatControlEvent>> controlObservers = new CopyOnWriteArrayList<>();

    private final Runnable ringTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == State.OUTGOING) {
                signal("timeout", null);
                record(AVChatRecordState.Missed);
                long id = chatId;
                endCall();
                for (Observer<Long> o : timeoutObservers) {
                    o.onEvent(id);
                }
            } else if (state == State.INCOMING) {
                record(AVChatRecordState.Missed);
                long id = chatId;
                endCall();
                for (Observer<Long> o : timeoutObservers) {
                    o.onEvent(id);
                }
            }
        }
    };

    public h(SdkClient client) {
        this.client = client;
    }

    /** Drops any call without signalling (the client was signed out). */
    public void reset() {
        state = State.IDLE;
        inChannel = false;
        removeRingTimeout();
    }

    /** The current call's id, 0 when there is none. */
    public long getCurrentChatId() {
        return state == State.IDLE ? 0 : chatId;
    }

    private JSONObject signal(String op, JSONObject body) {
        if (body == null) {
            body = new JSONObject();
        }
        body.put("op", op);
        body.put("chatId", chatId);
        body.put("type", type.getValue());
        client.send(peer, "avchat", body, null);
        return body;
    }

    // ---------------------------------------------------------------- calls

    @Override
    public void call2(final String account, final AVChatType callType, AVChatNotifyOption option, final AVChatCallback<AVChatData> callback) {
        if (!client.isLoggedIn()) {
            failLater(callback, 415);
            return;
        }
        if (state != State.IDLE) {
            failLater(callback, 11002);
            return;
        }
        final long id = (random.nextLong() & Long.MAX_VALUE) | 1;
        final String extra = option == null ? null : option.extendMessage;
        chatId = id;
        peer = account;
        type = callType;
        caller = true;
        state = State.OUTGOING;
        JSONObject body = new JSONObject();
        body.put("op", "call");
        body.put("chatId", id);
        body.put("type", callType.getValue());
        body.put("extra", extra);
        client.send(account, "avchat", body, new SdkClient.SendDone() {
            @Override
            public void onDone(boolean ok, boolean online) {
                if (chatId != id || state != State.OUTGOING) {
                    return;
                }
                if (!ok) {
                    endCall();
                    callback.onFailed(415);
                } else if (!online) {
                    signal("hangup", null);
                    endCall();
                    callback.onFailed(11001);
                } else {
                    SdkClient.postDelayed(ringTimeout, RING_TIMEOUT_MS);
                    callback.onSuccess(new AVChatData(id, account, callType, extra, System.currentTimeMillis()));
                }
            }
        });
    }

    @Override
    public void accept2(final long id, final AVChatCallback<Void> callback) {
        if (state != State.INCOMING || id != chatId) {
            failLater(callback, 404);
            return;
        }
        JSONObject body = new JSONObject();
        body.put("ack", "agree");
        body.put("op", "ack");
        body.put("chatId", chatId);
        body.put("type", type.getValue());
        client.send(peer, "avchat", body, new SdkClient.SendDone() {
            @Override
            public void onDone(boolean ok, boolean online) {
                if (state != State.INCOMING || id != chatId) {
                    callback.onFailed(404);
                } else if (!ok) {
                    callback.onFailed(415);
                } else {
                    callback.onSuccess(null);
                    establish();
                }
            }
        });
    }

    @Override
    public void hangUp2(long id, final AVChatCallback<Void> callback) {
        if (state != State.IDLE && id == chatId) {
            if (state == State.INCOMING) {
                JSONObject body = new JSONObject();
                body.put("ack", "reject");
                signal("ack", body);
                record(AVChatRecordState.Rejected);
            } else {
                signal("hangup", null);
                record(state == State.ACTIVE ? AVChatRecordState.Success : AVChatRecordState.Missed);
            }
            endCall();
        }
        SdkClient.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    private static <T> void failLater(final AVChatCallback<T> callback, final int code) {
        SdkClient.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailed(code);
                }
            }
        });
    }

    private void establish() {
        state = State.ACTIVE;
        establishedAt = System.currentTimeMillis();
        removeRingTimeout();
        RtcConfig config = new RtcConfig();
        config.channel = chatId;
        config.userId = uid(client.getAccount());
        z.joinChannel(config);
        inChannel = true;
        for (AVChatStateObserver o : stateObservers) {
            o.onJoinedChannel(200, null, null);
        }
        for (AVChatStateObserver o : stateObservers) {
            o.onUserJoined(peer);
        }
        for (AVChatStateObserver o : stateObservers) {
            o.onCallEstablished();
        }
    }

    /** Back to idle; a joined channel is left through z.leaveChannel(). */
    private void endCall() {
        state = State.IDLE;
        removeRingTimeout();
        if (inChannel) {
            inChannel = false;
            z.leaveChannel();
            for (AVChatStateObserver o : stateObservers) {
                o.onLeaveChannel();
            }
        }
    }

    private void removeRingTimeout() {
        SdkClient.removeCallbacks(ringTimeout);
    }

    /** Leaves the call's record message (an avchat message) in the P2P session with the peer. */
    private void record(AVChatRecordState recordState) {
        int duration = recordState == AVChatRecordState.Success
                ? (int) ((System.currentTimeMillis() - establishedAt) / 1000) : 0;
        IMMessage m = new IMMessage(peer, SessionTypeEnum.P2P, MsgTypeEnum.avchat);
        m.setFromAccount(caller ? client.getAccount() : peer);
        m.setDirect(caller ? MsgDirectionEnum.Out : MsgDirectionEnum.In);
        m.setStatus(MsgStatusEnum.success);
        m.setAttachment(new AVChatAttachment(type, recordState, duration));
        m.setContent(type == AVChatType.AUDIO ? "[语音通话]" : "[视频通话]");
        client.saveMessageToLocal(m, true);
    }

    /** Relay items of kind avchat, one poll's batch, in order: {from, body, time}. On the main thread. */
    public void onSignals(List<Object[]> items) {
        Set<Long> ended = new HashSet<>();
        for (Object[] it : items) {
            String op = ((JSONObject) it[1]).getString("op");
            if ("hangup".equals(op) || "timeout".equals(op)) {
                ended.add(((JSONObject) it[1]).getLongValue("chatId"));
            }
        }
        for (Object[] it : items) {
            onSignal((String) it[0], (JSONObject) it[1], (Long) it[2], ended);
        }
    }

    private void onSignal(String from, JSONObject body, long time, Set<Long> endedInBatch) {
        String op = body.getString("op");
        long id = body.getLongValue("chatId");
        AVChatType callType = AVChatType.typeOfValue(body.getIntValue("type"));
        if ("call".equals(op)) {
            boolean stale = endedInBatch.contains(id) || System.currentTimeMillis() - time > RING_TIMEOUT_MS;
            if (state != State.IDLE) {
                if (id != chatId) {
                    JSONObject ack = new JSONObject();
                    ack.put("op", "ack");
                    ack.put("ack", "busy");
                    ack.put("chatId", id);
                    ack.put("type", callType.getValue());
                    client.send(from, "avchat", ack, null);
                }
                return;
            }
            chatId = id;
            peer = from;
            type = callType;
            caller = false;
            if (stale) {
                record(AVChatRecordState.Missed);
                return;
            }
            state = State.INCOMING;
            SdkClient.postDelayed(ringTimeout, RING_TIMEOUT_MS + 5000);
            AVChatData data = new AVChatData(id, from, callType, body.getString("extra"), time);
            for (Observer<AVChatData> o : incomingObservers) {
                o.onEvent(data);
            }
            return;
        }
        if (state == State.IDLE || id != chatId || !from.equals(peer)) {
            return;
        }
        if ("ack".equals(op) && state == State.OUTGOING) {
            String ack = body.getString("ack");
            AVChatEventType event = "agree".equals(ack) ? AVChatEventType.CALLEE_ACK_AGREE
                    : "busy".equals(ack) ? AVChatEventType.CALLEE_ACK_BUSY : AVChatEventType.CALLEE_ACK_REJECT;
            if (event != AVChatEventType.CALLEE_ACK_AGREE) {
                record(event == AVChatEventType.CALLEE_ACK_BUSY ? AVChatRecordState.Missed : AVChatRecordState.Rejected);
                endCall();
            }
            AVChatCalleeAckEvent e = new AVChatCalleeAckEvent(id, from, event);
            for (Observer<AVChatCalleeAckEvent> o : ackObservers) {
                o.onEvent(e);
            }
            if (event == AVChatEventType.CALLEE_ACK_AGREE) {
                establish();
            }
        } else if ("hangup".equals(op)) {
            record(state == State.ACTIVE ? AVChatRecordState.Success : AVChatRecordState.Missed);
            AVChatCommonEvent e = new AVChatCommonEvent(id, from, AVChatEventType.PEER_HANG_UP);
            for (Observer<AVChatCommonEvent> o : hangUpObservers) {
                o.onEvent(e);
            }
            if (state == State.ACTIVE) {
                for (AVChatStateObserver o : stateObservers) {
                    o.onUserLeave(from, 0);
                }
            }
            endCall();
        } else if ("timeout".equals(op)) {
            record(AVChatRecordState.Missed);
            endCall();
            for (Observer<Long> o : timeoutObservers) {
                o.onEvent(id);
            }
        } else if ("control".equals(op)) {
            AVChatControlEvent e = new AVChatControlEvent(id, from, (byte) body.getIntValue("command"));
            for (Observer<AVChatControlEvent> o : controlObservers) {
                o.onEvent(e);
            }
        }
    }

    private static long uid(String account) {
        return account == null ? 0 : account.hashCode() & 0xffffffffL;
    }

    // ---------------------------------------------------------------- engine

    @Override
    public boolean enableRtc() {
        rtcEnabled = true;
        return true;
    }

    @Override
    public boolean disableRtc() {
        if (inChannel) {
            inChannel = false;
            z.leaveChannel();
        }
        rtcEnabled = false;
        z.stopVideoPreview();
        z.disableVideo();
        return true;
    }

    @Override
    public boolean setupVideoCapturer(AVChatCameraCapturer capturer) {
        return z.setupVideoCapturer(capturer) == 0;
    }

    @Override
    public boolean enableVideo() {
        return z.enableVideo() == 0;
    }

    @Override
    public boolean disableVideo() {
        return z.disableVideo() == 0;
    }

    @Override
    public boolean startVideoPreview() {
        return z.startVideoPreview() == 0;
    }

    @Override
    public boolean stopVideoPreview() {
        return z.stopVideoPreview() == 0;
    }

    @Override
    public boolean setupLocalVideoRender(IVideoRender render, boolean mirror, int scalingType) {
        return z.setupLocalVideoRenderer(render, scalingType, mirror) == 0;
    }

    @Override
    public boolean setupRemoteVideoRender(String account, IVideoRender render, boolean mirror, int scalingType) {
        return z.setupRemoteVideoRenderer(render, uid(account), scalingType, mirror) == 0;
    }

    @Override
    public boolean muteLocalAudio(boolean mute) {
        return z.muteLocalAudioStream(mute) == 0;
    }

    @Override
    public boolean isLocalAudioMuted() {
        return z.localAudioStreamMuted();
    }

    @Override
    public boolean muteRemoteAudio(String account, boolean mute) {
        return z.muteRemoteAudioStream(uid(account), mute) == 0;
    }

    // ---------------------------------------------------------------- observers

    @Override
    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        SdkClient.observe(stateObservers, observer, register);
    }

    @Override
    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        SdkClient.observe(incomingObservers, observer, register);
    }

    @Override
    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        SdkClient.observe(ackObservers, observer, register);
    }

    @Override
    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        SdkClient.observe(hangUpObservers, observer, register);
    }

    @Override
    public void observeTimeoutNotification(Observer<Long> observer, boolean register) {
        SdkClient.observe(timeoutObservers, observer, register);
    }

    @Override
    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        SdkClient.observe(controlObservers, observer, register);
    }
}

/** The media engine: devices are not driven, it only keeps its switches. */
class Engine extends IRtcEngine {
    private RtcParameters parameters = new RtcParameters();
    private int profile, role;
    private boolean joined, video, preview, localAudioMuted, localVideoMuted, speaker;
    private IVideoCapturer capturer;
    private IVideoRender localRender;
    private final Map<Long, IVideoRender> remoteRenders = new HashMap<>();
    private final Set<Long> mutedAudio = new HashSet<>();
    private final Set<Long> mutedVideo = new HashSet<>();

    @Override public void setParameters(RtcParameters p) { parameters.values.putAll(p.values); }
    @Override public RtcParameters getParameters(RtcParameters p) { return parameters; }
    @Override public int dispose() { joined = false; return 0; }
    @Override public int setChannelProfile(int p) { profile = p; return 0; }
    @Override public int startVideoPreview() { preview = true; return 0; }
    @Override public int setupVideoCapturer(IVideoCapturer c) { capturer = c; return 0; }
    @Override public int joinChannel(RtcConfig config) { joined = true; return 0; }
    @Override public int stopVideoPreview() { preview = false; return 0; }
    @Override public int leaveChannel() { joined = false; remoteRenders.clear(); return 0; }
    @Override public int setRole(int r) { role = r; return 0; }
    @Override public int getRole() { return role; }
    @Override public int enableVideo() { video = true; return 0; }
    @Override public int disableVideo() { video = false; return 0; }
    @Override public int muteLocalAudioStream(boolean mute) { localAudioMuted = mute; return 0; }
    @Override public boolean localAudioStreamMuted() { return localAudioMuted; }
    @Override public int muteRemoteAudioStream(long uid, boolean mute) { if (mute) mutedAudio.add(uid); else mutedAudio.remove(uid); return 0; }
    @Override public boolean remoteAudioStreamMuted(long uid) { return mutedAudio.contains(uid); }
    @Override public boolean isSpeakerOn() { return speaker; }
    @Override public int setSpeakerOn(boolean on) { speaker = on; return 0; }
    /**
     * In this stub a snapshot always fails with -1 and no frame is captured. The public engine
     * grabs a picture of the given user's video.
     */
    @Override public int takeSnapshot(long uid) { return -1; }
    /**
     * In this stub the scaling and mirror arguments are ignored and the render is only stored,
     * never drawn to. The public engine applies both settings to the local video it renders.
     */
    @Override public int setupLocalVideoRenderer(IVideoRender render, int scaling, boolean mirror) { localRender = render; return 0; }
    /**
     * Remote renders are kept per uid here, and a null render removes that uid's entry, but
     * scaling and mirror are dropped. The public engine uses them when drawing the peer's video.
     */
    @Override public int setupRemoteVideoRenderer(IVideoRender render, long uid, int scaling, boolean mirror) { if (render == null) remoteRenders.remove(uid); else remoteRenders.put(uid, render); return 0; }
    @Override public int muteLocalVideoStream(boolean mute) { localVideoMuted = mute; return 0; }
    @Override public boolean localVideoStreamMuted() { return localVideoMuted; }
    @Override public int muteRemoteVideoStream(long uid, boolean mute) { if (mute) mutedVideo.add(uid); else mutedVideo.remove(uid); return 0; }
    @Override public boolean remoteVideoStreamMuted(long uid) { return mutedVideo.contains(uid); }
    /**
     * Each recording call in this stub returns -1 at once and writes no file, whereas the public
     * engine records the call's media.
     */
    @Override public int startAVRecording(long uid) { return -1; }
    @Override public int stopAVRecording(long uid) { return -1; }
    @Override public int startAudioRecording() { return -1; }
    @Override public int stopAudioRecording() { return -1; }
    /**
     * In this stub mixing always fails with -1, so no file is played or sent, while the public
     * engine mixes the given audio file into the call. The stop, resume and pause calls report 0
     * with nothing to act on.
     */
    @Override public int startAudioMixing(String path, boolean send, boolean playback, int loopback, float volume) { return -1; }
    @Override public int stopAudioMixing() { return 0; }
    @Override public int resumeAudioMixing() { return 0; }
    @Override public int pauseAudioMixing() { return 0; }
}
