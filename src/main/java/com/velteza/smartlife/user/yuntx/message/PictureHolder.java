/*
 * Picture message row built on MediaThumbItem. Taps go to a hosting NewChatActivity or
 * EstateActivity; other hosts ignore them.
 */
package com.velteza.smartlife.user.yuntx.message;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

public class PictureHolder extends MediaThumbItem{

	@Override
	protected int getLayoutRes() {
		return R.layout.nim_message_item_picture;
	}

	@Override
	protected void onContentClick() {
		if(context instanceof NewChatActivity){
			((NewChatActivity)context).onPictureClick(message);
		}else if(context instanceof EstateActivity){
			((EstateActivity)context).onPictureClick(message);
		}
	}

	@Override
	protected String extractThumbnail(String path) {
		// The given path is used as the thumbnail unchanged.
		return path;
	}

}
