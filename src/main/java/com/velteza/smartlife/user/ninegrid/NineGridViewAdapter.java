package com.velteza.smartlife.user.ninegrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velteza.smartlife.user.ui.PreviewImgActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a NineGridView; a tap on one opens them all in PreviewImgActivity at that index.
 */
public class NineGridViewAdapter {
    protected Context context;
    private List<ImageInfo> imageInfo;

    public NineGridViewAdapter(Context context, List<ImageInfo> imageInfo) {
        this.context = context;
        this.imageInfo = imageInfo;
    }

    public List<ImageInfo> getImageInfo() {
        return imageInfo;
    }

    protected void onImageItemClick(Context context, NineGridView nineGridView, int index, List<ImageInfo> imageInfo) {
        Intent intent = new Intent(context, PreviewImgActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("data", new ArrayList<>(imageInfo));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
