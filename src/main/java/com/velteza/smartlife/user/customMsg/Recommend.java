package com.velteza.smartlife.user.customMsg;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * Custom message attachment recommending a contact card (type "300"); it carries its JSON.
 */
public class Recommend implements MsgAttachment {
    public static final String TYPE = "300";

    private final JSONObject data;

    public Recommend(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toJson(boolean send) {
        return data.toJSONString();
    }
}
