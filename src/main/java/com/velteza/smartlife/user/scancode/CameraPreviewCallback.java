/*
 * Forwards camera preview frames to whichever handler asked for one. requestPreviewFrame stores a
 * handler and message code. The next onPreviewFrame sends the frame bytes to that handler, with
 * the configured camera resolution as arg1 and arg2.
 */
package com.velteza.smartlife.user.scancode;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class CameraPreviewCallback implements Camera.PreviewCallback {

    private static final String TAG =
            CameraPreviewCallback.class.getSimpleName();

    private final CameraConfigManager configManager;
    private Handler previewHandler;
    private int previewMessage;

    CameraPreviewCallback(CameraConfigManager configManager) {
        this.configManager = configManager;
    }

    void requestPreviewFrame(Handler handler, int message) {
        previewHandler = handler;
        previewMessage = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.getCameraResolution();
        Handler thePreviewHandler = previewHandler;
        if (thePreviewHandler != null) {
            Message message = thePreviewHandler.obtainMessage(previewMessage,
                    cameraResolution.x,
                    cameraResolution.y, data);
            message.sendToTarget();
            // Clearing the handler means each request delivers one frame; later frames are only
            // logged until requestPreviewFrame is called again.
            previewHandler = null;
        } else {
            Log.d(TAG, "Got preview callback, but no handler for it");
        }
    }

}
