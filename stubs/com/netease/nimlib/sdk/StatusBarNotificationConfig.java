// Stand-in for the NetEase NIM SDK's StatusBarNotificationConfig (no registry serves the SDK): the
// status-bar notice for messages that arrive outside the chatting account's session.
package com.netease.nimlib.sdk;

import android.app.Activity;

public class StatusBarNotificationConfig {
    /** The Serializable extra (the senders' accounts) of the intent a tap on the notice starts. */
    public static final String EXTRA_NOTIFY_CONTENT = "com.netease.nim.EXTRA.NOTIFY_CONTENT";

    /** Activity a tap opens; no notices while it is null. */
    public Class<? extends Activity> notificationEntrance;
    public int notificationSmallIconId;
    /** Read at every notice, so changing them takes effect at once. */
    public boolean ring = true;
    public boolean vibrate = true;
}
