/*
 * Builds the intent for CropMainActivity and starts it for a result with request code CUT_RESULT.
 * The image URI goes in as the intent data, the output URI and settings as extras; the aspect is
 * always sent as 1:1, and the output size stays 0 by 0 unless withOutputSize sets it.
 */
package com.velteza.smartlife.user.view.cropview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Starts CropMainActivity for a result (request CropMainActivity.CUT_RESULT) on the image at src;
 * the crop is written to out.
 */
public class ImageCropper {
    private final Uri source;
    private final Uri output;
    private boolean circle;
    private int outputX, outputY;

    private ImageCropper(Uri source, Uri output) {
        this.source = source;
        this.output = output;
    }

    public static ImageCropper of(Uri source, Uri output) {
        return new ImageCropper(source, output);
    }

    public ImageCropper asCircle() {
        circle = true;
        return this;
    }

    public ImageCropper withOutputSize(int width, int height) {
        outputX = width;
        outputY = height;
        return this;
    }

    private Intent intent(Context context) {
        Intent intent = new Intent(context, CropMainActivity.class);
        intent.setData(source);
        intent.putExtra("output", output);
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("iscircle", circle);
        intent.putExtra("output_x", outputX);
        intent.putExtra("output_y", outputY);
        return intent;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(intent(activity), CropMainActivity.CUT_RESULT);
    }

    public void start(Fragment fragment) {
        // Started through the fragment so the result comes back to its onActivityResult; the
        // fragment must be attached for getActivity to give a context.
        fragment.startActivityForResult(intent(fragment.getActivity()), CropMainActivity.CUT_RESULT);
    }
}
