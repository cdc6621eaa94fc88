/*
 * Binds a list of Permission records into rows of the item_applypermission layout. Each row shows
 * the applicant with home name, a formatted request time, the respondent, both avatars, a room
 * count and verification text. Two controls per row carry the Permission as their tag and share
 * the click listener of the hosting PermissionReminderActivity. That activity must be the context
 * of each row's main content view. An avatar uses the remote image when one is set, otherwise the
 * first character of the name.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.Permission;
import com.velteza.smartlife.user.ui.PermissionReminderActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PermissionApplyAdapter extends RecyclerView.Adapter<PermissionApplyAdapter.PermissionViewHolder> {
	
	/**
	 * Holds the caller's list by reference; getItemCount reads its current size, so changes to the
	 * list need a notify call to appear.
	 */
	private List<Permission> permissions;

	public PermissionApplyAdapter(List<Permission> datas) {
		this.permissions = datas;
	}

	@Override
	public PermissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PermissionViewHolder(View.inflate(parent.getContext(), R.layout.item_applypermission, null));
	}

	@Override
	public int getItemCount() {
		return permissions.size();
	}

	@Override
	public void onBindViewHolder(PermissionViewHolder holder, int position) {
		Permission permission = permissions.get(position);
		// Example: applicantName X with homeName Y shows as X(Y); a null field appears as the text
		// null through string concatenation.
		holder.ownerName.setText(permission.applicantName + "(" + permission.homeName + ")");
		holder.applyTime.setText(CommonUtils.getFormatTime(permission.time));
		holder.nameText.setText(permission.respondentName);
		holder.messageIcon.setTag(permission);
		holder.setPermissionText.setTag(permission);
		// The context cast requires rows hosted by PermissionReminderActivity; any other host
		// throws ClassCastException while binding.
		holder.setPermissionText.setOnClickListener(((PermissionReminderActivity) holder.mainContent.getContext()).onClickListener);
		holder.messageIcon.setOnClickListener(((PermissionReminderActivity) holder.mainContent.getContext()).onClickListener);
		// Applicant avatar: the first character of the name is drawn on a fixed blue when there is
		// no picture. A picture is resolved through CommonUtils.getImg and decoded as RGB_565 to
		// halve bitmap memory.
		if (TextUtils.isEmpty(permission.applicantImgPic)) {
			if (!TextUtils.isEmpty(permission.applicantName)) {
				holder.ownerAvatar.setTextAndColor(CommonUtils.subString(permission.applicantName, 0, 1), Color.parseColor("#FF2195F2"));
			}
		} else {
			Picasso.with(SmartApplication.application).load(CommonUtils.getImg(permission.applicantImgPic))
				.config(Bitmap.Config.RGB_565)
					.placeholder(R.mipmap.ic_placepersonimg)
					.error(R.mipmap.ic_placepersonimg)
					.into(holder.ownerAvatar);
		}
		// Same rule for the respondent avatar, using respondentImgPic and respondentName.
		if (TextUtils.isEmpty(permission.respondentImgPic)) {
			if (!TextUtils.isEmpty(permission.respondentName)) {
				holder.applyAvatar.setTextAndColor(CommonUtils.subString(permission.respondentName, 0, 1), Color.parseColor("#FF2195F2"));
			}
		} else {
			Picasso.with(SmartApplication.application).load(CommonUtils.getImg(permission.respondentImgPic))
					.config(Bitmap.Config.RGB_565)
					.placeholder(R.mipmap.ic_placepersonimg)
					.error(R.mipmap.ic_placepersonimg)
					.into(holder.applyAvatar);
		}
		// roomNumber is inserted into a fixed sentence; for example, 3 gives TA已居住在3个房间内.
		holder.roomText.setText("TA已居住在" + permission.roomNumber + "个房间内");
		holder.verifyText.setText(permission.verificationInformation);
	}

	public class PermissionViewHolder extends RecyclerView.ViewHolder {
		TextView roomText;
		TextView verifyText;
		RelativeLayout mainContent;
		AvatarImageView ownerAvatar;
		AvatarImageView applyAvatar;
		TextView ownerName;
		TextView applyTime;
		TextView nameText;
		TextView setPermissionText;
		ImageView messageIcon;

		public PermissionViewHolder(View itemView) {
			super(itemView);
			roomText = (TextView) itemView.findViewById(R.id.text_value);
			verifyText = (TextView) itemView.findViewById(R.id.tv_applyOpenPermission);
			mainContent = (RelativeLayout) itemView.findViewById(R.id.main_content);
			ownerAvatar = (AvatarImageView) itemView.findViewById(R.id.aiv_ownerHead);
			applyAvatar = (AvatarImageView) itemView.findViewById(R.id.aiv_applyHead);
			ownerName = (TextView) itemView.findViewById(R.id.tv_ownerName);
			applyTime = (TextView) itemView.findViewById(R.id.tv_applyTime);
			nameText = (TextView) itemView.findViewById(R.id.text_name);
			setPermissionText = (TextView) itemView.findViewById(R.id.tv_setPermission);
			messageIcon = (ImageView) itemView.findViewById(R.id.iv_messgeTo);
		}
	}
}
