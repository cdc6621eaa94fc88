/*
 * Extends ViewPager with a scrollable flag that is read once from XML and defaults to true.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteza.smartlife.user.R;

/**
 * ViewPager whose finger paging can be switched off (cvp_scrollable="false"); tabs still page it.
 */
public class CustomViewPager extends ViewPager {
    private boolean scrollable;

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);
        scrollable = a.getBoolean(R.styleable.CustomViewPager_cvp_scrollable, true);
        a.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrollable is false this never intercepts, so every touch reaches the page's
        // children.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here as well keeps the pager from consuming touches it is handed
        // directly; setCurrentItem calls still change pages.
        return scrollable && super.onTouchEvent(ev);
    }
}
