/*
 * Shows the about page with a close icon and a version line. The close icon's clicks go to the
 * host activity's shared onClickListener. The version reads versionName, a dot, then versionCode,
 * so name 1.2 with code 5 reads 1.2.5.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.MessageSettingActivity;
import com.velteza.smartlife.user.utils.CommonUtils;

public class AboutFragment extends Fragment {
    private AppCompatActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only HomeActivity and MessageSettingActivity hosts are kept; any other host leaves
        // activity null.
        if (context instanceof HomeActivity) {
            this.activity = (HomeActivity) context;
        } else if (context instanceof MessageSettingActivity) {
            this.activity = (MessageSettingActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    TextView versionText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any host that is not a HomeActivity is cast to MessageSettingActivity here, so the
        // fragment must be attached to one of those two.
        if (activity instanceof HomeActivity) {
            view.findViewById(R.id.iv_aboutClose).setOnClickListener(((HomeActivity) activity).onClickListener);
        }else{
            view.findViewById(R.id.iv_aboutClose).setOnClickListener(((MessageSettingActivity) activity).onClickListener);
        }
        versionText = (TextView) view.findViewById(R.id.text_two);

        // Version name and code both come from CommonUtils and are joined with a literal dot.
        versionText.setText(CommonUtils.getAppVersionName() + "." + CommonUtils.getAppVersionCode());
        versionText.setTextColor(Color.parseColor("#FF2497F2"));

    }
}
