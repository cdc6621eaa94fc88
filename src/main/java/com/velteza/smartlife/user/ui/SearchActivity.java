/*
 * A friend search screen. The user types a phone number or nickname, and pressing Enter sends a
 * paged request to /friendShipRest/findFriends. Every response goes to the same searchCallback,
 * which fills, replaces or extends the result list. Paging works by cursor: sortId carries the
 * familyMemberId of the last row received, and pageIndex tells the callback whether to replace the
 * list (0) or append to it. Views are bound in onContentChanged, which setContentView triggers
 * from onCreate, so they exist before onResume posts its focus request. Tapping a row's add button
 * opens ApplyAndAgreeFriendActivity for a result.
 */
package com.velteza.smartlife.user.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.SearchFriendAdapter;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.DividerItemDecoration;

import rx.functions.Action1;

/**
 * The adapter calls onLoadMoreRequested through this interface once the activity registers itself
 * with setOnLoadMoreListener.
 */
public class SearchActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {


    private EditText searchEdit;

    private RecyclerView resultList;
    private SearchFriendAdapter resultAdapter;

    /**
     * Holds the JSON row of the most recent add tap, read from the tapped view's tag.
     */
    public JSONObject object;
    private View emptyView;
    /**
     * Paging cursor sent with each request. It is empty for a new search and is otherwise set to
     * the familyMemberId of the last row shown.
     */
    String sortId;
    /**
     * Set by an add tap so that the next onResume does not pull focus and reopen the keyboard over
     * the returning screen.
     */
    boolean addedFriend;
    private Action1<JSONObject> searchCallback;
    private TextView tipsView;

