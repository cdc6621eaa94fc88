package com.velteza.smartlife.user;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.dialog.NoticeDialog;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.utils.MainThreadHandler;

import java.util.concurrent.BlockingQueue;

/**
 * Takes family notices (joined, removed, pad room changes) from a queue and shows each as a
 * NoticeDialog over the last activity, on the main thread. It ends on quit() or interrupt().
 */
public class NetworkThread extends Thread {
    private static final String TAG = "NetworkThread";

    private final BlockingQueue<JSONObject> queue;
    private volatile boolean quit;

    public NetworkThread(BlockingQueue<JSONObject> queue) {
        super("NetworkThread");
        setDaemon(true);
        this.queue = queue;
    }

    /**
     * Stops a running thread; before start() it does nothing.
     */
    public void quit() {
        if (isAlive()) {
            quit = true;
            interrupt();
        }
    }

    @Override
    public void run() {
        while (!quit) {
            final JSONObject item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(item);
                }
            });
        }
    }

    private static void show(JSONObject item) {
        Activity activity = SmartApplication.application.getLastActivity();
        if (!(activity instanceof BaseActivity) || activity.isFinishing()) {
            Log.w(TAG, "no screen for notice " + item.toJSONString());
            return;
        }
        new NoticeDialog(activity, item, item.getIntValue("quitDialogState")).show();
    }
}
