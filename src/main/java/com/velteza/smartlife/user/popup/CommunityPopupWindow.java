package com.velteza.smartlife.user.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.bean.CommunityBean;

import java.util.List;

/**
 * Drop-down list of the user's communities. Each row (id each_family, tag = its CommunityBean) and
 * the close button (back_select) go to the caller's listener. With showSelected, the row whose id
 * is selectedId is marked.
 */
public class CommunityPopupWindow extends PopupWindow {

    public CommunityPopupWindow(Activity activity, View.OnClickListener listener, List<CommunityBean> communities,
                                boolean showSelected, String selectedId) {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View content = inflater.inflate(R.layout.vw_popup_community, null);
        content.findViewById(R.id.back_select).setOnClickListener(listener);
        LinearLayout list = (LinearLayout) content.findViewById(R.id.popup_community_list);
        if (communities != null) {
            for (CommunityBean bean : communities) {
                View row = inflater.inflate(R.layout.vw_popup_community_item, list, false);
                TextView name = (TextView) row.findViewById(R.id.popup_community_name);
                name.setText(bean.getName());
                ((TextView) row.findViewById(R.id.popup_community_street)).setText(bean.getStreet());
                boolean selected = showSelected && TextUtils.equals(bean.getId(), selectedId);
                row.findViewById(R.id.popup_community_check).setVisibility(selected ? View.VISIBLE : View.GONE);
                if (selected) {
                    name.setTextColor(Color.parseColor("#FF2196F3"));
                }
                row.setTag(bean);
                row.setOnClickListener(listener);
                list.addView(row);
            }
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
