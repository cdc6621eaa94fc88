// Stand-in for the NetEase NIM SDK's MsgStatusEnum (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    draft, sending, success, fail, read, unread
}
