/*
 * Draws the scan overlay: a dimmed mask around a frame, corner marks, a scan line that steps down
 * on each redraw, an optional hint, and the decoder's candidate points. getFramingRect recomputes
 * the frame from the view size and the requested frame size on every call. CaptureActivity reads
 * that same rectangle to choose which part of the preview it decodes, so what is drawn and what is
 * decoded line up. onDraw reschedules itself every 20 ms over the frame area.
 */
package com.velteza.smartlife.user.scancode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.velteza.smartlife.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of the scan screen: darkens all but the scan frame, draws the frame's corners, a moving
 * scan line, the hint under the frame, and the candidate points the decoder reports.
 */
public final class ViewfinderView extends View {
    private static final long FRAME_DELAY = 20L;
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by getFramingRect: every caller gets this same object, overwritten on each call.
     */
    private final Rect frame = new Rect();
    private final List<ResultPoint> points = new ArrayList<>();
    private int frameWidth, frameHeight;
    private String hint;
    /**
     * -1 lies above any frame top, so the first draw starts the line at the top.
     */
    private int lineY = -1;
    // size of the decoded area in preview pixels, for placing the result points
    private int cropWidth, cropHeight;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewfinderView);
        framePaint.setColor(a.getColor(R.styleable.ViewfinderView_vfv_frameColor, Color.parseColor("#FF2196F3")));
        // The default 0x99000000 is black with alpha 0x99, so the preview shows through, dimmed.
        maskPaint.setColor(a.getColor(R.styleable.ViewfinderView_vfv_maskColor, 0x99000000));
        a.recycle();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    void setFrame(int width, int height, String hint) {
        frameWidth = width;
        frameHeight = height;
        this.hint = hint;
        invalidate();
    }

    /** The scan frame in this view's coordinates (centred, a little above the middle). */
    Rect getFramingRect() {
        int w = getWidth(), h = getHeight();
        // A zero or negative requested size falls back to defaults: a width of three fifths of the
        // view and a height equal to the width. A requested size is capped at the view's size.
        // With a 1080x1920 view and no size set, the frame is 648x648 at left 216 and top
        // (1920-648)*2/5 = 508.
        int fw = frameWidth > 0 ? Math.min(frameWidth, w) : w * 3 / 5;
        int fh = frameHeight > 0 ? Math.min(frameHeight, h) : fw;
        int left = (w - fw) / 2, top = (h - fh) * 2 / 5;
        frame.set(left, top, left + fw, top + fh);
        return frame;
    }

    void setCropSize(int width, int height) {
        cropWidth = width;
        cropHeight = height;
    }

    public void addPossibleResultPoint(ResultPoint point) {
        // The decoder's hint is set in CaptureActivity, which decodes on a worker thread, so
        // points can be added off the UI thread while onDraw reads them; the lock covers both.
        // Only the 20 newest points are kept.
        synchronized (points) {
            points.add(point);
            if (points.size() > 20) points.remove(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect f = getFramingRect();
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, f.top, maskPaint);
        canvas.drawRect(0, f.top, f.left, f.bottom, maskPaint);
        canvas.drawRect(f.right, f.top, w, f.bottom, maskPaint);
        canvas.drawRect(0, f.bottom, w, h, maskPaint);

        float d = getResources().getDisplayMetrics().density;
        int len = (int) (18 * d), th = (int) (3 * d);
        canvas.drawRect(f.left, f.top, f.left + len, f.top + th, framePaint);
        canvas.drawRect(f.left, f.top, f.left + th, f.top + len, framePaint);
        canvas.drawRect(f.right - len, f.top, f.right, f.top + th, framePaint);
        canvas.drawRect(f.right - th, f.top, f.right, f.top + len, framePaint);
        canvas.drawRect(f.left, f.bottom - th, f.left + len, f.bottom, framePaint);
        canvas.drawRect(f.left, f.bottom - len, f.left + th, f.bottom, framePaint);
        canvas.drawRect(f.right - len, f.bottom - th, f.right, f.bottom, framePaint);
        canvas.drawRect(f.right - th, f.bottom - len, f.right, f.bottom, framePaint);

        // The line moves 3 dp per draw and jumps back to the top once it passes the bottom corner
        // marks.
        lineY = lineY < f.top || lineY > f.bottom - th ? f.top : lineY + (int) (3 * d);
        canvas.drawRect(f.left + th, lineY, f.right - th, lineY + Math.max(1, th / 2), framePaint);

        if (hint != null) {
            canvas.drawText(hint, w / 2f, f.bottom + 32 * d, textPaint);
        }
        // Points are skipped until CaptureActivity has set a crop size. Each point is scaled from
        // crop coordinates onto the frame, then all are cleared, so a point is drawn once.
        if (cropWidth > 0 && cropHeight > 0) {
            synchronized (points) {
                for (ResultPoint p : points) {
                    canvas.drawCircle(f.left + p.getX() * f.width() / cropWidth, f.top + p.getY() * f.height() / cropHeight, 3 * d, framePaint);
                }
                points.clear();
            }
        }
        // Only the frame area is redrawn, every 20 ms, which animates the line and shows new
        // points.
        postInvalidateDelayed(FRAME_DELAY, f.left, f.top, f.right, f.bottom);
    }
}
