/*
 * Scans a QR code from the camera preview and returns its text to the caller. Each preview frame
 * is taken with a one-shot callback and handed to the decode thread's handler, where it is
 * decoded. The outcome goes back to mainHandler as a message: a failure asks for the next frame
 * and a success sets the result and finishes, so at most one frame is in flight. The camera opens
 * only once the surface exists and the camera permission is granted. The camera and the decode
 * thread are torn down in onPause and rebuilt in onResume.
 */
package com.velteza.smartlife.user.scancode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.utils.ToastUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR scan screen: camera preview behind a ViewfinderView; preview frames are decoded one at a
 * time on a worker thread (zxing), and the first text found is returned with result code 2
 * (extra "result"). Closes itself after five idle minutes.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Result code the caller checks; MSG_SUCCEEDED sends the scanned text under EXTRA_RESULT with
     * it.
     */
    public static final int RESULT_SCAN = 2;
    public static final String EXTRA_RESULT = "result";
    /**
     * Frame size extras in view pixels; a missing or zero value makes ViewfinderView use its
     * default frame.
     */
    static final String EXTRA_FRAME_WIDTH = "frame_width";
    static final String EXTRA_FRAME_HEIGHT = "frame_height";
    static final String EXTRA_HINT = "hint";
    /**
     * Codes of the thread handoff: MSG_DECODE goes to the decode thread with a frame, and
     * MSG_SUCCEEDED and MSG_FAILED come back to mainHandler.
     */
    private static final int MSG_DECODE = 1, MSG_SUCCEEDED = 2, MSG_FAILED = 3;
    private static final int REQUEST_CAMERA = 1;

    private ViewfinderView viewfinderView;
    private SurfaceView surfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera needs the holder's surface for
     * setPreviewDisplay.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private CameraConfigManager configManager;
    private CameraPreviewCallback previewCallback;
    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * One reader serves every frame; it is used only on the decode thread and keeps the hints set
     * in onCreate.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread, so setResult and finish are called there and not on the
            // decode thread.
            if (msg.what == MSG_SUCCEEDED) {
                inactivityTimer.onActivity();
                setResult(RESULT_SCAN, new Intent().putExtra(EXTRA_RESULT, (String) msg.obj));
                finish();
            } else if (msg.what == MSG_FAILED) {
                // A failed frame asks for the next one, which keeps the decode loop going until a
                // code is found or the screen pauses.
                requestFrame();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vw_capture);
        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        viewfinderView = (ViewfinderView) findViewById(R.id.capture_viewfinder);
        Intent intent = getIntent();
        viewfinderView.setFrame(intent.getIntExtra(EXTRA_FRAME_WIDTH, 0), intent.getIntExtra(EXTRA_FRAME_HEIGHT, 0), intent.getStringExtra(EXTRA_HINT));
        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        inactivityTimer = new InactivityTimer(this);
        configManager = new CameraConfigManager(this);
        previewCallback = new CameraPreviewCallback(configManager);
        // The hints limit decoding to QR codes, read byte content as UTF-8 and pass candidate
        // points to the viewfinder so it can draw them.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointCallback(viewfinderView));
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread is made on each resume because onPause quits the old one; its handler
        // expects the frame bytes as obj, the width in arg1 and the height in arg2.
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        SurfaceHolder holder = surfaceView.getHolder();
        // When the surface survived the pause, the camera opens now; otherwise surfaceCreated
        // opens it.
        if (hasSurface) {
            openCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed first so that no more preview frames are posted to the decode
        // handler that is about to be dropped.
        closeCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        // Drops results the decode thread posted before it quit, so no frame request or finish
        // happens after the pause.
        mainHandler.removeCallbacksAndMessages(null);
        // With no surface, the callback added in onResume is still pending and is removed; with a
        // surface it stays registered.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    private void openCamera(SurfaceHolder holder) {
        // Already open: only the frame loop is restarted.
        if (camera != null) {
            requestFrame();
            return;
        }
        // Without permission the request is made, and openCamera runs again from
        // onRequestPermissionsResult once permission is granted and the surface exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        try {
            // Camera.open returns null when the device has no back-facing camera and throws a
            // RuntimeException when the camera cannot be opened; both cases end in the catch.
            camera = Camera.open();
            if (camera == null) throw new IOException("no camera");
            configManager.initFromCameraParameters(camera);
            configManager.setDesiredCameraParameters(camera);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            requestFrame();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Releases a camera that opened but failed to configure, then shows the toast that the
            // camera cannot be opened.
            closeCamera();
            ToastUtils.showToast("无法打开相机");
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestFrame() {
        // Both fields are null while paused, so a late call cannot start a frame then.
        if (camera != null && decodeHandler != null) {
            // The callback is told where to post the frame before it is registered for exactly one
            // frame.
            previewCallback.requestPreviewFrame(decodeHandler, MSG_DECODE);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        // A denied or cancelled request (empty grantResults) shows that camera permission is
        // needed and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (hasSurface) openCamera(surfaceView.getHolder());
        } else {
            ToastUtils.showToast("需要相机权限才能扫码");
            finish();
        }
    }

    /** Worker thread: turns the landscape NV21 frame upright, cuts out the scan frame, decodes. */
    private void decode(byte[] data, int width, int height) {
        // Runs on the decode thread and reads the view's current frame and size.
        Rect frame = viewfinderView.getFramingRect();
        int viewW = viewfinderView.getWidth(), viewH = viewfinderView.getHeight();
        Result result = null;
        // If the view is not laid out yet, or the data is shorter than its luminance plane,
        // decoding is skipped and a failure is reported, so the next frame is tried.
        if (viewW > 0 && viewH > 0 && data != null && data.length >= width * height) {
            // Only the first width*height bytes, the luminance plane, are used. Source row y,
            // column x lands at row x, column height-1-y, a clockwise quarter turn; with width 4
            // and height 2, pixel (0,0) goes to index 1, which is row 0, column 1 of the 2-wide
            // result.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            // upright frame is height x width; map the on-screen frame onto it
            int left = frame.left * height / viewW, top = frame.top * width / viewH;
            // Each axis is scaled on its own: the view's width maps onto the upright width
            // (height) and the view's height onto the upright height (width). With a 1080x1920
            // view, a 1280x720 preview and the default 648 px frame at (216,508), this gives left
            // 144, top 338, cropW 432 and cropH 432; the min keeps the crop inside the image.
            int cropW = Math.min(frame.width() * height / viewW, height - left);
            int cropH = Math.min(frame.height() * width / viewH, width - top);
            // The viewfinder needs the crop size to scale the decoder's points, which are in crop
            // coordinates, onto the on-screen frame.
            viewfinderView.setCropSize(cropW, cropH);
            try {
                // The image is passed as height wide and width tall, which is the upright shape. A
                // crop out of range throws IllegalArgumentException, which counts as a failed
                // frame just like a frame with no code.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width, left, top, cropW, cropH, false);
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException | IllegalArgumentException ignored) {
            } finally {
                // Clears the reader's per-decode state before the next frame, whether or not this
                // one succeeded.
                reader.reset();
            }
        }
        // Each path posts exactly one message, and that message is what keeps the frame loop
        // going.
        if (result != null) {
            mainHandler.obtainMessage(MSG_SUCCEEDED, result.getText()).sendToTarget();
        } else {
            mainHandler.sendEmptyMessage(MSG_FAILED);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Prevents a second open if the callback fires again before surfaceDestroyed.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not closed here; onPause does that.
        hasSurface = false;
    }
}
