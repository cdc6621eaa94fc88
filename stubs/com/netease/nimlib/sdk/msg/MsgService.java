// Stand-in for the NetEase NIM SDK's MsgService (no registry serves the SDK): sending through the stub
// server's relay and the local history of the signed-in account.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public interface MsgService {
    /** Chatting with everybody: no unread counts, no notices. */
    String MSG_CHATTING_ACCOUNT_ALL = "all";
    /** Chatting with nobody. */
    String MSG_CHATTING_ACCOUNT_NONE = null;

    /** Stores the message, relays it to its session's account, then success or fail via observeMsgStatus. */
    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    InvocationFuture<Void> sendCustomNotification(CustomNotification notification);

    /** Tells the peer that this side has read the session up to the message. */
    InvocationFuture<Void> sendMessageReceipt(String sessionId, IMMessage message);

    /** Stores without sending; notify also reports it to observeReceiveMessage. */
    InvocationFuture<Void> saveMessageToLocal(IMMessage message, boolean notify);

    /** Fetches the attachment's URL into a local file (path, and thumbPath for pictures). */
    InvocationFuture<Void> downloadAttachment(IMMessage message, boolean thumb);

    void registerCustomAttachmentParser(MsgAttachmentParser parser);

    void clearUnreadCount(String account, SessionTypeEnum sessionType);

    void setChattingAccount(String account, SessionTypeEnum sessionType);

    /**
     * The anchor's session history beside the anchor (older or newer by time, the anchor itself left
     * out), at most limit messages, in ascending time order if asc. Use
     * MessageBuilder.createEmptyMessage(sessionId, type, time) as anchor to start from a time.
     */
    InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc);

    /** The same query, answered at once. */
    List<IMMessage> queryMessageListExBlock(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc);
}
