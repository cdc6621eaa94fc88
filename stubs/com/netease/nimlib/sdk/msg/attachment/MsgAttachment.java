// Stand-in for the NetEase NIM SDK's MsgAttachment (no registry serves the SDK).
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
    String toJson(boolean send);
}
