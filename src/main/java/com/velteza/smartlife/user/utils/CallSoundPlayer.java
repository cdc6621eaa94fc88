/*
 * Plays at most one call sound through a single static MediaPlayer and changes the voice-call
 * stream's volume. addresource first releases any current player and creates a new one for the raw
 * resource. It loops only the resource named avchat_ring and only when no listener waits.
 * Otherwise it posts the listener to the main thread when the sound ends or fails, or at once when
 * no player can be created. finish checks that the ending player is still the current one, so a
 * player replaced by a later addresource or stopped by release never runs its listener. The volume
 * methods look up the AudioManager on every call and act on STREAM.
 */
package com.velteza.smartlife.user.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.velteza.smartlife.user.SmartApplication;

/**
 * Plays the call sounds (one at a time) and sets the call volume. The ring loops; any other sound
 * plays once and then tells its listener, which is what places an outgoing call.
 */
public class CallSoundPlayer {

    private static final int STREAM = AudioManager.STREAM_VOICE_CALL;
    private static MediaPlayer player;

    public static void addresource(int rawRes) {
        addresource(rawRes, null);
    }

    public static synchronized void addresource(int rawRes, final CompletionListener listener) {
        release();
        Context context = SmartApplication.application;
        // A looping player never completes, so its listener would never run. For that reason the
        // ring loops only when there is no listener.
        boolean loop = listener == null && "avchat_ring".equals(context.getResources().getResourceEntryName(rawRes));
        MediaPlayer mp = null;
        try {
            // create gives null when the resource cannot be prepared. A RuntimeException is caught
            // too, so both cases reach the null branch below.
            mp = MediaPlayer.create(context, rawRes);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (mp == null) {
            // Nothing to play: the sound is over at once.
            complete(listener);
            return;
        }
        player = mp;
        mp.setLooping(loop);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A looping player restarts instead of ending, so only a one-shot sound finishes
                // here.
                if (!mediaPlayer.isLooping()) {
                    finish(mediaPlayer, listener);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                finish(mediaPlayer, listener);
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion and the listener is not told twice.
                return true;
            }
        });
        mp.start();
    }

    private static synchronized void finish(MediaPlayer mp, CompletionListener listener) {
        // Only the current player may finish. A callback from a player that was already replaced
        // or released is ignored, so its listener does not run.
        if (player == mp) {
            release();
            complete(listener);
        }
    }

    private static void complete(final CompletionListener listener) {
        if (listener == null) {
            return;
        }
        // Posting runs the listener on the main thread, outside the MediaPlayer callback and after
        // the class lock is let go.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }

    /** Stops the sound playing, if any; its listener is not told. */
    public static synchronized void release() {
        if (player != null) {
            // stop throws IllegalStateException in states where stopping is not allowed. That is
            // ignored so that release and the reset to null still happen.
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getValue(Context context) {
        return audio(context).getStreamVolume(STREAM);
    }

    public static void setValue(Context context, int volume) {
        // Flags 0 change the volume without showing the system volume bar, unlike bigValue and
        // smallValue.
        audio(context).setStreamVolume(STREAM, volume, 0);
    }

    public static void muteVoice(Context context) {
        audio(context).adjustStreamVolume(STREAM, AudioManager.ADJUST_MUTE, 0);
    }

    public static void unMuteVoice(Context context) {
        audio(context).adjustStreamVolume(STREAM, AudioManager.ADJUST_UNMUTE, 0);
    }

    public static void bigValue(Context context) {
        audio(context).adjustStreamVolume(STREAM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public static void smallValue(Context context) {
        audio(context).adjustStreamVolume(STREAM, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }
}
