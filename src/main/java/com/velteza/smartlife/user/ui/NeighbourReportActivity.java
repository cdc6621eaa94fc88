/*
 * Lets the user report a neighbourhood-board post by picking one of five reasons and submitting
 * it. The views are bound in onContentChanged, which runs when setContentView is called in
 * onCreate. One click listener handles the back button, the five reason rows and the submit
 * button. The reason field holds the selected text, and tapping a row also moves the check mark
 * onto that row. Submitting sends the reason, the member id and the post id from the launching
 * intent, and the screen closes only when the server reports success.
 */
package com.velteza.smartlife.user.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;

import rx.functions.Action1;

/**
 * Screen that reports a neighbourhood-board post; the post id arrives as the "id" extra of the
 * launching intent.
 */
public class NeighbourReportActivity extends BaseActivity {
    TextView reportTv;
    TextView reason1Tv, reason2Tv, reason3Tv, reason4Tv, reason5Tv;
    /**
     * One shared check-mark drawable that is moved to whichever reason row is currently selected.
     */
    BitmapDrawable checkDrawable;
    /**
     * Text sent as the report content. It starts as the first reason's text, so submitting without
     * tapping any row still sends a value.
     */
    String reason;

    @Override
    public void onContentChanged() {
        // Views are looked up here rather than in onCreate because the framework calls this method
        // as soon as setContentView installs the layout.
        super.onContentChanged();
        reason = "垃圾信息骚扰";
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // once here to the drawable's minimum size.
        checkDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.mipmap.ic_done_blue);
        checkDrawable.setBounds(0, 0, checkDrawable.getMinimumWidth(), checkDrawable.getMinimumHeight());
        // The submit button uses the deletelink_tv id, and the click switch below dispatches on
        // that id.
        reportTv = (TextView) findViewById(R.id.deletelink_tv);

        reason1Tv = (TextView) findViewById(R.id.reason1_tv);
        reason2Tv = (TextView) findViewById(R.id.reason2_tv);
        reason3Tv = (TextView) findViewById(R.id.reason3_tv);
        reason4Tv = (TextView) findViewById(R.id.reason4_tv);
        reason5Tv = (TextView) findViewById(R.id.reason5_tv);
        ((TextView) findViewById(R.id.tool_title)).setText("举报");
        reason1Tv.setOnClickListener(clickListener);
        reason2Tv.setOnClickListener(clickListener);
        reason3Tv.setOnClickListener(clickListener);
        reason4Tv.setOnClickListener(clickListener);
        reason5Tv.setOnClickListener(clickListener);
        reportTv.setOnClickListener(clickListener);
        findViewById(R.id.back).setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tipsoff);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.deletelink_tv:
                    // Parameters go into the shared SmartApplication.params map. methodName
                    // selects the server endpoint, and the other keys carry the reporting member,
                    // the post and the chosen reason.
                    ArrayMap<String, String> params = SmartApplication.params;
                    params.put("methodName", "/neighborRest/reportNeighborhood");
                    params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                    // getStringExtra returns null if the launching intent had no "id" extra.
                    params.put("neighborBoardId", getIntent().getStringExtra("id"));
                    params.put("content", reason);
                    HttpClient.http(params, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            // On success a toast is shown and the screen closes. On failure it
                            // stays open and shows the server's msg, so the user can pick again
                            // and resubmit.
                            if (jsonObject.getBoolean("result")) {
                                ToastUtils.showToast("举报成功");
                                finish();
                            } else {
                                ToastUtils.showToast(jsonObject.getString("msg"));
                            }
                        }
                    });
                    break;
                // Each reason case stores its text and redraws all five rows. The check goes on
                // the tapped row and every other row's drawables are cleared, so exactly one row
                // is marked after any tap.
                case R.id.reason1_tv:
                    reason = "垃圾信息骚扰";
                    reason1Tv.setCompoundDrawables(null, null, checkDrawable, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason2_tv:
                    reason = "传播色情/暴力/反动等不良信息";
                    reason2Tv.setCompoundDrawables(null, null, checkDrawable, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason3_tv:
                    reason = "诈骗钱财";
                    reason3Tv.setCompoundDrawables(null, null, checkDrawable, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason4_tv:
                    reason = "侵权";
                    reason4Tv.setCompoundDrawables(null, null, checkDrawable, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason5Tv.setCompoundDrawables(null, null, null, null);
                    break;
                case R.id.reason5_tv:
                    reason = "售假";
                    reason5Tv.setCompoundDrawables(null, null, checkDrawable, null);
                    reason1Tv.setCompoundDrawables(null, null, null, null);
                    reason2Tv.setCompoundDrawables(null, null, null, null);
                    reason3Tv.setCompoundDrawables(null, null, null, null);
                    reason4Tv.setCompoundDrawables(null, null, null, null);
                    break;
            }
        }
    };
}
