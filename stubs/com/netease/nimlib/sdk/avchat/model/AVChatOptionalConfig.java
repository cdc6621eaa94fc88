// Stand-in for the NetEase NIM SDK's AVChatOptionalConfig (no registry serves the SDK): call options (kept, no engine reads them).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatOptionalConfig {
    private boolean videoRotate;

    public AVChatOptionalConfig enableVideoRotate(boolean enable) {
        videoRotate = enable;
        return this;
    }
}
