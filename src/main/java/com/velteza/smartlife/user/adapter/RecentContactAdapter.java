/*
 * Shows recent chat contacts from a list of RecentBean items in item_recentcontact rows inside
 * NewChatActivity. The overridden a and b methods supply the layout and create a
 * RecentContactViewHolder. They also route each model to bindRecent, which sets the unread badge,
 * a type icon and the avatar. The JSON overload goes to bindJson, which is empty. The
 * constructor's list is kept in the public list field and is also passed to the superclass.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecentContactAdapter extends com.marshalchen.ultimaterecyclerview.a.a {

    public List<RecentBean> list;

    public RecentContactAdapter(List list) {
        super(list);
        this.list = list;
    }

    @Override
    protected int a() {
        return R.layout.item_recentcontact;
    }

    @Override
    protected com.marshalchen.ultimaterecyclerview.b b(View view) {
        return newHolder(view);
    }

    @Override
    protected void a(com.marshalchen.ultimaterecyclerview.b viewHolder, Object model, int position) {
        bindRecent((RecentContactViewHolder) viewHolder, (RecentBean) model, position);
    }

    @Override
    protected void a(com.marshalchen.ultimaterecyclerview.b viewHolder, JSONObject model, int position) {
        bindJson((RecentContactViewHolder) viewHolder, model, position);
    }

    protected RecentContactViewHolder newHolder(View itemView) {
        return new RecentContactViewHolder(itemView);
    }

    /**
     * The avatar's context is cast to NewChatActivity twice, so this works only inside that
     * activity: the session check and the click listener both come from it.
     */
    protected void bindRecent(RecentContactViewHolder holder, RecentBean info, int position) {
        // the contact of the open chat session counts as read
        if (!TextUtils.equals(((NewChatActivity) holder.avatar.getContext()).sessionId, info.accid)) {
            if (info.unreadCount > 0) {
                holder.avatar.showCirclePointBadge();
            } else {
                holder.avatar.hiddenBadge();
            }
        } else {
            // The count is cleared on the bean itself, so it stays zero when the row is rebound.
            info.unreadCount = 0;
            holder.avatar.hiddenBadge();
        }
        // A null msgType is stored back as "0", which falls to the else branch below and clears
        // the icon.
        if (info.msgType == null) {
            info.msgType = "0";
        }

        // Any type other than "4" or "3" sets a null drawable, so a recycled row drops its old
        // icon.
        if (info.msgType.equals("4")) {
            holder.icon.setImageResource(R.drawable.ispad);
        } else if (info.msgType.equals("3")) {
            holder.icon.setImageResource(R.drawable.shop_type);
        } else {
            holder.icon.setImageDrawable(null);
        }

        // contentLayout carries only the accid, while the avatar carries the whole bean.
        holder.contentLayout.setTag(info.accid);
        holder.avatar.setTag(info);
        holder.avatar.setOnClickListener(((NewChatActivity) holder.avatar.getContext()).onClickListener);
        // If there is no image URL, the avatar falls back to the first part of nickName drawn on a
        // fixed color, then to the placeholder resource.
        if (!TextUtils.isEmpty(info.imgPic)) {
            Picasso.with(SmartApplication.application).load(CommonUtils.getImg(info.imgPic)).error(R.mipmap.ic_placepersonimg).placeholder(R.mipmap.ic_placepersonimg).into(holder.avatar);
        } else if (!TextUtils.isEmpty(info.nickName)) {
            holder.avatar.setTextAndColor(CommonUtils.subString(info.nickName, 0, 1), Color.parseColor("#FF2195F2"));
        } else {
            holder.avatar.setImageResource(R.mipmap.ic_placepersonimg);
        }

    }

    protected void bindJson(RecentContactViewHolder holder, JSONObject info, int position) {
    }

    public class RecentContactViewHolder extends com.marshalchen.ultimaterecyclerview.b {
        AvatarImageView avatar;
        ImageView icon;
        RelativeLayout contentLayout;

        public RecentContactViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image_one);

            contentLayout = (RelativeLayout) view.findViewById(R.id.main_content);
            avatar = (AvatarImageView) view.findViewById(R.id.re);
        }

    }
}
