package com.velteza.smartlife.user.scancode;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the QR scan screen and reads its answer: the scanned text comes back with result code
 * CaptureActivity.RESULT_SCAN (2).
 */
public class QrScanHelper {
    public static final int REQUEST_SCAN = 1001;

    /** Starts scanning with a frame of frameWidth x frameHeight px and a hint under it. */
    public static void starScanWithQRSize(Activity activity, int frameWidth, int frameHeight, String hint) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra(CaptureActivity.EXTRA_FRAME_WIDTH, frameWidth);
        intent.putExtra(CaptureActivity.EXTRA_FRAME_HEIGHT, frameHeight);
        intent.putExtra(CaptureActivity.EXTRA_HINT, hint);
        activity.startActivityForResult(intent, REQUEST_SCAN);
    }

    /** The scanned text, or "" when the result is not a scan. */
    public static String scanForResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != CaptureActivity.RESULT_SCAN || data == null) {
            return "";
        }
        String text = data.getStringExtra(CaptureActivity.EXTRA_RESULT);
        return text == null ? "" : text;
    }
}
