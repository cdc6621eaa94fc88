/*
 * Shows friend-search results with an avatar, a nickname and one of three relationship markers
 * chosen by each result's 'state'. BaseQuickAdapter owns the list and calls convert for each row.
 * Only the add button is clickable; it carries the result object as its tag and uses the shared
 * listener.
 */
package com.velteza.smartlife.user.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.RoundImageView;
import com.squareup.picasso.Picasso;

public class SearchFriendAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
    View.OnClickListener clickListener;
    /**
     * The same array reference that was handed to BaseQuickAdapter as its data.
     */
    public JSONArray array;

    public SearchFriendAdapter(JSONArray array, View.OnClickListener clickListener) {
        super(R.layout.item_serchfriend, array);
        this.clickListener = clickListener;
        this.array = array;


    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject item, int postion) {
        // The avatar is loaded through CommonUtils.getImg, and the person placeholder is used both
        // while loading and on error.
        Picasso.with(SmartApplication.application).load(CommonUtils.getImg(item.getString("headImage"))).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into((RoundImageView) helper.getView(R.id.img_one));
        ((TextView) helper.getView(R.id.text_one)).setText(item.getString("nickName"));
        // "notAdded" shows the add button, "memberOfFamily" shows the family badge, and any other
        // value, including null, shows isnotadd.
        if (TextUtils.equals("notAdded", item.getString("state"))) {

            helper.getView(R.id.isadd).setVisibility(View.VISIBLE);
            helper.getView(R.id.isadd).setTag(item);
            helper.getView(R.id.isadd).setOnClickListener(clickListener);
            helper.getView(R.id.familyMember).setVisibility(View.GONE);
            helper.getView(R.id.isnotadd).setVisibility(View.GONE);

        } else if (TextUtils.equals("memberOfFamily", item.getString("state"))) {

            helper.getView(R.id.familyMember).setVisibility(View.VISIBLE);
            helper.getView(R.id.isnotadd).setVisibility(View.GONE);
            helper.getView(R.id.isadd).setVisibility(View.GONE);
        } else {

            helper.getView(R.id.familyMember).setVisibility(View.GONE);
            helper.getView(R.id.isnotadd).setVisibility(View.VISIBLE);
            helper.getView(R.id.isadd).setVisibility(View.GONE);

        }
        // The current user's own row, where accid matches the one stored in UserPrefs, never
        // offers the add button. The family badge is left as the state check set it.
        if (item.getString("accid").equals(UserPrefs.getInstance().get("accid"))) {
            helper.getView(R.id.isnotadd).setVisibility(View.VISIBLE);
            helper.getView(R.id.isadd).setVisibility(View.GONE);
        }

    }
}
