// Stand-in for the NetEase NRTC engine's IRtcEngine (no registry serves the SDK): the media engine API that the app's
// AvChatEngineHook extends; com.netease.nimlib.avchat.h holds one in its field z.
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class IRtcEngine {
    public abstract void setParameters(RtcParameters parameters);

    public abstract RtcParameters getParameters(RtcParameters parameters);

    public abstract int dispose();

    public abstract int setChannelProfile(int profile);

    public abstract int startVideoPreview();

    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    public abstract int joinChannel(RtcConfig config);

    public abstract int stopVideoPreview();

    public abstract int leaveChannel();

    public abstract int setRole(int role);

    public abstract int getRole();

    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int muteLocalAudioStream(boolean mute);

    public abstract boolean localAudioStreamMuted();

    public abstract int muteRemoteAudioStream(long uid, boolean mute);

    public abstract boolean remoteAudioStreamMuted(long uid);

    public abstract boolean isSpeakerOn();

    public abstract int setSpeakerOn(boolean on);

    public abstract int takeSnapshot(long uid);

    public abstract int setupLocalVideoRenderer(IVideoRender render, int scalingType, boolean mirror);

    public abstract int setupRemoteVideoRenderer(IVideoRender render, long uid, int scalingType, boolean mirror);

    public abstract int muteLocalVideoStream(boolean mute);

    public abstract boolean localVideoStreamMuted();

    public abstract int muteRemoteVideoStream(long uid, boolean mute);

    public abstract boolean remoteVideoStreamMuted(long uid);

    public abstract int startAVRecording(long uid);

    public abstract int stopAVRecording(long uid);

    public abstract int startAudioRecording();

    public abstract int stopAudioRecording();

    public abstract int startAudioMixing(String path, boolean send, boolean playback, int loopback, float volume);

    public abstract int stopAudioMixing();

    public abstract int resumeAudioMixing();

    public abstract int pauseAudioMixing();
}
