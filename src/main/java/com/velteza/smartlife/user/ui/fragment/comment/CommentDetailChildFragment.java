/*
 * Shows the replies to one neighbor-board post in a RecyclerView and fetches them page by page
 * through HttpClient, using the shared SmartApplication.params map. The "position" argument picks
 * the mode. When it is 0, the list is paged and supports load-more. Any other value sends
 * isHot=true and never asks for more pages. Tapping a reply fills the host's detailFragment reply
 * popup with that reply's id. Tapping its praise count toggles the like on the server, then
 * updates the view and the reply JSON. A ReplySent bus event reloads the list from the first page.
 */
package com.velteza.smartlife.user.ui.fragment.comment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.CommentAdapter;
import com.velteza.smartlife.user.bean.ReplySent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.scrollable.ScrollableContainer;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

import rx.functions.Action1;

/**
 * 评论详情下的评论
 */
public class CommentDetailChildFragment extends Fragment implements BaseQuickAdapter.RequestLoadMoreListener, ScrollableContainer {

    public RecyclerView recyclerView;
    public CommentAdapter detailAdapter;
    /**
     * Zero-based page index. At 0, loadComment sends an empty sortId and replaces the adapter data
     * instead of appending to it.
     */
    public int pageNumber = 0;
    private JSONObject boardInfo;
    private int position;
    private AppCompatActivity hostActivity;
    private View emptyView;
    /**
     * Id of the last reply in the latest non-empty page, sent as sortId when fetching any page
     * after the first.
     */
    private String lastReplyId;
    /**
     * Tag JSON of the praise view clicked most recently; the HTTP callback reads and updates this
     * field rather than a local copy.
     */
    private JSONObject replyInfo;
    /**
     * Set from the clicked reply's "id" (as is targetid) and copied onto the host's detailFragment
     * before its reply popup opens.
     */
    public String id;
    public String targetid;

