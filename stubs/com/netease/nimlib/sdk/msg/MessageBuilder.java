// Stand-in for the NetEase NIM SDK's MessageBuilder (no registry serves the SDK): new outgoing messages
// (status sending, time now, a fresh uuid, from the signed-in account).
package com.netease.nimlib.sdk.msg;

import android.graphics.BitmapFactory;

import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

public class MessageBuilder {

    private static IMMessage create(String sessionId, SessionTypeEnum type, MsgTypeEnum msgType) {
        IMMessage m = new IMMessage(sessionId, type, msgType);
        m.setFromAccount(SdkClient.getDefault().getAccount());
        return m;
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum type, String text) {
        IMMessage m = create(sessionId, type, MsgTypeEnum.text);
        m.setContent(text);
        return m;
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum type, File file) {
        return createImageMessage(sessionId, type, file, null);
    }

    /**
     * The displayName argument is ignored in this stub, so the display name comes from the file's
     * own name through setPath, unlike the NIM SDK, which uses the given name.
     */
    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum type, File file, String displayName) {
        IMMessage m = create(sessionId, type, MsgTypeEnum.image);
        ImageAttachment a = new ImageAttachment();
        a.setPath(file.getPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        a.setSize(o.outWidth, o.outHeight);
        m.setAttachment(a);
        m.setContent("[图片]");
        return m;
    }

    public static IMMessage createAudioMessage(String sessionId, SessionTypeEnum type, File file, long duration) {
        IMMessage m = create(sessionId, type, MsgTypeEnum.audio);
        AudioAttachment a = new AudioAttachment();
        a.setPath(file.getPath());
        a.setDuration(duration);
        m.setAttachment(a);
        m.setContent("[语音]");
        return m;
    }

    public static IMMessage createLocationMessage(String sessionId, SessionTypeEnum type, double lat, double lng, String address) {
        IMMessage m = create(sessionId, type, MsgTypeEnum.location);
        m.setAttachment(new LocationAttachment(lat, lng, address));
        m.setContent("[位置]");
        return m;
    }

    /** A tip: the app keeps its text in fromAccount. */
    public static IMMessage createTipMessage(String sessionId, SessionTypeEnum type) {
        return create(sessionId, type, MsgTypeEnum.tip);
    }

    public static IMMessage createCustomMessage(String sessionId, SessionTypeEnum type, MsgAttachment attachment) {
        IMMessage m = create(sessionId, type, MsgTypeEnum.custom);
        m.setAttachment(attachment);
        return m;
    }

    /** An anchor for queryMessageListEx: a session and a time, stored nowhere. */
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum type, long time) {
        IMMessage m = new IMMessage(sessionId, type, MsgTypeEnum.undef);
        m.setUuid("");
        m.setTime(time);
        return m;
    }
}
