/*
 * Lists the neighbours of the community passed in the arguments, with pull-to-refresh and paged
 * load-more. http() sends a request through the shared SmartApplication.params map and uses the
 * familyMemberId of the last row received as the sortId cursor for the next page. page tells a
 * response whether to replace the rows (0) or to append them. onRefresh resets the cursor and
 * page, and onLoadMoreRequested advances the page. CommBean bus events toggle the add and added
 * icons on visible rows and update isFriend in each row's JSON. The host must be an
 * AddFriendActivity.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.NeighborAdapter;
import com.velteza.smartlife.user.bean.CommBean;
import com.velteza.smartlife.user.bean.CommunityBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

public class NeighborFragment extends BlankFragment implements  SwipeRefreshLayout.OnRefreshListener,BaseQuickAdapter.RequestLoadMoreListener {
  AddFriendActivity activity;
  NeighborAdapter adapter;
  CommunityBean community;


  SwipeRefreshLayout refreshLayout;
  RecyclerView recyclerView;

  /**
   * page only separates the first page (0) from later pages. The server continues from the
   * lastFamilyMemberId cursor, not from a page number.
   */
  int page = 0;


  String lastFamilyMemberId="";

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    // The arguments must carry a Parcelable under "data"; http() reads its id.
    community = bundle.getParcelable("data");

  }

  public void http() {


    // This is the shared application map, not a copy. The puts below overwrite any same keys left
    // by other requests, and the values stay in the map afterwards.
    ArrayMap<String, String> param = SmartApplication.params;
    param.put("methodName", "/communityRest/getCommunityNeighbour");
    param.put("communityId", community.getId());
    param.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
    param.put("pageSize", "20");
    param.put("sortId", lastFamilyMemberId);

    HttpClient.http(param, jsonObject -> {

      // The refresh spinner is stopped for every response, whether it succeeds or fails.
      refreshLayout.setRefreshing(false);


      if (jsonObject.getBoolean("result")) {
        JSONArray jsonArray = jsonObject.getJSONArray("content");

        if (jsonArray != null && jsonArray.size() > 0) {

          // The cursor moves to the last returned item, so the next request continues after it.
          lastFamilyMemberId=jsonArray.getJSONObject(jsonArray.size()-1).getString("familyMemberId");

          // The first non-empty response creates the adapter and registers load-more. Later page-0
          // responses replace the data and re-enable load-more after any earlier loadMoreEnd.
          if (adapter == null) {
            adapter = new NeighborAdapter(jsonArray);
            recyclerView.setAdapter(adapter);
            adapter.openLoadAnimation();
            adapter.setOnLoadMoreListener(this, recyclerView);

            adapter.openLoadAnimation();
          } else {
            if (page == 0) {
              adapter.setNewData(jsonArray);
              adapter.setEnableLoadMore(true);
            } else {
              adapter.addData(jsonArray);
              adapter.loadMoreComplete();
            }
          }


        } else {

            // An empty page marks the end of the list. If the very first response is empty, the
            // adapter stays null and nothing is shown.
            if(adapter!=null) {
              adapter.loadMoreEnd();
            }

        }


      } else {
        // Failures other than a timeout end the load-more state and show the server's msg. A
        // timeout only stops the spinner.
        if (!jsonObject.getBooleanValue("timeOut")) {
          if (adapter != null) {
            adapter.loadMoreComplete();
          }
          ToastUtils.showToast(jsonObject.getString("msg"));
        }
      }

    });


  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The first request runs here, after onViewCreated has bound the recyclerView and
    // refreshLayout that the callback uses.
    http();

  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_communityneighbor, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Bus.getDefault().unregister(this);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Bus.getDefault().register(this);
    activity = (AddFriendActivity) context;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The back button uses the host activity's click listener.
    view.findViewById(R.id.back).setOnClickListener(activity.onClickListener);


    recyclerView = (RecyclerView) view.findViewById(R.id.rv_communityNeighbor);
    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);


    recyclerView.setItemAnimator(new DefaultItemAnimator());
    refreshLayout.setOnRefreshListener(this);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    refreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
    refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
    refreshLayout.setProgressViewOffset(false, 0, 10);
    refreshLayout.setOnRefreshListener(this);
    // The spinner shows until the first response arrives.
    refreshLayout.setRefreshing(true);

  }





  /**
   * Only rows currently attached to the RecyclerView are scanned, and a row is matched when its
   * tag is a JSONObject whose accid equals the event's accid. Rows that are off screen keep their
   * old isFriend value.
   */
  @BusReceiver
  public void onEvent(CommBean commBean) {

    String accid=commBean.accid;


    for(int i=0;i<recyclerView.getChildCount();i++) {

      Object object=recyclerView.getChildAt(i).getTag();
      if(object instanceof JSONObject) {
        JSONObject jsonObject = (JSONObject)object;
        if(jsonObject.getString("accid").equals(accid)) {

          RelativeLayout relativeLayout=(RelativeLayout)recyclerView.getChildAt(i);
          ImageView iv_addNeighbor=(ImageView) relativeLayout.findViewById(R.id.iv_addNeighbor);
          ImageView iv_AlreadyAddNeighbor = (ImageView) relativeLayout.findViewById(R.id.iv_AlreadyAddNeighbor);

          // isDel true shows the add icon and sets isFriend to 0. Otherwise the added icon shows
          // and isFriend is set to 1.
          if(commBean.isDel) {
            iv_addNeighbor.setVisibility(View.VISIBLE);
            jsonObject.put("isFriend",0);
            iv_AlreadyAddNeighbor.setVisibility(View.GONE);
          }else {
            iv_addNeighbor.setVisibility(View.GONE);
            jsonObject.put("isFriend",1);
            iv_AlreadyAddNeighbor.setVisibility(View.VISIBLE);
          }

          // The scan stops at the first matching row.
          break;
        }

      }


    }


  }



  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onRefresh() {

    // Resetting the cursor and page makes the next response replace the list instead of appending
    // to it.
    lastFamilyMemberId="";
    page = 0;

    if (refreshLayout != null) {
      refreshLayout.setRefreshing(true);
    }

    http();

  }

  @Override
  public void onLoadMoreRequested() {
    // A page above 0 makes the response append its rows and call loadMoreComplete.
    page++;
    http();
  }
}
