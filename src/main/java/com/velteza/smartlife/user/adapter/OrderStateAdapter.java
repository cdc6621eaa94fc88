/*
 * Binds each order JSON object from a fastjson array into an item_orderstate row. The time, buyer
 * message, title, order number and picture go into the row's views, and the state text is colored
 * by order status. A click on the row goes to the listener of the hosting OrderStateActivity, with
 * the order object set as the row's tag.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.OrderStateActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.squareup.picasso.Picasso;

public class OrderStateAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

    public OrderStateAdapter(JSONArray products) {
        super(R.layout.item_orderstate, products);
    }

    /**
     * The position argument is not read; every value comes from the product object, and createDate
     * is passed through CommonUtils.getFormatTime before it is shown.
     */
    @Override
    protected void convert(BaseViewHolder helper, JSONObject product, int postion) {
        ((TextView) helper.getView(R.id.tv_time)).setText(CommonUtils.getFormatTime(product.getString("createDate")));
        ((TextView) helper.getView(R.id.tv_state)).setText(product.getString("buyerMessage"));
        ((TextView) helper.getView(R.id.tv_content)).setText(product.getString("title"));
        ((TextView) helper.getView(R.id.tv_orderNo)).setText("订单号 " + product.getString("orderNumber"));
        // RGB_565 decodes at two bytes per pixel with no alpha, half the memory of ARGB_8888.
        Picasso.with(SmartApplication.application).load(product.getString("img")).config(Bitmap.Config.RGB_565).into((ImageView) helper.getView(R.id.imgPic));

        // state text color depends on the order status group
        int orderStatus = product.getIntValue("orderStatus");
        // Statuses form three groups, each with one color; for example, 9 takes the first color
        // and 13 the third.
        if (orderStatus == 0 || orderStatus == 1 || orderStatus == 2 || orderStatus == 6 || orderStatus == 8 || orderStatus == 14 || orderStatus == 3 || orderStatus == 9
                || orderStatus == 10 || orderStatus == 12 || orderStatus == 11) {
            ((TextView) helper.getView(R.id.tv_state)).setTextColor(Color.parseColor("#FFA439"));
        } else if (orderStatus == 5 || orderStatus == 7) {
            ((TextView) helper.getView(R.id.tv_state)).setTextColor(Color.parseColor("#B6B6B6"));
        } else if (orderStatus == 4 || orderStatus == 13) {
            ((TextView) helper.getView(R.id.tv_state)).setTextColor(Color.parseColor("#A4CD03"));
        }

        helper.getView(R.id.main_content).setTag(product);
        // The item's context must be an OrderStateActivity, or this cast throws
        // ClassCastException.
        helper.getView(R.id.main_content).setOnClickListener(((OrderStateActivity) helper.getView(R.id.main_content).getContext()).onClickListener);
    }
}
