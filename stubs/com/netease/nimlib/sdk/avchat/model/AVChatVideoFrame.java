// Stand-in for the NetEase NIM SDK's AVChatVideoFrame (no registry serves the SDK).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
}
