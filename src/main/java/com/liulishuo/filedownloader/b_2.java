/*
 * Tracks download speed, in bytes per millisecond, from byte counts and SystemClock uptime.
 * start() and end() give one average over the whole run, while update() samples a rate no more
 * often than the minimum interval. getSpeed() returns whichever was set last. end() and reset()
 * clear the sampling baseline, so the next update() starts over.
 */
package com.liulishuo.filedownloader;

import android.os.SystemClock;

public class b_2 implements t.a, t.b {
    // 初始字节数
    private long mInitialSofarBytes;
    // 上次更新速度的时间
    private long mLastRefreshTime;
    // 上次更新速度时的字节数
    private long mLastRefreshSofarBytes;
    // start 的时间
    private long mStartTime;
    // start 时的字节数
    private long mStartSofarBytes;

    // 当前速度
    private int mSpeed;
    // 更新速度的最小时间间隔
    private int mMinIntervalUpdateSpeed = 5;

    @Override
    public void start() {
        mStartTime = SystemClock.uptimeMillis();
        mStartSofarBytes = mInitialSofarBytes;
    }

    @Override
    public void end(long sofarBytes) {
        // 尚未有效 start，直接返回
        if (mStartTime <= 0) {
            return;
        }

        long downloadBytes = sofarBytes - mStartSofarBytes;
        // Clearing the baseline makes the next update() only record a new starting point rather
        // than measure across the gap.
        mLastRefreshTime = 0L;
        long usedTime = SystemClock.uptimeMillis() - mStartTime;

        // If no whole millisecond has passed, the byte count itself becomes the speed, which
        // avoids dividing by zero.
        if (usedTime <= 0) {
            mSpeed = (int) downloadBytes;
        } else {
            mSpeed = (int) (downloadBytes / usedTime);
        }

    }

    @Override
    public void update(long sofarBytes) {
        // A zero or negative interval turns sampling off.
        if (mMinIntervalUpdateSpeed <= 0) {
            return;
        }

        boolean isUpdateSpeed = false;
        if (mLastRefreshTime == 0) {
            // 第一次update，只记录时间和字节数
            isUpdateSpeed = true;
        } else {
            long downloadBytes;
            long usedTime = SystemClock.uptimeMillis() - mLastRefreshTime;
            // Example: interval 5, last refresh at 1000 ms with 2000 bytes, then a call at 1010 ms
            // with 3000 bytes; 10 >= 5, so speed = 1000 / 10 = 100.
            if (usedTime >= mMinIntervalUpdateSpeed // 时间间隔超过最小间隔时更新一次
                    || (mSpeed == 0 && usedTime > 0) // 还没有speed时，第一次有usedTime就更新一次
                    ) {
                downloadBytes = sofarBytes - mLastRefreshSofarBytes;
                mSpeed = (int) (downloadBytes / usedTime);
                // The clamp keeps a byte count lower than last time from giving a negative speed.
                mSpeed = Math.max(0, mSpeed);

                isUpdateSpeed = true;
            }
        }


        // The baseline moves only when a sample was taken, so calls closer together than the
        // interval add up into the next sample.
        if (isUpdateSpeed) {
            mLastRefreshSofarBytes = sofarBytes;
            mLastRefreshTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void reset() {
        mSpeed = 0;
        mLastRefreshTime = 0L;
    }

    @Override
    public int getSpeed() {
        return mSpeed;
    }


    @Override
    public void setMinIntervalUpdateSpeed(int minIntervalUpdateSpeed) {
        mMinIntervalUpdateSpeed = minIntervalUpdateSpeed;
    }
}
