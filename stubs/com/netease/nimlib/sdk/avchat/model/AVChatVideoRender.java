// Stand-in for the NetEase NIM SDK's AVChatVideoRender (no registry serves the SDK): a renderer is a plain SurfaceView here (no video is decoded).
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.view.SurfaceView;

import com.netease.nrtc.video.render.IVideoRender;

public class AVChatVideoRender extends SurfaceView implements IVideoRender {
    public AVChatVideoRender(Context context) {
        super(context);
    }
}
