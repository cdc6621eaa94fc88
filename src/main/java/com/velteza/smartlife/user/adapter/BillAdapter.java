/*
 * Binds bill records, each a JSON object, into list rows through BaseQuickAdapter. Each row gets
 * an icon picked by the record's type label, the price text, the creation date formatted as
 * yyyy-MM-dd, and the type label as text.
 */
package com.velteza.smartlife.user.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.utils.CommonUtils;

public class BillAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
	/**
	 * Keeps the same array reference that the constructor also hands to the superclass.
	 */
	public JSONArray jsonArray;
	public BillAdapter(int layoutResId, JSONArray data) {
		super(layoutResId, data);
		this.jsonArray = data;
	}

	@Override
	protected void convert(BaseViewHolder helper, JSONObject item, int postion) {
		// Labels must match one of these eight strings exactly; any other label sets no icon in
		// this call.
		switch (item.getString("type")){
			case "手机充值" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_smartphone_black_48dp);
				break;
			case "有线电视" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_tv_48pt);
				break;
			case "宽带固话" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_settings_ethernet_black_48dp);
				break;
			case "物业费" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_extension_black_48dp);
				break;
			case "水费" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_opacity_black_48dp);
				break;
			case "电费" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_flash_on_black_24dp);
				break;
			case "燃气费" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_whatshot_black_48dp);
				break;
			case "订单支付" :
				helper.setImageResource(R.id.iv_billType,R.mipmap.ic_receipt2);
				break;
		}
		helper.setText(R.id.tv_billAccount,item.getString("price"));
		// createDate is read as a long timestamp, and only the calendar day is shown. A timestamp
		// from late evening and one from early morning of the same day give the same text.
		helper.setText(R.id.tv_billDate, CommonUtils.getTimeDataToString(item.getLong("createDate"),"yyyy-MM-dd"));
		helper.setText(R.id.tv_billType,item.getString("type"));
	}
}
