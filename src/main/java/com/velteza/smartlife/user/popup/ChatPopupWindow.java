package com.velteza.smartlife.user.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

/**
 * Call chooser of the chat: the contact's avatar and name, voice call (call_iv), video call
 * (video_iv_1) and cancel (cancle_iv), all handled by the given listener.
 */
public class ChatPopupWindow extends PopupWindow {

    public ChatPopupWindow(String imgPic, String contactUser, View.OnClickListener listener) {
        super(SmartApplication.application);
        View content = LayoutInflater.from(SmartApplication.application).inflate(R.layout.vw_popup_chat, null);
        AvatarImageView head = (AvatarImageView) content.findViewById(R.id.popup_chat_head);
        if (TextUtils.isEmpty(imgPic)) {
            head.setTextAndColor(TextUtils.isEmpty(contactUser) ? "" : contactUser.substring(0, 1), Color.parseColor("#FF2195F2"));
        } else {
            Picasso.with(SmartApplication.application).load(CommonUtils.getImg(imgPic)).into(head);
        }
        ((TextView) content.findViewById(R.id.popup_chat_name)).setText(contactUser);
        content.findViewById(R.id.call_iv).setOnClickListener(listener);
        content.findViewById(R.id.video_iv_1).setOnClickListener(listener);
        content.findViewById(R.id.cancle_iv).setOnClickListener(listener);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }
}
