/*
 * Shows the add-family menu inside HomeActivity: a blue top bar with a title, a back button and
 * two choices, invite by code or pick from the phone's contacts. Every clickable view is handed to
 * the host's single onClickListener, so the host decides what each tap does.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.HomeActivity;

public class AddFamilyFragment extends Fragment{

    private HomeActivity activity;

    //邀请码邀请
    private TextView inviteByQrView;
    //手机通讯录里获取
    private TextView selectFromContactView;
    //顶部
    private RelativeLayout topBar;
    private TextView titleView;
    private ImageView backButton;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        this.activity = (HomeActivity) context;
        // Declares that this fragment adds options-menu items, so the host's menu callbacks reach
        // it.
        setHasOptionsMenu(true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container1 = inflater.inflate(R.layout.fragment_addfamily,container,false);
        return container1;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inviteByQrView = view.findViewById(R.id.tv_inviteByQR);
        selectFromContactView = view.findViewById(R.id.tv_selectFromContact);

        topBar = view.findViewById(R.id.topbar);
        topBar.setBackgroundColor(Color.parseColor("#2196f3"));
        titleView = view.findViewById(R.id.tool_title);
        titleView.setText(R.string.addFamily);
        backButton = view.findViewById(R.id.back);
        // Back and both choices share one listener, which has to tell them apart by view id.
        backButton.setOnClickListener(activity.onClickListener);
        inviteByQrView.setOnClickListener(activity.onClickListener);
        selectFromContactView.setOnClickListener(activity.onClickListener);
    }


}
