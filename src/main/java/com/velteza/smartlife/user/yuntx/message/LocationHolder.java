/*
 * Renders a location message row: the address text sits under a bundled map drawable sized from
 * half the screen width. Tapping the row opens MapActivity at the message's coordinates. It runs
 * after the base holder's shared layout steps, since bindContent is the last step of refresh.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.MapActivity;
import com.netease.nim.uikit.common.ui.imageview.MsgThumbImageView;
import com.netease.nim.uikit.common.util.media.ImageUtil;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;

import java.util.HashMap;

public class LocationHolder extends MessageViewHolder {
	public MsgThumbImageView mapView;
	public TextView addressText;

	@Override
	protected int getLayoutRes() {
		return R.layout.nim_message_item_location;
	}

	@Override
	protected void initViews() {
		mapView = (MsgThumbImageView) view.findViewById(R.id.message_item_location_image);
		addressText = (TextView) view.findViewById(R.id.message_item_location_address);
	}

	@Override
	protected void bindContent() {
		// Replaces the bubble background that the base class set earlier in refresh with a
		// selector that depends on direction; incoming rows get the left one.
		if (isIncoming()){
			setBackgroundResource(R.drawable.nim_message_item_left_selector);
		}else {
			setBackgroundResource(R.drawable.nim_message_item_right_selector);
		}
		LocationAttachment locationAttachment = (LocationAttachment) message.getAttachment();
		addressText.setText(locationAttachment.getAddress());
		// ImageUtil derives the bounds from the default edge and the drawable. The address bar
		// shares the map's width and takes 38% of its height; for example, a height of 540 gives
		// (int) 205.2 = 205 px.
		final int[] bounds = ImageUtil.getBoundWithLength(getLocationDefEdge(), R.drawable.nim_location_bk, true);
		int width = bounds[0];
		int height = bounds[1];
		setViewSize(width, height, mapView);
		setViewSize(width, (int) (height * 0.38), addressText);
		mapView.loadAsResource(R.drawable.nim_location_bk, 0, 0, R.drawable.nim_message_item_round_bg);

	}


	@Override
	protected void onContentClick() {
		Intent intent = new Intent();
		intent.setClass(context, MapActivity.class);
		LocationAttachment location = (LocationAttachment) message.getAttachment();
		// The receive flag and the attachment's latitude and longitude are passed as extras for
		// MapActivity.
		intent.putExtra("receive", true);
		intent.putExtra("latitude", location.getLatitude());
		intent.putExtra("longitude", location.getLongitude());
		// Zoom is read from the message's remote extension map. If the map is null, or the value
		// is missing or empty, no zoom extra is added.
		HashMap remote = (HashMap) message.getRemoteExtension();
		String zoom = remote == null ? null : (String) remote.get("zoom");
		if(!TextUtils.isEmpty(zoom)){
			intent.putExtra("zoom", zoom);
		}
		context.startActivity(intent);
	}


	/**
	 * Half the screen width in pixels, truncated; for example, a 1080 px wide screen gives 540.
	 */
	public static int getLocationDefEdge() {
		return (int) (0.5 * ScreenUtil.screenWidth);
	}
}
