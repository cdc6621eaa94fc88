/*
 * Serves one NeighborBoardFragment per entry in array, using the entry's id and name; the name is
 * also the page title. FragmentPagerAdapter tags each fragment
 * "android:switcher:<containerId>:<position>". containerId is recorded on the first
 * instantiateItem, so getFragmentByIndex can rebuild that tag later and find the live fragment.
 * When a page's fragment already exists, its id and name are reset from the current array.
 */
package com.velteza.smartlife.user.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.velteza.smartlife.user.ui.fragment.comment.NeighborBoardFragment;

import java.util.ArrayList;
import java.util.List;

public class ShareFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Stays 0 until the first instantiateItem; a getFragmentByIndex call before that looks up a
     * tag built with 0.
     */
    private int containerId = 0;

    private FragmentManager fragmentManager;
    public List<NeighborBoardFragment> shareFragmentList;
    public NeighborBoardFragment fragment;

    public JSONArray array;

    public ShareFragmentPagerAdapter(JSONArray array, FragmentManager fm) {
        super(fm);
        this.array = array;
        shareFragmentList = new ArrayList<>();
        fragmentManager = fm;
    }

    public NeighborBoardFragment getFragmentByIndex(int index) {
        String tag = "android:switcher:" + containerId + ":" + index;
        return (NeighborBoardFragment) fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (containerId == 0) {
            containerId = container.getId();
        }
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // An existing fragment is reattached by super.instantiateItem without calling getItem, so
        // its sortId is cleared and its id and name are refreshed here instead.
        if (fragment != null) {
            ((NeighborBoardFragment) fragment).sortId = null;
            ((NeighborBoardFragment) fragment).setIdAndName(array.getJSONObject(position).getString("id"), array.getJSONObject(position).getString("name"));
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int position) {
        // Runs only when no fragment with the tag exists. The new fragment gets id and name both
        // as arguments and through setIdAndName, is added to shareFragmentList, and becomes the
        // value of the fragment field.
        fragment = new NeighborBoardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", array.getJSONObject(position).getString("name"));
        bundle.putString("id", array.getJSONObject(position).getString("id"));
        fragment.setArguments(bundle);
        fragment.setIdAndName(array.getJSONObject(position).getString("id"), array.getJSONObject(position).getString("name"));
        shareFragmentList.add(fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return array.getJSONObject(position).getString("name");
    }
}
