/*
 * Crop screen driven by its launching Intent, which supplies the data URI, an "output" URI, the
 * aspect ratio, a circle flag and the output size, all fed into the CropView. The buttons then
 * rotate the image, cancel, or crop and save on the app's shared executor before returning
 * RESULT_OK.
 */
package com.velteza.smartlife.user.view.cropview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.BaseActivity;

public class CropMainActivity extends BaseActivity implements View.OnClickListener {
    public static final int CUT_RESULT= 1010;

    private CropView cropView;
    private Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_main);
        cropView = (CropView) findViewById(R.id.cropView);
        View doneBtn = findViewById(R.id.doneBtn);
        View fanzhuan = findViewById(R.id.fanzhuang);
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        fanzhuan.setOnClickListener(this);
        doneBtn.setOnClickListener(this);
        // This runs after cropView is looked up, because the builder chain configures that view.
        readIntentParams();
    }

    private void readIntentParams() {
        Intent intent = getIntent();

        Uri in = intent.getData();
        outputUri = intent.getParcelableExtra("output");
        // Missing extras default to a 1:1 aspect, no circle and an output size of 0 by 0.
        int ASPECT_X = intent.getIntExtra("aspect_x", 1);
        int ASPECT_Y = intent.getIntExtra("aspect_y", 1);
        boolean isCircle = intent.getBooleanExtra("iscircle", false);

        int outX = intent.getIntExtra("output_x", 0);
        int  outY= intent.getIntExtra("output_y", 0);
        cropView.of(in)
                .setAspect(ASPECT_X, ASPECT_Y)
                .asCircle(isCircle)
                .withOutputSize(outX, outY)
                .initialize(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doneBtn:
                SmartApplication.executorService.execute(saveTask);
                break;
            case R.id.fanzhuang:
                cropView.rotate();
                break;
            case R.id.back:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            // This runs on an executor thread, so cropping and saving through ImageSaver stay off
            // the UI thread.
            Bitmap croppedBitmap = cropView.getOutput();
            ImageSaver.saveOutput(CropMainActivity.this, outputUri, croppedBitmap, 90);
            // setResult and finish are posted back to the UI thread and run only after saveOutput
            // returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    };
}
