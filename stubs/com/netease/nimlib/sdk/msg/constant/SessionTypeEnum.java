// Stand-in for the NetEase NIM SDK's SessionTypeEnum (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    None, P2P, Team, System
}
