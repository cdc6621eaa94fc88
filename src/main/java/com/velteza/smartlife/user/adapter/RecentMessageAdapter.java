package com.velteza.smartlife.user.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.EmoticonHelper;
import com.velteza.smartlife.user.view.bga.BGABadgeTextView;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Binds RecentBean entries into item_recent rows. The click wiring casts the row context to
 * HomeActivity and reads its recentFragment, so no other host works.
 */
public class RecentMessageAdapter extends com.marshalchen.ultimaterecyclerview.a.a {

    public RecentMessageAdapter(List list) {
        super(list);
    }

    @Override
    protected int a() {
        return R.layout.item_recent;
    }

    @Override
    protected com.marshalchen.ultimaterecyclerview.b b(View view) {
        return newHolder(view);
    }

    @Override
    protected void a(com.marshalchen.ultimaterecyclerview.b viewHolder, Object model, int position) {
        bindRecent((RecentMessageViewHolder) viewHolder, (RecentBean) model, position);
    }

    @Override
    protected void a(com.marshalchen.ultimaterecyclerview.b viewHolder, JSONObject model, int position) {
        bindJson((RecentMessageViewHolder) viewHolder, model, position);
    }

    protected RecentMessageViewHolder newHolder(View itemView) {
        return new RecentMessageViewHolder(itemView);
    }

