/*
 * Renders friend-list entries, each a JSON object, into rows of the item_contact layout. The three
 * overridden one-letter hooks only cast and forward to createHolder and bindHolder, so all binding
 * work happens in bindHolder. Click and long-click handlers come from the hosting
 * AddFriendActivity, reached through the avatar's parent view context. The row's JSON object is
 * attached as a view tag so those handlers can read the entry. The state field selects one of
 * three row layouts: pending validation, already added, or an incoming request awaiting agreement.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

public class ContactAdapter extends com.marshalchen.ultimaterecyclerview.a.a {
	@Override
	protected void a(com.marshalchen.ultimaterecyclerview.b holder, JSONObject data, int position) {
		this.bindHolder((ContactViewHolder) holder, data, position);
	}

	@Override
	protected void a(com.marshalchen.ultimaterecyclerview.b holder, Object data, int position) {
		this.bindHolder((ContactViewHolder) holder, (JSONObject) data, position);
	}

	@Override
	protected com.marshalchen.ultimaterecyclerview.b b(View view) {
		return this.createHolder(view);
	}

	/**
	 * Looks up the row's views once per inflated row, so binding reuses them without searching the
	 * hierarchy again.
	 */
	public class ContactViewHolder extends com.marshalchen.ultimaterecyclerview.b {
		ImageView icon;
		RelativeLayout mainContent;
		AvatarImageView avatar;
		TextView nameText;
		TextView contentText;
		TextView addText;
		TextView agreeText;

		public ContactViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.image_one);
			mainContent = (RelativeLayout) view.findViewById(R.id.main_content);
			avatar = (AvatarImageView) view.findViewById(R.id.aiv_messageHead);
			nameText = (TextView) view.findViewById(R.id.ncontactname_tv);
			contentText = (TextView) view.findViewById(R.id.contactcontent_tv);
			addText = (TextView) view.findViewById(R.id.add_text);
			agreeText = (TextView) view.findViewById(R.id.agree_tv);
		}
	}

	public ContactAdapter(JSONArray data) {
		super(data);
	}

	@Override
	protected int a() {
		return R.layout.item_contact;
	}

	protected ContactViewHolder createHolder(View v) {
		return new ContactViewHolder(v);
	}

	protected void bindHolder(final ContactViewHolder holder, final JSONObject data, int position) {
		// Writes the adapter position into the item map itself, so anyone reading the tag sees the
		// position from the last bind. The caller's JSON object is modified in place.
		data.put("position", position);
		holder.mainContent.setTag(data);
		// The avatar's parent must be a RelativeLayout whose context is an AddFriendActivity; any
		// other host throws ClassCastException during binding.
		holder.mainContent.setOnLongClickListener(((AddFriendActivity) ((RelativeLayout) holder.avatar.getParent()).getContext()).onLongClickListener);
		// Avatar priority is the remote headImage first, then the first character of nickName on a
		// fixed blue, then an empty label on the same blue. For example, nickName Alice with no
		// headImage draws A.
		if (!TextUtils.isEmpty(data.getString("headImage"))) {
			Picasso.with(SmartApplication.application).load(data.getString("headImage")).placeholder(R.mipmap.ic_placepersonimg)
					.error(R.mipmap.ic_placepersonimg)
					.into(holder.avatar);
		} else if (!TextUtils.isEmpty(data.getString("nickName"))) {
			holder.avatar.setTextAndColor(CommonUtils.subString(data.getString("nickName"), 0, 1), Color.parseColor("#FF2195F2"));
		} else {
			holder.avatar.setTextAndColor("", Color.parseColor("#FF2195F2"));
		}
		holder.nameText.setText(data.getString("nickName"));
		// Pad members get the pad badge; otherwise the drawable is cleared because holders are
		// reused across rows.
		if (TextUtils.equals(data.getString("memberType"), "pad")) {
			holder.icon.setImageResource(R.drawable.ispad);
		} else {
			holder.icon.setImageDrawable(null);
		}
		if (TextUtils.equals(data.getString("state"), "waitingForValidation")) {
			holder.addText.setText("等待验证");
			holder.addText.setVisibility(View.VISIBLE);
			holder.agreeText.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText("申请加对方为好友");
		} else if (TextUtils.equals(data.getString("state"), "alreadyAdded")) {
			holder.agreeText.setVisibility(View.VISIBLE);
			holder.addText.setVisibility(View.GONE);
			// The permission-setting action appears only when UserPrefs stores the string "true"
			// under isOwner and the member is not a pad. Everyone else sees a static added label,
			// with the postScript or a default line underneath.
			if (TextUtils.equals("true", UserPrefs.getInstance().get("isOwner")) && !TextUtils.equals("pad", data.getString("memberType"))) {
				holder.agreeText.setText("设置权限");
				holder.agreeText.setTag(data);
				holder.agreeText.setOnClickListener(((AddFriendActivity) ((RelativeLayout) holder.avatar.getParent()).getContext()).onClickListener);
				holder.contentText.setVisibility(View.VISIBLE);
				holder.contentText.setText(TextUtils.isEmpty(data.getString("postScript")) ? "已添加" : data.getString("postScript"));
			} else {
				holder.addText.setVisibility(View.VISIBLE);
				holder.agreeText.setVisibility(View.GONE);
				holder.addText.setText("已添加");
				holder.contentText.setVisibility(View.VISIBLE);
				holder.contentText.setText(TextUtils.isEmpty(data.getString("postScript")) ? "已添加" : data.getString("postScript"));
			}
		} else if (TextUtils.equals(data.getString("state"), "agree")) {
			// Incoming request: the agree button carries the item as its tag, so the activity's
			// click listener can act on this entry. An empty postScript falls back to a default
			// request sentence.
			holder.agreeText.setText("同意");
			holder.addText.setVisibility(View.GONE);
			holder.agreeText.setVisibility(View.VISIBLE);
			holder.agreeText.setTag(data);
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(TextUtils.isEmpty(data.getString("postScript")) ? "请求添加为好友" : data.getString("postScript"));
			holder.agreeText.setOnClickListener(((AddFriendActivity) ((RelativeLayout) holder.avatar.getParent()).getContext()).onClickListener);
		}
	}

}
