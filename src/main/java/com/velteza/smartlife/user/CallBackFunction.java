package com.velteza.smartlife.user;

/**
 * Answer to a call across the JavaScript bridge.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
