// Stand-in for the NetEase NIM SDK's InvocationFuture (no registry serves the SDK): result of an asynchronous call.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
