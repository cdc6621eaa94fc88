/*
 * Sets up the process-wide state when the app starts: the static application handle, the IWXAPI
 * handle, the NIM client and its UI kit with the status-bar notice settings, the file downloader,
 * and an observer for incoming calls. A lifecycle callback keeps the live activities in creation
 * order, adding each on create and removing it on destroy, so getLastActivity returns the newest
 * screen not yet destroyed; NetworkThread and selectPhoto use it to find the screen to act on. The
 * static fields are shared by the whole process.
 */
package com.velteza.smartlife.user;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.liulishuo.filedownloader.FileDownloader;
import com.netease.nim.uikit.NimUIKit;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velteza.smartlife.user.litego.LiteGoExecutor;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.ui.VoipActivity;
import com.velteza.smartlife.user.yuntx.util.AVChatManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartApplication extends Application {

    /**
     * Null until onCreate runs; assigned there first, so the incoming-call observer and anything
     * the SDK setup calls back into can already reach it.
     */
    public static SmartApplication application;
    /** The one request map that every caller fills before HttpClient.http. */
    public static ArrayMap<String, String> params = new ArrayMap<>();
    /** Remote extensions of the NIM message being sent. */
    public static HashMap<String, Object> stringParams = new HashMap<>();
    public static LiteGoExecutor executorService = new LiteGoExecutor(4);
    public static IWXAPI api;

    /** Live activities, oldest first; kept by the lifecycle callbacks below. */
    public List<Activity> activities = new ArrayList<>();
    public Map<String, String> map = new HashMap<>();

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and every SDK init, so code reached during those calls
        // already sees this instance.
        application = this;
        super.onCreate();
        api = WXAPIFactory.createWXAPI(this, null);
        SDKOptions options = new SDKOptions();
        options.statusBarNotificationConfig = notificationConfig();
        // The options carry the notice config built from the user's switches at this moment.
        NIMClient.init(this, null, options);
        NimUIKit.init(this);
        FileDownloader.setup(this);
        // Passing true registers the observer with the call manager.
        AVChatManager.getInstance().observeIncomingCall(incomingCallObserver, true);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Order is creation order, not resume order: with A created and then B, B stays
                // last even if A is brought back to the front, until B is destroyed.
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removal happens only on destroy, so an activity that is finishing but not yet
                // destroyed still counts as the last one; NetworkThread checks isFinishing for
                // this reason.
                activities.remove(activity);
            }
        });
    }

    /** An incoming voice or video call opens the call screen, unless a call is already going on. */
    private static final Observer<AVChatData> incomingCallObserver = new Observer<AVChatData>() {
        @Override
        public void onEvent(AVChatData data) {
            // While a call is going on, a second incoming call opens no second call screen.
            if (!AVChatManager2.getInstance().isAVChatting()) {
                Intent intent = new Intent(application, VoipActivity.class);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("source", 0);
                intent.putExtra("KEY_CALL_CONFIG", data);
                intent.putExtra("KEY_IN_CALLING", true);
                application.startActivity(intent);
            }
        }
    };

    /** The status-bar notices: a tap opens HomeActivity; sound and vibration follow the user's switches. */
    public static StatusBarNotificationConfig notificationConfig() {
        StatusBarNotificationConfig config = new StatusBarNotificationConfig();
        config.notificationEntrance = HomeActivity.class;
        // ring and vibrate follow the sw_voice and sw_shock preferences. They are read each time
        // this method runs, so a changed switch takes effect only through a new config.
        config.ring = UserPrefs.getInstance().getDefaultTrue("sw_voice");
        config.vibrate = UserPrefs.getInstance().getDefaultTrue("sw_shock");
        return config;
    }

    /** The newest live activity, or null when none is left. */
    public Activity getLastActivity() {
        // With activities [Home, Detail] this returns Detail; with an empty list it returns null.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Picks an image from the gallery into the current screen's onActivityResult, request 222. */
    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The picked image's result arrives in that activity's onActivityResult with request code
        // 222.
        getLastActivity().startActivityForResult(Intent.createChooser(intent, "选择图片"), 222);
    }
}
