// Stand-in for the NetEase NIM SDK's MsgDirectionEnum (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out, In
}
