/*
 * Shows a paged list of bill records for one chosen month, with the month's total, for the member
 * id stored in UserPrefs. onContentChanged sets up the views, defaults to the first of the last
 * twelve months and starts the first fetch. The month popup, pull-to-refresh and load-more each
 * reset or advance the paging state (pageIndex and lastSortId) and then call getData. getData
 * sends the request and uses requestSeq so that only the newest response updates the list. It then
 * replaces or appends rows depending on whether pageIndex is zero.
 */
package com.velteza.smartlife.user.ui;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.BillAdapter;
import com.velteza.smartlife.user.popup.MonthPickerPopup;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.MyLinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.functions.Action1;

public class BillActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    MyLinearLayoutManager layoutManager;
    RecyclerView listView;
    SwipeRefreshLayout refreshLayout;
    BillAdapter adapter;
    TextView monthView, yearView, amountView, emptyView;
    MonthPickerPopup monthPopup;
    String currentYear;
    String lastSortId = "";
    String[] months;
    int pageIndex=0;
    int requestSeq=0;
    /**
     * One listener handles the back button, both month triggers, and the month rows of the popup,
     * which get this same listener passed in.
     */
    View.OnClickListener itemClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.back:
                    finish();
                    break;
                case R.id.each_family:
                    monthPopup.dismiss();
                    // The tag holds the picked month; getData reads it for the date parameter, and
                    // the next popup receives it as the current selection.
                    monthView.setTag(v.getTag());
                    monthView.setText(""+v.getTag());
                    // A month after the current one is of last year.
                    currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - (Integer.parseInt((String) v.getTag()) > Calendar.getInstance().get(Calendar.MONTH) + 1 ? 1 : 0));
                    // With the current month as 3, a picked tag of 11 yields the previous year and
                    // a tag of 2 yields this year.
                    yearView.setText(currentYear + "年");
                    if (adapter!=null){
                        // Emptying the list first keeps the previous month's rows from showing
                        // while the new month loads.
                        adapter.setNewData(new JSONArray());
                    }
                    // Clearing the cursor makes the server start again from the first page of the
                    // newly picked month.
                    pageIndex=0;
                    lastSortId="";
                    getData();
                    break;
                case R.id.sp_month:
                case R.id.sp_mo:
                    // A new popup is built on every open so that it reflects the current year and
                    // selected month.
                    monthPopup = new MonthPickerPopup(BillActivity.this, this, months,currentYear, (String) monthView.getTag());
                    monthPopup.showAsDropDown(v);
                    break;
            }
        }
    };
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        months = CommonUtils.getLast12Months();
        emptyView=findViewById(R.id.noMessage);
        emptyView.setText("本月无消费记录");
        emptyView.setVisibility(View.GONE);
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy", Locale.getDefault());
        findViewById(R.id.back).setOnClickListener(itemClickListener);

        yearView = findViewById(R.id.tv_year);
        // currentYear starts as the four-digit current year; a month picked later can move it back
        // one year.
        currentYear=simpleDateFormat.format(new Date());
        yearView.setText(currentYear+"年");
        amountView = findViewById(R.id.amount);
        monthView = findViewById(R.id.sp_month);
        monthView.setOnClickListener(itemClickListener);
        findViewById(R.id.sp_mo).setOnClickListener(itemClickListener);
        // The first entry of the twelve months is the default selection, and it is used for the
        // first request.
        monthView.setTag(months[0]);
        monthView.setText(months[0]);
        listView = findViewById(R.id.list_item);
        listView.setHasFixedSize(true);
        layoutManager = new MyLinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        refreshLayout = findViewById(R.id.refresh_layout);
        //下拉刷新颜色定制
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);//设置刷新背景色
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        refreshLayout.setProgressViewOffset(false, 0, 10); //设置刷新 显示位置
        refreshLayout.setOnRefreshListener(this);
        // The spinner is shown by hand because the first load does not come from a pull gesture.
        refreshLayout.setRefreshing(true);
        getData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_bill);
    }
    @Override
    public void onRefresh() {
        lastSortId = "";
        pageIndex = 0;
        // The adapter's array is cleared in place, so the rows vanish before the first page comes
        // back.
        if (adapter != null && adapter.jsonArray != null) {
            adapter.jsonArray.clear();
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        getData();
    }

    @Override
    public void onLoadMoreRequested() {
        // pageIndex only tells the first page from later ones; the server pages by the sortId
        // cursor.
        pageIndex++;
        refreshLayout.setRefreshing(false);
        getData();
    }
    public void getData(){
        // The map held by SmartApplication is changed in place: each key set here replaces its
        // value from earlier calls, and any other keys already in the map are sent too.
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "familyMemberRest/getFamilyMemberIncomeLogs");
        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        // Sends the year, a hyphen and the month tag.
        params.put("date",currentYear+"-"+monthView.getTag());
        params.put("pageSize", "10");
        params.put("sortId", lastSortId);
        // Each call takes a higher number. If a month is picked while an earlier page is loading,
        // requestSeq becomes 2, and the reply to request 1 is dropped below.
        final int seq = ++requestSeq;
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (seq != requestSeq) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                if (jsonObject.getBoolean("result")) {
                    JSONArray billListBeans = jsonObject.getJSONObject("content").getJSONArray("billList");
                    if (billListBeans.size() > 0) {
                        if (pageIndex==0) {
                            // The month total is only taken from the first page, so later pages do
                            // not overwrite it.
                            amountView.setText(jsonObject.getJSONObject("content").getString("allPrice"));
                        }
                        // The id of the last row becomes the cursor that the next load-more sends
                        // as sortId.
                        lastSortId = billListBeans.getJSONObject(billListBeans.size() - 1).getString("id");
                        if (adapter == null) {
                            // The adapter is built on the first non-empty reply, and only then is
                            // load-more hooked up to this activity.
                            adapter = new BillAdapter(R.layout.item_bill, billListBeans);
                            listView.setAdapter(adapter);
                            adapter.openLoadAnimation();
                            adapter.setOnLoadMoreListener(BillActivity.this, listView);
                            adapter.openLoadAnimation();
                            if (billListBeans.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (pageIndex == 0) {
                                // A first page replaces all rows and turns load-more back on,
                                // since an earlier loadMoreEnd may have turned it off.
                                adapter.setNewData(billListBeans);
                                adapter.setEnableLoadMore(true);
                            } else {
                                // Later pages are appended, and the adapter is told the load-more
                                // step finished.
                                adapter.addData(billListBeans);
                                adapter.loadMoreComplete();
                            }
                            if (billListBeans.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (adapter != null) {
                            // An empty first page means nothing was spent that month; an empty
                            // later page just ends load-more.
                            if (pageIndex == 0) {
                                amountView.setText("0.00");
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            adapter.loadMoreEnd();
                        } else {
                            amountView.setText("0.00");
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Undoing the increment lets the next load-more retry the same page, because
                    // lastSortId was not advanced.
                    if (pageIndex > 0 && adapter != null) {
                        pageIndex--;
                        adapter.loadMoreFail();
                    }
                    // Replies that contain a timeOut key show no toast; all other failures show
                    // the server's msg.
                    if (!jsonObject.containsKey("timeOut")){
                        ToastUtils.showToast(jsonObject.getString("msg"));
                    }
                }
            }
        });
    }
}
