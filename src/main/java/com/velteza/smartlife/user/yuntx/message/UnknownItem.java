/*
 * Item for messages shown as unknown: it inflates the unknown-message layout and only chooses a
 * left or right selector background depending on whether the message is incoming.
 */
package com.velteza.smartlife.user.yuntx.message;

import com.velteza.smartlife.user.R;

/**
 * 未知消息展示界面
 * <p/>
 */
public class UnknownItem extends MessageViewHolder {

    public UnknownItem() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.nim_message_item_unknown;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void bindContent() {
        if (isIncoming()) {
                setBackgroundResource(R.drawable.nim_message_item_left_selector);
        } else {
                setBackgroundResource(R.drawable.nim_message_item_right_selector);
        }

    }
}
