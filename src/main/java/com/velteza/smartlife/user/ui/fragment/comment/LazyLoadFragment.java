/*
 * Holds back onLazyLoad until two events have both happened: the activity is created and the
 * fragment is first made visible to the user, in either order. After that, visibility changes go
 * to onVisible or onInvisible. The first hide goes to an empty onFirstHide instead.
 */
package com.velteza.smartlife.user.ui.fragment.comment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * Fragment的懒加载：
 */
public abstract class LazyLoadFragment extends Fragment {
    private boolean viewCreated;
    private boolean firstShow = true;
    private boolean firstHide = true;

    /**
     * Fragment view 已完全创建好，可以加载数据
     */
    protected abstract void onLazyLoad();

    /**
     * 不可见改为可见时
     */
    protected abstract void onVisible();

    /**
     * 可见改为不可见
     */
    protected abstract void onInvisible();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadIfReady();
    }

    /**
     * The first call only sets the flag, and the second call runs onLazyLoad. Any later call from
     * onActivityCreated runs it again.
     */
    private synchronized void loadIfReady() {
        if (viewCreated) {
            onLazyLoad();
        } else {
            viewCreated = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (firstShow) {
                firstShow = false;
                loadIfReady();
            } else {
                onVisible();
            }
        } else {
            // The first false hint, which can arrive before the fragment was ever shown, does not
            // reach onInvisible.
            if (firstHide) {
                firstHide = false;
                onFirstHide();
            } else {
                onInvisible();
            }
        }
    }

    private void onFirstHide() {
    }
}
