// Stand-in for the NetEase NIM SDK's AudioRecorder (no registry serves the SDK): records a voice clip to
// a file with Android's MediaRecorder and reports to its callback. At the maximum length the recording
// stops and is held until handleEndRecord decides to keep or drop it.
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class AudioRecorder {
    private final Context context;
    private final RecordType recordType;
    private final int maxDuration;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private boolean recording;
    private boolean held;

    private final Runnable maxReached = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                stopRecorder();
                held = true;
                callback.onRecordReachedMaxTime(maxDuration);
            }
        }
    };

    /** maxDuration in seconds. */
    public AudioRecorder(Context context, RecordType recordType, int maxDuration, IAudioRecordCallback callback) {
        this.context = context;
        this.recordType = recordType == null ? RecordType.AAC : recordType;
        this.maxDuration = maxDuration;
        this.callback = callback;
    }

    public void startRecord() {
        if (recording) {
            return;
        }
        held = false;
        callback.onRecordReady();
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        dir = new File(dir, "nim/audio");
        dir.mkdirs();
        file = new File(dir, System.currentTimeMillis() + recordType.getFileSuffix());
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (recordType == RecordType.AAC) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            recorder.setOutputFile(file.getPath());
            file.createNewFile(); // as the device's recorder does on prepare
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            releaseRecorder();
            file.delete();
            callback.onRecordFail();
            return;
        }
        recording = true;
        startTime = System.currentTimeMillis();
        callback.onRecordStart(file, recordType);
        handler.postDelayed(maxReached, maxDuration * 1000L);
    }

    /** Ends the recording: cancel drops it, otherwise onRecordSuccess with its length in ms. */
    public void completeRecord(boolean cancel) {
        if (!recording) {
            return;
        }
        long duration = System.currentTimeMillis() - startTime;
        stopRecorder();
        finish(cancel, duration);
    }

    /** After onRecordReachedMaxTime: keep (true) or drop the held recording; maxTime in seconds. */
    public void handleEndRecord(boolean keep, int maxTime) {
        if (!held) {
            return;
        }
        held = false;
        finish(!keep, maxTime * 1000L);
    }

    private void finish(boolean cancel, long duration) {
        if (cancel) {
            if (file != null) {
                file.delete();
            }
            callback.onRecordCancel();
        } else {
            callback.onRecordSuccess(file, duration, recordType);
        }
    }

    private void stopRecorder() {
        handler.removeCallbacks(maxReached);
        recording = false;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // too short to hold any frame; the file stays as it is
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
