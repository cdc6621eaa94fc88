/*
 * Binds comment JSON objects into list rows showing the comment text, its time, the author's
 * nickname, the favour count and an avatar. A comment that replies to another gets a prefix with
 * the replied-to member's name in a color. The constructor's single OnClickListener serves both
 * the row body and the favour count. Each of those views is tagged with the row's JSONObject, so
 * the listener can tell which comment was tapped.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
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
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

public class CommentAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
    View.OnClickListener clickListener;
    /**
     * Holds the last reply span built in convert. It is overwritten on every bind of a reply row
     * and is not kept per row.
     */
    private SpannableString spannedComment = null;

    public CommentAdapter(int layoutId, JSONArray data, View.OnClickListener onClickListener) {
        super(layoutId, data);
        clickListener = onClickListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject info, int i) {
        helper.getView(R.id.main_content).setOnClickListener(clickListener);
        // A non-null parNeighborBoardReplyVo marks a reply, and its familyMemberVo must carry
        // nickName or length() throws. The colored range starts at 3, the length of the prefix "回复
        // " (two characters and a space), and runs to the end of the name. For nickname "Ann" and
        // content "ok" the text is "回复 Ann:ok", and indexes 3 to 6 cover "Ann".
        if (info.getJSONObject("parNeighborBoardReplyVo") != null) {
            String replyText = "回复 " + info.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName") + ":" + info.getString("content");
            spannedComment = CommonUtils.setDifTvColoc(SmartApplication.application, R.color.blue_text_bg, replyText, 3, 3 + info.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length());
            ((TextView) helper.getView(R.id.comment_tv)).setText(spannedComment);
        } else {
            ((TextView) helper.getView(R.id.comment_tv)).setText(info.getString("content"));
        }

        ((TextView) helper.getView(R.id.commentime_tv)).setText(CommonUtils.getFormatTime(info.getString("createDate")));
        ((TextView) helper.getView(R.id.commentman_tv)).setText(info.getJSONObject("familyMemberVo").getString("nickName"));
        ((TextView) helper.getView(R.id.praisecount_tv)).setText(info.getString("favour"));
        // Without a head image, the avatar shows the nickname's first character on a fixed blue.
        // If the nickname is empty too, nothing is set on the avatar here. Otherwise Picasso loads
        // the image, showing the person placeholder while loading and on error.
        if (TextUtils.isEmpty(info.getJSONObject("familyMemberVo").getString("headImage"))) {
            if (!TextUtils.isEmpty(info.getJSONObject("familyMemberVo").getString("nickName"))) {
                ((AvatarImageView) helper.getView(R.id.linkhead_riv)).setTextAndColor(CommonUtils.subString(info.getJSONObject("familyMemberVo").getString("nickName"), 0, 1), Color.parseColor("#FF2195F2"));
            }
        } else {
            Picasso.with(helper.getView(R.id.linkhead_riv).getContext())
                    .load(CommonUtils.getImg(info.getJSONObject("familyMemberVo").getString("headImage")))
                    .placeholder(R.mipmap.ic_placepersonimg)
                    .error(R.mipmap.ic_placepersonimg).into((AvatarImageView) helper.getView(R.id.linkhead_riv));
        }
        // isfavour picks the blue or grey thumb icon, placed right of the count. setBounds is
        // needed because setCompoundDrawables draws a drawable at its own bounds, which stay empty
        // until set.
        if (info.getBoolean("isfavour")) {
            Drawable drawable = ContextCompat.getDrawable(SmartApplication.application, R.mipmap.ic_thumb_up_blue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            ((TextView) helper.getView(R.id.praisecount_tv)).setCompoundDrawables(null, null, drawable, null);
        } else {
            Drawable drawable = ContextCompat.getDrawable(SmartApplication.application, R.mipmap.ic_thumb_up_hui);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            ((TextView) helper.getView(R.id.praisecount_tv)).setCompoundDrawables(null, null, drawable, null);
        }
        // The tag lets the shared listener read the tapped comment with getTag().
        helper.getView(R.id.praisecount_tv).setTag(info);
        helper.getView(R.id.praisecount_tv).setOnClickListener(clickListener);

        helper.getView(R.id.main_content).setTag(info);
        helper.getView(R.id.main_content).setOnClickListener(clickListener);


    }
}
