package com.velteza.smartlife.user.customMsg;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

/**
 * Turns a custom message's attachment JSON back into a Recommend (type "300") or into an
 * attachment that keeps the JSON as it came.
 */
public class CustomAttachParser implements MsgAttachmentParser {

    @Override
    public MsgAttachment parse(String attach) {
        JSONObject json = null;
        try {
            json = JSON.parseObject(attach);
        } catch (Exception e) {
            // not JSON: kept as text below
        }
        if (json != null && TextUtils.equals(json.getString("type"), Recommend.TYPE)) {
            return new Recommend(json);
        }
        return new JsonAttachment(attach);
    }

    /** Any other custom attachment: its JSON text unchanged. */
    public static class JsonAttachment implements MsgAttachment {
        private final String json;

        public JsonAttachment(String json) {
            this.json = json;
        }

        @Override
        public String toJson(boolean send) {
            return json;
        }
    }
}
