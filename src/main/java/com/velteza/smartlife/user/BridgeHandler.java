package com.velteza.smartlife.user;

/**
 * Native handler of a page's call through BridgeWebView; function answers the page.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
