/*
 * Pages a family's visitor history from the server into a RecyclerView, with swipe-to-refresh and
 * loading more at the end of the list. The same list can be switched to a device list for starting
 * a door call. Paging is keyset-based: lastRecordId holds the id of the last loaded record and is
 * sent as sortId, and an empty value means the first page, whose response clears the adapter.
 * onResume and onRefresh start loads, while the scroll listener and a short first page go through
 * loadNextPage, which pageLoading guards. The host must be a HomeActivity: its jb supplies ids and
 * its onClickListener handles back and the call button.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.DeviceAdapter;
import com.velteza.smartlife.user.adapter.DoorRecordAdapter;
import com.velteza.smartlife.user.bean.DeviceModen;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.device.DeviceApi;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.DoorManagerActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.view.MyLinearLayoutManager;
import com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton.FloatingActionButton;

import java.util.List;

import rx.functions.Action1;

public class VisitorHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recordList;
    private SwipeRefreshLayout refreshLayout;
    private HomeActivity homeActivity;
    private ImageView backButton;
    /**
     * Pages requested since the last refresh; only compared with 0 to decide whether to fill a
     * short first screen.
     */
    private int pageIndex;

    private DoorRecordAdapter historyAdapter;

    private FloatingActionButton callFab;

    private FamilyBean family;
    /**
     * Cursor for the next request; empty means start from the first record.
     */
    private String lastRecordId = "";
    /**
     * True from sending a request until its callback runs, so loadNextPage does not send a second
     * one meanwhile.
     */
    private boolean pageLoading;

    private MyLinearLayoutManager layoutManager;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private int lastScrollState = 0;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            lastScrollState = newState;
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // At rest, reaching the last item asks for more: with 10 items, a last visible
                // position of 9 satisfies 9 >= 9.
                int lastVisibleItemPosition = layoutManager
                        .findLastVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // visibleItemCount > 0 keeps an empty list from paging.
                if (visibleItemCount > 0
                        && lastScrollState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItemPosition >= totalItemCount - 1) {
                    loadNextPage();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.door_manager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = (ImageView) view.findViewById(R.id.back);
        // homeActivity was set in onAttach, so the host's listener handles back.
        backButton.setOnClickListener(homeActivity.onClickListener);

        TextView tool_title = (TextView) view.findViewById(R.id.tool_title);
        tool_title.setText("访客历史");

        recordList = (RecyclerView) view.findViewById(R.id.access_records_rv);
        layoutManager = new MyLinearLayoutManager(homeActivity);
        recordList.setLayoutManager(layoutManager);
        recordList.setHasFixedSize(true);
        recordList.setItemAnimator(new DefaultItemAnimator());
        recordList.addOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_access_records_rv);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The spinner moves from offset 0 to 10 px.
        refreshLayout.setProgressViewOffset(false, 0,
                10);
        refreshLayout.setOnRefreshListener(this);

        callFab = (FloatingActionButton) view.findViewById(R.id.door_call_fab);
        callFab.setOnClickListener(homeActivity.onClickListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must carry a "FamilyInfo" string.
        family = JSON.parseObject(getArguments().getString("FamilyInfo"), FamilyBean.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume loads again from the current cursor: after paging it fetches the records
        // that follow, and only an empty cursor reloads from the start.
        refreshLayout.setRefreshing(true);
        getData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) context;
    }

    public void getData() {
        // Without a host or its jb no request is sent.
        if (homeActivity != null && homeActivity.jb != null) {
            // The shared application-wide params map; only these four keys are set here.
            final ArrayMap<String, String> getVisitorHistorysMap = SmartApplication.params;
            getVisitorHistorysMap.put("methodName", "/familyInfoRest/getVisitorHistory");
            getVisitorHistorysMap.put("homeId", homeActivity.jb.id);
            // 以上一页最后一条记录的 id 作为分页起点，为空时从头加载
            getVisitorHistorysMap.put("sortId", lastRecordId);
            // Ten records per page.
            getVisitorHistorysMap.put("pageSize", "10");
            pageLoading = true;
            HttpClient.http(getVisitorHistorysMap, new Action1<JSONObject>() {

                @Override
                public void call(JSONObject json) {
                    pageLoading = false;
                    refreshLayout.setRefreshing(false);
                    boolean result = json.getBoolean("result");
                    if (result) {
                        // The adapter is cleared only on a first-page response, and this check
                        // must run before the cursor is advanced just below.
                        if (TextUtils.isEmpty(lastRecordId) && historyAdapter != null)
                            historyAdapter.clearArray();
                        // An empty page leaves the cursor unchanged, so the next load repeats the
                        // same request.
                        if (json.getJSONArray("content").size() > 0)
                            lastRecordId = json.getJSONArray("content").getJSONObject(json.getJSONArray("content").size() - 1).getString("id");
                        // The adapter is built on the first successful response and later pages
                        // are appended to it.
                        if (historyAdapter == null) {
                            historyAdapter = new DoorRecordAdapter(json.getJSONArray("content"), getActivity());
                            recordList.setAdapter(historyAdapter);
                        } else {
                            historyAdapter.addJSONArray(json.getJSONArray("content"));
                        }
                        // If the first page does not fill the screen, one more page is fetched;
                        // loadNextPage raises pageIndex to 1, so this check triggers at most once
                        // per refresh.
                        if (pageIndex==0 && !recordList.canScrollVertically(1)) {
                            loadNextPage();
                        }
                    } else {
                        ToastUtils.showToast(json.getString("msg"));
                    }
                }
            });
        }
    }

    public boolean canBack() {
        // 正在显示设备列表时，先切回访客记录列表
        if (recordList != null && recordList.getAdapter() != null
                && !(recordList.getAdapter() instanceof DoorRecordAdapter)) {
            recordList.setAdapter(null);
            recordList.setAdapter(historyAdapter);
            if (historyAdapter != null) {
                historyAdapter.notifyDataSetChanged();
            }
            recordList.postInvalidate();
            return false;
        }
        // Leaving drops the loaded records and returns true so the host can go back; the cursor
        // keeps its value.
        if (historyAdapter != null) {
            historyAdapter.removeDatas();
        }
        return true;
    }

    private DeviceAdapter doorDeviceAdapter;

    /**
     * Shows the door devices in the same RecyclerView, replacing the history adapter until canBack
     * swaps it back.
     */
    public void setDeviceList(List<DeviceModen> list) {
        if (doorDeviceAdapter == null) {
            doorDeviceAdapter = new DeviceAdapter(list);
            // The listener is attached once, when the adapter is created; later calls only replace
            // the data.
            doorDeviceAdapter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The clicked row's tag holds its DeviceModen; the call is placed with the
                    // host family's accid and the device name, then DoorManagerActivity opens with
                    // model "5" and the device's audio settings.
                    DeviceModen deviceModen = (DeviceModen) v.getTag();
                    DeviceApi.doorCall(homeActivity.jb.accid, deviceModen.getName());
                    Intent intent = new Intent(homeActivity, DoorManagerActivity.class);
                    intent.putExtra("model", "5");
                    intent.putExtra("pad_accid", homeActivity.jb.accid);
                    intent.putExtra("audio_sample_rate", deviceModen.getAudio_sample_rate());
                    intent.putExtra("audio_channel", deviceModen.getAudio_channel());
                    intent.putExtra("audio_bits_per_sample", deviceModen.getAudio_bits_per_sample());
                    startActivity(intent);
                }
            });
        } else {
            doorDeviceAdapter.resetDatas(list);
            doorDeviceAdapter.notifyDataSetChanged();
        }
        recordList.setAdapter(doorDeviceAdapter);
        doorDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener and adapter are dropped, so the next setDeviceList builds a new adapter.
        if (doorDeviceAdapter != null) {
            doorDeviceAdapter.setOnClickListener(null);
            doorDeviceAdapter = null;
        }
    }

    void loadNextPage() {
        // A request is in flight; this call is dropped rather than queued.
        if (pageLoading) {
            return;
        }
        pageIndex++;
        getData();
    }

    @Override
    public void onRefresh() {
        // Resetting both makes the next response clear the list and re-enables the
        // short-first-page check.
        pageIndex = 0;
        lastRecordId="";
        getData();
    }
}