    protected void bindRecent(RecentMessageViewHolder holder, RecentBean info, int position) {
        // The bean records the position it was last bound at. The bean is reachable later through
        // the content layout tag.
        info.position = position;
        // Cleared first so a recycled row never shows the previous avatar while a new image loads.
        // Branch "2" has no placeholder to cover it.
        holder.avatar.setImageDrawable(null);
        // Each fixed msgType ("1", "6", "2", "5") gets its own title, avatar and icon. Every other
        // type is drawn as a contact conversation in the last branch.
        if (TextUtils.equals("1", info.msgType)) {
            Picasso.with(SmartApplication.application).load(R.drawable.systemmessage).config(Bitmap.Config.RGB_565).placeholder(R.drawable.systemmessage).into(holder.avatar);
            holder.nameText.setText("系统消息");
            holder.contentText.setText(CommonUtils.getSys(info.systemMsg, true));
            holder.icon.setImageResource(R.mipmap.verified_602x);
            holder.icon.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtil.getTimeShowString(info.time, false));
            // The badge is always hidden first, so a recycled row with zero unread loses the old
            // count.
            holder.timeText.hiddenBadge();
            if (info.unreadCount != 0) {
                holder.timeText.hiddenBadge();
                holder.timeText.showTextBadge(info.unreadCount + "");
            }
            // The unread count is kept as a tag on the time view so it can be read back from the
            // row.
            holder.timeText.setTag(info.unreadCount);
        } else if (TextUtils.equals("6", info.msgType)) {
            Picasso.with(SmartApplication.application).load(R.drawable.permission).config(Bitmap.Config.RGB_565).placeholder(R.drawable.permission).into(holder.avatar);
            holder.nameText.setText("权限申请提醒");
            holder.contentText.setText(info.systemMsg);
            holder.icon.setVisibility(View.GONE);
            holder.timeText.setText(TimeUtil.getTimeShowString(info.time, false));
            holder.timeText.hiddenBadge();
            if (info.unreadCount != 0) {
                holder.timeText.hiddenBadge();
                holder.timeText.showTextBadge(info.unreadCount + "");
            }
            holder.timeText.setTag(info.unreadCount);
        } else if (TextUtils.equals("2", info.msgType)) {
            Picasso.with(SmartApplication.application).load(info.imgPic).config(Bitmap.Config.RGB_565).into(holder.avatar);
            holder.nameText.setText(info.nickName);
            EmoticonHelper.identifyFaceExpression(SmartApplication.application, holder.contentText, info.content, 0);
            holder.icon.setImageResource(R.mipmap.verified_602x);
            holder.icon.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtil.getTimeShowString(info.time, false));
            holder.timeText.hiddenBadge();
            if (info.unreadCount != 0) {
                holder.timeText.hiddenBadge();
                holder.timeText.showTextBadge(info.unreadCount + "");
            }
            holder.timeText.setTag(info.unreadCount);
        } else if (TextUtils.equals("5", info.msgType)) {
            holder.timeText.setText(TimeUtil.getTimeShowString(info.time, false));
            Picasso.with(SmartApplication.application).load(R.mipmap.ic_order).config(Bitmap.Config.RGB_565).placeholder(R.mipmap.ic_order).into(holder.avatar);
            holder.nameText.setText("订单状态通知");
            holder.contentText.setText(info.systemMsg);
            holder.icon.setVisibility(View.GONE);
            holder.timeText.hiddenBadge();
            if (info.unreadCount != 0) {
                holder.timeText.hiddenBadge();
                holder.timeText.showTextBadge(info.unreadCount + "");
            }
            holder.timeText.setTag(info.unreadCount);
        } else {
            if (TextUtils.equals("3", info.msgType)) {
                holder.icon.setImageResource(R.drawable.shop_type);
                holder.icon.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals("4", info.msgType)) {
                holder.icon.setImageResource(R.drawable.ispad);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            // without a nickname, show the account id after its "_" prefix
            holder.nameText.setText(TextUtils.isEmpty(info.nickName) ? (info.accid.contains("_") ? info.accid.substring(info.accid.indexOf("_") + 1, info.accid.length()) : info.accid) : info.nickName);
            EmoticonHelper.identifyFaceExpression(SmartApplication.application, holder.contentText, info.content, 0);
            // content must not be null here, because equals is called on it.
            if (info.content.equals("吗")) {
                Log.e("img", "" + info.imgPic);
            }
            if (TextUtils.isEmpty(info.imgPic)) {
                if (!TextUtils.isEmpty(info.nickName)) {
                    holder.avatar.setTextAndColor(CommonUtils.subString(info.nickName, 0, 1), Color.parseColor("#FF2195F2"));
                } else {
                    holder.avatar.setImageResource(R.mipmap.ic_placepersonimg);
                }
            } else {
                Picasso.with(SmartApplication.application).load(info.imgPic).config(Bitmap.Config.RGB_565).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(holder.avatar);
            }
            holder.timeText.setText(TimeUtil.getTimeShowString(info.time, false));
            holder.timeText.hiddenBadge();
            holder.timeText.setTag(info.unreadCount);
            if (info.unreadCount != 0) {
                // Only this branch caps the badge: 100 or more shows "99+". The fixed-type
                // branches show the full number.
                if (info.unreadCount > 99) {
                    holder.timeText.showTextBadge("99+");
                } else {
                    holder.timeText.showTextBadge(info.unreadCount + "");
                }
            }
        }

        holder.nameText.setTag(info.accid);
        holder.contentLayout.setTag(info);
        // Both the click and long-click listeners come from HomeActivity's recentFragment. They
        // find the bean through the tag set just above.
        holder.contentLayout.setOnClickListener(((HomeActivity) holder.contentLayout.getContext()).recentFragment.onClickListener);
        holder.contentLayout.setOnLongClickListener(((HomeActivity) holder.contentLayout.getContext()).recentFragment.onLongClickListener);
    }

    protected void bindJson(RecentMessageViewHolder holder, JSONObject info, int position) {

    }

    /**
     * The view ids are looked up once per holder and reused each time the row is rebound.
     */
    class RecentMessageViewHolder extends com.marshalchen.ultimaterecyclerview.b {
        private AvatarImageView avatar;
        private TextView nameText;
        private TextView contentText;
        private BGABadgeTextView timeText;
        private RelativeLayout contentLayout;
        ImageView icon;

        RecentMessageViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image_one);
            avatar = (AvatarImageView) itemView.findViewById(R.id.aiv_messageHead);
            nameText = (TextView) itemView.findViewById(R.id.lv_left);
            contentText = (TextView) itemView.findViewById(R.id.lv_content);
            timeText = (BGABadgeTextView) itemView.findViewById(R.id.tv_time);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.main_content);
        }
    }
}
