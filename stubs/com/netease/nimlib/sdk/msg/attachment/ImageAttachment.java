// Stand-in for the NetEase NIM SDK's ImageAttachment (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.attachment;

public class ImageAttachment extends FileAttachment {
    int width, height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String getThumbPath() {
        return getPath();
    }
}
