/*
 * Wraps a single IM SDK message object in a public field.
 */
package com.velteza.smartlife.user.bean;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public class RecommendMessage {
	public IMMessage imMessage;

}
