/*
 * Binds neighbour-board posts, each a fastjson JSONObject, into list rows. A row shows the post
 * text, the author's avatar and nickname, reply and like counts, the board tag, a like icon and an
 * image grid. convert runs for each row and tags most clickable views with the row's JSONObject,
 * so one shared listener can tell posts apart. The layout depends on the host Activity: inside
 * UserInfoActivity the author details are hidden and a date is shown instead. refreshPinglun
 * writes updated like and reply state back into a single row.
 */
package com.velteza.smartlife.user.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ninegrid.ImageInfo;
import com.velteza.smartlife.user.ninegrid.NineGridView;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommentAdapter2 extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

    /**
     * Shared by every clickable view in every row; the listener tells rows apart by the JSONObject
     * set as each view's tag.
     */
    View.OnClickListener clickListener;

    public CommentAdapter2(int layotuResId, JSONArray array, View.OnClickListener clickListener) {
        super(layotuResId, array);
        this.clickListener = clickListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject item, int position) {
        // Writes the position into the item itself, not into a copy, so a listener reading the tag
        // later gets the index the row was last bound at.
        item.put("position", position);
        // The host is found from the row view's context; only UserInfoActivity shows text_time,
        // formatted with the user-info date format.
        if (helper.getView(R.id.main_content).getContext() instanceof UserInfoActivity) {
            helper.getView(R.id.text_time).setVisibility(View.VISIBLE);
            ((TextView) helper.getView(R.id.text_time)).setText(CommonUtils.formatDateTimeUserInfo(item.getString("createDate")));
        }
        // When content is empty or missing, the text view is hidden instead of showing a blank
        // line.
        if (TextUtils.isEmpty(item.getString("content"))) {
            helper.getView(R.id.linli_content).setVisibility(View.GONE);
        } else {
            helper.getView(R.id.linli_content).setVisibility(View.VISIBLE);
            ((TextView) helper.getView(R.id.linli_content)).setText(item.getString("content"));
        }
        if (helper.getView(R.id.main_content).getContext() instanceof UserInfoActivity) {
            helper.getView(R.id.linli_time).setVisibility(View.GONE);
            helper.getView(R.id.linli_touxiang).setVisibility(View.GONE);
            helper.getView(R.id.linli_nicheng).setVisibility(View.GONE);
        } else {
            // view1 is shown only on the first row (position 0).
            helper.getView(R.id.view1).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            ((TextView) helper.getView(R.id.linli_nicheng)).setText(TextUtils.isEmpty(item.getJSONObject("familyMemberVo").getString("nickName")) ? ""
                    : item.getJSONObject("familyMemberVo").getString("nickName"));
            // Outside UserInfoActivity each item needs a familyMemberVo object. With no headImage,
            // the avatar shows the first character of the nickname on a fixed colour; if the
            // nickname is empty as well, the avatar is not updated.
            if (TextUtils.isEmpty(item.getJSONObject("familyMemberVo").getString("headImage"))) {
                if (!TextUtils.isEmpty(item.getJSONObject("familyMemberVo").getString("nickName")))
                    ((AvatarImageView) helper.getView(R.id.linli_touxiang))
                            .setTextAndColor(CommonUtils.subString(item.getJSONObject("familyMemberVo").getString("nickName"), 0, 1),
                                    Color.parseColor("#FF2195F2"));
            } else {
                // The URL comes from CommonUtils.getImg and is loaded with the application
                // context; the same placeholder shows while loading and on error.
                Picasso.with(SmartApplication.application)
                        .load(CommonUtils.getImg(item.getJSONObject("familyMemberVo").getString("headImage")))
                        .placeholder(R.mipmap.ic_placepersonimg)
                        .error(R.mipmap.ic_placepersonimg)
                        .into(((AvatarImageView) helper.getView(R.id.linli_touxiang)));
            }
            ((TextView) helper.getView(R.id.linli_time)).setText(CommonUtils.getFormatTime(item.getString("createDate")));
        }
        ((TextView) helper.getView(R.id.regard_tv)).setText(" ·  评论 " + (TextUtils.isEmpty(item.getString("replyCounts")) ? "0" : item.getString("replyCounts")));
        ((TextView) helper.getView(R.id.dianzan_tv)).setText("已赞 " + item.getString("favour"));
        ((TextView) helper.getView(R.id.biaoqian)).setText(item.getJSONObject("neighborBoardTypeVo").getString("name"));
        helper.getView(R.id.biaoqian).setEnabled(false);
        // isfavour is read as a Boolean and unboxed, so every item must carry it.
        if (item.getBoolean("isfavour")) {
            helper.getView(R.id.guanzhu_iv).setBackground(ContextCompat.getDrawable(SmartApplication.application, R.mipmap.ic_favorite_red));
        } else {
            helper.getView(R.id.guanzhu_iv).setBackground(ContextCompat.getDrawable(SmartApplication.application, R.mipmap.favorite_grey));
        }
        // images is a comma-separated URL list. "a.jpg,b.jpg" gives two ImageInfo entries; each
        // thumbnail is the URL plus a 300x300 resize query, and each big image is the bare URL.
        if (!TextUtils.isEmpty(item.getString("images"))) {
            String[] photo = item.getString("images").split(",");
            ArrayList<ImageInfo> imageInfo = new ArrayList<>();
            for (int i = 0; i < photo.length; i++) {
                ImageInfo info = new ImageInfo();
                info.setThumbnailUrl(photo[i] + "?x-oss-process=image/resize,m_fill,h_300,w_300");
                info.setBigImageUrl(photo[i]);
                imageInfo.add(info);
            }
            helper.getView(R.id.ninegrid).setVisibility(View.VISIBLE);
            ((NineGridView) helper.getView(R.id.ninegrid)).setImages(imageInfo);
        } else {
            helper.getView(R.id.ninegrid).setVisibility(View.GONE);
        }
        // Every view after this one also gets the item as its tag; guanzhu_iv only gets the
        // listener.
        helper.getView(R.id.guanzhu_iv).setOnClickListener(clickListener);
        helper.getView(R.id.main_content).setTag(item);
        helper.getView(R.id.main_content).setOnClickListener(clickListener);
        helper.getView(R.id.linli_touxiang).setTag(item);
        helper.getView(R.id.linli_touxiang).setOnClickListener(clickListener);
        helper.getView(R.id.linli_nicheng).setTag(item);
        helper.getView(R.id.linli_nicheng).setOnClickListener(clickListener);
        helper.getView(R.id.linli_time).setTag(item);
        helper.getView(R.id.linli_time).setOnClickListener(clickListener);

        // The delete button appears only when the author's accid matches the accid stored in
        // UserPrefs; TextUtils.equals also counts two nulls as equal.
        if (TextUtils.equals(item.getJSONObject("familyMemberVo").getString("accid"), UserPrefs.getInstance().get("accid"))) {
            helper.getView(R.id.delete_btn).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.delete_btn).setVisibility(View.GONE);
        }
        helper.getView(R.id.delete_btn).setTag(item);
        helper.getView(R.id.delete_btn).setOnClickListener(clickListener);

        helper.getView(R.id.liuyan_iv).setTag(item);
        helper.getView(R.id.liuyan_iv).setOnClickListener(clickListener);
    }

    /**
     * Finds the row by id, writes the new like state, like count and comment count into
     * jsonObject, then puts it in that slot. With no id match nothing changes.
     */
    public void refreshPinglun(RecyclerView recyclerView, JSONObject jsonObject, String pinglun,String dianzan,boolean isGuanzhu) {
        // Matches on the id string, and the first match wins; the caller's jsonObject then becomes
        // the row's data.
        int position = -1;
        for (int i = 0; i < jsonArray.size(); i++) {
            if (TextUtils.equals(jsonArray.getJSONObject(i).getString("id"), jsonObject.getString("id"))) {
                position = i;
                break;
            }
        }
        if (position < 0) return;
        jsonObject.put("isfavour",isGuanzhu);
        jsonObject.put("favour",dianzan);
        // An empty reply count is stored as "0", the same default convert shows.
        jsonObject.put("replyCounts",TextUtils.isEmpty(pinglun)?"0":pinglun);
        // Removing and re-adding at the same index keeps order and size, and notifyItemChanged
        // rebinds only that row.
        jsonArray.remove(position);
        jsonArray.add(position, jsonObject);
        notifyItemChanged(position);
    }
}
