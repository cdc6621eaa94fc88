/*
 * Intercepts leaveChannel on the AVChat engine so the app can react when a call leaves its
 * channel. install reads a declared field of the object returned by AVChatManager.getInstance()
 * through reflection and casts its value to IRtcEngine. It then writes back one shared EngineProxy
 * that wraps that engine. Each override in the proxy forwards to the wrapped engine; leaveChannel
 * additionally notifies the static onLeaveObserver first. Because both the proxy and the observer
 * are static, one listener at a time is told about leaves from whichever engine was attached last.
 */
package com.velteza.smartlife.user.avchat;

import com.netease.nimlib.avchat.h;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.lang.reflect.Field;

/**
 * Swaps the AVChat manager's engine for a proxy that notifies
 * onLeaveObserver whenever leaveChannel is called.
 */
public class AvChatEngineHook {

    /**
     * A single global slot: assigning it replaces any earlier listener, and null turns the
     * notification off. It is called on whatever thread invokes leaveChannel.
     */
    public static OnLeaveListener onLeaveObserver;

    public interface OnLeaveListener{
        void onLeave();
    }


    /**
     * Created once on first use and then reused, so repeated installs share one proxy object.
     */
    private static EngineProxy hook;

    private static EngineProxy getHook(){
        if(hook == null){
            hook = new EngineProxy();
        }
        return hook;
    }
    public static void install(){
        // This cast sits outside the try block, so if getInstance returns some other type, the
        // ClassCastException reaches the caller of install.
        h manager = (h)AVChatManager.getInstance();
        try {
            Field f = h.class.getDeclaredField("z");
            f.setAccessible(true);
            IRtcEngine originAudioEngine = (IRtcEngine) f.get(manager);
            // If the field already holds the proxy, it is written back unchanged; otherwise the
            // proxy attaches to the current engine. Without this check, a second install would
            // make the proxy wrap itself, and leaveChannel would recurse until the stack
            // overflowed.
            f.set(manager, getHook() == originAudioEngine ? getHook() : getHook().attach(originAudioEngine));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static class EngineProxy extends IRtcEngine {

        /**
         * attach overwrites this, so forwarded calls always reach the engine seen by the latest
         * install.
         */
        private IRtcEngine wrapped;

        EngineProxy attach(IRtcEngine engine){
            wrapped = engine;

            return this;
        }

        /**
         * This and the other plain overrides pass their arguments and results straight to the
         * wrapped engine and add no behaviour.
         */
        @Override public void setParameters(RtcParameters parameters){ wrapped.setParameters(parameters);}

        @Override public RtcParameters getParameters(RtcParameters parameters){ return wrapped.getParameters(parameters);}

        @Override public int dispose(){ return wrapped.dispose();}

        @Override public int setChannelProfile(int profile){ return wrapped.setChannelProfile(profile);}

        @Override public int startVideoPreview(){ return wrapped.startVideoPreview();}

        @Override public int setupVideoCapturer(IVideoCapturer capturer){ return wrapped.setupVideoCapturer(capturer);}

        @Override public int joinChannel(RtcConfig config){ return wrapped.joinChannel(config);}

        @Override public int stopVideoPreview(){ return wrapped.stopVideoPreview();}

        @Override public int leaveChannel(){

            // The listener runs before the real leaveChannel, so it cannot see the result, and it
            // still runs when leaving then fails.
            if(null != onLeaveObserver){
                onLeaveObserver.onLeave();
            }

            // Returns -1 when the wrapped call throws; the exception is printed and not rethrown.
            // The other forwards let exceptions propagate instead.
            int ret = -1;
            try {
                ret = wrapped.leaveChannel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override public int setRole(int role){ return wrapped.setRole(role);}

        @Override public int getRole(){ return wrapped.getRole();}

        @Override public int enableVideo(){ return wrapped.enableVideo();}

        @Override public int disableVideo(){ return wrapped.disableVideo();}

        @Override public int muteLocalAudioStream(boolean mute){ return wrapped.muteLocalAudioStream(mute);}

        @Override public boolean localAudioStreamMuted(){ return wrapped.localAudioStreamMuted();}

        @Override public int muteRemoteAudioStream(long account, boolean mute){return wrapped.muteRemoteAudioStream(account, mute);}

        @Override public boolean remoteAudioStreamMuted(long account){ return wrapped.remoteAudioStreamMuted(account);}

        @Override public boolean isSpeakerOn(){ return wrapped.isSpeakerOn();}

        @Override public int setSpeakerOn(boolean on){ return wrapped.setSpeakerOn(on);}

        @Override public int takeSnapshot(long account){ return wrapped.takeSnapshot(account);}

        @Override
        public int setupLocalVideoRenderer(IVideoRender render, int zOrder, boolean mirror) {
            return wrapped.setupLocalVideoRenderer(render, zOrder, mirror);
        }

        @Override
        public int setupRemoteVideoRenderer(IVideoRender render, long account, int zOrder, boolean mirror) {
            return wrapped.setupRemoteVideoRenderer(render, account, zOrder, mirror);
        }

        @Override public int muteLocalVideoStream(boolean mute){ return wrapped.muteLocalVideoStream(mute);}

        @Override public boolean localVideoStreamMuted(){ return wrapped.localVideoStreamMuted();}

        @Override public int muteRemoteVideoStream(long account, boolean mute){ return wrapped.muteRemoteVideoStream(account, mute);}

        @Override public boolean remoteVideoStreamMuted(long account){ return wrapped.remoteVideoStreamMuted(account);}

        @Override public int startAVRecording(long account){ return wrapped.startAVRecording(account);}

        @Override public int stopAVRecording(long account){ return wrapped.stopAVRecording(account);}

        @Override public int startAudioRecording(){ return wrapped.startAudioRecording();}

        @Override public int stopAudioRecording(){ return wrapped.stopAudioRecording();}

        @Override public int startAudioMixing(String path, boolean send, boolean playback, int loopback, float playVolume){ return wrapped.startAudioMixing(path, send, playback, loopback, playVolume);}

        @Override public int stopAudioMixing(){ return wrapped.stopAudioMixing();}

        @Override public int resumeAudioMixing(){ return wrapped.resumeAudioMixing();}

        @Override public int pauseAudioMixing(){ return wrapped.pauseAudioMixing();}

    }

}
