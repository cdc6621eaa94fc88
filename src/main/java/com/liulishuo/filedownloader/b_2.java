package com.liulishuo.filedownloader;

import android.os.SystemClock;

public class b_2 implements t.a, t.b {
    // 初始字节数
    private long f;
    // 上次更新速度的时间
    private long a;
    // 上次更新速度时的字节数
    private long b;
    // start 的时间
    private long d;
    // start 时的字节数
    private long c;

    // 当前速度
    private int e;
    // 更新速度的最小时间间隔
    private int g = 5;

    @Override
    public void start() {
        d = SystemClock.uptimeMillis();
        c = f;
    }

    @Override
    public void end(long sofarBytes) {
        // 尚未有效 start，直接返回
        if (d <= 0) {
            return;
        }

        // Average bytes per millisecond since start, e.g. 500000 bytes over 1000 ms gives 500.
        long downloadBytes = sofarBytes - c;
        // Clears the sample time so the next update only records a new baseline.
        a = 0L;
        long usedTime = SystemClock.uptimeMillis() - d;

        // With no elapsed time, the raw byte count stands in to avoid dividing by zero.
        if (usedTime <= 0) {
            e = (int) downloadBytes;
        } else {
            e = (int) (downloadBytes / usedTime);
        }

    }

    @Override
    public void update(long sofarBytes) {
        // A zero or negative interval turns speed updates off.
        if (g <= 0) {
            return;
        }

        boolean isUpdateSpeed = false;
        if (a == 0) {
            // 第一次update，只记录时间和字节数
            isUpdateSpeed = true;
        } else {
            long downloadBytes;
            long usedTime = SystemClock.uptimeMillis() - a;
            if (usedTime >= g // 时间间隔超过最小间隔时更新一次
                    || (e == 0 && usedTime > 0) // 还没有speed时，第一次有usedTime就更新一次
                    ) {
                downloadBytes = sofarBytes - b;
                // E.g. 10000 bytes over 5 ms gives 2000; a negative result is clamped to 0.
                e = (int) (downloadBytes / usedTime);
                e = Math.max(0, e);

                isUpdateSpeed = true;
            }
        }


        // The baseline moves only when a speed was computed, so short gaps add up into the next
        // sample.
        if (isUpdateSpeed) {
            b = sofarBytes;
            a = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void reset() {
        e = 0;
        a = 0L;
    }

    @Override
    public int getSpeed() {
        return e;
    }


    @Override
    public void setMinIntervalUpdateSpeed(int minIntervalUpdateSpeed) {
        g = minIntervalUpdateSpeed;
    }
}
