// Stand-in for the NetEase NIM UIKit's WatchVideoActivity (no registry serves the UIKit): plays a video
// message's file (or its URL when not downloaded) in a VideoView. Needs a manifest entry.
package com.netease.nim.uikit.session.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class WatchVideoActivity extends Activity {
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_URL = "url";

    public static void start(Context context, IMMessage message) {
        Intent intent = new Intent(context, WatchVideoActivity.class);
        if (message.getAttachment() instanceof FileAttachment) {
            FileAttachment a = (FileAttachment) message.getAttachment();
            intent.putExtra(EXTRA_PATH, a.getPath());
            intent.putExtra(EXTRA_URL, a.getUrl());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        VideoView video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        // Without a local path the URL is streamed by the VideoView; the UIKit's activity instead
        // downloads the attachment first and shows its progress.
        String source = path != null ? path : getIntent().getStringExtra(EXTRA_URL);
        if (source == null) {
            finish();
            return;
        }
        video.setMediaController(new MediaController(this));
        video.setVideoPath(source);
        video.start();
    }
}
