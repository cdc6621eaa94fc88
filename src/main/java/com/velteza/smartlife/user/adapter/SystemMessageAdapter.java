/*
 * Binds system messages into rows that show a formatted time, text built by CommonUtils.getSys,
 * and an agree button. Each message's systemMsg is a JSON string parsed at bind time. Account ids
 * taken from it are stored as the content view's tag. The overrides named a and b forward to
 * createHolder, bindSystemMsg and bindJson, and the row layout is item_systemmessage.
 */
package com.velteza.smartlife.user.adapter;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.bean.SystemMsg;
import com.velteza.smartlife.user.ui.SystemMessageActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.MultiStyleTextView;

import java.util.List;

public class SystemMessageAdapter extends com.marshalchen.ultimaterecyclerview.a.a {
    @Override
    protected void a(com.marshalchen.ultimaterecyclerview.b holder, JSONObject json, int position) {
        bindJson((SystemMessageViewHolder) holder, json, position);
    }

    /**
     * Each data item is cast to SystemMsg, and the holder to SystemMessageViewHolder.
     */
    @Override
    protected void a(com.marshalchen.ultimaterecyclerview.b holder, Object data, int position) {
        bindSystemMsg((SystemMessageViewHolder) holder, (SystemMsg) data, position);
    }

    protected void bindJson(SystemMessageViewHolder holder, JSONObject json, int position) {
    }

    @Override
    protected com.marshalchen.ultimaterecyclerview.b b(View view) {
        return createHolder(view);
    }


    public class SystemMessageViewHolder extends com.marshalchen.ultimaterecyclerview.b {
        RelativeLayout container;
        TextView agreeButton;
        TextView timeView;
        MultiStyleTextView contentView;

        public SystemMessageViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.main_content);
            agreeButton = (TextView) itemView.findViewById(R.id.agree);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            contentView = (MultiStyleTextView) itemView.findViewById(R.id.tv_content);
        }
    }

    public SystemMessageAdapter(List list) {
        super(list);
    }

    @Override
    protected int a() {
        return R.layout.item_systemmessage;
    }

    /**
     * A subclass may return another holder here, but it must extend SystemMessageViewHolder
     * because of the casts above.
     */
    protected SystemMessageViewHolder createHolder(View view) {
        return new SystemMessageViewHolder(view);
    }

    protected void bindSystemMsg(SystemMessageViewHolder holder, SystemMsg data, int position) {
        holder.timeView.setText(CommonUtils.getFormatTime(data.time));
        holder.contentView.setText(CommonUtils.getSys(data.systemMsg,false));
        // systemMsg must parse as a JSON object; it is parsed again below to pick the agree
        // button's state.
        JSONObject json = JSON.parseObject(data.systemMsg);
        // The tag is chosen in this order: the accid of agreedToParty if present; no tag for type
        // "107"; otherwise the initiator's accid, except in the type "2" case below.
        if (json.containsKey("agreedToParty")) {
            holder.contentView.setTag(json.getJSONObject("agreedToParty").getString("accid"));
        } else if (!TextUtils.equals("107", json.getString("type"))) {
            // For type "2" where the initiator is not the family owner and both ids are non-empty,
            // the tag joins them; accid "a1", nickName "b" and ownerAccid "c1" give "a1_b,c1".
            if (TextUtils.equals("2", json.getString("type"))
                    && !TextUtils.equals(json.getJSONObject("initiator").getString("accid"), json.getJSONObject("familyInfo").getString("ownerAccid"))) {
                if(!TextUtils.isEmpty(json.getJSONObject("initiator").getString("accid"))
                        &&!TextUtils.isEmpty(json.getJSONObject("familyInfo").getString("ownerAccid"))){
                    holder.contentView.setTag(json.getJSONObject("initiator").getString("accid")+"_"+json.getJSONObject("initiator").getString("nickName")+","
                            +json.getJSONObject("familyInfo").getString("ownerAccid"));
                }else{
                    // If either id is empty, only the initiator's accid is used.
                    holder.contentView.setTag(json.getJSONObject("initiator").getString("accid"));
                }
            } else {
                holder.contentView.setTag(json.getJSONObject("initiator").getString("accid"));
            }
        }
        // The agree button is shown only for type "5".
        if (TextUtils.equals(JSON.parseObject(data.systemMsg).getString("type"), "5")) {
            holder.agreeButton.setVisibility(View.VISIBLE);
        } else {
            holder.agreeButton.setVisibility(View.GONE);
        }
        // The host context must be a SystemMessageActivity, whose listener handles the agree
        // button.
        holder.agreeButton.setOnClickListener(((SystemMessageActivity) (holder.container.getContext())).onClickListener);
        // LinkMovementMethod lets clickable spans in the content text respond to taps.
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
