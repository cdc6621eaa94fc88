/*
 * Renders a recommended-contact card for custom messages the factory routes here, and opens
 * UserInfoActivity for that contact on tap. initViews fixes the card at half the screen width.
 * bindContent first restyles the card for the message direction, then fills the name and avatar
 * from the attachment's JSON fields. The card carries its own bubble drawable, so the base content
 * bubble is turned off.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.squareup.picasso.Picasso;

public class RecommendHolder extends MessageViewHolder {

    /**
     * Card views, kept separate from the base class's nickname and avatar views, which use other
     * ids.
     */
    View cardLayout;
    TextView labelText,nameText2;
    AvatarImageView avatarView2;
    View dividerView;
    ImageView verifiedIcon;
    ImageView arrowIcon;


    @Override
    protected int getLayoutRes() {
        return R.layout.item_order_reco;
    }

    @Override
    protected void initViews() {
        cardLayout = view.findViewById(R.id.rl_recommendContact);
        labelText = view.findViewById(R.id.tv_recommendContact);
        // The label is fixed text, set once per inflation rather than per message.
        labelText.setText("推荐联系人");
        avatarView2 = view.findViewById(R.id.aiv_recommendHead);
        nameText2 = view.findViewById(R.id.tv_recommendName);
        dividerView = view.findViewById(R.id.view_diliver);
        verifiedIcon = view.findViewById(R.id.ico_head);
        arrowIcon = view.findViewById(R.id.end_img);
        // Width is half the screen in pixels, for example 540 on a 1080 px wide screen; the height
        // keeps what the layout declares.
        ViewGroup.LayoutParams cparams = cardLayout.getLayoutParams();
        cparams.width = (int) (0.5 * ScreenUtil.screenWidth);
        cardLayout.setLayoutParams(cparams);
    }

    @Override
    protected void bindContent() {
        // Styling runs before the null check, so direction colors update even when there is no
        // attachment.
        updateBubbleStyle();
        MsgAttachment msgAttachment = message.getAttachment();
        if (msgAttachment != null) {
            JSONObject jsonObject = JSON.parseObject(msgAttachment.toJson(true));
            // friendNickName wins only when it is non-empty and differs from cardName. For
            // example, "Nick" against "Card" shows "Nick", while an empty value or one equal to
            // cardName shows cardName.
            if (!TextUtils.isEmpty(jsonObject.getString("friendNickName")) && !TextUtils.equals(jsonObject.getString("friendNickName"), jsonObject.getString("cardName"))){
                nameText2.setText(jsonObject.getString("friendNickName"));
            }else {
                nameText2.setText(jsonObject.getString("cardName"));
            }
            // An empty cardImgPic sets the placeholder directly; otherwise the value is loaded
            // as-is as an RGB_565 bitmap.
            if (TextUtils.isEmpty(jsonObject.getString("cardImgPic"))) {
                avatarView2.setImageResource(R.mipmap.ic_placepersonimg);
            } else {
                Picasso.with(SmartApplication.application)
                        .load(jsonObject.getString("cardImgPic"))
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.mipmap.ic_placepersonimg)
                        .error(R.mipmap.ic_placepersonimg)
                        .into(avatarView2);
            }
        }
    }

    //修改bubble样式
    private void updateBubbleStyle() {
        // Incoming cards sit on the left, with grey text, divider and icons on the white bubble.
        // Outgoing cards sit on the right, with white text and icons on the other bubble. The
        // gravity cast requires cardLayout's parent to be a FrameLayout.
        if (isIncoming()) {
            setViewGravity(cardLayout, Gravity.LEFT|Gravity.CENTER_VERTICAL);
            nameText2.setTextColor(ContextCompat.getColor(context, R.color.gary_text_bg));
            labelText.setTextColor(ContextCompat.getColor(context, R.color.gary_text_bg));
            dividerView.setBackgroundResource(R.color.gary_text_bg);
            verifiedIcon.setImageResource(R.mipmap.ic_verified_user);
            arrowIcon.setImageResource(R.mipmap.ic_navigate_next_black);
            cardLayout.setBackgroundResource(R.drawable.qipao_white);
        } else {
            setViewGravity(cardLayout, Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            nameText2.setTextColor(ContextCompat.getColor(context, R.color.white));
            labelText.setTextColor(ContextCompat.getColor(context, R.color.white));
            verifiedIcon.setImageResource(R.mipmap.ic_verified_user_white);
            arrowIcon.setImageResource(R.mipmap.a_navigate_blue_80);
            dividerView.setBackgroundResource(R.color.white);
            cardLayout.setBackgroundResource(R.drawable.qipao_bai_huang);
        }
    }

    /**
     * Returning 0 clears the content background, so only the card's own bubble shows.
     */
    @Override
    protected int getLeftBubbleRes() {
        return 0;
    }

    @Override
    protected int getRightBubbleRes() {
        return 0;
    }

    @Override
    protected void onContentClick() {
        // The attachment is reparsed on each tap, so it must be non-null here.
        JSONObject jsonObject = JSON.parseObject(this.message.getAttachment().toJson(true));
        // The action string is set, but setClass makes the intent explicit, so it goes directly to
        // UserInfoActivity.
        Intent intentNet = new Intent("findDb");
        intentNet.putExtra("imgPic", jsonObject.getString("cardImgPic"));
        intentNet.putExtra("contactId", jsonObject.getString("cardAccid"));
        intentNet.putExtra("contact_user", jsonObject.getString("cardName"));
        intentNet.putExtra("recommend", true);
        intentNet.putExtra("familyMemberId", jsonObject.getString("familyMemberId"));
        // isFriend is 1 when CommonUtils.isInContact finds the card account, otherwise 0.
        intentNet.putExtra("isFriend", CommonUtils.isInContact(jsonObject.getString("cardAccid")) == true ? 1 : 0);
        intentNet.setClass(context, UserInfoActivity.class);
        context.startActivity(intentNet);
    }
}
