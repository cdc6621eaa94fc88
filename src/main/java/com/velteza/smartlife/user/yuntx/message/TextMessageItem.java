/*
 * Shows a text message, or an audio or video call record as a one-line summary, inside a bubble
 * styled by direction. bindContent applies the bubble, finds the body view and fills it. It then
 * applies the saved font size, black or white text and the click and long-click listeners. A click
 * on a call summary redials the contact in onContentClick. That method recognises a summary only
 * by the text prefixes bindContent writes, so the two must change together.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.VoipActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.netease.nim.uikit.NimUIKit;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.netease.nim.uikit.session.emoji.MoonUtil;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

/**
 * 普通文本消息展示界面
 * <p/>
 */
public class TextMessageItem extends MessageViewHolder {
    TextView bodyView;

    public TextMessageItem() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.nim_message_item_text;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindContent() {
        applyBubbleStyle();
        // The body view is found here, not in the empty initViews, so onContentClick needs a prior
        // bind.
        bodyView = (TextView) findChild(R.id.nim_message_item_text_body);
        if (message.getMsgType() == MsgTypeEnum.avchat) {
            // Clearing the movement method stops call summaries from handling link taps; plain
            // text gets LinkMovementMethod below.
            bodyView.setMovementMethod(null);
            String tempData = message.getAttachment().toJson(true);
            JSONObject jsonObject = JSON.parseObject(tempData);
            // A calltype of 1 is labelled voice and any other value video. Missed, Rejected and
            // Success each get their own text, and Success appends the duration formatted by
            // CommonUtils.secToTime.
            int callType = jsonObject.getJSONObject("data").getInteger("calltype");
            AVChatAttachment attachment = (AVChatAttachment)message.getAttachment();
            String content = "";
            switch (attachment.getState()){
                case Missed:
                    content = "[取消"+(callType==1?"语音通话]":"视频通话]");
                    break;
                case Rejected:
                    content = "[拒接"+(callType==1?"语音通话]":"视频通话]");
                    break;
                case Success:
                    content = (callType==1?"[语音通话":"[视频通话")+"已结束, 时长 "+ CommonUtils.secToTime(attachment.getDuration())+"]";
                    break;
                default:
                    content = (callType==1?"[语音通话":"[视频通话")+"已结束]";
            }

            bodyView.setText(content);
        } else {
            // Emoji codes in the newline-free content become bottom-aligned image spans.
            MoonUtil.identifyFaceExpression(NimUIKit.getContext(), bodyView, getContentText(), ImageSpan.ALIGN_BOTTOM);
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The size is read from key "size" in the "first" preferences, default 14, and setTextSize
        // applies it in sp.
        int size = SmartApplication.application.getSharedPreferences("first", Context.MODE_PRIVATE).getInt("size",14);
        bodyView.setTextSize(size);
        bodyView.setTextColor(isIncoming() ? Color.BLACK : Color.WHITE);
        bodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClick();
            }
        });
        bodyView.setOnLongClickListener(longClickListener);
    }

    protected String getContentText() {
        // Each CR and LF is removed, not replaced, so "a\r\nb" becomes "ab".
        return message.getContent().replaceAll("\r|\n", "");
    }

    /**
     * Acts only inside NewChatActivity and only when the text starts with one of the two
     * ended-call labels. It then starts VoipActivity to call the same contact with the matching
     * call type.
     */
    @Override
    protected void onContentClick() {
        super.onContentClick();

        if(((ViewGroup)bodyView.getParent()).getContext() instanceof NewChatActivity){
            NewChatActivity freindAw = (NewChatActivity)((ViewGroup)bodyView.getParent()).getContext();
            // Only the texts from the Success and default cases start with these prefixes, so a
            // click on a Missed or Rejected summary does nothing.
            if(bodyView.getText().toString().startsWith("[视频通话已结束")){
                Intent intent = new Intent(freindAw, VoipActivity.class);
                intent.putExtra("name",freindAw.contact_user);
                intent.putExtra("voip",freindAw.sessionId);
                intent.putExtra("ico",freindAw.imgPic);
                intent.putExtra("KEY_CALL_TYPE", AVChatType.VIDEO.getValue());
                intent.putExtra("source", 1);
                freindAw.startActivity(intent);
            }else if(bodyView.getText().toString().startsWith("[语音通话已结束")){
                Intent intent = new Intent(freindAw, VoipActivity.class);
                intent.putExtra("name",freindAw.contact_user);
                intent.putExtra("voip",freindAw.sessionId);
                intent.putExtra("ico",freindAw.imgPic);
                // Only the voice intent sets KEY_IN_CALLING to false; both intents pass source 1
                // and their call type value.
                intent.putExtra("KEY_IN_CALLING", false);
                intent.putExtra("KEY_CALL_TYPE", AVChatType.AUDIO.getValue());
                intent.putExtra("source", 1);
                freindAw.startActivity(intent);
            }
        }
    }

    @Override
    protected int getLeftBubbleRes() {
        return 0;
    }

    @Override
    protected int getRightBubbleRes() {
        return 0;
    }

    /**
     * Both directions use the same padding (15, 8, 10, 8 dp); only the background drawable
     * differs.
     */
    private void applyBubbleStyle(){
        TextView bodyView = (TextView) findChild(R.id.nim_message_item_text_body);
        if(isIncoming()){
            bodyView.setBackgroundResource(R.drawable.qipao_white);
            bodyView.setPadding(ScreenUtil.dip2px(15),ScreenUtil.dip2px(8),
                    ScreenUtil.dip2px(10),ScreenUtil.dip2px(8));
        }else{
            bodyView.setBackgroundResource(R.drawable.qipao_bai_huang);
            bodyView.setPadding(ScreenUtil.dip2px(15),ScreenUtil.dip2px(8),
                    ScreenUtil.dip2px(10),ScreenUtil.dip2px(8));
        }
    }
}
