// Stand-in for the NetEase NIM SDK's AVChatControlEvent (no registry serves the SDK).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatControlEvent extends AVChatCommonEvent {
    private final byte command;

    public AVChatControlEvent(long chatId, String account, byte command) {
        super(chatId, account, null);
        this.command = command;
    }

    public byte getControlCommand() {
        return command;
    }
}
