/*
 * Abstract base for chat items that show a media thumbnail with a transfer progress overlay.
 * bindContent picks where the thumbnail comes from, loads it, and then updateTime sets the failure
 * alert, the progress cover and the percentage text. loadThumb sizes the thumbnail view from the
 * picture's bounds before loading either the file or a default drawable, both with the same
 * rounded mask from updateStatus. Subclasses supply the layout and extractThumbnail, which turns a
 * full media path into a thumbnail path or null.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.netease.nim.uikit.common.ui.imageview.MsgThumbImageView;
import com.netease.nim.uikit.common.util.media.BitmapDecoder;
import com.netease.nim.uikit.common.util.media.ImageUtil;
import com.netease.nim.uikit.common.util.string.StringUtil;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.io.File;

/**
 * 多媒体缩略图消息展示基类
 */
public abstract class MediaThumbItem extends MessageViewHolder {
    protected MsgThumbImageView thumbnailView; // 缩略图
    protected View progressCover; // 包裹
    protected TextView progressText; // 百分比

    public MediaThumbItem() {
    }

    /**
     * Finds the views that bindContent and updateTime use, so it has to run before them;
     * progressBar is an inherited field, not one declared here.
     */
    @Override
    protected void initViews() {
        thumbnailView = (MsgThumbImageView) findChild(R.id.message_item_thumb_thumbnail);
        progressBar = (ProgressBar) findChild(R.id.message_item_thumb_progress_bar);
        progressCover = findChild(R.id.message_item_thumb_progress_cover);
        progressText = (TextView) findChild(R.id.message_item_thumb_progress_text);
    }

    @Override
    protected void bindContent() {

        if (isIncoming()) {
            setBackgroundResource(R.drawable.nim_message_item_left_selector);
        } else {
            setBackgroundResource(R.drawable.nim_message_item_right_selector);
        }

        final FileAttachment msgAttachment = (FileAttachment) message.getAttachment();
        String path = msgAttachment.getPath();
        String thumbPath = msgAttachment.getThumbPath();

        // Sources are tried in order: the stored thumbnail, then one made from the full file by
        // the subclass, then a default image. A null from extractThumbnail also ends in the
        // default image.
        if (!TextUtils.isEmpty(thumbPath)) {
            loadThumb(thumbPath);
        } else if (!TextUtils.isEmpty(path)) {
            loadThumb(extractThumbnail(path));
        } else {
            loadThumb(null);

            // A download starts only when neither local path exists and the attachment is in the
            // transferred or def state, so a failed or ongoing transfer is not restarted from
            // here.
            if (message.getAttachStatus() == AttachStatusEnum.transferred || message.getAttachStatus() == AttachStatusEnum.def) {
                downloadFileAttachment();
            }
        }

        updateTime();
    }

    /**
     * 从视频消息中获取缩略图，子类覆写
     */
    protected abstract String extractThumbnail(String path);

    private void updateTime() {
        FileAttachment attachment = (FileAttachment) message.getAttachment();
        String path = attachment.getPath();
        String thumbPath = attachment.getThumbPath();
        // The alert is changed only when no local file exists; otherwise its visibility stays as
        // it was.
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(thumbPath)) {
            if (message.getAttachStatus() == AttachStatusEnum.fail || message.getStatus() == MsgStatusEnum.fail) {
                alertView.setVisibility(View.VISIBLE);
            } else {
                alertView.setVisibility(View.GONE);
            }
        }

        // The cover and bar are shown while the message is sending or the attachment is
        // transferring; the else branch hides only the cover.
        if (message.getStatus() == MsgStatusEnum.sending || message.getAttachStatus() == AttachStatusEnum.transferring) {
            progressCover.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressCover.setVisibility(View.GONE);
        }

        // The percentage is set on every bind from the adapter's progress for this message,
        // whether or not the cover is visible.
        progressText.setText(StringUtil.getPercentString(getMsgAdapter().getProgress(message)));
    }

    private void loadThumb(String path) {
        // The view is sized before loading; with a null path the size can come only from the
        // attachment's stored width and height.
        applyThumbSize(path);

        if (path != null) {
            thumbnailView.loadAsPath(path, getImageMaxEdge(), getImageMaxEdge(), updateStatus());
        } else {
            thumbnailView.loadAsResource(R.drawable.nim_image_default, 30, 20, updateStatus());
        }
    }

    /**
     * Reads the real pixel size from the file when a path is given, else falls back to the width
     * and height stored in an image or video attachment; for other types without a readable file
     * the view keeps its current size.
     */
    private void applyThumbSize(String path) {
        int[] bounds = null;

        if (path != null) {
            bounds = BitmapDecoder.decodeBound(new File(path));
        }

        if (bounds == null) {
            if (message.getMsgType() == MsgTypeEnum.image) {
                ImageAttachment imageAttachment = (ImageAttachment) message.getAttachment();
                bounds = new int[]{imageAttachment.getWidth(), imageAttachment.getHeight()};
            } else if (message.getMsgType() == MsgTypeEnum.video) {
                VideoAttachment videoAttachment = (VideoAttachment) message.getAttachment();
                bounds = new int[]{videoAttachment.getWidth(), videoAttachment.getHeight()};
            }
        }

        if (bounds != null) {
            // The source width and height are passed with the max and min edge limits, and the
            // returned size is applied to the thumbnail view.
            ImageUtil.ImageSize imageSize = ImageUtil.getThumbnailDisplaySize(bounds[0], bounds[1],
                    getImageMaxEdge(), getImageMinEdge());
            setViewSize(imageSize.width, imageSize.height, thumbnailView);
        }
    }

    /**
     * 缩略图的圆角遮罩资源
     */
    private int updateStatus() {
        return R.drawable.nim_message_item_round_bg;
    }

    // 计算缩略图大小,限定最大宽,高,最小高宽
    public static int getImageMaxEdge() {
        // On a 720 px wide screen this gives (int)(0.515625 * 720) = 371 px, and getImageMinEdge
        // gives (int)(0.2375 * 720) = 171 px.
        return (int) (0.515625 * ScreenUtil.screenWidth);
    }

    public static int getImageMinEdge() {
        return (int) (0.2375 * ScreenUtil.screenWidth);
    }
}
