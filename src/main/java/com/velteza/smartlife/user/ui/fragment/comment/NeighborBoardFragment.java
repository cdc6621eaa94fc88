/*
 * Shows one type tab of the neighbour board as a paged list and handles the actions on its rows.
 * onLazyLoad, a swipe refresh and load-more all call showData, which pages by cursor: sortId holds
 * the id of the last row loaded, and pageIndex only decides whether a reply replaces the list or
 * is appended to it. Row taps open the detail or user screens, ask to confirm a delete, or toggle
 * a like whose new count is copied into every loaded tab. Events on Bus remove deleted posts and
 * insert a newly published one; the fragment registers in onCreate and unregisters in onDestroy.
 * onAttach must run before onCreate, because the delete dialog is built on homeActivity.
 */
package com.velteza.smartlife.user.ui.fragment.comment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.CommentAdapter2;
import com.velteza.smartlife.user.bean.SocialDelete;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.MyLinearLayoutManager;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

import rx.functions.Action1;

/**
 * Each instance is one tab, chosen by typeId and typeName from its arguments; the tabs are held by
 * homeActivity.socialFragment.adapter and reach into each other's socialAdapter.
 */
public class NeighborBoardFragment extends LazyLoadFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.RequestLoadMoreListener {
    SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public CommentAdapter2 socialAdapter;
    MyLinearLayoutManager layoutManager;
    private String typeId, typeName;
    private View emptyView;

    private AlertDialog.Builder deleteDialog;
    /**
     * The row tag captured when a delete button is tapped; the dialog's confirm button and the
     * reply to it both read it later.
     */
    JSONObject deleteJson;
    private HomeActivity homeActivity;
    private View deliverView;
    /**
     * The row whose like button was tapped last; the reply callback reads this field rather than a
     * local copy, so it has to still be that row when the reply arrives.
     */
    public JSONObject jsonObject;

