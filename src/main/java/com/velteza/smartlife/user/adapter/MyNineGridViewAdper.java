/*
 * Adds nothing to NineGridViewAdapter; it passes the context and image list straight to the parent
 * constructor.
 */
package com.velteza.smartlife.user.adapter;

import android.content.Context;

import com.velteza.smartlife.user.ninegrid.ImageInfo;
import com.velteza.smartlife.user.ninegrid.NineGridViewAdapter;

import java.util.List;

/**
 * 自定义的apapter
 *
 */
public class MyNineGridViewAdper extends NineGridViewAdapter{

    public MyNineGridViewAdper(Context context, List<ImageInfo> imageInfo) {
        super(context, imageInfo);

    }
}
