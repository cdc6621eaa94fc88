/*
 * Exposes a native door-client library to Java: each public method forwards its arguments
 * unchanged to a matching native method and returns the native result where there is one. The
 * static block loads the shared libraries when the class is first initialized, so every native
 * method resolves before an instance can call it.
 */
package com.gallera.nativedoorguard.DoorManager;

import android.view.Surface;

public class DoorManager {

    private native boolean nativeInitialize();
    private native void nativeUnitialize();

    private native void nativeSetAudioMode(int code);

    private native void nativeSetLogLevel(int level);

    private native boolean nativeSetSurface(Surface surface);

    /**
     * Returns the native success flag; Unitialize is the counterpart.
     */
    public boolean Initialize() {
        return this.nativeInitialize();

    }

    public void Unitialize() {
        this.nativeUnitialize();
    }
    private native boolean nativeStart(String strIP, int maxDelay,
                                       int sample_rate, int channel, int bit_per_sample, int duplex, long Session_id);

    private native void nativeStop();
    /**
     * Forwards the address, delay limit, audio format, duplex mode and session id in one call and
     * returns whether native start succeeded.
     */
    public boolean Start(String strIP, int maxDelay,
                         int sample_rate, int channel, int bit_per_sample, int duplex, long Session_id) {
        return this.nativeStart(strIP, maxDelay, sample_rate, channel, bit_per_sample, duplex, Session_id);
    }

    public void Stop() {
        this.nativeStop();
    }

    public void SetAudioMode(int code) {
        this.nativeSetAudioMode(code);
    }

    public void SetSurface(Surface surface) {
        // The boolean from the native call is dropped, so callers receive no result.
        this.nativeSetSurface(surface);

    }

    public void SetLogLevel(int level) {
        this.nativeSetLogLevel(level);
    }

    static {
        // Each library loads after the ones it links against, doorclient last, so its symbols
        // resolve when it loads.
        System.loadLibrary("avutil-55");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("swscale-4");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("doorclient");
    }
}
