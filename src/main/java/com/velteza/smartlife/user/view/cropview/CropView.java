/*
 * Shows a bitmap under a centred crop frame and maps between image and view coordinates with one
 * scale and offset. A caller fills settings through the Builder returned by of, then initialize
 * loads the image and fit places frame and image; onSizeChanged reruns fit once the view has a
 * size. Touches pan and a ScaleGestureDetector zooms, each ending in clamp so the frame stays
 * covered, and getOutput inverts the mapping to cut the framed region out.
 */
package com.velteza.smartlife.user.view.cropview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crop surface: shows the image under a fixed frame (of the given aspect, round if asked); the
 * image is moved and pinch-zoomed under it, can be turned by 90 degrees, and getOutput cuts out
 * what the frame covers.
 */
public class CropView extends View {
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF frame = new RectF();
    private final Path dimPath = new Path();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private Uri source;
    private int aspectX = 1, aspectY = 1;
    private boolean circle;
    private int outputX, outputY;
    // image placement: view = image * scale + (tx, ty)
    private float scale, minScale, tx, ty;
    private float lastX, lastY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public Builder of(Uri source) {
        this.source = source;
        return new Builder();
    }

    /**
     * Inner class: its setters write straight into the enclosing view's fields, so they must run
     * before initialize, whose fit call reads the aspect. Non-positive aspect values leave the
     * previous one, 1:1 by default.
     */
    public class Builder {
        public Builder setAspect(int x, int y) {
            if (x > 0 && y > 0) {
                aspectX = x;
                aspectY = y;
            }
            return this;
        }

        public Builder asCircle(boolean isCircle) {
            circle = isCircle;
            return this;
        }

        public Builder withOutputSize(int width, int height) {
            outputX = width;
            outputY = height;
            return this;
        }

        /** Loads the image (sampled down to about the screen's size) and fits it to the frame. */
        public void initialize(Activity activity) {
            bitmap = load(activity, source);
            // If the view has no size yet, fit returns early and the later onSizeChanged call does
            // the placement.
            requestLayout();
            fit();
        }
    }

    private static Bitmap load(Context context, Uri uri) {
        // Every failure path returns null, so the view can hold no bitmap; touch, rotate and
        // getOutput check for that.
        if (uri == null) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int max = Math.max(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
            max = Math.max(max, 1024);
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > max) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            in.close();
            int degree = 0;
            // EXIF orientation is read only for file URIs, through their path; other schemes stay
            // as decoded.
            if (b != null && "file".equals(uri.getScheme())) {
                int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
            return degree == 0 ? b : rotated(b, degree);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap rotated(Bitmap b, int degree) {
        Matrix m = new Matrix();
        m.postRotate(degree);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /** Turns the image by 90 degrees clockwise. */
    public void rotate() {
        if (bitmap == null) return;
        // A 90 degree turn swaps width and height, so fit recomputes the scale and recentres,
        // dropping any zoom or pan.
        bitmap = rotated(bitmap, 90);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        // The frame is 80% of the width with the aspect's height, or 80% of the height when that
        // is too tall; a 1000 by 1500 view at 1:1 gets an 800 square at (100, 350).
        float fw = w * 0.8f, fh = fw * aspectY / aspectX;
        if (fh > h * 0.8f) {
            fh = h * 0.8f;
            fw = fh * aspectX / aspectY;
        }
        frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        if (bitmap != null) {
            // The larger ratio makes the image cover the frame: a 1600 by 1200 bitmap in an 800
            // frame gives max(0.5, 0.667) = 0.667, showing 1067 by 800 centred on it.
            minScale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
            scale = minScale;
            tx = frame.centerX() - bitmap.getWidth() * scale / 2;
            ty = frame.centerY() - bitmap.getHeight() * scale / 2;
        }
        invalidate();
    }

    private void zoom(float factor, float fx, float fy) {
        float s = Math.max(minScale, Math.min(scale * factor, minScale * 8));
        // Rescales the offset about the focus point so the image pixel under the fingers stays
        // put; the scale itself stays between minScale and eight times it.
        tx = fx - (fx - tx) * s / scale;
        ty = fy - (fy - ty) * s / scale;
        scale = s;
        clamp();
    }

    /** Keeps the image covering the whole frame. */
    private void clamp() {
        // The offset may not pass the frame's left or top edge, nor leave the scaled image's far
        // edge inside the frame.
        tx = Math.min(frame.left, Math.max(tx, frame.right - bitmap.getWidth() * scale));
        ty = Math.min(frame.top, Math.max(ty, frame.bottom - bitmap.getHeight() * scale));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN) {
            // When the first pointer lifts it is still index 0 in this event, so pointer 1 becomes
            // the new pan origin; resetting lastX and lastY here avoids a jump.
            int i = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(i);
            lastY = event.getY(i);
        } else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            tx += event.getX(0) - lastX;
            ty += event.getY(0) - lastY;
            lastX = event.getX(0);
            lastY = event.getY(0);
            clamp();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.save();
            canvas.translate(tx, ty);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.restore();
        }
        dimPath.reset();
        // With even-odd fill, the frame shape cut from the full-view rectangle leaves a hole, so
        // only the area outside the frame is dimmed.
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circle) {
            dimPath.addOval(frame, Path.Direction.CW);
            canvas.drawPath(dimPath, dimPaint);
            canvas.drawOval(frame, framePaint);
        } else {
            dimPath.addRect(frame, Path.Direction.CW);
            canvas.drawPath(dimPath, dimPaint);
            canvas.drawRect(frame, framePaint);
        }
    }

    /**
     * The part of the image under the frame, scaled to the output size when one was given. Safe
     * to call off the main thread.
     */
    public Bitmap getOutput() {
        Bitmap src = bitmap;
        if (src == null || frame.isEmpty()) return null;
        // Inverts view = image * scale + t: with frame.left 100, tx -33.3 and scale 0.667 the crop
        // starts at image x 200 and spans 800 / 0.667 = 1200 pixels, kept inside the bitmap and at
        // least 1.
        int left = Math.max(0, Math.round((frame.left - tx) / scale));
        int top = Math.max(0, Math.round((frame.top - ty) / scale));
        int width = Math.min(src.getWidth() - left, Math.round(frame.width() / scale));
        int height = Math.min(src.getHeight() - top, Math.round(frame.height() / scale));
        Bitmap out = Bitmap.createBitmap(src, left, top, Math.max(1, width), Math.max(1, height));
        if (outputX > 0 && outputY > 0) {
            out = Bitmap.createScaledBitmap(out, outputX, outputY, true);
        }
        return out;
    }
}
