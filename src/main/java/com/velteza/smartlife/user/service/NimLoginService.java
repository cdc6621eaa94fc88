/*
 * Keeps the app logged in to the NIM SDK, using the "accid" and "token" values stored in
 * UserPrefs. Every login attempt runs the same Runnable on a handler: loginNim posts it at once
 * and reLoginNim posts it after 1 s. Both first remove any pending copy, so only one attempt waits
 * at a time. Failures, exceptions, and the statuses UNLOGIN and NET_BROKEN lead to reLoginNim. A
 * KICKOUT status either closes the tracked activities and opens the login screen, or posts a
 * notification. onDestroy drops the pending attempt and unregisters the status observer.
 */
package com.velteza.smartlife.user.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.utils.CallSoundPlayer;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class NimLoginService extends Service {
    private ServiceHandler serviceHandler;

    /**
     * Field initializers run before this body, so statusObserver is already set when it is
     * registered here. The no-arg ServiceHandler binds to the looper of the thread that creates
     * the service.
     */
    public NimLoginService() {
        Log.i("NimLoginService", "constructor");
        serviceHandler = new ServiceHandler();
        //设置登录状态监听
        (NIMClient.getService(AuthServiceObserver.class))
                .observeOnlineStatus(statusObserver, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("NimLoginService", "onStartCommand");
        // No login is started while the SDK reports KICKOUT or KICK_BY_OTHER_CLIENT, so a start
        // command does not log straight back in after the account was displaced.
        if (!(NIMClient.getStatus() == StatusCode.KICKOUT ||
                NIMClient.getStatus() == StatusCode.KICK_BY_OTHER_CLIENT)) {
            loginNim();
        }
        // START_REDELIVER_INTENT has the system recreate a killed service and call onStartCommand
        // again with the last intent, which repeats this check.
        return START_REDELIVER_INTENT;
    }

    /**
     * Returned by onBind so that a bound client in the same process can call loginNim or
     * reLoginNim directly.
     */
    public class LocalBinder extends Binder {
        public NimLoginService getService() {
            return NimLoginService.this;
        }
    }

    public void loginNim() {
        Log.i("NimLoginService", "loginNim");
        serviceHandler.removeCallbacks(loginRunnable);
        serviceHandler.post(loginRunnable);
    }

    public void reLoginNim() {
        Log.i("NimLoginService", "reLoginNim");
        serviceHandler.removeCallbacks(loginRunnable);
        // A second call within the delay restarts it rather than adding an attempt. For example,
        // calls at 0 ms and 600 ms give one attempt at 1600 ms.
        serviceHandler.postDelayed(loginRunnable, 1000);//1s
    }

    private Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            // The credentials are read when the attempt runs, not when it is posted, so values
            // saved in between are the ones used.
            final LoginInfo info = new LoginInfo(UserPrefs.getInstance().get("accid"),
                    UserPrefs.getInstance().get("token"));
            NIMClient.getService(AuthService.class).login(info)
                    .setCallback(new RequestCallbackWrapper<LoginInfo>() {
                        @Override
                        public void onResult(int code, LoginInfo loginInfo, Throwable throwable) {
                            Log.i("NimLoginService", "LoginOnResult");
                            // Code 415 posts a notice under id 1000 asking the user to open the
                            // app. Cancelling id 1000 first replaces any earlier notice under that
                            // id, including the kickout notice from statusObserver.
                            if (code == 415) {
                                NotificationManager manager = (NotificationManager) SmartApplication.application.getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.cancel(1000);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(SmartApplication.application);
                                // The cast requires R.mipmap.logo to resolve to a BitmapDrawable;
                                // any other drawable type throws ClassCastException here.
                                builder.setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(SmartApplication.application, R.mipmap.logo)).getBitmap())
                                        .setSmallIcon(R.mipmap.nologo)
                                        .setAutoCancel(true)
                                        .setContentText("请打开软件接受消息")
                                        .setContentTitle("提示");
                                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                                manager.notify(1000, builder.build());
                            }
                        }

                        @Override
                        public void onSuccess(LoginInfo loginInfo) {
                            super.onSuccess(loginInfo);
                            MsgService msgService = NIMClient.getService(MsgService.class);
                            msgService.setChattingAccount("all", SessionTypeEnum.None);
                            Log.i("NimLoginService", "LoginOnSuccess");
                        }

                        @Override
                        public void onFailed(int code) {
                            // A failure or exception schedules another attempt 1 s later, except
                            // for a wrong token or a forbidden account, which would fail again.
                            super.onFailed(code);
                            Log.i("NimLoginService", "LoginOnFailed");
                            //失败重连
                            if (NIMClient.getStatus() != StatusCode.PWD_ERROR
                                    && NIMClient.getStatus() != StatusCode.FORBIDDEN) {
                                reLoginNim();
                            }
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            super.onException(throwable);
                            Log.i("NimLoginService", "LoginOnException");
                            //失败重连
                            reLoginNim();
                        }
                    });

        }
    };

    /**
     * Registered with true in the constructor and with false in onDestroy, so it receives
     * online-status changes only while the service exists.
     */
    Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            Log.i("NimLoginService", "在线状态观察" + statusCode);
            if (statusCode == StatusCode.KICKOUT) {
                // The redirect happens only if there is at least one tracked activity and a stored
                // accid; otherwise the else branch posts a notification instead.
                if (SmartApplication.application.activities != null
                        && SmartApplication.application.activities.size() > 0
                        && !TextUtils.isEmpty(UserPrefs.getInstance().get("accid"))) {
                    // The list is cleared only after this loop, so it is not changed while it is
                    // being iterated.
                    for (Activity activity : SmartApplication.application.activities) {
                        InputMethodUtils.hideSoftInput(activity);
                        activity.finish();
                    }
                    SmartApplication.application.activities.clear();
                    UserPrefs.clearData();
                    CallSoundPlayer.release();
                    Intent intent = new Intent(SmartApplication.application, LoginMainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("kickout", true);
                    SmartApplication.application.startActivity(intent);
                } else {
                    UserPrefs.clearData();
                    CallSoundPlayer.release();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(SmartApplication.application);
                    builder.setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(SmartApplication.application, R.mipmap.logo)).getBitmap())
                            .setSmallIcon(R.mipmap.nologo)
                            .setContentText("你在其他端登录")
                            .setContentTitle("提示");
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    Intent intent = new Intent(SmartApplication.application, LoginMainActivity.class);
                    // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching
                    // PendingIntent is updated rather than a second one being made.
                    PendingIntent pendIntent = PendingIntent.getActivity(SmartApplication.application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setAutoCancel(false);
                    builder.setContentIntent(pendIntent);
                    NotificationManager manager = (NotificationManager) SmartApplication.application.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(1000, builder.build());
                }
            } else {
                Log.i("NimLoginService", "StatusCode." + statusCode);
                // The retry test reads NIMClient.getStatus() again instead of using the event's
                // statusCode, so it acts on the SDK's current status. Statuses other than UNLOGIN
                // and NET_BROKEN only log.
                if (NIMClient.getStatus() == StatusCode.UNLOGIN
                        || NIMClient.getStatus() == StatusCode.NET_BROKEN) {
                    reLoginNim();
                } else if (NIMClient.getStatus() == StatusCode.LOGINED) {
                    Log.e("NimLoginService", "已登录");
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removing the pending attempt and unregistering the observer keep this destroyed instance
        // from starting new logins through the handler or through status events.
        serviceHandler.removeCallbacks(loginRunnable);
        (NIMClient.getService(AuthServiceObserver.class))
                .observeOnlineStatus(statusObserver, false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, and every one of them returns this same service
        // instance.
        return new LocalBinder();
    }

    /**
     * Used only to post and remove loginRunnable; messages sent to it are ignored.
     */
    public static class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }
}
