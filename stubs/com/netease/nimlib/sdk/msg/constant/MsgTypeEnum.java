// Stand-in for the NetEase NIM SDK's MsgTypeEnum (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    undef, text, image, audio, video, location, file, avchat, notification, tip, custom
}
