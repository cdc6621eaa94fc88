/*
 * Plays PCM audio through an Android AudioTrack, with the samples coming from native code through
 * a shared direct buffer. The constructor sizes that buffer for one 10 ms chunk and passes it,
 * with the native stream handle, to nativeCacheDirectBufferAddress. open() builds a voice-call
 * track, start() launches a thread that loops calling nativeGetData and writing the buffer to the
 * track, stop() clears its keep-alive flag and joins it, and close() releases the track. The
 * expected order is open, start, stop, close; close() does nothing while a thread is still
 * recorded.
 */
package com.gallera.nativedoorguard.DoorManager;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;

import java.nio.ByteBuffer;

class AudioOutput {
    private static final String TAG = "cr.media";

    private static final boolean DEBUG = false;

    // Each buffer requires (10ms*16000Hz) sample rate equals to about
    // (160 samples*16 bits)=2.5Kbits, which corresponds to 320
    // Bytes.
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * 100 buffers per second is what makes each chunk 10 ms long in the constructor's size
     * calculation.
     */
    private static final int BUFFERS_PER_SECOND = 100;
    private static final int CALLBACK_BUFFER_SIZE_MS = 10;
    /**
     * Opaque handle passed back as the first argument on every native call.
     */
    private final long mNativeAudioOutputStream;
    private AudioTrack mAudioTrack = null;
    private final int mSampleRate;
    private final int mChannels;
    private final int mBitsPerSample;
    /**
     * A value above zero makes open() attach the track to that audio session.
     */
    private final int mRecordSessionId;
    private AudioTrackThread mAudioTrackThread = null;
    /**
     * Direct buffer shared with native code; its capacity is the byte count of every write in the
     * playback loop.
     */
    private ByteBuffer mBuffer;

    AudioOutput(long nativeAudioOutputStream, int sampleRate, int channels,
                int bitsPerSample, int recordSessionId) {
        Log.d(TAG,"ctor" + AudioUtils.getThreadInfo());
        mNativeAudioOutputStream = nativeAudioOutputStream;
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitsPerSample = bitsPerSample;
        mRecordSessionId = recordSessionId;

        Log.d(TAG, "AudioOutput(sampleRate=" + sampleRate + ", channels="
                + channels + ")");

        // Example: 16000 Hz gives 160 frames, so mono needs 160 * 2 = 320 bytes and stereo 640, at
        // two bytes per sample per channel.
        int framesPerBuffer = sampleRate / BUFFERS_PER_SECOND;
        mBuffer = ByteBuffer.allocateDirect(framesPerBuffer * (2 * channels));
        Log.d(TAG, "byteBuffer.capacity: " + mBuffer.capacity());
        nativeCacheDirectBufferAddress(mNativeAudioOutputStream, mBuffer);
    }

    private static AudioOutput createAudioOutput(long nativeAudioOutputStream, int sampleRate,
                                          int channels, int bitsPerSample, int recordSessionId) {
        return new AudioOutput(nativeAudioOutputStream,
                sampleRate, channels, bitsPerSample, recordSessionId);
    }


