package com.velteza.smartlife.user.view.scrollable;

import android.view.View;

/**
 * A page of a HeaderViewPager: gives the view that scrolls once the header is hidden.
 */
public interface ScrollableContainer {
    View getScrollableView();
}
