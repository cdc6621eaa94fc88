/*
 * Binds message-board entries, one JSONObject each, into item_messageboard rows: date, content,
 * sender name, read state, avatar and an optional picture. A sender found by
 * CommonUtils.isInContact appears under the nickname of CommonUtils.contactBean; other senders
 * appear under the message's own nickName. The picture view is tagged with a list of all attached
 * photos. It gets the constructor's listener on every bind, which may be null.
 */
package com.velteza.smartlife.user.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ninegrid.ImageInfo;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessageBoardAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
    JSONArray messageList;
    private View.OnClickListener clickListener;

    public MessageBoardAdapter(JSONArray data, @Nullable View.OnClickListener onClickListener) {
        super(R.layout.item_messageboard, data);
        messageList = data;
        clickListener = onClickListener;
    }


    /**
     * createDate must hold a numeric string; Long.parseLong throws NumberFormatException
     * otherwise, including on null.
     */
    @Override
    protected void convert(BaseViewHolder helper, JSONObject info, int i) {
        ((TextView) helper.getView(R.id.date)).setText(CommonUtils.getDayTime(Long.parseLong(info.getString("createDate"))));
        ((TextView) helper.getView(R.id.content)).setText(info.getString("content"));
        // When contactBean is null, the name view is not set here and keeps its earlier text.
        if (CommonUtils.isInContact(info.getString("accid"))) {
            if (CommonUtils.contactBean != null) {
                String name = CommonUtils.contactBean.nickName;
                ((TextView) helper.getView(R.id.message_person)).setText(name);
            }
        } else {
            ((TextView) helper.getView(R.id.message_person)).setText(info.getString("nickName"));
        }
        // Exactly one of the read and unread markers is visible.
        helper.getView(R.id.isRead).setVisibility(info.getBoolean("isRead") ? View.VISIBLE : View.GONE);
        helper.getView(R.id.unRead).setVisibility(info.getBoolean("isRead") ? View.GONE : View.VISIBLE);
        //设置网络图片
        Picasso.with(SmartApplication.application)
                .load(CommonUtils.getImg(info.getString("headImage")))
                .placeholder(R.mipmap.ic_placepersonimg)
                .error(R.mipmap.ic_placepersonimg)
                .into(((AvatarImageView) helper.getView(R.id.start_img)));
        // photoUrl is comma-separated: the first URL is loaded into sig_img. Every URL becomes an
        // ImageInfo whose thumbnail requests a 200 by 200 fill crop and whose big image is the raw
        // URL. For "a.jpg,b.jpg" the tag holds two entries, the first with thumbnail
        // "a.jpg?x-oss-process=image/resize,m_fill,h_200,w_200".
        if (!TextUtils.isEmpty(info.getString("photoUrl"))) {
            ((ImageView) helper.getView(R.id.sig_img)).setVisibility(View.VISIBLE);
            Picasso.with(SmartApplication.application).
                    load(CommonUtils.getImg(info.getString("photoUrl").split(",")[0])).
                    placeholder(R.mipmap.ic_placeholderimg).
                    into(((ImageView) helper.getView(R.id.sig_img)));
            String[] photo = info.getString("photoUrl").split(",");

            ArrayList<ImageInfo> imageInfo = new ArrayList<>();
            for (int j = 0; j < photo.length; j++) {
                ImageInfo info1 = new ImageInfo();
                info1.setThumbnailUrl(photo[j]+"?x-oss-process=image/resize,m_fill,h_200,w_200");
                info1.setBigImageUrl(photo[j]);
                imageInfo.add(info1);
            }
            helper.getView(R.id.sig_img).setTag(imageInfo);
        } else {
            ((ImageView) helper.getView(R.id.sig_img)).setVisibility(View.GONE);
        }
        // Set on every row, whether or not the picture is shown.
        helper.getView(R.id.sig_img).setOnClickListener(clickListener);

    }
}
