/*
 * Shows the friends found for a scanned code. When its view is created, it reads the scan string
 * res from the host, which must be a HomeActivity or an AddFriendActivity. It sends the value of
 * that string's first key=value pair to the findFriends service and lists the returned content
 * through a SearchFriendAdapter. Both hosts go through the same steps; only the cast used to reach
 * res and the click listener differ.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.SearchFriendAdapter;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.UserPrefs;

import rx.functions.Action1;

public class ScanResultFragment extends Fragment {

    private BaseActivity activity;
    private SearchFriendAdapter adapter;
    private RecyclerView resultList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.information_ensure_addfriend_fragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultList = (RecyclerView) view.findViewById(R.id.result_urv);
        resultList.setLayoutManager(new LinearLayoutManager(activity));
        resultList.setHasFixedSize(true);
        ((TextView) view.findViewById(R.id.tool_title)).setText("扫描结果");
        // The loading dialog opened here is closed on every path: after the response, or at once
        // when res is empty.
        activity.showLoadingDialog(true);
        if (activity instanceof HomeActivity) {
            view.findViewById(R.id.back).setOnClickListener(((HomeActivity) activity).onClickListener);
            ArrayMap<String, String> par = SmartApplication.params;
            if (!TextUtils.isEmpty(((HomeActivity) activity).res)) {
                try {
                    // Takes the text after the first '=' in the part before the first '&'; for
                    // example, a=123&b=4 gives 123. If that part has no '=', the index fails and
                    // an empty parameter is sent instead.
                    par.put("parameters", ((HomeActivity) activity).res.split("&")[0].split("=")[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    par.put("parameters", "");
                }
                // The request carries the logged-in member id from UserPrefs in the params map
                // shared through SmartApplication.
                par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                par.put("methodName", "/friendShipRest/findFriends");
                HttpClient.http(par, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            // The result rows get the host's listener, so the activity receives
                            // taps on them.
                            adapter = new SearchFriendAdapter(JSON.parseArray(jsonObject.getString("content")), ((HomeActivity) activity).onClickListener);
                            resultList.setAdapter(adapter);
                        }
                        activity.cancelLoadingDialog();
                    }
                });
            } else {
                activity.cancelLoadingDialog();
            }
        }else{
            // Any host that is not a HomeActivity is cast to AddFriendActivity here, so no other
            // host type is supported.
            view.findViewById(R.id.back).setOnClickListener(((AddFriendActivity) activity).onClickListener);
            ArrayMap<String, String> par = SmartApplication.params;
            if (!TextUtils.isEmpty(((AddFriendActivity) activity).res)) {
                try {
                    par.put("parameters", ((AddFriendActivity) activity).res.split("&")[0].split("=")[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    par.put("parameters", "");
                }
                par.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                par.put("methodName", "/friendShipRest/findFriends");
                HttpClient.http(par, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        if (jsonObject.getBoolean("result")) {
                            adapter = new SearchFriendAdapter(JSON.parseArray(jsonObject.getString("content")), ((AddFriendActivity) activity).onClickListener);
                            resultList.setAdapter(adapter);
                        }
                        activity.cancelLoadingDialog();
                    }
                });
            } else {
                activity.cancelLoadingDialog();
            }
        }
    }
}
