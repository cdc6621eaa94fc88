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

/**
 * Drop-down list of months; each row has id each_family and the month string as tag, and goes to
 * the caller's listener. The selected month is highlighted.
 */
public class MonthPickerPopup extends PopupWindow {

    public MonthPickerPopup(Activity activity, View.OnClickListener listener, String[] months, String year, String selectedMonth) {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View content = inflater.inflate(R.layout.vw_popup_month, null);
        ((TextView) content.findViewById(R.id.popup_month_year)).setText(year + "年");
        LinearLayout list = (LinearLayout) content.findViewById(R.id.popup_month_list);
        if (months != null) {
            for (String month : months) {
                TextView row = (TextView) inflater.inflate(R.layout.vw_popup_month_item, list, false);
                row.setText(month);
                row.setTag(month);
                if (TextUtils.equals(month, selectedMonth)) {
                    row.setTextColor(Color.parseColor("#FF2196F3"));
                }
                row.setOnClickListener(listener);
                list.addView(row);
            }
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
