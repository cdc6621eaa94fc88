/*
 * Fills each notice row with title, plain text and a month-day date, and tags main_property with
 * the row's JSONObject for the click handler.
 */
package com.velteza.smartlife.user.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;

public class NoticeAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
    /**
     * The same array reference handed to the superclass, not a copy.
     */
    public JSONArray jsonArray;
    View.OnClickListener clickListener;
    /**
     * @param data     需要展示的数据
     */
    public NoticeAdapter(int layoutId,JSONArray data,View.OnClickListener onClickListener) {
        super(layoutId, data);
        clickListener = onClickListener;
        jsonArray = data;
    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject info, int i) {
        ((TextView)helper.getView(R.id.text)).setText(info.getString("title"));
        ((TextView)helper.getView(R.id.text1)).setText(info.getString("pureText"));
        // getLong returns null when "createDate" is absent; in that case the date text is cleared
        // here.
        if (info.getLong("createDate")!=null){
            ((TextView)helper.getView(R.id.text2)).setText(CommonUtils.getTimeDataToString(info.getLong("createDate"),"MM-dd"));
        } else {
            ((TextView)helper.getView(R.id.text2)).setText("");
        }
        // Clicks go to the hosting HomeActivity's onClickListener, not the clickListener field.
        // The adapter must therefore sit inside HomeActivity, or the cast fails.
        helper.getView(R.id.main_property).setTag(info);
        helper.getView(R.id.main_property).setOnClickListener(((HomeActivity)helper.getView(R.id.main_property).getContext()).onClickListener);

    }
}
