/*
 * Shows paged property notices for whichever of the user's families is linked to a property, and
 * lets the user switch families. onCreate reads the stored family list and asks the server which
 * families have property access. The matching entries go into array, and loadCommunities then
 * shows the first one and calls getData. getData pages through notices using pageNumber and the
 * sortId cursor. Refresh, load-more and family selection all reset or advance that pair and call
 * getData again. A single click listener serves the title popup, the popup rows, list items and
 * the contact icon.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.NoticeAdapter;
import com.velteza.smartlife.user.bean.CommunityBean;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.popup.CommunityPopupWindow;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * description：物业通知
 */

public class PropertyNoticeFragment extends BlankFragment implements SwipeRefreshLayout.OnRefreshListener, com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {

    RelativeLayout communityLayout;
    /**
     * Parsed from the stored "family" preference; entries are matched by their "id" against the
     * permission response.
     */
    JSONArray familyArray;//家人
    public TextView text_one;//无信息
    /**
     * Cursor for paging: the id of the last notice received, sent with the next page request;
     * empty means start from the first page.
     */
    String sortId = "";//分页sortId
    int pageNumber = 0;//第几页
    TextView titleName;//切换标题
    RecyclerView rvCommunityNeighbor;
    SwipeRefreshLayout mRefreshLayout;
    RoundImageView headImage;//头像
    TextView nicknameText;//姓名
    ImageView contactImage;//联系图标
    RelativeLayout rlComm;//没物业
    BitmapDrawable moreIcon;
    BitmapDrawable groupIcon;
    public List<CommunityBean> communityBeanList;
    NoticeAdapter adapter;
    /**
     * Created in onCreate and never cleared, so each call to http appends to whatever ids it
     * already holds.
     */
    public StringBuilder stringBuilder;
    /**
     * Holds the id of the selected family entry, which is sent to the server as familyInfoId, not
     * a messaging account.
     */
    public String accid;
    /**
     * The family entries that have property access, in the order the permission response lists
     * them; index 0 is the initial selection.
     */
    public JSONArray array;
    private CommunityPopupWindow communityPopup;
    public String communityId;
    CommunityBean selectedCommunity;
    private HomeActivity homeActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        array = new JSONArray();
        stringBuilder = new StringBuilder();
        String family = UserPrefs.getInstance().get("family");
        // The request starts before the view exists. Its callback reaches loadCommunities, which
        // uses the views and list set up in onViewCreated.
        http(family);
    }

    /**
     * Does nothing when the preference is empty, is not JSON, or holds an empty array. In those
     * cases loadCommunities is never reached and the empty-state view is not shown from here.
     */
    public void http(String family) {
        if (!TextUtils.isEmpty(family) && CommonUtils.isJson(family)) {
            familyArray = JSON.parseArray(family);
            for (int i = 0; i < familyArray.size(); i++) {
                JSONObject jsonObject = (JSONObject) familyArray.get(i);
                stringBuilder.append(jsonObject.getString("id"));
                stringBuilder.append(",");
            }
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                // This is the shared SmartApplication.params object itself, so these puts change
                // it for every other user of that map.
                ArrayMap<String, String> param = SmartApplication.params;
                param.put("methodName", "familyInfoRest/getPropertyPermission");
                param.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                // Drops the trailing comma: ids 3 and 7 build "3,7," and are sent as "3,7".
                param.put("familyInfoIds", stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1));
                HttpClient.http(param, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            JSONArray arrayData = jsonObject.getJSONArray("content");
                            for (int i = 0; i < arrayData.size(); i++) {
                                // Every response row is checked against every family entry. An
                                // entry is kept when its id matches and isConnProperty is true, so
                                // repeated response rows add the same entry repeatedly.
                                for (int j = 0; j < familyArray.size(); j++) {
                                    if (TextUtils.equals(arrayData.getJSONObject(i).getString("familyInfoId"), familyArray.getJSONObject(j).getString("id"))) {
                                        if (arrayData.getJSONObject(i).getBoolean("isConnProperty")) {
                                            // Copies nickName into name, which loadCommunities
                                            // reads when building the popup entries.
                                            familyArray.getJSONObject(j).put("name", familyArray.getJSONObject(j).getString("nickName"));
                                            array.add(familyArray.getJSONObject(j));
                                        }
                                    }
                                }
                            }
                            // Runs even when nothing matched; loadCommunities then shows the
                            // no-property state.
                            loadCommunities();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction the field reads null, so any later code taking the listener from this
        // field gets nothing to attach.
        onClickListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.choose_property, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        communityBeanList = new ArrayList<>();
        contactImage = (ImageView) view.findViewById(R.id.contact_wy);
        contactImage.setOnClickListener(onClickListener);
        headImage = (RoundImageView) view.findViewById(R.id.aiv_communityNeighborHead);
        nicknameText = (TextView) view.findViewById(R.id.comm_text);
        rlComm = (RelativeLayout) view.findViewById(R.id.delete_btn);
        ((TextView) rlComm.findViewById(R.id.noMessage)).setText("暂无物业通知");
        titleName = (TextView) view.findViewById(R.id.tool_title);
        titleName.setText("物业通知");
        titleName.setCompoundDrawablePadding(14);
        //SwipeRefreshLayout
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        mRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        mRefreshLayout.setProgressViewOffset(false, 0, 10);
        mRefreshLayout.setOnRefreshListener(this);
        //recyclerView设置
        rvCommunityNeighbor = (RecyclerView) view.findViewById(R.id.rv_communityNeighbor);
        rvCommunityNeighbor.setItemAnimator(new DefaultItemAnimator());
        rvCommunityNeighbor.setHasFixedSize(true);
        rvCommunityNeighbor.setLayoutManager(new LinearLayoutManager(homeActivity));
        ImageView back = (ImageView) view.findViewById(R.id.back);
        // homeActivity is set only when the host is a HomeActivity. This line, the layout manager
        // and the popup code dereference it, so the fragment needs that host.
        back.setOnClickListener(homeActivity.onClickListener);
        communityLayout = (RelativeLayout) view.findViewById(R.id.comm);
    }

    /**
     * Requires onViewCreated to have run, since it fills communityBeanList and updates the views
     * created there.
     */
    private void loadCommunities() {
         /*有小区
          */
        if (array.size() > 0) {

            for (Object object1 : array) {
                JSONObject o = (JSONObject) object1;
                // Each popup entry uses the family id, the copied name, and a label joining the
                // community name and house number with a dot, for example "Garden" and "12" give
                // "Garden.12".
                CommunityBean communityBean = new CommunityBean(o.getString("id"), "", o.getString("name"),
                        o.getJSONObject("communityVo").getString("name") + "." + o.getString("houseNo"), o.getString("id"), "");
                communityBeanList.add(communityBean);
            }
            // Only the first family's property contact is shown initially, matching the initial
            // accid chosen below.
            JSONObject ja = array.getJSONObject(0).getJSONObject("communityVo").getJSONObject("propertyInfoVo");

            if (ja.containsKey("propertyUserVo")) {
                // The tag carries the contact's JSON to the default click case, which reads
                // headImage, nickName, accid and propertyInfoMobile from it.
                contactImage.setTag(ja.getJSONObject("propertyUserVo"));
                nicknameText.setText(ja.getJSONObject("propertyUserVo").getString("nickName"));
                Picasso.with(SmartApplication.application).load(ja.getJSONObject("propertyUserVo").getString("headImage")).into(headImage);
            } else {
                nicknameText.setText("此社区没有物业");
            }
            // Adds the left group icon and right more icon, sized in onAttach, to signal that the
            // title opens the family picker.
            titleName.setCompoundDrawables(groupIcon, null, moreIcon, null);
            titleName.setOnClickListener(onClickListener);

            /*
          初始数据处理
           */
            accid = array.getJSONObject(0).getString("id");
            communityId = array.getJSONObject(0).getString("communityId");
            titleName.setText(array.getJSONObject(0).getString("nickName"));

            /**
             * 初始化
             */
            contactImage.setVisibility(contactImage.getTag() == null ? View.GONE : View.VISIBLE);
            ((TextView) rlComm.findViewById(R.id.noMessage)).setText("暂无物业通知");
            getData();


        } else {
             /*无小区
            */
            communityLayout.setBackgroundColor(Color.WHITE);//背景
            // No family has property access: show the empty-state view and stop any spinner.
            rlComm.setVisibility(View.VISIBLE);//无家
            titleName.setText("物业通知");
            mRefreshLayout.setRefreshing(false);
        }


    }

    /**
     * 初始化标题图标
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Icons are sized from screen size: 6% of width by 3.5% of height, so a 1080 by 1920
        // screen gives 64 by 67 pixels.
        int width = ScreenUtils.getScreanWidth();
        int height = ScreenUtils.getScreanHeight();
        moreIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.social_more, null);
        groupIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_group_black, null);
        moreIcon.setBounds(0, 0, (int) (width * 0.06), (int) (height * 0.035));
        groupIcon.setBounds(0, 0, (int) (width * 0.06), (int) (height * 0.035));
        if (context instanceof HomeActivity) {
            homeActivity = (HomeActivity) context;
        }

    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clicks are routed by view id; anything not matched falls to default, which expects a
            // view tagged with a property contact JSON object.
            switch (v.getId()) {
                //物业通知
                case R.id.tool_title:
                    // The title toggles the popup. With none open, one is created, the window is
                    // dimmed to half alpha, and it drops below homeActivity.topLine. With one
                    // showing, it is closed.
                    if (communityPopup == null) {
                        //创建小区选择弹窗
                        communityPopup = new CommunityPopupWindow(homeActivity, onClickListener,
                                communityBeanList, true, accid);
                        // Dismissing by any route restores full window alpha and clears the field,
                        // so the next title click builds a fresh popup.
                        communityPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                WindowManager.LayoutParams lp = homeActivity.getWindow().getAttributes();
                                lp.alpha = 1f;
                                homeActivity.getWindow().setAttributes(lp);
                                communityPopup = null;
                            }
                        });
                        WindowManager.LayoutParams lp = homeActivity.getWindow().getAttributes();
                        lp.alpha = 0.5f;
                        homeActivity.getWindow().setAttributes(lp);
                        //设置位置
                        communityPopup.showAsDropDown(homeActivity.topLine);
                    } else {
                        if (communityPopup.isShowing()) {
                            communityPopup.dismiss();
                            communityPopup = null;
                        }
                    }
                    break;
                //选择小区
                case R.id.each_family:
                    // The popup must be open here, since its rows are the only source of this
                    // click.
                    communityPopup.dismiss();
                    //选中小区实体
                    selectedCommunity = (CommunityBean) v.getTag();
                    //是否不为同一社区
                    if (!selectedCommunity.getId().equals(accid)) {
                        for (int i = 0; i < array.size(); i++) {

                            if (array.getJSONObject(i).getString("id").equals(selectedCommunity.getId())) {
                                JSONObject ja = array.getJSONObject(i).getJSONObject("communityVo").getJSONObject("propertyInfoVo");

                                if (ja.containsKey("propertyUserVo")) {
                                    contactImage.setTag(ja.getJSONObject("propertyUserVo"));
                                    contactImage.setVisibility(View.VISIBLE);
                                    nicknameText.setText(ja.getJSONObject("propertyUserVo").getString("nickName"));
                                    Picasso.with(SmartApplication.application).load(ja.getJSONObject("propertyUserVo").getString("headImage")).into(headImage);
                                } else {
                                    // Clearing the tag as well as hiding the icon keeps the
                                    // default click case from using the previous family's contact.
                                    contactImage.setTag(null);
                                    contactImage.setVisibility(View.GONE);
                                    nicknameText.setText("此社区没有物业");
                                }

                            }
                        }
                        accid = selectedCommunity.getId();
                        titleName.setText(selectedCommunity.getName());
                        //初始化
                        pageNumber = 0;
                        sortId = "";
                        //刷新效果
                        mRefreshLayout.setRefreshing(true);
                        //清空数据
                        if (adapter != null) {
                            // Emptying the list at once keeps the old family's notices from
                            // showing while the new ones load.
                            adapter.setNewData(new JSONArray());
                        }
                        //页面置顶
                        rvCommunityNeighbor.smoothScrollToPosition(0);
                        getData();

                    }

                    break;
                //列表item
                case R.id.right_image:
                    Intent intent = new Intent();
                    RecentBean r = new RecentBean();
                    // This item opens the estate screen with an empty RecentBean, unlike the
                    // contact case below, which fills one.
                    intent.putExtra("data", r);
                    intent.setClass(homeActivity, EstateActivity.class);
                    startActivity(intent);
                    break;
                case R.id.back_select:
                    // Closes the popup without changing the selected family.
                    communityPopup.dismiss();
                    break;
                default:
                    /**
                     *  item联系物业
                     */
                    JSONObject jsonObject = (JSONObject) v.getTag();
                    RecentBean recentBean = new RecentBean();
                    recentBean.imgPic = jsonObject.getString("headImage");
                    recentBean.nickName = jsonObject.getString("nickName");
                    recentBean.accid = jsonObject.getString("accid");
                    recentBean.mobile = jsonObject.getString("propertyInfoMobile");
                    Intent intent1 = new Intent();
                    intent1.putExtra("data", recentBean);
                    intent1.setClass(homeActivity, EstateActivity.class);
                    startActivity(intent1);
                    break;
            }
        }
    };

    /**
     * 物业通知
     */
    public void getData() {
        // Paging is by cursor plus page number: page 0 with an empty sortId, then each next page
        // sends the last id received. For example, page 0 ending in id "A" is followed by page 1
        // with sortId "A". Page size is fixed at 10.
        ArrayMap<String, String> param = SmartApplication.params;
        param.put("methodName", "/propertyRest/getPropertyMessageByFamilyInfoId");
        param.put("familyInfoId", accid);
        param.put("pageNumber", pageNumber + "");
        param.put("pageSize", "10");
        param.put("sortId", sortId);
        // The family at request time is captured so a reply arriving after the user switched
        // families can be recognised.
        final String requestAccid = accid;

        HttpClient.http(param, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                // Stale replies are dropped, so a slow response for the old family cannot
                // overwrite the new family's list or paging state.
                if (!TextUtils.equals(requestAccid, accid)) {
                    return;
                }
                if (jsonObject.getBoolean("result")) {
                    mRefreshLayout.setRefreshing(false);
                    JSONArray jsonArray = jsonObject.getJSONArray("content");
                    if (jsonArray.size() > 0) {
                        // Moves the cursor to the last notice of this page; an empty page leaves
                        // it unchanged.
                        sortId = jsonArray.getJSONObject(jsonArray.size() - 1).getString("id");
                        if (adapter == null) {
                            // The first non-empty reply creates the adapter and registers this
                            // fragment for load-more. Later replies reuse it.
                            adapter = new NoticeAdapter(R.layout.item_property, jsonArray, onClickListener);
                            rvCommunityNeighbor.setAdapter(adapter);
                            adapter.setOnLoadMoreListener(PropertyNoticeFragment.this, rvCommunityNeighbor);
                            adapter.openLoadAnimation();
                            rlComm.setVisibility(jsonArray.size() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            //第一页
                            if (pageNumber == 0) {
                                adapter.setNewData(jsonArray);
                                adapter.setEnableLoadMore(true);
                            } else {
                                adapter.addData(jsonArray);
                                adapter.loadMoreComplete();
                            }
                            if (jsonArray.size() > 0) {
                                rlComm.setVisibility(View.GONE);
                            } else {
                                if (adapter.jsonArray.size() == 0) {
                                    rlComm.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        if (adapter != null) {
                            //防止第一页数据为空时，reaquest再次请求
                            if (pageNumber == 0) {
                                adapter.setNewData(new JSONArray());
                                rlComm.setVisibility(View.VISIBLE);
                            }
                            adapter.loadMoreEnd();
                        } else {
                            rlComm.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A timeout reply also whitens the background behind the list.
                    if (jsonObject.getBooleanValue("timeOut")) {
                        communityLayout.setBackgroundColor(Color.WHITE);//背景
                    }
                    mRefreshLayout.setRefreshing(false);
                    // A failed load-more steps the page back and keeps the cursor, so the
                    // adapter's retry asks for the same page again.
                    if (pageNumber > 0) {
                        pageNumber--;
                        adapter.loadMoreFail();
                    }
                    // The server's message is shown for any failure, including the first page.
                    ToastUtils.showToast(jsonObject.getString("msg"));
                }

            }
        });

    }

    /*
    刷新
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts paging at page 0 with an empty cursor. The page-0 branch of
        // getData then replaces the list.
        sortId = "";
        pageNumber = 0;
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(true);
        }
        getData();
    }

    @Override
    public void onLoadMoreRequested() {
        // The page is advanced before the request; getData steps it back if the request fails.
        pageNumber++;
        getData();
    }

}
