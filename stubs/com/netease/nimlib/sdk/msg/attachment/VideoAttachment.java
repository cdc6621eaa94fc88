// Stand-in for the NetEase NIM SDK's VideoAttachment (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.attachment;

public class VideoAttachment extends FileAttachment {
    int width, height;
    long duration;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    /** Where a thumbnail extracted from the video is to be written. */
    public String getThumbPathForSave() {
        return thumbPathForSave();
    }

    @Override
    public String getThumbPath() {
        String p = thumbPathForSave();
        return new java.io.File(p).exists() ? p : null;
    }
}
