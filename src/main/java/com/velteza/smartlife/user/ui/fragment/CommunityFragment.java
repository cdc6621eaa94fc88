/*
 * Shows the neighbor board for the user's community inside HomeActivity. When the activity's
 * toolbar title is the "not joined a community" text, it inflates a placeholder and clears the
 * right toolbar icon; otherwise it builds a tab strip over a pager of board types fetched from the
 * server. getSocialNews rebuilds the pager only when the stored community id differs from the last
 * one loaded successfully, so repeat calls cost nothing. setRight_icon asks the server for the
 * notice count and switches the activity's right icon between a plain and a dotted alert image.
 * Bus events reload the board, and the two refreshCommendAfterDetailChild overloads pass praise
 * and comment updates to the page currently shown.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.ShareFragmentPagerAdapter;
import com.velteza.smartlife.user.bean.SocialDelete;
import com.velteza.smartlife.user.bean.SocialRefresh;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.fragment.comment.NeighborBoardFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.CustomViewPager;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton.FloatingActionButton;

import rx.functions.Action1;

public class CommunityFragment extends Fragment implements ViewPager.OnPageChangeListener {
    TabLayout tabLayout;
    public CustomViewPager view_pager;
    public View view_deliver;
    public ShareFragmentPagerAdapter adapter;
    /**
     * Host set in onAttach; onCreateView and every later callback read its tool_title and
     * right_icon, so the fragment must be attached to a HomeActivity.
     */
    private HomeActivity activity;
    public FloatingActionButton publish_fab;
    /**
     * Shared request map from SmartApplication, taken only in the joined branch of onViewCreated;
     * while it is null, getSocialNews does nothing.
     */
    private ArrayMap<String, String> params;
    /**
     * Community id of the last board type load whose result was true; it is null until then, so
     * the first call always requests.
     */
    String communityId;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This check must agree with onCreateView, because only the full layout has view1,
        // page_tl, publish_fab and view_pager.
        if (!TextUtils.equals(activity.tool_title.getText().toString().trim(), "未加入社区")) {
            setRight_icon();
            activity.right_icon.setImageResource(R.mipmap.alert_white_7070);
            view_deliver = view.findViewById(R.id.view1);
            tabLayout = (TabLayout) view.findViewById(R.id.page_tl);
            tabLayout.setTabTextColors(ContextCompat.getColor(activity, R.color.gary_text_tis),
                    ContextCompat.getColor(activity, R.color.blue_text_bg));
            publish_fab = (FloatingActionButton) view.findViewById(R.id.publish_fab);
            publish_fab.setOnClickListener(activity.onClickListener);
            view_pager = (CustomViewPager) view.findViewById(R.id.view_pager);
            view_pager.addOnPageChangeListener(this);
            params = SmartApplication.params;
            getSocialNews();
        } else {
            activity.right_icon.setImageDrawable(null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (TextUtils.equals(activity.tool_title.getText().toString().trim(), "未加入社区")) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.no_message, container, false);
            TextView textView = (TextView) layout.findViewById(R.id.noMessage);
            textView.setText("您还没有加入社区");
            return layout;
        } else {
            return inflater.inflate(R.layout.fragment_linliqiang, container, false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the notice count is fetched again; with no
        // connection a toast is shown, but setRight_icon has already sent its request.
        if (!hidden) {
            setRight_icon();
            if(!CommonUtils.isConnected()){
                ToastUtils.showToast("无网络");
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void getSocialNews() {
        if (params != null) {
            final String newCommunityId = UserPrefs.getInstance().get("communityId");
            // For example, stored id "12" and communityId "12" skip the request; after switching
            // to "15" the ids differ and the list is reloaded. TextUtils.equals treats two nulls
            // as equal.
            boolean isSameCommunity = TextUtils.equals(newCommunityId, communityId);
            if (!isSameCommunity) {
                // Keys are written into the shared map, so keys left by other requests stay unless
                // overwritten here.
                params.put("methodName", "/neighborRest/queryNeighborBoardTypeList");
                params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                params.put("communityId", newCommunityId);
                if (CommonUtils.isConnected()) {
                    HttpClient.http(params, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            if (jsonObject.getBoolean("result")) {
                                // communityId advances only on a true result, so a failed load is
                                // retried on the next call.
                                communityId = newCommunityId;
                                JSONArray jsonArray = jsonObject.getJSONArray("content");
                                adapter = null;
                                // Detaching the old adapter before creating the new one drops the
                                // pages of the previous community.
                                view_pager.setAdapter(null);
                                adapter = new ShareFragmentPagerAdapter(jsonArray, getChildFragmentManager());
                                view_pager.setAdapter(adapter);
                                view_pager.setCurrentItem(0);
                                // The limit equals the number of board types, so with five types
                                // all five pages stay alive and switching tabs does not recreate
                                // them.
                                view_pager.setOffscreenPageLimit(jsonArray.size());
                                tabLayout.setupWithViewPager(view_pager);
                            }
                        }
                    });
                }else{
                    ToastUtils.showToast("无网络");
                }
            }
        }

    }

    public void setRight_icon() {
        // While familySize is empty, nothing is requested and the icon is left as it was.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("familySize"))) {
            if (!TextUtils.equals(activity.tool_title.getText().toString().trim(), "未加入社区")) {
                ArrayMap<String, String> params = SmartApplication.params;
                params.put("methodName", "/neighborRest/countNeighborBoardNotice");
                params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                params.put("sortId", "");
                HttpClient.http(params, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject botObject) {
                        if (botObject.getBoolean("result")) {
                            // A count that arrives after the fragment was hidden is dropped. The
                            // failure branch below sets the plain icon without this check.
                            if (isVisible()) {
                                // A count above zero picks the dotted image; zero or less picks
                                // the plain one.
                                int count = botObject.getInteger("content");
                                if (count > 0) {
                                    activity.right_icon.setImageResource(R.mipmap.alert_white_7070_dian);
                                } else {
                                    activity.right_icon.setImageResource(R.mipmap.alert_white_7070);
                                }
                            }
                        } else {
                            activity.right_icon.setImageResource(R.mipmap.alert_white_7070);
                        }
                    }
                });
            } else {
                activity.right_icon.setImageDrawable(null);
            }
        }
    }

    /**
     * Shows the plain icon at once, with no server query.
     */
    public void resetRightPoint() {
        activity.right_icon.setImageResource(R.mipmap.alert_white_7070);
    }

    @BusReceiver
    public void onEvent(SocialDelete socialDelete) {
        // Reloads only when the event's user flag is set; getSocialNews still skips if the
        // community has not changed.
        if (socialDelete.user) {
            getSocialNews();
        }
    }
    @BusReceiver
    public void onEvent(SocialRefresh socialDelete) {
        // Loads only while no adapter exists, for example after the first load failed or was
        // skipped offline.
        if (adapter==null){
            getSocialNews();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDestroy, so events can still arrive while the view
        // is destroyed and the fragment is kept.
        Bus.getDefault().register(this);
        activity = (HomeActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Bus.getDefault().unregister(this);
    }

    /**
     * Passes the update and the page's recyclerView to the current page's socialAdapter. Does
     * nothing before the pager has an adapter or when no fragment exists for that index.
     */
    public void refreshCommendAfterDetailChild(String zan, String commends,
                                               boolean isPraise, JSONObject jsonObject) {
        if (adapter != null) {
            int index = view_pager.getCurrentItem();
            NeighborBoardFragment boardFragment = adapter.getFragmentByIndex(index);
            if (boardFragment != null) {
                boardFragment.socialAdapter.refreshPinglun(boardFragment.recyclerView, jsonObject, commends, zan, isPraise);
            }
        }
    }
    /**
     * Same lookup as above, but hands the update to the page fragment's own method, with no JSON
     * object.
     */
    public void refreshCommendAfterDetailChild(String zan, String commends,
                                               boolean isPraise) {
        if (adapter != null) {
            int index = view_pager.getCurrentItem();
            NeighborBoardFragment boardFragment = adapter.getFragmentByIndex(index);
            if (boardFragment != null) {
                boardFragment.refreshCommendAfterDetailChild(zan, commends, isPraise);
            }
        }
    }
}
