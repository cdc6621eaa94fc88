// Stand-in for the NetEase NIM SDK's RequestCallback (no registry serves the SDK).
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
