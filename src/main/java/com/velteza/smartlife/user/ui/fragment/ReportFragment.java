/*
 * Lets the user choose one of five reasons and report a contact, inside ContactSettingActivity.
 * One click listener serves all six text views. Tapping a reason row stores that row's text in
 * reason and moves a check icon to it. Tapping the delete link sends a report with the reporter's
 * member id, the reported member id from the activity intent's "id" extra and the current reason.
 * On success it calls the activity's TipsSuccess; otherwise it toasts the server's msg.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.ContactSettingActivity;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;

import rx.functions.Action1;

public class ReportFragment extends Fragment {
    TextView reason1Tv, reason2Tv, reason3Tv, reason4Tv, reason5Tv;
    TextView deleteLinkTv;
    /**
     * One drawable is shared by all five rows, since only one row shows it at a time.
     */
    BitmapDrawable checkedIcon;
    /**
     * Text sent as the report content; it is the text of the chosen row.
     */
    String reason;
    ImageView backIcon;
    private ContactSettingActivity activity;
    public TextView tool_title;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The default equals the first row's text, so a report sent without any tap uses the first
        // reason.
        reason = "垃圾信息骚扰";
        checkedIcon = (BitmapDrawable) ContextCompat.getDrawable(activity, R.mipmap.ic_done_blue);
        // setCompoundDrawables uses the drawable's current bounds, unlike the WithIntrinsicBounds
        // variant, so the bounds must be set here or the icon draws with no size.
        checkedIcon.setBounds(0, 0, checkedIcon.getMinimumWidth(), checkedIcon.getMinimumHeight());
        deleteLinkTv = (TextView) view.findViewById(R.id.deletelink_tv);
       reason1Tv = (TextView) view.findViewById(R.id.reason1_tv);
        reason2Tv = (TextView) view.findViewById(R.id.reason2_tv);
        reason3Tv = (TextView) view.findViewById(R.id.reason3_tv);
        reason4Tv = (TextView) view.findViewById(R.id.reason4_tv);
        reason5Tv = (TextView) view.findViewById(R.id.reason5_tv);
        backIcon = (ImageView) view.findViewById(R.id.back);
        tool_title =(TextView) view.findViewById(R.id.tool_title);
        tool_title.setText("举报");
        // The back arrow is handled by the host activity's listener, not by this fragment.
        backIcon.setOnClickListener(activity.onClickListener);
        reason1Tv.setOnClickListener(reasonClickListener);
        reason2Tv.setOnClickListener(reasonClickListener);
        reason3Tv.setOnClickListener(reasonClickListener);
        reason4Tv.setOnClickListener(reasonClickListener);
        reason5Tv.setOnClickListener(reasonClickListener);
        deleteLinkTv.setOnClickListener(reasonClickListener);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tipsoff, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the field is cleared; the views wired in onViewCreated keep the listener object
        // they were given.
        reasonClickListener = null;
    }
      /**
       * Each reason case clears the icon from the other four rows, so exactly one row shows the
       * check after any tap.
       */
      View.OnClickListener reasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reason1_tv:
                    reason = "垃圾信息骚扰";
                    reason1Tv.setCompoundDrawables(null, null, checkedIcon, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason2_tv:
                    reason = "传播色情/暴力/反动等不良信息";
                    reason2Tv.setCompoundDrawables(null, null, checkedIcon, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason3_tv:
                    reason = "诈骗钱财";
                    reason3Tv.setCompoundDrawables(null, null, checkedIcon, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason4_tv:
                    reason = "侵权";
                    reason4Tv.setCompoundDrawables(null, null, checkedIcon, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason5_tv:
                    reason = "售假";
                    reason5Tv.setCompoundDrawables(null, null, checkedIcon, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.deletelink_tv:
                    // Writes into the shared application map, so keys from earlier requests remain
                    // unless overwritten.
                    ArrayMap<String, String> params = SmartApplication.params;
                    params.put("methodName","/friendShipRest/toReportTheContact");
                    params.put("informantMemberId", UserPrefs.getInstance().get("memberId"));
                    // getStringExtra returns null when the intent has no "id" extra, and that null
                    // is put into the map.
                    params.put("beApersonMemberId", activity.getIntent().getStringExtra("id"));
                    params.put("content",reason);
                    HttpClient.http(params, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject object) {
                            // A true result shows a success toast and lets the activity move on
                            // through TipsSuccess; otherwise the server's msg text is shown.
                            if(object.getBoolean("result")){
                                ToastUtils.showToast("举报成功");
                                activity.TipsSuccess();
                            }else{
                                ToastUtils.showToast(object.getString("msg"));
                            }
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
        // The cast throws if the host is not a ContactSettingActivity, which this fragment needs
        // for its click listener and intent.
        activity = (ContactSettingActivity) context ;

    }
}
