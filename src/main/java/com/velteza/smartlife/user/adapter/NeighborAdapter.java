/*
 * Lists community neighbors with avatar, nickname and whether each is already added. Property
 * members and those found by CommonUtils.isInContact count as added. The result is written back
 * into the row's JSONObject as isFriend 1 or 0. The add button and the row body both carry that
 * JSONObject as tag and get AddFriendActivity's onClickListener, so the listener can read
 * isFriend.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.RoundImageView;
import com.squareup.picasso.Picasso;

public class NeighborAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

    public NeighborAdapter(JSONArray messageList) {
        super(R.layout.item_communityneighbor, messageList);
    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject info, int i) {

        Picasso.with(SmartApplication.application).
                load(CommonUtils.getImg(info.getString("headImage"))).
                config(Bitmap.Config.RGB_565).
                placeholder(R.mipmap.ic_placepersonimg).
                error(R.mipmap.ic_placepersonimg).
                into((RoundImageView) helper.getView(R.id.aiv_communityNeighborHead));
        ((TextView) helper.getView(R.id.tv_communityNeighborName)).setText(info.getString("nickName"));
        // memberType "property" counts as added without the contact lookup.
        if (TextUtils.equals(info.getString("memberType"), "property")) {
            helper.getView(R.id.iv_AlreadyAddNeighbor).setVisibility(View.VISIBLE);
            helper.getView(R.id.iv_addNeighbor).setVisibility(View.GONE);
            info.put("isFriend", 1);
        } else {
            // For a known contact, the shown name becomes CommonUtils.contactBean's nickname when
            // that bean is set.
            if (CommonUtils.isInContact(info.getString("accid"))) {
                helper.getView(R.id.iv_AlreadyAddNeighbor).setVisibility(View.VISIBLE);
                helper.getView(R.id.iv_addNeighbor).setVisibility(View.GONE);
                if (CommonUtils.contactBean != null) {
                    String name = CommonUtils.contactBean.nickName;
                    ((TextView) helper.getView(R.id.tv_communityNeighborName)).setText(name);
                }
                info.put("isFriend", 1);
            } else {
                helper.getView(R.id.iv_AlreadyAddNeighbor).setVisibility(View.GONE);
                helper.getView(R.id.iv_addNeighbor).setVisibility(View.VISIBLE);
                info.put("isFriend", 0);
            }
        }
        helper.getView(R.id.iv_addNeighbor).setTag(info);
        // The listener is reached by casting the button's parent to RelativeLayout and its context
        // to AddFriendActivity. Any other parent type or host throws ClassCastException.
        helper.getView(R.id.iv_addNeighbor).setOnClickListener(((AddFriendActivity) ((RelativeLayout) helper.getView(R.id.iv_addNeighbor).getParent()).getContext()).onClickListener);
        helper.getView(R.id.main_content).setTag(info);
        helper.getView(R.id.main_content).setOnClickListener(((AddFriendActivity) ((RelativeLayout) helper.getView(R.id.iv_addNeighbor).getParent()).getContext()).onClickListener);

    }
}
