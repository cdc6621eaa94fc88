/*
 * Builds the contact-settings screen from its layout, shows the contact's remark state and a fixed
 * title, and sends every tap on its recommend, remark, delete, report and back views to the host
 * activity's shared listener. onAttach has to run before onViewCreated, because the view setup
 * reads the activity's listener and contactBean.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.ContactSettingActivity;

public class ContactSettingFragment extends Fragment {
    public TextView deletelink_tv;
    public TextView text_report;
    public TextView tool_title;
    public TextView remarks_et;
    private ContactSettingActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_linkmansetting, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a ContactSettingActivity can host this fragment; any other context makes this cast
        // throw ClassCastException.
        activity = (ContactSettingActivity) context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment has no click logic of its own: each listener set here is the activity's
        // single onClickListener.
        view.findViewById(R.id.recommend_tv).setOnClickListener(activity.onClickListener);
        remarks_et = (TextView) view.findViewById(R.id.remarks_et);

        // Without a contactBean the field keeps its layout text; with one, an empty remark shows
        // the placeholder and any other remark shows the activity's contact_user value.
        if (activity.contactBean != null)
            remarks_et.setText(TextUtils.isEmpty(activity.contactBean.remark) ? "未设置备注" : activity.contact_user);
        remarks_et.setOnClickListener(activity.onClickListener);
        deletelink_tv = (TextView) view.findViewById(R.id.deletelink_tv);
        deletelink_tv.setOnClickListener(activity.onClickListener);
        text_report = (TextView) view.findViewById(R.id.text_report);
        text_report.setOnClickListener(activity.onClickListener);
        ImageView back = (ImageView) view.findViewById(R.id.back);
        back.setOnClickListener(activity.onClickListener);
        tool_title = (TextView) view.findViewById(R.id.tool_title);
        tool_title.setText("联系人设置");

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

}
