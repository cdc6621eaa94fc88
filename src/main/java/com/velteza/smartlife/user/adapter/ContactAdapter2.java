/*
 * Lays out a RecyclerView of family terminals and contacts, each contact row under an alphabetical
 * sticky header. With F entries in fmList and M in mLists, position 0 is a text header, 1..F are
 * families, F+1 is a "联系人" label and F+2..F+M+1 are contacts. With no families, position 0 is the
 * label and 1..M are contacts. getItemCount, getItemViewType, onBindViewHolder, getHeaderId and
 * onBindHeaderViewHolder all repeat this offset arithmetic, so a layout change must touch each
 * one. Click listeners come from the host activity, reached by casting the view's context.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Bitmap;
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
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.ui.ContactSettingActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.widget.IndexAdapter;
import com.velteza.smartlife.user.widget.IndexItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ContactAdapter2 extends RecyclerView.Adapter<ContactAdapter2.BaseHolder> implements StickyHeader<RecyclerView.ViewHolder>, IndexAdapter {
    /**
     * Both lists are kept by reference, not copied. After changing them the adapter must be
     * notified so counts and offsets update.
     */
    public List<ContactBean> mLists;
    public List<FamilyBean> fmList;

    public ContactAdapter2(List<ContactBean> mLists, List<FamilyBean> fmList) {
        this.mLists = mLists;
        this.fmList = fmList;
    }

    @Override
    public int getItemCount() {
        // The result is M+F+2 whenever fmList has entries (header plus label) and M+1 when it is
        // empty (label only). For example, F=2 and M=3 give 7.
        return fmList.size() == 0 ? mLists.size() + fmList.size() + 1 : mLists.size() == 0 ? mLists.size() + fmList.size() + 2 : mLists.size() + fmList.size() + 2;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseHolder holder;

        // Type 3 inflates a contact row and type 1 a family terminal row. Types 0, 2 and any other
        // value share the text layout.
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expandchild, parent, false);
            holder = new ContactItemHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.terminal_item, parent, false);
            holder = new TerminalHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.context_text, parent, false);
            holder = new TextHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.context_text, parent, false);
            holder = new TextHolder(view);
        }
        return holder;
    }

    @Override
    public IndexItem getItem(int position) {
        return mLists.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the leading header (only when families exist), 1 a family row at 1..F, 2 the
        // label and 3 a contact. With F=2: 0→0, 1 and 2→1, 3→2, 4 onward→3. With F=0: 0→2, 1
        // onward→3.
        if (position == 0 && fmList != null && fmList.size() > 0) {
            return 0;
        } else if (position >= 1 && position <= fmList.size()) {
            return 1;
        } else {
            if (position == 0 && fmList != null && fmList.size() == 0) {
                return 2;
            } else if (fmList != null && fmList.size() > 0 && position == (fmList.size() + 1)) {
                return 2;
            } else {
                return 3;
            }

        }
    }

    @Override
    public void onBindViewHolder(BaseHolder viewHolder, int position) {
        if (viewHolder instanceof ContactItemHolder) {
            final ContactItemHolder holder = (ContactItemHolder) viewHolder;
            ContactBean itemData;
            // With families, contacts start after the header, F family rows and the label;
            // otherwise they start after the single label. With F=2, position 4 maps to mLists
            // index 0; with F=0, position 1 does.
            if (fmList.size() > 0) {
                itemData = mLists.get(position - (fmList.size() + 2));
            } else {
                itemData = mLists.get(position - 1);
            }
            // Writes the adapter position back onto the bean, so it reflects the most recent bind
            // of that contact.
            itemData.position = position;
            holder.content.setVisibility(View.VISIBLE);
            // The avatar falls back from the image URL to the nickname's first character on fixed
            // blue, then to empty text. The empty text keeps a recycled row from showing the
            // previous initial.
            if (TextUtils.isEmpty(itemData.headImage)) {
                if (TextUtils.isEmpty(itemData.nickName)) {
                    holder.avatar.setTextAndColor("", Color.parseColor("#FF2195F2"));
                } else {
                    holder.avatar.setTextAndColor(CommonUtils.subString(itemData.nickName, 0, 1), Color.parseColor("#FF2195F2"));
                }
            } else {
                Picasso.with(SmartApplication.application)
                        .load(itemData.headImage)
                        .error(R.mipmap.ic_placepersonimg)
                        .placeholder(R.mipmap.ic_placepersonimg)
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.avatar);
            }

            holder.nameText.setText(itemData.nickName);
            holder.content.setTag(itemData);
            // Clicks go to contactFragment's listener unless a selectContactFragment exists and is
            // visible, in which case HomeActivity's own listener takes them. Any host other than
            // HomeActivity is cast to ContactSettingActivity, so a third kind of context throws
            // ClassCastException.
            if (holder.content.getContext() instanceof HomeActivity) {
                HomeActivity activity = (HomeActivity) holder.content.getContext();
                if (activity.selectContactFragment == null) {
                    holder.content.setOnClickListener(((HomeActivity) holder.content.getContext()).contactFragment.onClickListener);
                } else {
                    if (activity.selectContactFragment != null && activity.selectContactFragment.isVisible()) {
                        holder.content.setOnClickListener(((HomeActivity) holder.content.getContext()).onClickListener);
                    } else {
                        holder.content.setOnClickListener(((HomeActivity) holder.content.getContext()).contactFragment.onClickListener);
                    }
                }

            } else {
                holder.content.setOnClickListener(((ContactSettingActivity) holder.content.getContext()).onClickListener);
            }

            // The divider above a contact shows only when it carries a showLetter.
            if (!TextUtils.isEmpty(itemData.showLetter)) {
                holder.firstDivider.setVisibility(View.VISIBLE);
            } else {
                holder.firstDivider.setVisibility(View.GONE);
            }
            // Clearing the image in the else branch keeps a recycled row from showing the pad
            // badge.
            if (TextUtils.equals(itemData.memberType,"pad")){
                holder.imageOne.setImageResource(R.drawable.ispad);
            }else {
                holder.imageOne.setImageDrawable(null);
            }
        } else if (viewHolder instanceof TerminalHolder) {

            final TerminalHolder holder = (TerminalHolder) viewHolder;
            // Family rows sit at positions 1..F, hence the offset of 1.
            FamilyBean familyBean = fmList.get(position - 1);
            // isFree rows are dimmed with grey text and 60% avatar opacity. The else branch
            // restores full color, since a recycled row may have been dimmed.
            if (familyBean.isFree) {
                holder.nameText.setTextColor(Color.GRAY);
                holder.detailText.setTextColor(Color.GRAY);
                holder.avatar.setAlpha(0.6f);
            } else {
                holder.nameText.setTextColor(Color.BLACK);
                holder.detailText.setTextColor(Color.BLACK);
                holder.avatar.setAlpha(1f);
            }
            if (!TextUtils.isEmpty(familyBean.headImage)) {
                Picasso.with(SmartApplication.application)
                        .load(CommonUtils.getImg(familyBean.headImage))
                        .placeholder(R.mipmap.ic_placepersonimg)
                        .error(R.mipmap.ic_placepersonimg)
                        .into(holder.avatar);
            } else {
                holder.avatar.setTextAndColor(CommonUtils.subString(familyBean.nickName, 0, 1), Color.parseColor("#FF2195F2"));
            }
            holder.imageOne.setImageResource(R.drawable.ispad);
            holder.nameText.setText(TextUtils.isEmpty(familyBean.nickName) ? "" : familyBean.nickName);
            // Joins community name and house number as "name · house" when both exist, else shows
            // whichever one exists, else an empty string. For example, "Park" with no house number
            // shows "Park". communityVo must be non-null here. Free rows show a fixed notice
            // instead.
            if (!familyBean.isFree) {
                holder.detailText.setText(TextUtils.isEmpty(familyBean.houseNo) || TextUtils.isEmpty(familyBean.communityVo.name) ? (TextUtils.isEmpty(familyBean.communityVo.name) ? (TextUtils.isEmpty(familyBean.houseNo) ? "" : familyBean.houseNo) : familyBean.communityVo.name) : (familyBean.communityVo.name + " · " + familyBean.houseNo));
            } else {
                holder.detailText.setText("暂未绑定房间");
            }
            // Position 1, or any family whose nickname equals the first family's, gets no divider
            // above it.
            if (TextUtils.equals(familyBean.nickName, fmList.get(0).nickName) || position == 1) {
                holder.firstDivider.setVisibility(View.GONE);
            } else {
                holder.firstDivider.setVisibility(View.VISIBLE);
            }
            holder.root.setTag(familyBean);
            // Family rows require HomeActivity as the context; another host fails the cast.
            holder.root.setOnClickListener(((HomeActivity) holder.root.getContext()).onClickListener);
        } else if (viewHolder instanceof TextHolder) {
            TextHolder holder = (TextHolder) viewHolder;
            // Only the label row gets text here; the leading header at position 0 keeps its layout
            // text. The label that follows the families also has its bottom margin cleared.
            if (position == 0 && fmList.size() == 0) {
                holder.textView.setText("联系人");
            } else if (fmList != null && fmList.size() > 0 && position == (fmList.size() + 1)) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.textView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                holder.textView.setLayoutParams(layoutParams);
                (holder).textView.setText("联系人");
            }
        }

    }

    class ContactItemHolder extends BaseHolder {
        AvatarImageView avatar;
        TextView nameText;
        RelativeLayout content;
        View firstDivider;
        ImageView imageOne;

        ContactItemHolder(View itemView) {
            super(itemView);
            imageOne = itemView.findViewById(R.id.image_one);
            firstDivider = itemView.findViewById(R.id.first_divider);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            nameText = (TextView) itemView.findViewById(R.id.contactname_tv);
            avatar = (AvatarImageView) itemView.findViewById(R.id.aiv_messageHead);
        }
    }

    class TerminalHolder extends BaseHolder {
        AvatarImageView avatar;
        TextView nameText;
        TextView detailText;
        View firstDivider;
        ImageView imageOne;
        RelativeLayout root;

        public TerminalHolder(View itemView) {
            super(itemView);
            imageOne = itemView.findViewById(R.id.image_one);
            avatar = itemView.findViewById(R.id.aiv_messageHead);
            nameText = itemView.findViewById(R.id.terminal_name);
            detailText = itemView.findViewById(R.id.community_detail);
            firstDivider = itemView.findViewById(R.id.first_divider);
            root = itemView.findViewById(R.id.terminal_root);
        }
    }

    class TextHolder extends BaseHolder {
        TextView textView;

        public TextHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text1);
        }
    }

    /**
     * Returns 1 for every row before the contacts, so the header, families and label share one
     * sticky group. A contact row returns the character code of its first sortLetters character,
     * so contacts group by letter: one sorted under "B" gets 66. sortLetters must be non-empty.
     */
    @Override
    public long getHeaderId(int position) {

        if (fmList.size() > 0) {
            long data = 1;
            if (position >= fmList.size() + 2) {
                data = mLists.get(position - (fmList.size() + 2)).sortLetters.charAt(0);
            }
            return data;
        } else {
            long data = 1;
            // With no families, contacts occupy 1..M, exactly the range this test accepts.
            if (position >= fmList.size() + 1 && position <= mLists.size()) {
                data = mLists.get(position - 1).sortLetters.charAt(0);
            }
            return data;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Sets the letter only at contact positions, using the offsets from getHeaderId. At other
        // positions the header keeps its existing text.
        if (fmList.size() > 0) {
            if (position >= fmList.size() + 2) {
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(String.valueOf(mLists.get(position - (fmList.size() + 2)).sortLetters.charAt(0)));
            }
        } else {
            if (position >= fmList.size() + 1 && position <= mLists.size()) {
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(String.valueOf(mLists.get(position - 1).sortLetters.charAt(0)));
            }
        }
    }

    /**
     * Common base that lets onCreateViewHolder return any of the three holders; onBindViewHolder
     * tells them apart with instanceof.
     */
    public class BaseHolder extends RecyclerView.ViewHolder {


        public BaseHolder(View itemView) {
            super(itemView);
        }
    }
}
