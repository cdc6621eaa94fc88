package com.velteza.smartlife.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a JavaScript bridge both ways. The page side is assets/htmls/js/bridge.js
 * (window.WebViewJavascriptBridge: registerHandler, callHandler, init).
 * Page to native: the page navigates a hidden frame to MESSAGE_URL + the URL-encoded JSON array of
 * its queued messages, which this view's WebViewClient catches. Native to page: the script runs
 * WebViewJavascriptBridge._handleMessageFromNative(json).
 * A message is {handlerName, data, callbackId} for a call or {responseId, responseData} for an
 * answer.
 */
public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    public static final String SCHEME = "jsbridge://";
    public static final String MESSAGE_URL = SCHEME + "return/";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private long uniqueId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // The local H5 pages (file://) load the files beside them and call the server, which
        // allows them by CORS; their scripts read no other file or origin.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the page's handler handlerName with data; callback (may be null) gets its answer.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", data);
        if (callback != null) {
            String callbackId;
            synchronized (responseCallbacks) {
                callbackId = "native_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callback);
            }
            message.put("callbackId", callbackId);
        }
        dispatchToPage(message);
    }

    private void dispatchToPage(JSONObject message) {
        final String script = "javascript:WebViewJavascriptBridge._handleMessageFromNative("
                + JSON.toJSONString(message.toJSONString()) + ");";
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    runScript(script);
                }
            });
        } else {
            runScript(script);
        }
    }

    private void runScript(String script) {
        if (Build.VERSION.SDK_INT >= 19) {
            evaluateJavascript(script.substring("javascript:".length()), null);
        } else {
            loadUrl(script);
        }
    }

    /**
     * Handles a bridge URL from the page: MESSAGE_URL + URL-encoded JSON array of messages.
     */
    void handleBridgeUrl(String url) {
        if (!url.startsWith(MESSAGE_URL)) {
            Log.w(TAG, "unknown bridge url " + url);
            return;
        }
        String text;
        try {
            text = URLDecoder.decode(url.substring(MESSAGE_URL.length()), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.w(TAG, "bad bridge url " + url, e);
            return;
        }
        if (text.isEmpty()) {
            return;
        }
        JSONArray messages = text.startsWith("[") ? JSON.parseArray(text) : JSONArray.parseArray("[" + text + "]");
        for (int i = 0; i < messages.size(); i++) {
            handleMessage(messages.getJSONObject(i));
        }
    }

    private void handleMessage(JSONObject message) {
        String responseId = message.getString("responseId");
        if (responseId != null) {
            CallBackFunction callback;
            synchronized (responseCallbacks) {
                callback = responseCallbacks.remove(responseId);
            }
            if (callback != null) {
                callback.onCallBack(message.getString("responseData"));
            }
            return;
        }
        final String callbackId = message.getString("callbackId");
        CallBackFunction answer = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                response.put("responseId", callbackId);
                response.put("responseData", data);
                dispatchToPage(response);
            }
        };
        String handlerName = message.getString("handlerName");
        BridgeHandler handler = handlerName == null ? null : handlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "no handler for " + handlerName);
            return;
        }
        handler.handler(message.getString("data"), answer);
    }

    /**
     * Catches the bridge's URLs; other pages load in this view.
     */
    public class BridgeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith(SCHEME)) {
                String pageUrl = view.getUrl();
                if (pageUrl != null && pageUrl.startsWith("file:")) {
                    handleBridgeUrl(url);
                } else {
                    Log.w(TAG, "bridge url from non-local page " + pageUrl);
                }
                return true;
            }
            return false;
        }
    }
}