    /**
     * Passed into CommentAdapter, so each item view with one of the handled ids routes its clicks
     * here.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the host's showLoadingDialog(true) returns true, the click is dropped. Any host
            // that is not a HomeActivity is cast to UserInfoActivity.
            if (hostActivity instanceof HomeActivity){
                if (((HomeActivity) hostActivity).showLoadingDialog(true)){
                    return;
                }
            }else {
                if (((UserInfoActivity) hostActivity).showLoadingDialog(true)){
                    return;
                }
            }

            switch (v.getId()) {
                case R.id.main_content:
                    //评论回复的回复
                    JSONObject jsonObject = (JSONObject) v.getTag();
                    id = String.valueOf(jsonObject.getString("id"));
                    targetid = String.valueOf(jsonObject.getString("id"));
                    if (hostActivity instanceof HomeActivity) {
                        ((HomeActivity) hostActivity).detailFragment.id = id ;
                        ((HomeActivity) hostActivity).detailFragment.targetid = targetid ;
                        ((HomeActivity) hostActivity).detailFragment.popWindow.show(getActivity().getSupportFragmentManager(),"replay");
                        // Prompt text uses the author name shown in the tapped item, giving "回复
                        // <name> :".
                        String setSay = "回复 "+((TextView) v.findViewById(R.id.commentman_tv)).getText() + " :";
                        ((HomeActivity)hostActivity).detailFragment.popWindow.setText(setSay);
                        ((HomeActivity)hostActivity).cancelLoadingDialog();
                    } else if (hostActivity instanceof UserInfoActivity) {
                        ((UserInfoActivity) hostActivity).detailFragment.id = id ;
                        ((UserInfoActivity) hostActivity).detailFragment.targetid = targetid ;
                        ((UserInfoActivity) hostActivity).detailFragment.popWindow.show(getActivity().getSupportFragmentManager(),"replay");
                        String setSay = "回复 "+((TextView) v.findViewById(R.id.commentman_tv)).getText() + " :";
                        ((UserInfoActivity) hostActivity).detailFragment.popWindow.setText(setSay);
                        ((UserInfoActivity)hostActivity).cancelLoadingDialog();
                    }

                    break;
                case R.id.praisecount_tv:
                    replyInfo = (JSONObject) v.getTag();
                    // Every request in this class fills the same map object, so keys set by
                    // earlier calls stay in it unless they are overwritten or removed.
                    ArrayMap<String, String> parms = SmartApplication.params;
                    // Sends the reply's current liked state, not the new one; the callback flips
                    // the state locally afterwards.
                    if (replyInfo.getBoolean("isfavour")) {
                        parms.put("isFavour", "true");
                    } else {
                        parms.put("isFavour", "false");
                    }
                    parms.put("methodName", "/neighborRest/favourNeighborBoardReply");
                    parms.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                    parms.put("neighborBoardReplyId", replyInfo.getString("id"));
                    HttpClient.http(parms, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            // On success the icon and count flip, and the new values are written
                            // back into the tag JSON so the next click sees them. For example,
                            // favour "5" with isfavour true becomes 4 and false. The loading
                            // dialog is cancelled whatever the result.
                            if (jsonObject.getBoolean("result")) {
                                if (replyInfo.getBoolean("isfavour")) {
                                    Drawable drawable = ContextCompat.getDrawable(SmartApplication.application,R.mipmap.ic_thumb_up_hui);
                                    // setCompoundDrawables draws with the drawable's own bounds,
                                    // so they must be set first or nothing is visible.
                                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                    ((TextView) v).setCompoundDrawables(null, null, drawable, null);
                                    ((TextView) v).setText("" + (Integer.parseInt(replyInfo.getString("favour")) - 1));
                                    replyInfo.put("favour" , Integer.parseInt(replyInfo.getString("favour")) - 1);
                                    replyInfo.put("isfavour" , false);
                                } else {
                                    Drawable drawable = ContextCompat.getDrawable(SmartApplication.application,R.mipmap.ic_thumb_up_blue);
                                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                    ((TextView) v).setCompoundDrawables(null, null, drawable, null);
                                    ((TextView) v).setText("" + (Integer.parseInt(replyInfo.getString("favour")) + 1));
                                    replyInfo.put("favour" , Integer.parseInt(replyInfo.getString("favour")) + 1);
                                    replyInfo.put("isfavour" , true);
                                }
                            }
                            ((BaseActivity)hostActivity).cancelLoadingDialog();
                        }
                    });

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that is not a HomeActivity is cast to UserInfoActivity, and the cast throws
        // for other hosts.
        if (context instanceof HomeActivity) {
            hostActivity = (HomeActivity) context;
        } else {
            hostActivity = (UserInfoActivity) context;
        }
    }

    /**
     * Runs on a ReplySent bus event. It does not change position; it resets paging and
     * lastReplyId, then reloads the first page.
     */
    @BusReceiver
    public void setPosition(ReplySent replySent) {
        lastReplyId = "";
        pageNumber = 0;
        loadComment();
        recyclerView.removeView(emptyView);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be present. A missing "position" key reads as 0, which selects
        // the paged list.
        position = getArguments().getInt("position");
        // Registration here is paired with unregister in onDestroy, so the fragment receives bus
        // events for its whole lifetime, not only while its view exists.
        Bus.getDefault().setStrictMode(true);
        //注册事件总线
        Bus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //反注册事件总线
        Bus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout_detail_child, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown, this list becomes the host's current scrollable container, which then
        // scrolls through getScrollableView.
        if (!hidden){
            if (hostActivity instanceof HomeActivity) {
                ((HomeActivity) hostActivity).detailFragment.scrollableLayout.setCurrentScrollableContainer(this);
            } else {
                ((UserInfoActivity)hostActivity).detailFragment.scrollableLayout.setCurrentScrollableContainer(this);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.list_item);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setBackgroundColor(ContextCompat.getColor(SmartApplication.application, R.color.bg_grey));
        emptyView = view.findViewById(R.id.no_M);
        TextView noMessage;
        noMessage = emptyView.findViewById(R.id.noMessage);
        noMessage.setText("还没有评论哦,赶紧抢占沙发吧!");
        // boardInfo's "id" selects the post in every request. It and the views must exist before
        // the first load, because the callback uses emptyView and recyclerView.
        boardInfo = JSON.parseObject(getArguments().getString("jsonObject"));
        loadComment();
    }


    public void loadComment() {
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/neighborRest/queryNeighborBoardReply");
        par.put("neighborBoardId", boardInfo.getString("id"));
        par.put("pageSize", "10");
        par.put("familyMemberId",  UserPrefs.getInstance().get("memberId"));
        // A nonzero position asks for hot replies with pageSize 20. Position 0 removes any isHot
        // key left in the shared map and keeps pageSize 10.
        if (position != 0) {
            par.put("isHot", "true");
            par.put("pageNumber", "" + pageNumber);
            par.put("pageSize", "20");
        } else {
            par.remove("isHot");
            par.put("pageNumber", "" + pageNumber);
        }
        // Page 0 sends an empty sortId. Later pages send the last id received; for example, after
        // page 0 ends with id "x", page 1 sends sortId "x".
        par.put("sortId", pageNumber == 0 ? "" : lastReplyId);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                // Stops the host's swipe-refresh spinner on every response, even when result is
                // false.
                if (hostActivity instanceof HomeActivity) {
                    ((HomeActivity) hostActivity).detailFragment.swipe_refresh_layout.setRefreshing(false);
                } else {
                    ((UserInfoActivity) hostActivity).detailFragment.swipe_refresh_layout.setRefreshing(false);
                }

                if (jsonObject.getBoolean("result")) {
                    JSONArray array = jsonObject.getJSONObject("content").getJSONArray("neighborBoardReplyVoList");
                    if (array != null && array.size() > 0) {
                        lastReplyId = array.getJSONObject(array.size() - 1).getString("id");
                        emptyView.setVisibility(View.GONE);
                        // The first non-empty response creates the adapter, and only position 0
                        // gets the load-more listener.
                        if (detailAdapter == null) {
                            detailAdapter = new CommentAdapter(R.layout.item_commentdetail, array, itemClickListener);
                            recyclerView.setAdapter(detailAdapter);
                            recyclerView.scrollToPosition(0);
                            if (position == 0) {
                                detailAdapter.openLoadAnimation();
                                detailAdapter.setOnLoadMoreListener(CommentDetailChildFragment.this, recyclerView);
                            }
                        } else {
                            // Page 0 replaces the data, as after a refresh or a ReplySent event;
                            // later pages append and close the load-more spinner.
                            if (pageNumber == 0) {
                                detailAdapter.setNewData(array);
                                detailAdapter.setEnableLoadMore(true);
                            } else {
                                detailAdapter.addData(array);
                                detailAdapter.loadMoreComplete();
                            }
                            // A short page ends load-more. For position 0, a page of 7 items calls
                            // loadMoreEnd, while a page of 10 keeps loading enabled.
                            if (array.size() < (position != 0 ? 30 : 10)) {
                                detailAdapter.loadMoreEnd();
                            } else {
                                detailAdapter.setEnableLoadMore(true);
                            }
                        }
                    } else if (detailAdapter == null || detailAdapter.jsonArray == null || detailAdapter.jsonArray.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        detailAdapter.loadMoreEnd();
                    }
                }
            }
        });
    }

    /**
     * Resets to the first page; lastReplyId can stay unchanged because page 0 sends an empty
     * sortId.
     */
    public void onRefresh() {
        pageNumber = 0;
        loadComment();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    public void onLoadMoreRequested() {
        // Only the paged list (position 0) advances. pageNumber is incremented before the request
        // is sent.
        if (position == 0) {
            pageNumber++;
            loadComment();
        }
    }
}
