/*
 * Shows neighbor-board notices for the logged-in member inside HomeActivity and lets the user
 * reply through a ReplyDialogFragment. loadNotices fills the shared SmartApplication.params map
 * and sends it through HttpClient. The first successful response creates the adapter; later ones
 * replace the list when page is 0 and otherwise append. A scroll listener raises page and loads
 * again when scrolling down stops on the last item, with lastId sent as sortId. Replies go out
 * through replyClickListener, which the dialog receives in onAttach and which reads its text and
 * tag from the clicked view and its parent.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.ReminderAdapter;
import com.velteza.smartlife.user.bean.SocialDelete;
import com.velteza.smartlife.user.dialog.ReplyDialogFragment;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.view.MyLinearLayoutManager;
import com.velteza.smartlife.user.xbus.Bus;

import rx.functions.Action1;

public class ReminderFragment extends Fragment {

    private RecyclerView reminderList;
    private ReminderAdapter adapter;
    private HomeActivity homeActivity;
    private int page = 0;
    private View noDataView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) context;
        // The dialog is built here, and the two listener fields it receives are already set,
        // because field initializers run when the fragment object is constructed.
        popWindow = new ReplyDialogFragment();
        popWindow.setOnClickListener(replyClickListener);
        popWindow.setOnDissmissListener(dismissListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    ImageView backButton;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noDataView = view.findViewById(R.id.no_M);
        TextView tool_title = (TextView) view.findViewById(R.id.tool_title);
        backButton = (ImageView) view.findViewById(R.id.back);
        // Back clicks go to the activity's listener; the reply callback later fires this same
        // button with performClick.
        backButton.setOnClickListener(homeActivity.onClickListener);
        tool_title.setText("互动提醒");

        reminderList = (RecyclerView) view.findViewById(R.id.reminder_urv);
        reminderList.addOnScrollListener(scrollListener);
        reminderList.setLayoutManager(new MyLinearLayoutManager(homeActivity));
        reminderList.setItemAnimator(new DefaultItemAnimator());
        reminderList.setHasFixedSize(true);
        loadNotices();
    }

    /**
     * Paging anchor sent as sortId. It is empty on the first request and after onRefresh, then
     * holds the id of the last item of the latest non-empty response.
     */
    String lastId = "";
    private void loadNotices() {
        // The map is filled in place rather than copied, so each put replaces whatever value an
        // earlier request left under the same key.
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/neighborRest/queryNeighborBoardNotice");
        par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        par.put("pageSize", "1000");
        par.put("sortId", lastId);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("result")) {
                    JSONArray array = JSON.parseArray(jsonObject.getString("content"));

                    // Each non-empty response moves the anchor to its last item.
                    if(array.size() > 0){
                        lastId = array.getJSONObject(array.size() - 1).getString("id");
                    }
                    // Only the first response creates the adapter and sets the no-data view; later
                    // responses leave that view's visibility as it was.
                    if (adapter == null) {
                        adapter = new ReminderAdapter(array, homeActivity.onClickListener);
                        reminderList.setAdapter(adapter);
                        if (array.size() == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            noDataView.setVisibility(View.GONE);
                        }
                    } else {

                        // page is only compared to 0: a refresh reloads with page 0 and replaces
                        // the list, while a scroll-triggered load has page at 1 or more and
                        // appends.
                        if (page == 0)
                            adapter.jsonArray.clear();
                        // The footer that the scroll listener turned on is hidden once a
                        // successful response reaches an existing adapter.
                        adapter.showFooter(false);
                        if (array.size() == 0) {
                            ToastUtils.showToast("已经是最后一条了");
                        }
                        adapter.addJSONArray(array);
                    }
                } else {
                    ToastUtils.showToast(jsonObject.getString("msg"));
                }
            }
        });
    }

    public boolean refresh = false;
    View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The reply button must sit in a RelativeLayout whose child at index 1 is the
            // EditText, and the clicked view's tag must be a JSONObject holding neighborBoardVo
            // and neighborBoardReplyVo.
            final EditText editText = (EditText) ((RelativeLayout) v.getParent()).getChildAt(1);
            if (editText != null && TextUtils.isEmpty(editText.getText())) {
                ToastUtils.showToast("请输入评论内容");
                return;
            } else {
                ArrayMap<String, String> parm = SmartApplication.params;
                parm.put("methodName", "/neighborRest/sendReply");
                parm.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                parm.put("neighborBoardId", ((JSONObject) v.getTag()).getJSONObject("neighborBoardVo").getString("id"));
                // Spaces and hyphens are removed from the sent text, so "hi there - ok" is sent as
                // "hithereok".
                parm.put("content", ((EditText) ((RelativeLayout) v.getParent()).getChildAt(1)).getText().toString().replaceAll(" ", "").replaceAll("-", ""));
                parm.put("replyId", ((JSONObject) v.getTag()).getJSONObject("neighborBoardReplyVo").getString("id"));
                HttpClient.http(parm, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            ToastUtils.showToast("回复成功");
                            popWindow.dismiss();
                        }else{
                            // The post was deleted: notify listeners and leave this screen
                            if(jsonObject.getString("code").equals("9004")) {
                                ToastUtils.showToast(jsonObject.getString("msg"));
                                // The SocialDelete carries the board id taken from the tag, so Bus
                                // subscribers learn which post it concerns; performClick then runs
                                // the activity's back handling as if the user had tapped back.
                                SocialDelete socialDelete = new SocialDelete();
                                socialDelete.id = ((JSONObject)v.getTag()).getJSONObject("neighborBoardVo").getString("id");
                                Bus.getDefault().post(socialDelete);

                                backButton.performClick();
                            } else {
                                ToastUtils.showToast(jsonObject.getString("msg"));
                            }
                        }
                    }
                });
                // The field is cleared as soon as the request has been issued, whatever result the
                // reply later reports.
                if (editText != null)
                    editText.setText("");
            }
        }

    };

    public ReplyDialogFragment popWindow;
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The keyboard is hidden at once and again from a new thread after a 200 ms sleep;
            // that second call reads getActivity() at the moment it runs.
            InputMethodUtils.hideSoftInput(getActivity());
            new Thread() {
                @Override
                public void run() {
                    SystemClock.sleep(200);
                    InputMethodUtils.hideSoftInput(getActivity());
                }
            }.start();
        }
    };

    /**
     * Calls adapter.jsonArray directly, so it requires a first load to have created the adapter;
     * resetting lastId to empty makes the next request go out as the first load did.
     */
    public void onRefresh() {
        page = 0;
        lastId = "";
        adapter.jsonArray.clear();
        loadNotices();
    }

    // Loads the next page when scrolling down stops at the last item
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // With threshold 0, any nonzero dy sets the direction: dy=12 marks scrolling down, dy=-5
        // marks scrolling up, and dy=0 leaves the previous direction in place.
        int threshold = 0;
        boolean scrollingDown;
        private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // newState is stored before the checks below, so the later scrollState test always
            // matches IDLE whenever it is reached.
            scrollState = newState;

            if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollingDown) {
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                if (visibleItemCount > 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // With 20 items, the last visible position must be 19 to trigger a load; the
                    // footer turned on here is hidden again in loadNotices' callback.
                    if (lastVisibleItemPosition >= totalItemCount - 1) {
                        adapter.showFooter(true);
                        page++;
                        loadNotices();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            boolean significantDelta = Math.abs(dy) > threshold;
            if (significantDelta) {
                if (dy > 0) {
                    scrollingDown = true;
                } else {
                    scrollingDown = false;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only this field is cleared; the listener object handed to popWindow in onAttach is the
        // same reference as before and is not changed by nulling the field.
        dismissListener = null;
    }
}