    /**
     * Only the view with id position is handled: it hides the keyboard, then finishes. Other ids
     * do nothing.
     */
    public void viewOnclick(View view) {
        switch (view.getId()) {
            case R.id.position:
                InputMethodUtils.hideSoftInput(this);
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, not requestCode. A child that returns 200 makes this screen
        // also finish with 200, so the chain closes back to the caller.
        if (resultCode == 200) {
            setResult(200);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the toolbar that up navigation was handled by the back press.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 200 ms delay lets the window settle before the keyboard opens. It is skipped on the
        // first resume after an add tap has set addedFriend.
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!addedFriend) {
                    searchEdit.setFocusable(true);
                    searchEdit.requestFocus();
                    InputMethodUtils.showSoftInput(searchEdit);
                }
                // Cleared after the check, whether or not it was set, so only one resume is
                // skipped per add tap.
                addedFriend = false;
            }
        }, 200);

    }

    @Override
    public void onPause() {
        // The keyboard is hidden before super.onPause so it does not stay open over the next
        // screen.
        InputMethodUtils.hideSoftInput(searchEdit);
        super.onPause();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Views are looked up here rather than in onCreate. Every listener below relies on these
        // fields being set.
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setHint("手机号/昵称");
        searchEdit.addTextChangedListener(new TextWatcher() {
            private String text;

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                text = searchEdit.getText().toString();

                try {
                    // If CommonUtils.stringFilter would change the text, the box is rewritten with
                    // the filtered, trimmed text. The setText call re-enters this method with the
                    // new text, and that text is only rewritten again if it still differs from its
                    // filtered form.
                    if (!TextUtils.equals(text, CommonUtils.stringFilter(text))) {
                        searchEdit.setText(CommonUtils.stringFilter(text).trim());
                        // setText leaves the cursor at the start, so it is moved back to the end
                        // of the new text.
                        searchEdit.setSelection(searchEdit.getText().length());
                        ToastUtils.showToast("请不要输入非法字符");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        emptyView = findViewById(R.id.no_M);
        tipsView = (TextView) findViewById(R.id.tips_top);
        tipsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        ((TextView) emptyView.findViewById(R.id.noMessage)).setText("无此联系人");

        Drawable spacer = ContextCompat.getDrawable(this, R.mipmap.ic_done_blue);
        spacer.setBounds(0, 0, spacer.getMinimumWidth(), spacer.getMinimumHeight());
        if (searchEdit != null) {
            searchEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-up of Enter is acted on, so one press sends one search and not
                    // two.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        // A blank query clears the list area, shows the empty view and consumes
                        // the key, without any request.
                        if (searchEdit.getText().toString().trim().equals("")) {
                            resultList.setVisibility(View.GONE);
                            tipsView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);

                            return true;
                        }
                        InputMethodUtils.hideSoftInput(searchEdit);

                        // searching for the user's own number is not allowed
                        if (TextUtils.equals(UserPrefs.getInstance().get("mobile"), searchEdit.getText().toString().trim())) {
                            searchEdit.setText("");
                            ToastUtils.showToast("此号码为本机号码！");
                            // The box is cleared and false is returned, so no search is sent for
                            // the user's own stored mobile number.
                            return false;
                        }
                        if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                            // A new query resets the cursor and page so that the callback replaces
                            // the list instead of appending to it.
                            pageIndex = 0;
                            sortId = "";
                            searchFriends();
                        }
                    }

                    // Other keys, and Enter presses that started a search, are not consumed, so
                    // the EditText still handles them.
                    return false;
                }
            });
        }

        resultList = (RecyclerView) findViewById(R.id.list);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.addItemDecoration(new DividerItemDecoration("#B6B6B6", ScreenUtils.dip2px(0.2F), ScreenUtils.dip2px(51F), 0));
        resultList.setHasFixedSize(true);
        // One callback serves both a new search (pageIndex 0) and load-more pages (pageIndex > 0).
        // It is rebuilt whenever the content view changes.
        searchCallback = new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                // A response with result false leaves every view as it was, except that a pending
                // load-more is marked as failed.
                if (jsonObject.getBoolean("result")) {
                    tipsView.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    JSONArray jsonArray = JSON.parseArray(jsonObject.getString("content"));
                    // drop the current user from the results
                    for (int i = 0; i < jsonArray.size(); i++) {
                        if (TextUtils.equals(jsonArray.getJSONObject(i).getString("accid"), UserPrefs.getInstance().get("accid"))) {
                            jsonArray.remove(i);
                        }
                    }
                    if (jsonArray.size() > 0) {
                        // The cursor for the next page is taken after the user's own row is
                        // removed. For example, if the last remaining row has familyMemberId "57",
                        // the next load-more sends sortId "57".
                        sortId = jsonArray.getJSONObject(jsonArray.size() - 1).getString("familyMemberId");
                        if (resultAdapter == null) {
                            resultAdapter = new SearchFriendAdapter(jsonArray, onClickListener);
                            // Load-more is turned on only when exactly 10 rows arrive, the
                            // pageSize sent in searchFriends. A first page of 7 rows gets no
                            // listener, so it never asks for more.
                            if (jsonArray.size() == 10) {
                                resultAdapter.openLoadAnimation();
                                resultAdapter.setOnLoadMoreListener(SearchActivity.this, resultList);
                            }
                            resultList.setAdapter(resultAdapter);
                            resultAdapter.loadMoreComplete();
                        } else {
                            // With an adapter already in place, a new search swaps in its rows and
                            // turns load-more back on, since a previous search may have ended it.
                            // Later pages append.
                            if (pageIndex == 0) {
                                resultAdapter.setNewData(jsonArray);
                                resultAdapter.setOnLoadMoreListener(SearchActivity.this, resultList);
                                resultAdapter.setEnableLoadMore(true);
                            } else {
                                resultAdapter.addData(jsonArray);
                                resultAdapter.loadMoreComplete();
                            }
                        }

                        if (jsonArray.size() == 0) {
                            resultList.setVisibility(View.GONE);
                            tipsView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            tipsView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // An empty first page of a new search clears any rows left from the
                        // previous query.
                        if (pageIndex == 0 && resultAdapter != null) {
                            resultAdapter.setNewData(jsonArray);
                        }


                        // With no rows at all, the empty view is shown. Otherwise rows from
                        // earlier pages stay, and loadMoreEnd marks that there are no further
                        // pages.
                        if (resultAdapter == null || resultAdapter.jsonArray == null || resultAdapter.jsonArray.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            tipsView.setVisibility(View.GONE);
                            resultList.setVisibility(View.GONE);
                        } else {
                            resultAdapter.loadMoreEnd();

                        }

                    }

                } else if (pageIndex > 0 && resultAdapter != null) {
                    resultAdapter.loadMoreFail();
                }

            }
        };

    }

    /**
     * Given to SearchFriendAdapter, so row views handle clicks here. A back id goes back, and an
     * add button opens the friend application screen with its row's JSON.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.isadd:
                    addedFriend = true;
                    object = (JSONObject) v.getTag();

                    Intent intent = new Intent(SearchActivity.this, ApplyAndAgreeFriendActivity.class);
                    intent.putExtra("jsonObject", object.toJSONString());
                    intent.putExtra("apply", true);
                    // Request code 200 has no effect on its own, because onActivityResult checks
                    // only resultCode.
                    startActivityForResult(intent, 200);

                    InputMethodUtils.hideSoftInput(SearchActivity.this);

                    break;

            }

        }
    };
    /**
     * Only tells the callback whether to replace or append. It is never sent to the server, where
     * sortId does the paging.
     */
    int pageIndex = 0;

    private void searchFriends() {
        // The map is the shared SmartApplication.params object, not a fresh one. Each key set here
        // overwrites whatever an earlier request left under it.
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("parameters", searchEdit.getText().toString().trim());
        par.put("methodName", "/friendShipRest/findFriends");
        // Must stay equal to the count of 10 checked in searchCallback, or load-more is never
        // turned on.
        par.put("pageSize", "10");
        par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        par.put("sortId", sortId);
        emptyView.setVisibility(View.GONE);


        HttpClient.http(par, searchCallback);
    }


    @Override
    public void onLoadMoreRequested() {
        // Incremented before the request, so the callback sees pageIndex > 0 and appends the rows,
        // or calls loadMoreFail on failure.
        pageIndex++;
        searchFriends();
    }
}
