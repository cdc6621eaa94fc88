/*
 * Renders a centered system notice in a chat. The label is set in steps, and each later step
 * overwrites the earlier one: first a clickable add-family-contact prompt for non-tourist users or
 * a plain greeting for tourists, then the greeting again when the chat was opened with msgType
 * "4", then a recall notice when the from-account field holds one of the two recall strings. A tap
 * on the link is passed to the host NewChatActivity's onClickListener.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.utils.ClickSpan;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

/**
 * 消息Item
 */

public class NotificationItem extends MessageViewHolder {

    private TextView labelView;

    public NotificationItem() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.nim_message_item_notification;
    }

    @Override
    protected void initViews() {
        labelView = (TextView) view.findViewById(R.id.message_item_notification_label);
    }

    @Override
    protected void bindContent() {
        // The parent context is cast to NewChatActivity, so this item must be shown in that
        // activity, whose intent is expected to carry a msgType extra.
        NewChatActivity friendsAw = (NewChatActivity) ((ViewGroup) labelView.getParent()).getContext();
        if (!UserPrefs.getInstance().get("tourist").equals("true")) {
            String test = "添加家庭联系人   立即添加";
            SpannableString ss = new SpannableString(test);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0099EE"));
            // The prompt has 14 characters (7 text, 3 spaces, 4 for the action), so the color
            // covers indices 10 to 14 and the click span from 8 also includes two spaces.
            ss.setSpan(span, 10, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(new ClickSpan() {
                @Override
                public void onClick(View widget) {
                    NewChatActivity ccc = (NewChatActivity) ((ViewGroup) labelView.getParent()).getContext();
                    ccc.onClickListener.onClick(widget);
                }
            }, 8, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            labelView.setText(ss);
        }else {
            labelView.setText("我们已成为好友，现在开始聊天吧~");
        }

        Intent intent = friendsAw.getIntent();
        if (intent.getStringExtra("msgType").equals("4")){
            labelView.setText("我们已成为好友，现在开始聊天吧~");
        }

        if(TextUtils.equals(message.getFromAccount(),"你撤回了一条消息")||TextUtils.equals(message.getFromAccount(),"对方撤回了一条消息")){
            labelView.setText(message.getFromAccount());
        }
        labelView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected boolean isCenterLayout() {
        return true;
    }
}
