/*
 * Keeps one pending ActivityFinisher task for the activity on a one-thread scheduled executor.
 * Each onActivity call cancels that task and schedules a new one 300 seconds out, so the countdown
 * restarts on every call. The constructor starts the first countdown, and shutdown cancels the
 * pending task and stops the executor.
 */
package com.velteza.smartlife.user.scancode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finishes an activity after a period of inactivity.
 */
public final class InactivityTimer {

    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    private final Activity activity;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;

    public InactivityTimer(Activity activity) {
        // Daemon threads do not keep the process's JVM alive on their own.
        executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
        future = null;
        this.activity = activity;
        onActivity();
    }

    public void onActivity() {
        cancel();
        future = executor.schedule(new ActivityFinisher(activity), INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    private void cancel() {
        if (future != null) {
            // With true, a task that has already started running is interrupted.
            future.cancel(true);
            future = null;
        }
    }

    public void shutdown() {
        cancel();
        // After shutdown the executor accepts no new tasks, so a later onActivity call would have
        // schedule throw RejectedExecutionException.
        executor.shutdown();
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    }

}
