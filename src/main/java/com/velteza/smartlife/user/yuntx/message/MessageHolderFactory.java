/*
 * Picks the holder class that renders a chat message. Tip, notification, text, audio/video-call
 * and custom messages are routed by message type alone. Every other type is resolved through a
 * registry keyed by attachment class, which the static block seeds with four media entries. The
 * lookup climbs the attachment's type hierarchy, so a subclass of a registered attachment reuses
 * its ancestor's holder; anything unmatched falls back to UnknownItem.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.velteza.smartlife.user.customMsg.Recommend;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;

public class MessageHolderFactory {
    /**
     * Maps an exact attachment class to a holder class. Registering the same attachment class
     * again replaces the earlier holder.
     */
    private static HashMap<Class<? extends MsgAttachment>, Class<? extends MessageViewHolder>> holderTypes = new HashMap<>();

    static {
        register(ImageAttachment.class, PictureHolder.class);
        register(AudioAttachment.class, AudioHolder.class);
        register(VideoAttachment.class, VideoItem.class);
        register(LocationAttachment.class, LocationHolder.class);
    }

    public static void register(Class<? extends MsgAttachment> attach, Class<? extends MessageViewHolder> viewHolder) {
        holderTypes.put(attach, viewHolder);
    }


    public static Class<? extends MessageViewHolder> getViewHolderByType(IMMessage message) {

    	Class<? extends MessageViewHolder> viewHolderClass = null;

    	if (message.getMsgType() == MsgTypeEnum.tip || message.getMsgType() == MsgTypeEnum.notification) {
    	    return NotificationItem.class;    // 特殊对待tip和notice
        } else if (message.getMsgType() == MsgTypeEnum.text ||
                message.getMsgType() == MsgTypeEnum.avchat) {
    		return TextMessageItem.class;
    	} else if (message.getMsgType() == MsgTypeEnum.custom) {
    		// Custom messages never reach the registry. A Recommend attachment, or any attachment
    		// whose JSON has type "300", gets RecommendHolder; everything else gets
    		// RecommendContactHolder, including a null attachment.
    		if(message.getAttachment() instanceof Recommend){
    			return RecommendHolder.class;
    		}else if (message.getAttachment() != null && TextUtils.equals(JSON.parseObject(message.getAttachment().toJson(true)).getString("type"),"300")){
    		    return RecommendHolder.class;
            }else {
    			return RecommendContactHolder.class;
    		}
    	} else {
            if (message.getAttachment() != null) {
                Class<? extends MsgAttachment> cls = message.getAttachment().getClass();

                // Each pass climbs one level via getSuperClass until a registered class is found
                // or the chain ends in null. For example, a subclass of ImageAttachment misses on
                // its own class, then hits ImageAttachment and yields PictureHolder.
                while (viewHolderClass == null && cls != null) {
                    viewHolderClass = holderTypes.get(cls);
                    if (viewHolderClass == null) {
                        cls = getSuperClass(cls);
                    }
                }
            }

			// Covers a null attachment and attachment types with no registered ancestor.
			if (viewHolderClass == null) {
                viewHolderClass = UnknownItem.class;
            }
            return viewHolderClass;
        }
  	}

    /**
     * Registered holders plus the 5 holder classes returned without registration.
     */
    public static int getViewTypeCount() {
        return holderTypes.size() + 5;  // 特殊对待tip和notice
    }

    /**
     * Prefers the direct superclass when it is still a MsgAttachment; otherwise it returns the
     * first directly declared interface that extends MsgAttachment. It returns null when neither
     * exists, and that null ends the lookup loop. Interfaces declared on superclasses are not
     * checked here.
     */
    public static Class<? extends MsgAttachment> getSuperClass(Class<? extends MsgAttachment> msgAttachmentClass) {
        Class superClass = msgAttachmentClass.getSuperclass();
        if (superClass != null && MsgAttachment.class.isAssignableFrom(superClass)) {
            return superClass;
        }

        Class<?>[] interfaces = msgAttachmentClass.getInterfaces();
        for (Class cls : interfaces) {
            if (MsgAttachment.class.isAssignableFrom(cls)) {
                return cls;
            }
        }

        return null;
    }
}
