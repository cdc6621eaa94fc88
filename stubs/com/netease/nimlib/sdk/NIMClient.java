// Stand-in for the NetEase NIM SDK's NIMClient (no registry serves the SDK): start-up and the services
// of the app's IM client (see com.netease.nimlib.SdkClient), which talks to the stub server's relay.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {

    /** Keeps the context and options; with info, also signs in at once. */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        SdkClient.init(context, options);
        if (info != null) {
            SdkClient.getDefault().login(info);
        }
    }

    /** AuthService, AuthServiceObserver, MsgService or MsgServiceObserve; null for any other class. */
    public static <T> T getService(Class<T> clazz) {
        return SdkClient.getDefault().getService(clazz);
    }

    /** Replaces the status-bar notice settings; the next notice follows them. */
    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        SdkClient.getOptions().statusBarNotificationConfig = config;
    }

    public static StatusCode getStatus() {
        return SdkClient.getDefault().getStatus();
    }
}
