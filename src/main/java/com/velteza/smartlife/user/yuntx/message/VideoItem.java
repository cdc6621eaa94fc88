/*
 * Video variant of MediaThumbItem: it supplies the video layout, opens WatchVideoActivity on click
 * and builds its thumbnail from the video file.
 */
package com.velteza.smartlife.user.yuntx.message;

import com.velteza.smartlife.user.R;
import com.netease.nim.uikit.common.util.media.BitmapDecoder;
import com.netease.nim.uikit.session.activity.WatchVideoActivity;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;

/**
 * 视频消息展示界面
 */

public class VideoItem extends MediaThumbItem {

    @Override
    protected int getLayoutRes() {
        return R.layout.nim_message_item_video;
    }

    @Override
    protected void onContentClick() {
        WatchVideoActivity.start(context, message);
    }

    /**
     * Writes the thumbnail to the attachment's save path and returns that path, or null when
     * extraction fails, which makes the base class load the default image.
     */
    @Override
    protected String extractThumbnail(String path) {
        VideoAttachment videoAttachment = (VideoAttachment) message.getAttachment();
        String fileName = videoAttachment.getThumbPathForSave();
        boolean ret = BitmapDecoder.extractThumbnail(path, fileName);
        if (!ret) {
            fileName = null;
        }

        return fileName;
    }

}
