/*
 * Turns a fastjson array of board entries into RecyclerView rows, one per entry, plus a single
 * loading footer as the last row. Each entry holds a post ('neighborBoardVo') and a 'type' of
 * "favour" or "reply". getItemViewType picks one of three row kinds for each position.
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills that
 * holder from the entry's nested objects. Later pages are appended through addJSONArray, and
 * showFooter toggles the footer, whose view is only known once it has been bound. All clickable
 * views share the constructor's listener, which tells them apart by the tag each one carries.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.RoundedLetterView;
import com.squareup.picasso.Picasso;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    /**
     * Holds the caller's array by reference, so appends change the caller's list too; the item
     * count is its size plus one.
     */
    public JSONArray jsonArray;
    /**
     * Set on every row's main_content and reply_tv. main_content's tag is the post id as a String,
     * and reply_tv's tag is the whole entry JSONObject, so the listener can tell them apart by
     * view or tag type.
     */
    View.OnClickListener clickListener;
    /**
     * Stays null until the footer row is first bound, so before then showFooter can only record
     * the flag.
     */
    private View footerView;
    /**
     * The requested footer visibility, applied each time the footer is bound and directly by
     * showFooter.
     */
    private boolean footerVisible;
    /**
     * Appends a page in place and redraws every row; the footer stays at the new last position.
     */
    public void addJSONArray(JSONArray jsonArray) {
        this.jsonArray.addAll(jsonArray);
        notifyDataSetChanged();
    }

    public ReminderAdapter(JSONArray jsonArray, View.OnClickListener clickListener) {
        this.jsonArray = jsonArray;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position (index size, because the count is size+1) is the footer, type 1.
        // Entries without 'parNeighborBoardReplyVo' (fastjson returns null for a missing key) are
        // type 0, and entries with it are type 2. With 3 entries, positions 0 to 2 are entries and
        // position 3 is the footer.
        int ITEM_TYPE = 0;
        if (position + 1 == getItemCount()) {

            ITEM_TYPE = 1;
        } else if (jsonArray.getJSONObject(position).getJSONObject("parNeighborBoardReplyVo") == null) {
            ITEM_TYPE = 0;
        } else {
            ITEM_TYPE = 2;

        }
        return ITEM_TYPE;
    }


    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view types must match getItemViewType: 0 maps to ReplyViewHolder, 2 to
        // ReplyTwoViewHolder, and anything else, which means 1, to the footer.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_remider, parent, false);
            return new ReplyViewHolder(v);
        } else if(viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_remider_two, parent, false);
            return new ReplyTwoViewHolder(v);

        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_progressbar, parent, false);
            return new FooterViewHolder(v);
        }


    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty array still shows one row.
        return jsonArray.size() + 1;

    }


    @Override
    public void onBindViewHolder(ReminderViewHolder reminderViewHolder, final int i) {
        // Binding is chosen by holder class, which matches the view type chosen for this position.
        if (reminderViewHolder instanceof ReplyViewHolder) {
            final ReplyViewHolder replyViewHolder = (ReplyViewHolder) reminderViewHolder;
            final JSONObject data = jsonArray.getJSONObject(i);
            // Only "favour" and "reply" write reply_tx. A favour entry also hides the reply_tv
            // action.
            if (TextUtils.equals(data.getString("type"), "favour")) {
                replyViewHolder.reply_tx.setText("赞了这条邻里墙");
                replyViewHolder.reply_tv.setVisibility(View.GONE);
            } else if (TextUtils.equals(data.getString("type"), "reply")) {
                replyViewHolder.reply_tv.setVisibility(View.VISIBLE);
                // The coloured span covers the post author's nickname inside "<three-character
                // prefix><nickname>:<reply content>". The span starts at 3 and is as long as the
                // nickname, so the nickname "Amy" gives the range 3 to 6.
                SpannableString spanneString = CommonUtils.setDifTvColoc(SmartApplication.application, R.color.blue_text_bg,
                        "回复 " + data.getJSONObject("neighborBoardVo").getJSONObject("familyMemberVo").getString("nickName") + ":" + data.getJSONObject("neighborBoardReplyVo").getString("content"), 3, 3 + data.getJSONObject("neighborBoardVo").getJSONObject("familyMemberVo").getString("nickName").length());
                replyViewHolder.reply_tx.setText(spanneString);

            }


            // The actor is the reply's member for non-favour entries and the favour's member for
            // favour entries. If that accid is in the contacts, the name comes from
            // CommonUtils.contactBean, and only when that bean is non-null.
            if (!TextUtils.equals(data.getString("type"), "favour")) {
                if (CommonUtils.isInContact(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("accid"))) {
                    if (CommonUtils.contactBean != null) {
                        replyViewHolder.reminder_tv.setText(CommonUtils.contactBean.nickName);
                    }
                } else {
                    replyViewHolder.reminder_tv.setText(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName"));
                }

            } else {
                if (CommonUtils.isInContact(data.getJSONObject("neighborBoardFavourVo").getJSONObject("familyMemberVo").getString("accid"))) {
                    if (CommonUtils.contactBean != null) {
                        replyViewHolder.reminder_tv.setText(CommonUtils.contactBean.nickName);
                    }
                } else {
                    replyViewHolder.reminder_tv.setText(data.getJSONObject("neighborBoardFavourVo").getJSONObject("familyMemberVo").getString("nickName"));

                }

            }

            // The community name is shown in parentheses.
            replyViewHolder.commName.setText("(" + data.getJSONObject("neighborBoardVo").getJSONObject("communityVo").getString("name") + ")");
            // This row's adapter position is stored on the thumbnail view.
            replyViewHolder.reminder_iv.setTag(i);
            replyViewHolder.replyname_tv.setText(data.getJSONObject("neighborBoardVo").getJSONObject("familyMemberVo").getString("nickName"));
            // Both branches set the same text, the post's creation time.
            if (!TextUtils.equals(data.getString("type"), "favour")) {
                replyViewHolder.replytotime_tv.setText(CommonUtils.getFormatTime(data.getJSONObject("neighborBoardVo").getString("createDate")));
            } else {
                replyViewHolder.replytotime_tv.setText(CommonUtils.getFormatTime(data.getJSONObject("neighborBoardVo").getString("createDate")));

            }
            // This is the time of the actor's own action: the reply's createDate, or the favour's
            // favourDate.
            if (!TextUtils.equals(data.getString("type"), "favour")) {
                replyViewHolder.remindertime_tv.setText(CommonUtils.getFormatTime(data.getJSONObject("neighborBoardReplyVo").getString("createDate")));
            } else {
                replyViewHolder.remindertime_tv.setText(CommonUtils.getFormatTime(data.getJSONObject("neighborBoardFavourVo").getString("favourDate")));

            }
            // If the actor has no headImage but has a nickname, a letter avatar shows the
            // nickname's first character on a fixed blue. Otherwise the image is loaded through
            // CommonUtils.getImg, falling back to the person placeholder on error.
            if (TextUtils.isEmpty(!TextUtils.equals(data.getString("type"), "favour") ? data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("headImage") : data.getJSONObject("neighborBoardFavourVo").getJSONObject("familyMemberVo").getString("headImage"))) {
                if (!TextUtils.isEmpty(!TextUtils.equals(data.getString("type"), "favour") ? data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName") : data.getJSONObject("neighborBoardFavourVo").getJSONObject("familyMemberVo").getString("nickName"))) {
                    replyViewHolder.reminder_riv.setIsDefault(true);
                    replyViewHolder.reminder_riv.setTitleText(!TextUtils.equals(data.getString("type"), "favour") ? data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").substring(0, 1) : data.getJSONObject("neighborBoardFavourVo").getJSONObject("familyMemberVo").getString("nickName").substring(0, 1));
                    replyViewHolder.reminder_riv.setBackgroundColor(Color.parseColor("#FF2195F2"));
                }
            } else {
                replyViewHolder.reminder_riv.setIsDefault(false);
                Picasso.with(SmartApplication.application).load(!TextUtils.equals(data.getString("type"), "favour") ? CommonUtils.getImg(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("headImage")) : CommonUtils.getImg(data.getJSONObject("neighborBoardFavourVo").getJSONObject("familyMemberVo").getString("headImage"))).error(R.mipmap.ic_placepersonimg).into(replyViewHolder.reminder_riv);
            }
            // 'images' is a comma-separated list. Only its first entry is shown, and it is loaded
            // as is, without getImg.
            if (TextUtils.isEmpty(data.getJSONObject("neighborBoardVo").getString("images"))) {
                replyViewHolder.reminder_iv.setVisibility(View.GONE);
            } else {
                replyViewHolder.reminder_iv.setVisibility(View.VISIBLE);

                Picasso.with(SmartApplication.application).load(data.getJSONObject("neighborBoardVo").getString("images").split(",")[0]).error(R.mipmap.ic_placeholderimg).into(replyViewHolder.reminder_iv);
            }
            replyViewHolder.replycontent_tv.setText(data.getJSONObject("neighborBoardVo").getString("content"));
            // Tapping the row sends the post id to the listener, and tapping reply_tv sends the
            // full entry.
            replyViewHolder.main_content.setOnClickListener(clickListener);
            replyViewHolder.main_content.setTag(data.getJSONObject("neighborBoardVo").getString("id"));
            replyViewHolder.reply_tv.setOnClickListener(clickListener);
            replyViewHolder.reply_tv.setTag(data);
        } else if(reminderViewHolder instanceof ReplyTwoViewHolder){

            // This is the reply-to-a-reply row. Its actor is always the reply's member, with no
            // favour branch.
            final ReplyTwoViewHolder replyViewHolder = (ReplyTwoViewHolder) reminderViewHolder;
            final JSONObject data = jsonArray.getJSONObject(i);
            replyViewHolder.reply_tv.setVisibility(View.VISIBLE);
            if (CommonUtils.isInContact(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("accid"))) {
                if (CommonUtils.contactBean != null) {
                    replyViewHolder.reminder_tv.setText(CommonUtils.contactBean.nickName);
                }
            } else {
                replyViewHolder.reminder_tv.setText(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName"));
            }
            replyViewHolder.replyname_tv.setText(data.getJSONObject("neighborBoardVo").getJSONObject("familyMemberVo").getString("nickName"));
            replyViewHolder.replytotime_tv.setText(CommonUtils.getFormatTime(data.getJSONObject("neighborBoardVo").getString("createDate")));
            replyViewHolder.remindertime_tv.setText(CommonUtils.getFormatTime(data.getJSONObject("neighborBoardReplyVo").getString("createDate")));
            // The community here comes from the post embedded in the reply, not the top-level
            // 'neighborBoardVo'.
            replyViewHolder.commName.setText("("+data.getJSONObject("neighborBoardReplyVo").getJSONObject("neighborBoardVo").getJSONObject("communityVo").getString("name")+")");
            if (TextUtils.isEmpty(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("headImage"))) {
                if (!TextUtils.isEmpty(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName"))) {
                    replyViewHolder.reminder_riv.setIsDefault(true);
                    // The letter is taken through CommonUtils.subString rather than
                    // String.substring. A loaded avatar is also resized to 80 by 80.
                    replyViewHolder.reminder_riv.setTitleText(CommonUtils.subString(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName"),0,1));
                    replyViewHolder.reminder_riv.setBackgroundColor(Color.parseColor("#FF2195F2"));
                }
            } else {
                replyViewHolder.reminder_riv.setIsDefault(false);
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(data.getJSONObject("neighborBoardReplyVo").getJSONObject("familyMemberVo").getString("headImage"))).error(R.mipmap.ic_placepersonimg).resize(80, 80).into(replyViewHolder.reminder_riv);
            }

            if (TextUtils.isEmpty(data.getJSONObject("neighborBoardVo").getString("images"))) {
                replyViewHolder.reminder_iv.setVisibility(View.GONE);
            } else {
                replyViewHolder.reminder_iv.setVisibility(View.VISIBLE);

                Picasso.with(SmartApplication.application).load(data.getJSONObject("neighborBoardVo").getString("images").split(",")[0]).error(R.mipmap.ic_placeholderimg).into(replyViewHolder.reminder_iv);
            }
            replyViewHolder.replycontent_tv.setText(data.getJSONObject("neighborBoardVo").getString("content"));
            replyViewHolder.main_content.setOnClickListener(clickListener);
            replyViewHolder.main_content.setTag(data.getJSONObject("neighborBoardVo").getString("id"));

            // reply_mstv shows the actor's reply to the parent reply's author. A favour entry sets
            // the label text but keeps the view hidden.
            if (TextUtils.equals(data.getString("type"), "favour")) {
                replyViewHolder.reply_mstv.setText("赞了这条评论");
                replyViewHolder.reply_mstv.setVisibility(View.GONE);
            } else if (TextUtils.equals(data.getString("type"), "reply")) {
                replyViewHolder.reply_mstv.setVisibility(View.VISIBLE);
                // This uses the same three-character offset as the type 0 row, but through the
                // overload that takes an array of ranges.
                SpannableString spanneString = CommonUtils.setDifTvColoc(SmartApplication.application, R.color.blue_text_bg,
                        "回复 " + data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName") + ":" + data.getJSONObject("neighborBoardReplyVo").getString("content"),
                        new int[][]{{3,3 + data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()}});
                replyViewHolder.reply_mstv.setText(spanneString);

            }

            // reply_mstv_two quotes the parent reply as "<parent author><four-character
            // separator><target>:<parent content>", with both names coloured. The target is the
            // grandparent reply's author when the parent has one, otherwise the post's author.
            // With "Bo" and "Cy", the ranges are 0 to 2 and 6 to 8.
            if(data.getJSONObject("parNeighborBoardReplyVo").containsKey("parNeighborBoardReplyVo")){
                SpannableString spanneString = CommonUtils.setDifTvColoc(SmartApplication.application, R.color.blue_text_bg,
                        data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName") + " 回复 "+data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName")+":"+data.getJSONObject("parNeighborBoardReplyVo").getString("content"),
                        new int[][]{{0,data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()},{data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()+4,data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()+4+data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()}});
                replyViewHolder.reply_mstv_two.setText(spanneString);
            }else{
                SpannableString spanneString = CommonUtils.setDifTvColoc(SmartApplication.application, R.color.blue_text_bg,
                        data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName") + " 回复 "+data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("neighborBoardVo").getJSONObject("familyMemberVo").getString("nickName")+":"+data.getJSONObject("parNeighborBoardReplyVo").getString("content"),
                        new int[][]{{0,data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()},{data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()+4,data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName").length()+4+data.getJSONObject("parNeighborBoardReplyVo").getJSONObject("neighborBoardVo").getJSONObject("familyMemberVo").getString("nickName").length()}});
                replyViewHolder.reply_mstv_two.setText(spanneString);
            }

            // The listener receives the whole entry, including its parent reply.
            replyViewHolder.reply_tv.setOnClickListener(clickListener);
            replyViewHolder.reply_tv.setTag(data);

        }else {
            // The view is kept so showFooter can change it later. Visibility is reapplied on every
            // bind because the holder may be recycled.
            FooterViewHolder footerHolder = (FooterViewHolder) reminderViewHolder;
            footerView = footerHolder.itemView;
            footerView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);

        }

        // 给Item布局中的每个控件设置数据
    }

    /**
     * Common base class, so one adapter type can return all three holders.
     */
    public class ReminderViewHolder extends RecyclerView.ViewHolder {

        public ReminderViewHolder(View itemView) {
            super(itemView);


        }
    }

    /**
     * Holder for type 0 rows (item_remider); it has a single reply_tx label.
     */
    class ReplyViewHolder extends ReminderViewHolder {
        public RelativeLayout main_content;
        public RoundedLetterView reminder_riv;
        public TextView reminder_tv;
        public TextView commName;
        public TextView remindertime_tv;
        public TextView replyname_tv;
        public TextView replytotime_tv;
        public TextView replycontent_tv;
        public TextView reply_tv;
        public TextView reply_tx;
        public ImageView reminder_iv;

        public ReplyViewHolder(View itemView) {
            super(itemView);
            main_content = (RelativeLayout) itemView.findViewById(R.id.item_remider_main_content);
            reminder_riv = (RoundedLetterView) itemView.findViewById(R.id.reminder_riv);
            reminder_tv = (TextView) itemView.findViewById(R.id.reminder_tv);
            commName = (TextView) itemView.findViewById(R.id.commName);
            remindertime_tv = (TextView) itemView.findViewById(R.id.remindertime_tv);
            reply_tx = (TextView) itemView.findViewById(R.id.reply_tx);
            replyname_tv = (TextView) itemView.findViewById(R.id.replyname_tv);
            replytotime_tv = (TextView) itemView.findViewById(R.id.replytotime_tv);
            replycontent_tv = (TextView) itemView.findViewById(R.id.replycontent_tv);
            reply_tv = (TextView) itemView.findViewById(R.id.reply_tv);
            reminder_iv = (ImageView) itemView.findViewById(R.id.reminder_iv);
        }
    }

    /**
     * The footer holder has no fields; its layout is only shown or hidden.
     */
    class FooterViewHolder extends ReminderViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Holder for type 2 rows (item_remider_two); it adds reply_mstv and reply_mstv_two for the two
     * reply levels.
     */
    class ReplyTwoViewHolder extends ReminderViewHolder {
        public RelativeLayout main_content;
        public RoundedLetterView reminder_riv;
        public TextView reminder_tv;
        public TextView commName;
        public TextView remindertime_tv;
        public TextView replyname_tv;
        public TextView replytotime_tv;
        public TextView replycontent_tv;
        public TextView reply_tv;
        public TextView reply_mstv;
        public TextView reply_mstv_two;
        public ImageView reminder_iv;

        public ReplyTwoViewHolder(View itemView) {
            super(itemView);
            main_content = (RelativeLayout) itemView.findViewById(R.id.item_remider_main_content);
            reminder_riv = (RoundedLetterView) itemView.findViewById(R.id.reminder_riv);
            reminder_tv = (TextView) itemView.findViewById(R.id.reminder_tv);
            commName = (TextView) itemView.findViewById(R.id.commName);
            remindertime_tv = (TextView) itemView.findViewById(R.id.remindertime_tv);
            replyname_tv = (TextView) itemView.findViewById(R.id.replyname_tv);
            replytotime_tv = (TextView) itemView.findViewById(R.id.replytotime_tv);
            replycontent_tv = (TextView) itemView.findViewById(R.id.replycontent_tv);
            reply_tv = (TextView) itemView.findViewById(R.id.reply_tv);
            reply_mstv = (TextView) itemView.findViewById(R.id.reply_mstv);
            reply_mstv_two = (TextView) itemView.findViewById(R.id.reply_mstv_two);
            reminder_iv = (ImageView) itemView.findViewById(R.id.reminder_iv);
        }
    }



    /**
     * 显示加载状态
     *
     * @param show 是否显示
     */

    public void showFooter(boolean show) {
        // The flag is stored first so a footer bound later picks it up. An already bound footer is
        // changed directly, without notifying the adapter.
        footerVisible = show;
        if (footerView != null) {
            footerView.setVisibility(show ? View.VISIBLE : View.GONE);

        }

    }
}
