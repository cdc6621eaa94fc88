/*
 * Shows a swipeable full-screen gallery of the images passed in the intent, opening at the given
 * index with a "current / total" counter. Each page is a PhotoView that Picasso fills from a web
 * or local path while a progress indicator tracks the download. Tapping a page or the back button
 * closes the screen. Long-pressing a loaded image offers to save it to the gallery. The resource
 * cache is recycled when the screen is destroyed.
 */
package com.velteza.smartlife.user.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ninegrid.ImageInfo;
import com.velteza.smartlife.user.photoview.PhotoView;
import com.velteza.smartlife.user.utils.CacheUtils;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.PicassoLoader;
import com.velteza.smartlife.user.utils.ProgressIndicator;
import com.velteza.smartlife.user.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 预览图片
 */

public class PreviewImgActivity extends BaseActivity  {

    private ArrayList<Object> images;
    private ImageButton backButton;
    private TextView indicator;
    private ViewPager viewPager;
    private int index;//图片下标
    boolean isReceive;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // index is zero-based and defaults to the first image.
        index = getIntent().getIntExtra("index", 0);
        isReceive = getIntent().getBooleanExtra("receive", false);
        // The extras are read before setContentView because onContentChanged, which it triggers,
        // already uses images and index. Each entry is either an ImageInfo or a String path.
        images = (ArrayList<Object>) getIntent().getSerializableExtra("data");
        setContentView(R.layout.activity_browseimage);
    }


    @Override
    public void onContentChanged() {
        super.onContentChanged();
        backButton = (ImageButton) findViewById(R.id.back);
        viewPager = (ViewPager) findViewById(R.id.bi_viewpager);
        viewPager.setAdapter(new PreviewPagerAdapter(this));
        viewPager.setCurrentItem(index);
        // Keeps every page alive, so swiping back never reloads an image; with 5 images the limit
        // is 5 on each side.
        viewPager.setOffscreenPageLimit(images.size());
        indicator = (TextView) findViewById(R.id.indicator);
        // The counter is one-based: index 2 of 5 images shows "3 / 5".
        indicator.setText((index + 1) + " / " + images.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicator.setText(position + 1 + " / " + images.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Taps on the pager go through the back button's listener, so both close the screen the
        // same way.
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.callOnClick();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the cached resources when the gallery closes.
        CacheUtils.getResourceCache(this).recycleAll();

    }

    /**
     * Static, with the activity passed in, so it reads the image list through its own field.
     */
    static class PreviewPagerAdapter extends PagerAdapter {
        private DialogInterface.OnDismissListener dismissListener;
        WeakReference<PreviewImgActivity> activityRef;
        PreviewImgActivity activity;
        private View pendingView = null;
        AlertDialog.Builder saveDialogBuilder;
        AlertDialog.Builder notReadyDialogBuilder;

        private ProgressIndicator createProgress(ImageView image) {
            ProgressIndicator.Builder builder = new ProgressIndicator.Builder();
            return builder.build();
        }

        public PreviewPagerAdapter(PreviewImgActivity activity) {
            super();
            dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (pendingView != null) {
                        pendingView.setEnabled(true);
                    }
                }
            };
            activityRef = new WeakReference<>(activity);
            this.activity = activityRef.get();
            // Both builders are kept and reused; each show() call creates a new dialog from the
            // same settings.
            saveDialogBuilder = new AlertDialog.Builder(this.activity);
            saveDialogBuilder.setMessage("保存图片");
            saveDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Saves the bitmap stored by the most recent long press, not necessarily the
                    // page now visible.
                    CommonUtils.saveImageToGallery(bitmap);
                    ToastUtils.showToast("保存成功");
                }
            });
            notReadyDialogBuilder = new AlertDialog.Builder(this.activity);
            notReadyDialogBuilder.setMessage("图片还没有准备好！");
            notReadyDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            saveDialogBuilder.setOnDismissListener(dismissListener);
            notReadyDialogBuilder.setOnDismissListener(dismissListener);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            longClickListener = null;
        }

        @Override
        public int getCount() {
            // With no image list there is still one page, left blank because instantiateItem only
            // loads when images is set.
            return activity.images == null ? 1 : activity.images.size();
        }

        /**
         * Shared by all pages; each long press replaces it before the save dialog opens.
         */
        Bitmap bitmap;

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Drawable drawable = (((PhotoView) v).getDrawable());
                // Only a BitmapDrawable yields a bitmap to save. Any other drawable, or none at
                // all, shows the not-ready dialog instead.
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                    saveDialogBuilder.show();
                } else {
                    notReadyDialogBuilder.show();
                }
                // Returning true consumes the long press, so the page's click listener does not
                // also close the screen.
                return true;
            }
        };

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The layout's root is itself a PhotoView, which is why the inflated view is cast
            // directly.
            View view = View.inflate(SmartApplication.application, R.layout.loading_layout, null);
            PhotoView convertView = (PhotoView) view;
            if (activity.images != null) {
                // ImageInfo entries use their large-image URL, and plain entries are used as
                // strings; both pass through CommonUtils.getImg.
                String img = CommonUtils.getImg(activity.images.get(position) instanceof ImageInfo ? ((ImageInfo) activity.images.get(position)).getBigImageUrl() : (String) activity.images.get(position));
                if (!img.startsWith("h")) {
                    img = "file://" + img;
                }
                final ProgressIndicator progress = createProgress(convertView);
                progress.inject(convertView);
                PicassoLoader.getPicasso(SmartApplication.application, new PicassoLoader.ProgressListener() {
                    @Override
                    public void update(final long current, final long total) {
                        // Progress is posted to the main thread so the indicator is always updated
                        // there, whatever thread reports it.
                        MainThreadHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                progress.setMaxValue(total);
                                progress.setLevel((int) current);
                            }
                        });
                    }
                }).load(img).config(Bitmap.Config.ARGB_8888)
                        .placeholder(R.mipmap.ic_placeholderimg).into(convertView);
            }
            // The view is added even when nothing is loaded, so the pager always has a view for
            // the position it asked for.
            container.addView(convertView);
            convertView.setOnLongClickListener(longClickListener);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            // The view itself is the page key, which isViewFromObject compares by identity and
            // destroyItem removes.
            return convertView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View contentView = (View) object;
            container.removeView(contentView);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
