// Stand-in for the NetEase NIM SDK's AVChatCameraCapturer (no registry serves the SDK): the camera is a device, this only keeps which one is selected.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.common.IVideoCapturer;

public class AVChatCameraCapturer implements IVideoCapturer {
    private boolean front = true;

    public int switchCamera() {
        front = !front;
        return 0;
    }
}
