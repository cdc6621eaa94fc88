// Stand-in for the NetEase NIM SDK's AttachStatusEnum (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.constant;

public enum AttachStatusEnum {
    def, transferring, transferred, fail
}