    /**
     * 邻里圈列表点击事件
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row's views carry the row's JSON as their tag, except the like button, whose
            // JSON sits on its parent RelativeLayout.
            switch (v.getId()) {
                // item点击事件跳转详情
                case R.id.main_content:
                case R.id.liuyan_iv:
                    homeActivity.toDetailFra(v, (JSONObject) v.getTag());
                    homeActivity.cancelLoadingDialog();
                    break;
                // 删除自己发的好友圈
                case R.id.delete_btn:
                    // 删除交说说弹窗
                    deleteJson = (JSONObject) v.getTag();
                    deleteDialog.show();
                    break;
                // 点击头像或昵称，跳转到用户信息界面
                case R.id.linli_touxiang:
                case R.id.linli_nicheng:
                case R.id.linli_time:
                    // With no network this branch does nothing at all.
                    if (CommonUtils.isConnected()) {
                        JSONObject jsonObject = (JSONObject) v.getTag();
                        // The tapped post and its row view are stored on homeActivity;
                        // refreshCommendAfterDetailChild later reads socialJsonObject back from
                        // there.
                        homeActivity.socialJsonObject = jsonObject;
                        homeActivity.view = (View) v.getParent();

                        Intent toCSetting = new Intent(homeActivity, UserInfoActivity.class);
                        toCSetting.putExtra("contactId", jsonObject.getJSONObject("familyMemberVo").getString("accid"));
                        toCSetting.putExtra("contact_user", jsonObject.getJSONObject("familyMemberVo").getString("nickName"));
                        toCSetting.putExtra("imgPic", jsonObject.getJSONObject("familyMemberVo").getString("headImage"));
                        toCSetting.putExtra("familyMemberId", jsonObject.getJSONObject("familyMemberVo").getString("id"));
                        // Members whose memberType is "pad" get msgType "4", the owner flag and
                        // showBottom "0"; the hasExtra checks below keep that "4".
                        if (TextUtils.equals(jsonObject.getJSONObject("familyMemberVo").getString("memberType"), "pad")) {
                            toCSetting.putExtra("msgType", "4");
                            toCSetting.putExtra("owner", true);
                            toCSetting.putExtra("showBottom", "0");
                        }
                        // Both branches set msgType to "0" unless the "4" set above for pad
                        // members is already present.
                        if (TextUtils.equals(UserPrefs.getInstance().get("accid"), jsonObject.getJSONObject("familyMemberVo").getString("accid"))) {
                            // A post written by the current user, matched by accid, is always
                            // marked as a friend.
                            toCSetting.putExtra("isFriend", 1);
                            if (!toCSetting.hasExtra("msgType")) toCSetting.putExtra("msgType", "0");
                        } else {
                            if (!toCSetting.hasExtra("msgType")) toCSetting.putExtra("msgType", "0");
                            toCSetting.putExtra("isFriend", CommonUtils.isInContact(jsonObject.getJSONObject("familyMemberVo").getString("accid")) ? 1 : 0);
                            // contactBean is read after isInContact has run, so it holds whatever
                            // that call left there.
                            if (CommonUtils.contactBean != null) toCSetting.putExtra("id", CommonUtils.contactBean.id);
                        }
                        startActivityForResult(toCSetting, 400);
                    }
                    break;
                // 点赞
                case R.id.guanzhu_iv:

                    // 请求未完成时防止重复点击
                    if (!homeActivity.showLoadingDialog(true)) {
                        NeighborBoardFragment.this.jsonObject = (JSONObject) ((RelativeLayout) v.getParent()).getTag();
                        ArrayMap<String, String> par = SmartApplication.params;
                        par.put("methodName", "/neighborRest/favourNeighborBoard");
                        //点赞状态变成取消点赞
                        if (NeighborBoardFragment.this.jsonObject.getBoolean("isfavour")) {
                            par.put("isFavour", "true");
                        } else {
                            par.put("isFavour", "false");
                        }
                        par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                        par.put("neighborBoardId", NeighborBoardFragment.this.jsonObject.getString("id"));
                        HttpClient.http(par, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject json) {
                                if (json.getBoolean("result")) {

                                    // On success the local state flips: with favour "5" and
                                    // isfavour true the row becomes 4 and false and shows the grey
                                    // icon; with false it becomes 6 and true and shows the red
                                    // one.
                                    if (NeighborBoardFragment.this.jsonObject.getBoolean("isfavour")) {
                                        v.setBackground(ContextCompat.getDrawable(homeActivity, R.mipmap.favorite_grey));
                                        NeighborBoardFragment.this.jsonObject.put("favour", Integer.valueOf(NeighborBoardFragment.this.jsonObject.getString("favour")) - 1);
                                        NeighborBoardFragment.this.jsonObject.put("isfavour", false);
                                    } else {
                                        NeighborBoardFragment.this.jsonObject.put("isfavour", true);
                                        NeighborBoardFragment.this.jsonObject.put("favour", Integer.valueOf(NeighborBoardFragment.this.jsonObject.getString("favour")) + 1);
                                        v.setBackground(ContextCompat.getDrawable(homeActivity, R.mipmap.ic_favorite_red));
                                    }

                                    ((TextView) (((RelativeLayout) v.getParent()).findViewById(R.id.dianzan_tv))).setText("已赞 " + NeighborBoardFragment.this.jsonObject.getString("favour"));
                                    // The same post can sit on several type tabs, such as 推荐 and
                                    // its own type. The new count and state are copied into the
                                    // matching row of every loaded page by id. Pages not opened yet
                                    // are skipped, and only the first match per page is updated.
                                    for (int i = 0; i <  homeActivity.socialFragment.adapter.getCount(); i++) {
                                        NeighborBoardFragment shareFragment  = homeActivity.socialFragment.adapter.getFragmentByIndex(i);
                                        if (shareFragment == null || shareFragment.socialAdapter == null) continue;
                                        for (int j = 0; j < shareFragment.socialAdapter.jsonArray.size(); j++) {
                                            if (shareFragment.socialAdapter.jsonArray.getJSONObject(j).getString("id").equals(NeighborBoardFragment.this.jsonObject.getString("id"))) {
                                                JSONObject sJson = shareFragment.socialAdapter.jsonArray.getJSONObject(j);
                                                sJson.put("favour", Integer.valueOf(NeighborBoardFragment.this.jsonObject.getIntValue("favour")));
                                                sJson.put("isfavour", Boolean.valueOf(NeighborBoardFragment.this.jsonObject.getBooleanValue("isfavour")));
                                                shareFragment.socialAdapter.notifyItemChanged(j);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The loading dialog is closed whether or not the server reports
                                // success.
                                homeActivity.cancelLoadingDialog();
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * 删除自己发过的好友圈
     */
    @BusReceiver
    public void onEvent(SocialDelete socialDelete) {
        if (socialAdapter == null) {
            return;
        }
        for (int i = 0; i < socialAdapter.jsonArray.size(); i++) {
            if (socialAdapter.jsonArray.getJSONObject(i).getString("id").equals(socialDelete.id)) {
                socialAdapter.remove(i);
                socialAdapter.notifyItemChanged(i);
                if (socialAdapter.jsonArray.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @BusReceiver
    public void onEvent(JSONObject jsonObject) {
        jsonObject.getJSONObject("familyMemberVo").put("accid", UserPrefs.getInstance().get("accid"));
        jsonObject.put("isfavour", false);
        emptyView.setVisibility(View.GONE);

        if (socialAdapter == null) {
            showData();
        } else {
            // 当前类型选为推荐   发表成功后添加进列表
            if (!TextUtils.isEmpty(jsonObject.getJSONObject("neighborBoardTypeVo").getString("name")) && (TextUtils.equals(typeName, jsonObject.getJSONObject("neighborBoardTypeVo").getString("name")) || TextUtils.equals(typeName, "推荐"))) {
                socialAdapter.jsonArray.add(0, jsonObject);
                socialAdapter.notifyItemInserted(0);
                // Row 1 is the old first row; it is refreshed after the insert because it has
                // moved down.
                socialAdapter.notifyItemChanged(1);
                // The pager is moved to page 0 and the list to its top, so the new post is on
                // screen.
                homeActivity.socialFragment.view_pager.setCurrentItem(0);
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be HomeActivity; the cast throws for any other context.
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built once and reused for every delete; deleteJson decides which post the
        // confirm button removes.
        deleteDialog = new AlertDialog.Builder(homeActivity);
        deleteDialog.setTitle("提示");
        deleteDialog.setMessage("确认删除?");
        deleteDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keys are written into the shared SmartApplication.params map, setting each value
                // this request needs before it is sent.
                ArrayMap<String, String> params = SmartApplication.params;
                params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                params.put("neighborBoardId", deleteJson.getString("id"));
                params.put("methodName", "/neighborRest/removeNeighborBoard");

                HttpClient.http(params, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            SocialDelete socialDelete = new SocialDelete();
                            socialDelete.id = deleteJson.getString("id");
                            // This tab is registered as well, so the post is removed from its own
                            // list through onEvent(SocialDelete).
                            Bus.getDefault().post(socialDelete);
                            if (socialAdapter.jsonArray.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // When the server refuses, its msg text is shown and the list stays as
                            // it is.
                            ToastUtils.showToast(jsonObject.getString("msg"));
                        }

                    }
                });
                dialog.dismiss();
            }
        });
        deleteDialog.setNegativeButton("取消", null);
        Bus.getDefault().register(this);
        // The arguments must hold "id" and "name"; setIdAndName can replace them later.
        typeId = getArguments().getString("id");
        typeName = getArguments().getString("name");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Bus.getDefault().unregister(this);
    }

    @Override
    protected void onLazyLoad() {
        // The first load happens here rather than in onViewCreated, which only turns the spinner
        // on.
        showData();
    }

    @Override
    protected void onVisible() {

    }

    @Override
    protected void onInvisible() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.layout_share, container, false);
    }


    public void setIdAndName(String id, String name) {
        typeId = id;
        typeName = name;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverView = homeActivity.socialFragment.view_deliver;
        // A new view restarts paging from the first page and drops the old adapter, so the next
        // load binds a fresh adapter to the new RecyclerView.
        pageIndex = 0;
        sortId = "";
        // A recreated view gets a fresh adapter bound to the new RecyclerView on its first load.
        // pageIndex and sortId restart from the first page.
        socialAdapter = null;
        recyclerView = (RecyclerView) view.findViewById(R.id.list_item);
        emptyView = view.findViewById(R.id.no_M);
        ((TextView) emptyView.findViewById(R.id.noMessage)).setText("暂无数据");
        layoutManager = new MyLinearLayoutManager(homeActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setProgressViewOffset(false, 0, 10);
        refreshLayout.setOnRefreshListener(this);
        // The spinner stays on until the first reply to showData turns it off.
        refreshLayout.setRefreshing(true);
    }

    private int pageIndex = 0;

    public String sortId = "";

    @Override
    public void onRefresh() {
        // Clearing the cursor and pageIndex makes the reply replace the list through setNewData
        // instead of being appended to it.
        pageIndex = 0;
        refreshLayout.setRefreshing(true);
        sortId = "";
        showData();
    }

    /**
     * 显示邻里圈列表
     */
    public void showData() {
        // An empty sortId asks for the first page, and any other value asks for the rows after
        // that id. Example: a first reply with 30 rows stores the 30th row's id, the next call
        // appends the rows after it, and a reply with 12 rows ends load-more.
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "neighborRest/queryNeighborBoardList");
        par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        par.put("communityId", UserPrefs.getInstance().get("communityId"));
        par.put("pageSize", pageSize + "");
        par.put("typeId", typeId);
        par.put("sortId", sortId);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                // The spinner stops before the result check, so a failed request also ends it;
                // after a failure nothing else changes.
                refreshLayout.setRefreshing(false);
                if (json.getBoolean("result")) {
                    JSONArray jsonArray = json.getJSONObject("content").getJSONArray("neighborBoardList");
                    if (jsonArray != null && jsonArray.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        // The cursor moves to the id of the last row in this reply.
                        sortId = jsonArray.getJSONObject(jsonArray.size() - 1).getString("id");
                        if (socialAdapter == null) {
                            // The first non-empty reply creates the adapter and attaches the
                            // load-more listener; later replies use the branch below.
                            socialAdapter = new CommentAdapter2(R.layout.item_linliquan, jsonArray, itemClickListener);
                            recyclerView.setAdapter(socialAdapter);
                            recyclerView.scrollToPosition(0);
                            socialAdapter.openLoadAnimation();
                            socialAdapter.setOnLoadMoreListener(NeighborBoardFragment.this, recyclerView);
                            socialAdapter.openLoadAnimation();
                        } else {
                            if (pageIndex == 0) {
                                socialAdapter.setNewData(jsonArray);
                                socialAdapter.setEnableLoadMore(true);
                            } else {
                                socialAdapter.addData(jsonArray);
                                socialAdapter.loadMoreComplete();
                            }
                            // A reply shorter than pageSize means there are no more rows; a full
                            // page keeps load-more on.
                            if (jsonArray.size() < pageSize) {
                                socialAdapter.loadMoreEnd();
                            } else {
                                socialAdapter.setEnableLoadMore(true);
                            }
                        }
                    } else {
                        // An empty reply shows the empty view only when no rows are loaded;
                        // otherwise it just ends load-more and keeps the rows.
                        if (socialAdapter == null || socialAdapter.jsonArray == null || socialAdapter.jsonArray.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            socialAdapter.loadMoreEnd();
                        }
                    }
                }
            }
        });
    }

    /**
     * Passes the new like and comment values to the adapter for the post stored in
     * homeActivity.socialJsonObject; it does nothing when this tab has no adapter or no post is
     * stored.
     */
    public void refreshCommendAfterDetailChild(String zan, String commends, boolean isPraise) {
        if (socialAdapter != null) {
            JSONObject jsonObject = homeActivity.socialJsonObject;
            if (jsonObject != null) {
                socialAdapter.refreshPinglun(recyclerView, jsonObject, commends, zan, isPraise);
            }
        }
    }

    /**
     * Sent as the request size and used to detect the last page.
     */
    private static final int pageSize = 30;

    @Override
    public void onLoadMoreRequested() {
        // The server picks the next page from sortId; pageIndex above zero only makes showData
        // append the reply.
        pageIndex++;
        showData();
    }
}
