// Stand-in for the NetEase NIM SDK's MsgAttachmentParser (no registry serves the SDK): rebuilds custom attachments from the JSON their toJson(true) gave (what was sent).
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachmentParser extends Serializable {
    MsgAttachment parse(String attach);
}
