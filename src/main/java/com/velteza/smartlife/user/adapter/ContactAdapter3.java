/*
 * Shows contacts grouped under sticky letter headers. Rows are ContactBean items handed to the
 * HeaderListAdapter base through addAll. Each row shows an avatar (a loaded image or the first
 * letter of the nickname), an icon for pad members and the nickname. getHeaderId and
 * onBindHeaderViewHolder both use the first character of sortLetters, so items that start with the
 * same character share a header id. A row's click listener is taken from whichever Activity or
 * fragment hosts the list.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.ui.ContactSettingActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.widget.IndexAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ContactAdapter3 extends HeaderListAdapter<ContactBean, ContactAdapter3.ContactViewHolder> implements StickyHeader<RecyclerView.ViewHolder>, IndexAdapter {

    private List<ContactBean> contacts;

    public ContactAdapter3(List<ContactBean> mLists) {
        contacts = mLists;
        addAll(mLists);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expandchild2, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        ContactBean bean= getItem(position);
        // Stores the bound position in the bean, so a click handler that reads the bean from the
        // tag also knows the row index.
        bean.position=position;
        // With no headImage, the avatar shows the first letter of the nickname, or empty text when
        // there is no nickname, on a fixed colour.
        if (TextUtils.isEmpty(bean.headImage)) {
            if (TextUtils.isEmpty(bean.nickName)) {
                holder.avatarView.setTextAndColor("", Color.parseColor("#FF2195F2"));
            } else {
                holder.avatarView.setTextAndColor(CommonUtils.subString(bean.nickName, 0, 1), Color.parseColor("#FF2195F2"));
            }
        } else {
            Picasso.with(SmartApplication.application)
                    .load(bean.headImage)
                    .error(R.mipmap.ic_placepersonimg)
                    .placeholder(R.mipmap.ic_placepersonimg)
                    .into(holder.avatarView);
        }

        // Clearing the drawable on other types keeps a recycled holder from keeping the pad icon.
        if ("pad".equals(bean.memberType)) {
            holder.imageView.setImageResource(R.drawable.ispad);
        } else {
            holder.imageView.setImageDrawable(null);
        }
        holder.nameText.setText(bean.nickName);
        holder.contentLayout.setTag(bean);

        // The host decides the listener. In HomeActivity, the Activity's own listener is used
        // while selectContactFragment is visible, and contactFragment's otherwise. Any other host
        // is cast to ContactSettingActivity, so only these two Activities can host this adapter.
        if (holder.contentLayout.getContext() instanceof HomeActivity) {
            HomeActivity activity = (HomeActivity) holder.contentLayout.getContext();
            if (activity.selectContactFragment != null && activity.selectContactFragment.isVisible()) {
                holder.contentLayout.setOnClickListener(((HomeActivity) holder.contentLayout.getContext()).onClickListener);
            } else {
                holder.contentLayout.setOnClickListener(((HomeActivity) holder.contentLayout.getContext()).contactFragment.onClickListener);
            }
        } else {
            holder.contentLayout.setOnClickListener(((ContactSettingActivity) holder.contentLayout.getContext()).onClickListener);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Returns the character's code as the id; "Anna" gives 65. sortLetters must be non-empty.
        return getItem(position).sortLetters.charAt(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_header, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the inflated
        // header view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView.findViewById(R.id.text);
        // Shows the same character that getHeaderId used as the id.
        String showValue = String.valueOf(getItem(position).sortLetters.charAt(0));
        textView.setText(showValue);
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        RelativeLayout contentLayout;
        TextView nameText;
        AvatarImageView avatarView;

        ContactViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_one);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.content);
            nameText = (TextView) itemView.findViewById(R.id.contactname_tv);
            avatarView= (AvatarImageView) itemView.findViewById(R.id.aiv_messageHead);
        }
    }
}
