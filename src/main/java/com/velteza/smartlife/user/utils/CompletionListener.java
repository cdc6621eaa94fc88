package com.velteza.smartlife.user.utils;

/**
 * Told when a sound has finished playing.
 */
public interface CompletionListener {
    void onComplete();
}
