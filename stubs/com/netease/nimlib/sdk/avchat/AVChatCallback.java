// Stand-in for the NetEase NIM SDK's AVChatCallback (no registry serves the SDK).
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {
    void onSuccess(T t);

    void onFailed(int code);

    void onException(Throwable exception);
}
