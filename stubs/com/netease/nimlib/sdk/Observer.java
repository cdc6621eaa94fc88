// Stand-in for the NetEase NIM SDK's Observer (no registry serves the SDK): observer callback, always called on the main thread.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
