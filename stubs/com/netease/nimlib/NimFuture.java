// Part of the NetEase NIM SDK stand-in (no registry serves the SDK): an InvocationFuture whose result
// reaches its callback on the main thread.
package com.netease.nimlib;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.RequestCallback;

class NimFuture<T> implements InvocationFuture<T> {
    private RequestCallback<T> callback;
    private boolean done;
    private int code;
    private T result;
    private Throwable error;

    @Override
    public synchronized void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        if (done) {
            SdkClient.post(new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            });
        }
    }

    /** code 200 = success; error set = exception; else failed(code). Posted to the main thread. */
    void finish(final int code, final T result, final Throwable error) {
        synchronized (this) {
            this.done = true;
            this.code = code;
            this.result = result;
            this.error = error;
        }
        SdkClient.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    private void deliver() {
        RequestCallback<T> cb;
        synchronized (this) {
            cb = callback;
            callback = null;
        }
        if (cb == null) {
            return;
        }
        if (error != null) {
            cb.onException(error);
        } else if (code == 200) {
            cb.onSuccess(result);
        } else {
            cb.onFailed(code);
        }
    }
}
