/*
 * Shows a tip for an incoming message over a chat screen and hides it again after five seconds.
 * The tip view is inflated into the root's frame container on the first show(). Its avatar is
 * loaded from the hosting activity's map. Tapping the tip scrolls the message list to the bottom
 * and hides it. The delayed hide runs through the supplied handler.
 */
package com.velteza.smartlife.user.yuntx.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.RoundImageView;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.netease.nim.uikit.common.ui.listview.ListViewUtil;
import com.netease.nim.uikit.common.ui.listview.MessageListView;
import com.netease.nim.uikit.session.emoji.MoonUtil;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.squareup.picasso.Picasso;

public class NewMessageTip {

    private Context context;
    private View rootView;
    private View tipLayout;
    private TextView tipTextView;
    private RoundImageView tipHeadImageView;
    private Handler uiHandler;
    private MessageListView messageListView;

    /**
     * show() posts this with a delay; a later show() or onBackPressed() removes it again.
     */
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            tipLayout.setVisibility(View.GONE);
        }
    };

    public NewMessageTip(Context context, View rootView, MessageListView messageListView, Handler uiHandler) {
        this.context = context;
        this.rootView = rootView;
        this.messageListView = messageListView;
        this.uiHandler = uiHandler;
    }

    public void show(IMMessage message) {
        // The view is built only once, so the avatar is loaded once and later messages keep it.
        if (tipLayout == null) {
            initTipView();
        }

        // The tip text comes from CommonUtils.getMsgType(message), with face expressions drawn by
        // MoonUtil.
        MoonUtil.identifyFaceExpression(this.context, tipTextView, CommonUtils.getMsgType(message), 0);
        tipLayout.setVisibility(View.VISIBLE);

        // auto hide after 5s
        uiHandler.removeCallbacks(hideTask);
        // Removing the old task first restarts the timer, so a burst of messages keeps the tip up
        // until five seconds after the last one.
        uiHandler.postDelayed(hideTask, 5 * 1000);
    }

    public void onBackPressed() {
        // This only stops the pending hide; a visible tip stays visible.
        cancelAutoHide();
    }

    private void initTipView() {
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.frame);
        // The layout is attached to the container, so the tip views are looked up from the
        // container afterwards.
        View.inflate(context, R.layout.layout_new_message, container);
        tipLayout = container.findViewById(R.id.new_message_tip_layout);

        tipHeadImageView = (RoundImageView) container.findViewById(R.id.new_message_tip_head_image_view);
        // The context has to be a NewChatActivity or an EstateActivity; any other type fails the
        // cast. The avatar key is the session id in the first case and the recent contact's accid
        // in the second.
        if (context instanceof NewChatActivity) {
            Picasso.with(SmartApplication.application).load(((NewChatActivity) context).arrayMap.get(((NewChatActivity) context).sessionId)).into(tipHeadImageView);
        } else {
            Picasso.with(SmartApplication.application).load(((EstateActivity) context).arrayMap.get(((EstateActivity) context).recentBean.accid)).into(tipHeadImageView);
        }
        container.removeView(container.findViewById(R.id.new_message_tip_head_image_view));
        // on click
        tipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListViewUtil.scrollToBottom(messageListView);
                tipLayout.setVisibility(View.GONE);
            }
        });

        tipTextView = (TextView) tipLayout.findViewById(R.id.new_message_tip_text_view);
    }

    private void cancelAutoHide() {
        if (hideTask != null) {
            uiHandler.removeCallbacks(hideTask);
        }
    }
}
