package com.velteza.smartlife.user.litego;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared background executor (execute for fire-and-forget work, submit for a FutureTask).
 */
public class LiteGoExecutor extends ThreadPoolExecutor {

    public LiteGoExecutor(int threads) {
        super(threads, threads, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }
}
