/*
 * Builds the whole payment-choice panel in code: a top bar with a title, then two option rows.
 * Both rows are inflated from the same row layout and given their own icon and two text lines. The
 * host must be a ChargeActivity, captured in onAttach. That activity's shared onClickListener gets
 * clicks from both rows and from the bar's back button, so it decides what each click does.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.ChargeActivity;
import com.velteza.smartlife.user.utils.ScreenUtils;

public class PaymentChooseFragment extends Fragment{
    /**
     * Set in onAttach, which runs before onCreateView, so the inflations below can use it. The
     * cast there throws if the host is not a ChargeActivity.
     */
    ChargeActivity activity;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // One params object is shared by both rows: full width, natural height, and 10 dp margins
        // on the left, top and right. The rows therefore stack with a 10 dp gap and no bottom
        // margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin= ScreenUtils.fromDPToPix(10);
        layoutParams.topMargin= ScreenUtils.fromDPToPix(10);
        layoutParams.leftMargin= ScreenUtils.fromDPToPix(10);
        //创建全屏view对象
        LinearLayout fullScreenLayout = new LinearLayout(activity);
        // A clickable root consumes touches on its empty areas instead of letting them reach views
        // underneath.
        fullScreenLayout.setClickable(true);
        fullScreenLayout.setOrientation(LinearLayout.VERTICAL);
        //添加顶部bar
        RelativeLayout topView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.topbar,fullScreenLayout, false);
        fullScreenLayout.addView(topView);
        // The bar's right-side image and text are removed, leaving the back button and the title.
        topView.removeView(topView.findViewById(R.id.right_image));
        topView.removeView(topView.findViewById(R.id.right_text));
        TextView tool_title = (TextView) topView.findViewById(R.id.tool_title);
        tool_title.setText("选择支付方式");
        fullScreenLayout.setBackgroundColor(ContextCompat.getColor(SmartApplication.application,R.color.light_gary_bg));

        //-------------微信------------------
        RelativeLayout wexChoose = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.inclued_choose,fullScreenLayout, false);
        ImageView img_one = (ImageView) wexChoose.findViewById(R.id.img_one);
        img_one.setImageResource(R.mipmap.wex);
        TextView text_one = (TextView) wexChoose.findViewById(R.id.text_one);
        text_one.setText("微信支付");
        TextView text_two = (TextView) wexChoose.findViewById(R.id.text_two);
        text_two.setText("推荐微信客户端5.0以上");
        wexChoose.setOnClickListener(activity.onClickListener);
        fullScreenLayout.addView(wexChoose, layoutParams);
        //--------------支付宝-----------------
        RelativeLayout aliChoose = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.inclued_choose,fullScreenLayout, false);
        ImageView ali_imgOne = (ImageView) aliChoose.findViewById(R.id.img_one);
        ali_imgOne.setImageResource(R.mipmap.zhifubao120);
        TextView ali_one = (TextView) aliChoose.findViewById(R.id.text_one);
        ali_one.setText("支付宝付款");
        TextView ali_two = (TextView) aliChoose.findViewById(R.id.text_two);
        ali_two.setText("推荐支付宝客户端7.0以上");
        aliChoose.setOnClickListener(activity.onClickListener);
        fullScreenLayout.addView(aliChoose, layoutParams);

    return  fullScreenLayout;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity= (ChargeActivity) context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button is inside the top bar built in onCreateView, so it is looked up from
        // that returned root.
        view.findViewById(R.id.back).setOnClickListener(activity.onClickListener);

    }
}
