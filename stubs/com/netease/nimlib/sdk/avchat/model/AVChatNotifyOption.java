// Stand-in for the NetEase NIM SDK's AVChatNotifyOption (no registry serves the SDK): what the callee's ring carries.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    public String extendMessage;
    public String pushSound;
    public boolean apnsInuse;
}
