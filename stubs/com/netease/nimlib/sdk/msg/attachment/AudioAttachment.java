// Stand-in for the NetEase NIM SDK's AudioAttachment (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.attachment;

public class AudioAttachment extends FileAttachment {
    long duration;

    /** Length in ms. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
