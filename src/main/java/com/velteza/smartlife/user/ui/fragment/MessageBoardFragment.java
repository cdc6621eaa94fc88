/*
 * Displays a home's message board as a paged list with pull-to-refresh and load-more. initData
 * sends the request with homeId, a page size of 8 and a sortId cursor holding the id of the last
 * message received. Its callback creates the adapter on the first non-empty page, then replaces
 * the list when pageIndex is 0 and appends otherwise. onRefresh resets the cursor and page index
 * before loading, onLoadMoreRequested advances the index, and a bus event scrolls to the top and
 * refreshes. The host must be HomeActivity or NewChatActivity, whose click listener is handed to
 * the adapter, and the floating button opens PublishActivity with the home and recipient ids.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.MessageBoardAdapter;
import com.velteza.smartlife.user.bean.MessageBoardBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.PublishActivity;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton.FloatingActionButton;

import rx.functions.Action1;

public class MessageBoardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener , BaseQuickAdapter.RequestLoadMoreListener {
    LinearLayoutManager layoutManager;
    TextView noMessageView;
    RelativeLayout mainContentLayout;
    RelativeLayout noMessageLayout;
    /**
     * Paging cursor sent as sortId: the id of the last item in the most recent non-empty page, put
     * back to "" by onRefresh.
     */
    private String lastMessageId = "";
    private SwipeRefreshLayout refreshLayout;
    private Context context;
    private Activity activity;
    /**
     * Only compared with 0: at 0 an answer replaces the list, above 0 it is appended.
     */
    private int pageIndex = 0;
    /**
     * Stays null unless onAttach finds both arguments non-empty; a null homeId is then put into
     * the request as it is.
     */
    private String homeId;
    private MessageBoardAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
           return  inflater.inflate(R.layout.layout_messageboard,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views must be bound before initData, because its callback writes to refreshLayout,
        // recyclerView and the placeholder views.
        initViews(view);
        initData();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 获取数据
     */
    public void initData(){
            // The map is the application's shared instance, not a copy, so these puts overwrite
            // what earlier requests left there, and any other entries already in it stay in place.
            ArrayMap<String,String> params = SmartApplication.params;
        params.put("methodName","/familyMessageBoardRest/getMessageBoard");
        params.put("homeId",homeId);
        params.put("pageSize","8");
        // After a page whose last message has id "57", the next request sends sortId "57".
        params.put("sortId",""+lastMessageId);
        HttpClient.http(params, new Action1<JSONObject>() {

            @Override
            public void call(JSONObject o) {
                // The refresh indicator stops on every answer; only a successful result touches the list.
                refreshLayout.setRefreshing(false);
                if(o.getBoolean("result")){
                    JSONArray data = o.getJSONArray("content");
                    if (data != null&&data.size()>0) {
                        // With 8 items this reads index 7, so the next request continues after the
                        // last message shown.
                        lastMessageId = data.getJSONObject(o.getJSONArray("content").size()-1).getString("id");
                        if (adapter == null) {
                            // Built only once, on the first non-empty answer; a host that is not
                            // HomeActivity is cast to NewChatActivity to get the listener.
                            adapter = new MessageBoardAdapter(data,activity instanceof HomeActivity?((HomeActivity) activity).onClickListener:((NewChatActivity) activity).onClickListener);
                            recyclerView.setAdapter(adapter);
                            adapter.openLoadAnimation();
                            // Registers this fragment so that reaching the end of the list calls
                            // onLoadMoreRequested.
                            adapter.setOnLoadMoreListener(MessageBoardFragment.this, recyclerView);
                            if(data.size()>0){
                                noMessageLayout.setVisibility(View.GONE);
                            }else{
                                noMessageLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (pageIndex == 0) {
                                // A refresh swaps the whole list and turns paging back on after an
                                // earlier loadMoreEnd.
                                adapter.setNewData(data);
                                adapter.setEnableLoadMore(true);
                            } else {
                                // Appends the page and clears the loading footer so the next
                                // load-more can fire.
                                adapter.addData(data);
                                adapter.loadMoreComplete();
                            }
                            if(data.size()>0){
                                noMessageLayout.setVisibility(View.GONE);
                            }else{
                                noMessageLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // An empty first load shows the placeholder text. Once an adapter exists,
                        // an empty refresh clears the list and an empty later page marks the end
                        // of paging.
                        if (adapter == null) {
                            noMessageLayout.setVisibility(View.VISIBLE);
                            mainContentLayout.setBackgroundColor(Color.WHITE);
                            noMessageView.setText("没有留言内容");
                        } else if (pageIndex == 0) {
                            adapter.setNewData(new JSONArray());
                            noMessageLayout.setVisibility(View.VISIBLE);
                        } else { //没有更多数据
                            adapter.loadMoreEnd();
                        }
                    }
                } else if (adapter != null && pageIndex > 0) {
                    // A failed answer while paging shows the adapter's load-failed state; a failed
                    // first load or refresh leaves the list as it is.
                    adapter.loadMoreFail();
                }
            }

        });

    }

    /**
     * Fired through Bus; the bean's contents are not read, its arrival alone reloads the first
     * page with the list scrolled to the top.
     */
    @BusReceiver
    public void onEvent(MessageBoardBean messageBoardBean){
        noMessageView.setVisibility(View.GONE);
        recyclerView.smoothScrollToPosition(0);
        onRefresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDestroy, so the fragment receives events for as
        // long as it exists, across view recreation.
        Bus.getDefault().register(this);
        this.context = context;
        // activity stays null if the host is neither of these two types.
        if(context instanceof HomeActivity){
            activity = (HomeActivity)context;
        }else if(context instanceof NewChatActivity){
            activity = (NewChatActivity)context;
        }

        // homeId stays null unless the arguments carry a non-empty accid and homeId.
        if(getArguments() != null){
            if (!TextUtils.isEmpty(getArguments().getString("accid")) && !TextUtils.isEmpty(getArguments().getString("homeId"))) {
                homeId = getArguments().getString("homeId");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Bus.getDefault().unregister(this);
    }

    /**
     * Handles the back icon and the floating button wired up in initViews.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.back:
                    if(context instanceof NewChatActivity) {
                        ((NewChatActivity) context).onBackPressed();
                    }else if(context instanceof HomeActivity){
                        ((HomeActivity) context).onBackPressed();
                    }
                    break;
                case R.id.chat_fab:
                    Intent intent = new Intent(context,PublishActivity.class);
                    intent.setAction("chatTo");
                    intent.putExtra("homeId", homeId);
                    // The recipient accid comes from the fragment arguments under HomeActivity,
                    // otherwise from the host intent's contactId extra.
                    if(activity instanceof HomeActivity){
                        intent.putExtra("accid",getArguments().getString("accid"));
                    }else {
                        intent.putExtra("accid",activity.getIntent().getStringExtra("contactId"));
                    }
                    intent.putExtra("small","0");
                    startActivity(intent);
                    break;
            }
        }
    };


    public void initViews(View view){
        mainContentLayout = (RelativeLayout)view.findViewById(R.id.main_content);
        noMessageLayout = (RelativeLayout)view.findViewById(R.id.no_M);
        noMessageView = (TextView)view.findViewById(R.id.noMessage);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swip_refresh);
        recyclerView = (RecyclerView)view.findViewById(R.id.message_recyclerView);
        ImageView back = (ImageView) view.findViewById(R.id.back);
        FloatingActionButton chat_fab = (FloatingActionButton)view.findViewById(R.id.chat_fab);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refreshLayout.setProgressViewOffset(false,0, 10);
        // Built with the application context rather than the host activity.
        layoutManager = new LinearLayoutManager(SmartApplication.application);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setHasFixedSize(true);
        // 设置+删除项目的默认动画
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setOnRefreshListener(this);
        back.setOnClickListener(clickListener);
        chat_fab.setOnClickListener(clickListener);
    }


    @Override
    public void onRefresh() {
        // Both resets are needed: pageIndex 0 makes the callback replace the list instead of
        // appending, and the empty cursor drops the id of the last loaded message.
        pageIndex = 0;
        lastMessageId="";
        initData();
    }

    @Override
    public void onLoadMoreRequested() {
        // Incremented before the request, so the callback sees a value above 0 and appends the
        // answer.
        pageIndex++;
        initData();
    }
}
