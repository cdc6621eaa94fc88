// Stand-in for the NetEase NIM SDK's AVChatManager (no registry serves the SDK): voice and video call
// signalling between two accounts through the stub server's relay; the implementation is
// com.netease.nimlib.avchat.h, whose field z holds the (stand-in) media engine.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class AVChatManager {

    /** The app client's manager (an instance of com.netease.nimlib.avchat.h). */
    public static AVChatManager getInstance() {
        return SdkClient.getDefault().getAVChat();
    }

    /** Rings the account; onSuccess gets the call's data, onFailed 11001 when the account is not online. */
    public abstract void call2(String account, AVChatType type, AVChatNotifyOption option, AVChatCallback<AVChatData> callback);

    public abstract void accept2(long chatId, AVChatCallback<Void> callback);

    /** Rejects a ringing call, cancels an outgoing one or ends an established one. */
    public abstract void hangUp2(long chatId, AVChatCallback<Void> callback);

    public abstract boolean enableRtc();

    public abstract boolean disableRtc();

    public abstract boolean setupVideoCapturer(AVChatCameraCapturer capturer);

    public abstract boolean enableVideo();

    public abstract boolean disableVideo();

    public abstract boolean startVideoPreview();

    public abstract boolean stopVideoPreview();

    public abstract boolean setupLocalVideoRender(IVideoRender render, boolean mirror, int scalingType);

    public abstract boolean setupRemoteVideoRender(String account, IVideoRender render, boolean mirror, int scalingType);

    public abstract boolean muteLocalAudio(boolean mute);

    public abstract boolean isLocalAudioMuted();

    public abstract boolean muteRemoteAudio(String account, boolean mute);

    public abstract void observeAVChatState(AVChatStateObserver observer, boolean register);

    public abstract void observeIncomingCall(Observer<AVChatData> observer, boolean register);

    public abstract void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register);

    public abstract void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register);

    public abstract void observeTimeoutNotification(Observer<Long> observer, boolean register);

    public abstract void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register);
}
