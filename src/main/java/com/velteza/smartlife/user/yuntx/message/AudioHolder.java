/*
 * Binds a voice message row and controls playback through one MediaPlayer shared by all instances
 * in static fields. bindContent sizes the bubble by duration, orders icon and text by direction,
 * shows pause on the row whose message uuid is playing, and starts a download when the file has no
 * local path. A tap stops whatever is playing; if that was this message it ends there, otherwise
 * this message's file is played. The static playingHolder lets stop reset the icon of the row that
 * started playback while it still shows that message.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;

import java.io.IOException;

/**
 * Voice message bubble: length in seconds, width growing with the length; a tap plays the voice
 * (one at a time in the whole app) or stops it.
 */
public class AudioHolder extends MessageViewHolder {
    /**
     * Shared by all rows: the single player, the uuid of the message being played and the row
     * showing it; stop clears all three together.
     */
    private static MediaPlayer player;
    private static String playingUuid;
    private static AudioHolder playingHolder;

    private LinearLayout container;
    private ImageView playIcon;
    private TextView durationText;

    public AudioHolder() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.vw_message_item_audio;
    }

    @Override
    protected void initViews() {
        container = findChild(R.id.message_item_audio_container);
        playIcon = findChild(R.id.message_item_audio_icon);
        durationText = findChild(R.id.message_item_audio_duration);
    }

    @Override
    protected void bindContent() {
        AudioAttachment attachment = (AudioAttachment) message.getAttachment();
        // Duration is in milliseconds, rounded to whole seconds with a floor of 1, so 400 ms shows
        // 1" and 2600 ms shows 3".
        long seconds = Math.max(1, Math.round(attachment.getDuration() / 1000.0));
        durationText.setText(seconds + "\"");
        // 60 dp for a second, up to 180 dp at a minute
        int width = ScreenUtil.dip2px(60 + Math.min(60, seconds) * 2);
        // Only a minimum width is set, so the bubble can still grow for its content; 10 seconds
        // gives 80 dp.
        container.setMinimumWidth(width);
        // Views are removed and re-added because a recycled row may have the other direction's
        // order.
        container.removeAllViews();
        if (isIncoming()) {
            container.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            container.addView(playIcon);
            container.addView(durationText);
        } else {
            container.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            container.addView(durationText);
            container.addView(playIcon);
        }
        boolean playing = TextUtils.equals(playingUuid, message.getUuid());
        // A recycled row that now shows the playing message becomes playingHolder, so stop resets
        // the icon that is actually on screen.
        if (playing) {
            playingHolder = this;
        }
        playIcon.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Downloads only when there is no local file and the attachment is transferred or in its
        // default state, so a transfer in progress is not started again.
        if (TextUtils.isEmpty(attachment.getPath()) && (message.getAttachStatus() == AttachStatusEnum.transferred
                || message.getAttachStatus() == AttachStatusEnum.def)) {
            downloadFileAttachment();
        }
    }

    @Override
    protected void onContentClick() {
        // The playing uuid is read before stop clears it, and stopping first keeps at most one
        // player alive.
        boolean wasThis = TextUtils.equals(playingUuid, message.getUuid());
        stop();
        if (wasThis) {
            return;
        }
        String path = ((AudioAttachment) message.getAttachment()).getPath();
        if (TextUtils.isEmpty(path)) {
            downloadFileAttachment();
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // Completion goes through the same stop, which releases the player and resets the
            // icon.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            // prepare is synchronous, so the tap waits until the file is ready; a failure at any
            // step releases the player through stop.
            player.prepare();
            player.start();
            playingUuid = message.getUuid();
            playingHolder = this;
            playIcon.setImageResource(android.R.drawable.ic_media_pause);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
        }
    }

    private static void stop() {
        if (player != null) {
            // The exception is ignored so that release still runs when stop is called in a state
            // that does not allow it.
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        if (playingHolder != null && playingHolder.message != null
                && TextUtils.equals(playingUuid, playingHolder.message.getUuid())) {
            playingHolder.playIcon.setImageResource(android.R.drawable.ic_media_play);
        }
        playingUuid = null;
        playingHolder = null;
    }
}
