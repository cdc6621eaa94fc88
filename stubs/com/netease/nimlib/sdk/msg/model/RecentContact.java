// Stand-in for the NetEase NIM SDK's RecentContact (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.model;

public interface RecentContact {
    String getContactId();
}
