// Stand-in for the NetEase NIM SDK's AVChatNetworkStats (no registry serves the SDK).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNetworkStats {
}
