package com.velteza.smartlife.user.ninegrid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velteza.smartlife.user.R;

import java.util.List;

/**
 * Up to nine thumbnails in a grid (three columns; two for four images; one larger cell for a
 * single image), loaded through the static ImageLoader.
 */
public class NineGridView extends ViewGroup {
    public static ImageLoader mImageLoader;

    private NineGridViewAdapter adapter;
    private int gridSpacing;
    private int singleImageSize;
    private int maxSize;
    private int columns, rows, cellSize;

    public interface ImageLoader {
        void onDisplayImage(Context context, ImageView imageView, String url);
    }

    public static void setImageLoader(ImageLoader loader) {
        mImageLoader = loader;
    }

    public NineGridView(Context context) {
        this(context, null);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NineGridView);
        gridSpacing = a.getDimensionPixelSize(R.styleable.NineGridView_ngv_gridSpacing, dp(3));
        singleImageSize = a.getDimensionPixelSize(R.styleable.NineGridView_ngv_singleImageSize, dp(200));
        maxSize = a.getInt(R.styleable.NineGridView_ngv_maxSize, 9);
        a.recycle();
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setImages(List<ImageInfo> images) {
        setAdapter(new NineGridViewAdapter(getContext(), images));
    }

    public void setAdapter(NineGridViewAdapter adapter) {
        this.adapter = adapter;
        List<ImageInfo> images = adapter.getImageInfo();
        int count = images == null ? 0 : Math.min(images.size(), maxSize);
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            ImageView imageView;
            if (i < getChildCount()) {
                imageView = (ImageView) getChildAt(i);
            } else {
                imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(imageView, generateDefaultLayoutParams());
            }
            final int index = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NineGridView.this.adapter.onImageItemClick(getContext(), NineGridView.this, index, NineGridView.this.adapter.getImageInfo());
                }
            });
            if (mImageLoader != null) {
                mImageLoader.onDisplayImage(getContext(), imageView, images.get(i).getThumbnailUrl());
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int height = 0;
        if (count > 0 && inner > 0) {
            if (count == 1) {
                columns = rows = 1;
                cellSize = Math.min(singleImageSize, inner);
            } else {
                columns = count == 4 ? 2 : 3;
                rows = (count + columns - 1) / columns;
                cellSize = (inner - gridSpacing * 2) / 3;
            }
            int spec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(spec, spec);
            }
            height = cellSize * rows + gridSpacing * (rows - 1) + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; columns > 0 && i < getChildCount(); i++) {
            int row = i / columns, col = i % columns;
            int left = getPaddingLeft() + col * (cellSize + gridSpacing);
            int top = getPaddingTop() + row * (cellSize + gridSpacing);
            getChildAt(i).layout(left, top, left + cellSize, top + cellSize);
        }
    }
}