    /**
     * Returns false without a usable track when one already exists, when channels is not 1 or 2,
     * when bits per sample is not 8 or 16, or when any platform step below fails.
     */
    private boolean open() {
        if (mAudioTrack != null) {
            Log.e(TAG, "Conflict with existing AudioTrack.");
            return false;
        }
        int channelConfig;
        if (mChannels == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (mChannels == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            Log.e(TAG, "Unsupported number of channels: %d", mChannels);
            return false;
        }

        int channelFormat;
        if (mBitsPerSample == 8) {
            channelFormat = AudioFormat.ENCODING_PCM_8BIT;
        } else if (mBitsPerSample == 16) {
            channelFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            Log.e(TAG, "Unsupported bits per sample: %d", mBitsPerSample);
            return false;
        }

        // Compute the minimum required output buffer size.
        final int kMinimumOutputBufferSize =
                AudioTrack.getMinBufferSize(mSampleRate, channelConfig, channelFormat);
        // getMinBufferSize reports failure as a negative error code rather than throwing.
        if (kMinimumOutputBufferSize < 0) {
            Log.e(TAG, "AudioTrack.getMinBufferSize returns an invalid value.");
            return false;
        }
        final int kAudioTrackBufferSize =
                Math.max(mBuffer.capacity(), kMinimumOutputBufferSize);
        // The AudioTrack constructor throws IllegalArgumentException for parameters it rejects;
        // that is turned into a false return.
        try {
            // With a positive id the track joins that session; otherwise the platform assigns one.
            if (mRecordSessionId > 0) {
                mAudioTrack = new AudioTrack(
                        AudioManager.STREAM_VOICE_CALL,
                        mSampleRate,
                        channelConfig,
                        channelFormat,
                        kMinimumOutputBufferSize,
                        AudioTrack.MODE_STREAM,
                        mRecordSessionId);
            } else {
                mAudioTrack = new AudioTrack(
                        AudioManager.STREAM_VOICE_CALL,
                        mSampleRate,
                        channelConfig,
                        channelFormat,
                        kMinimumOutputBufferSize,
                        AudioTrack.MODE_STREAM
                );
            }
        } catch (java.lang.IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
            return false;
        }
        // Some failures leave a constructed but uninitialized track instead of throwing, so the
        // state must be checked.
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "Initialization of audio track failed.");
            return false;
        }
        return true;
    }

    /**
     * Repeated calls are no-ops while a thread is recorded.
     */
    private void start() {
        if (mAudioTrackThread == null) {
            mAudioTrackThread = new AudioTrackThread();
            mAudioTrackThread.start();
        }
    }

    /**
     * Blocks until the loop has exited and the thread has stopped and flushed the track.
     */
    private void stop() {
        if (mAudioTrackThread != null) {
            mAudioTrackThread.joinThread();
            mAudioTrackThread = null;
        }
    }

    /**
     * The track may only be released once stop() has cleared the thread, because the loop still
     * writes to it.
     */
    private void close() {
        if (mAudioTrackThread != null) {
            Log.e(TAG, "close() called before stop().");
            return;
        }

        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Runs the playback loop off the caller's thread, since each write blocks until the data is
     * queued.
     */
    private class AudioTrackThread extends Thread {
        /**
         * Volatile because joinThread() writes it from another thread while run() reads it each
         * iteration.
         */
        private volatile boolean mKeepAlive = true;

        @Override
        public void run() {
            // Highest audio priority to keep writes ahead of playback and avoid underruns.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.d(TAG, "AudioTrackThread" + AudioUtils.getThreadInfo());
            try {
                mAudioTrack.play();
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioTrack.play failed: " + e.getMessage());
                return;
            }

            // Every iteration moves exactly one buffer, e.g. 320 bytes for 16000 Hz mono.
            final int sizeInBytes = mBuffer.capacity();
            while (mKeepAlive) {
                // Precedes each write of the buffer whose address was cached in the constructor.
                nativeGetData(mNativeAudioOutputStream, sizeInBytes);
                int bytesWritten = 0;
                if (AudioUtils.runningOnLollipopOrHigher()) {
                    bytesWritten = writeOnLollipop(mAudioTrack, mBuffer, sizeInBytes);
                } else {
                    bytesWritten = writePreLollipop(mAudioTrack, mBuffer, sizeInBytes);
                }
                // Short writes are only logged; just ERROR_INVALID_OPERATION ends the loop.
                if (bytesWritten != sizeInBytes) {
                    Log.e(TAG, "AudioTrack.write failed: " + bytesWritten);
                    if (bytesWritten == AudioTrack.ERROR_INVALID_OPERATION) {
                        mKeepAlive = false;
                    }
                }
                // Writing advances the buffer position, so it is reset to zero before the next
                // chunk.
                mBuffer.rewind();
            }

            try {
                // After stopping, flush discards any data still queued in the track.
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioTrack.stop failed: " + e.getMessage());
            }
            mAudioTrack.flush();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private int writeOnLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes) {
            // WRITE_BLOCKING waits until every byte is queued, which paces the loop at playback
            // speed.
            return audioTrack.write(byteBuffer, sizeInBytes, AudioTrack.WRITE_BLOCKING);
        }

        @SuppressWarnings("deprecation")
        private int writePreLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes) {
            // Uses the byte-array overload, starting at the buffer's array offset.
            return audioTrack.write(byteBuffer.array(), byteBuffer.arrayOffset(), sizeInBytes);
        }

        /**
         * Called by stop(); clearing the flag lets the loop finish its current chunk and exit.
         */
        public void joinThread() {
            mKeepAlive = false;
            // Interrupts are ignored and the join retried, so stop() never returns while the
            // thread can still touch the track.
            while (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    // Ignore.
                }
            }
        }
    }

    private native void nativeCacheDirectBufferAddress(
            long nativeAudioRecordJni, ByteBuffer byteBuffer);

    private native void nativeGetData(
            long nativeAudioRecordJni, int bufferSize);
}
