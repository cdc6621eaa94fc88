// Stand-in for the NetEase NIM SDK's AVChatVideoCapturerFactory (no registry serves the SDK).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoCapturerFactory {
    public static AVChatCameraCapturer createCameraCapturer() {
        return new AVChatCameraCapturer();
    }
}
