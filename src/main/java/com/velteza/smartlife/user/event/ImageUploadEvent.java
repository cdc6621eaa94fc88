package com.velteza.smartlife.user.event;

/**
 * Bus event: an image upload finished; img is the URL of the uploaded image.
 */
public class ImageUploadEvent {
    public String img;
}
