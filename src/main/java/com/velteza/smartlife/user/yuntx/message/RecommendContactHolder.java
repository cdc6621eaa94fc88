/*
 * Renders custom messages that are not contact cards as a recommendation item: time, title, body
 * text and an optional cover image, read from the attachment JSON's contents object. The detail
 * button carries the parsed JSON as its tag and uses EstateActivity's click listener, so the
 * holder expects EstateActivity as its host.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.squareup.picasso.Picasso;

public class RecommendContactHolder extends MessageViewHolder{
    TextView timeText2;
    TextView extraText;
    TextView titleText;
    TextView contentText;
    TextView detailButton;
    ImageView coverImage;

    @Override
    protected int getLayoutRes() {
        return R.layout.item_recommendcontact_new;
    }

    @Override
    protected void initViews() {
        timeText2 = findChild(R.id.text1);
        extraText = findChild(R.id.text2);
        titleText = findChild(R.id.text3);
        contentText = findChild(R.id.text5);
        detailButton = findChild(R.id.text6);
        coverImage = findChild(R.id.image);
    }

    @Override
    protected void bindContent() {
        MsgAttachment attachment = message.getAttachment();
        if (attachment != null) {
            // The attachment is serialized and reparsed, and each field is read from the nested
            // contents object.
            JSONObject parse = JSON.parseObject(attachment.toJson(true));
            timeText2.setText(parse.getJSONObject("contents").getString("time"));
            titleText.setText(parse.getJSONObject("contents").getString("title"));
            contentText.setText(parse.getJSONObject("contents").getString("content"));
            // With no image, the pending Picasso request is cancelled and the view hidden, so a
            // reused row cannot later show an earlier message's cover.
            if (!TextUtils.isEmpty(parse.getJSONObject("contents").getString("img"))) {
                coverImage.setVisibility(View.VISIBLE);
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(parse.getJSONObject("contents").getString("img")))
                        .placeholder(R.mipmap.ic_placepersonimg)
                        .error(R.mipmap.ic_placepersonimg)
                        .into(coverImage);
            } else {
                Picasso.with(SmartApplication.application).cancelRequest(coverImage);
                coverImage.setVisibility(View.GONE);
            }
            // The tag hands the whole parsed JSON to EstateActivity's listener. The casts require
            // the button's parent to be a RelativeLayout and its context to be an EstateActivity.
            detailButton.setTag(parse);
            detailButton.setOnClickListener(((EstateActivity)((RelativeLayout)detailButton.getParent()).getContext()).onClickListener);
        }

    }

    /**
     * Returning 0 removes the content background that updateBodyLayout would otherwise set.
     */
    @Override
    protected int getLeftBubbleRes() {
        return 0;
    }

    @Override
    protected int getRightBubbleRes() {
        return 0;
    }

    /**
     * Taps on the row body do nothing; only the detail button reacts.
     */
    @Override
    protected void onContentClick() {
    }
}
