// Stand-in for the NetEase NIM SDK's QueryDirectionEnum (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.constant;

public enum QueryDirectionEnum {
    QUERY_OLD, QUERY_NEW
}
