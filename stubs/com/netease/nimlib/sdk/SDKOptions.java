// Stand-in for the NetEase NIM SDK's SDKOptions (no registry serves the SDK): start-up options.
package com.netease.nimlib.sdk;

public class SDKOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
}
