// Stand-in for the NetEase NIM SDK's AVChatRecordState (no registry serves the SDK): how a call ended, as its record message shows.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatRecordState {
    Success, Missed, Rejected, Canceled
}
