/*
 * Displays one neighbour-board post (author, text, image grid, like and comment counts) with two
 * tabs of comments underneath, and handles replying to the post and deleting it. The post JSON is
 * taken from the host activity in onViewCreated, so it must be attached to HomeActivity or
 * UserInfoActivity; the same object is then updated locally when a reply succeeds. Replies and
 * deletions go to the server through HttpClient, and success is announced on the Bus. The fragment
 * also edits the host's lists and fragment stack directly, so the new count or the removed post
 * shows up without a reload. Pull-to-refresh is only enabled while the header is scrolled to the
 * top, and a refresh reloads the selected comment tab.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.MyNineGridViewAdper;
import com.velteza.smartlife.user.bean.ReplySent;
import com.velteza.smartlife.user.bean.SocialDelete;
import com.velteza.smartlife.user.dialog.ReplyDialogFragment;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ninegrid.ImageInfo;
import com.velteza.smartlife.user.ninegrid.NineGridImageLoader;
import com.velteza.smartlife.user.ninegrid.NineGridView;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.NeighbourReportActivity;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.ui.fragment.comment.CommentDetailChildFragment;
import com.velteza.smartlife.user.ui.fragment.comment.NeighborBoardFragment;
import com.velteza.smartlife.user.utils.CacheUtils;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.HeaderViewPager;
import com.velteza.smartlife.user.xbus.Bus;
import com.marshalchen.ultimaterecyclerview.ui.VerticalSwipeRefreshLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import rx.functions.Action1;

public class SocialDetailFragment extends BlankFragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onAttach to either HomeActivity or UserInfoActivity; most branches below cast it to
     * one of these two types.
     */
    private BaseActivity activity;
    private TextView nameTv;
    public TextView replay, comment_tv, praise_tv;
    private String[] tabTitles;
    public NineGridView ninegrid_img;
    private TextView timeTv;
    public View prl_pinlun;
    public ReplyDialogFragment popWindow;
    /**
     * Reply target id. Every top-level reply and every successful send sets it back to null.
     */
    public String targetid;
    public ImageView favorite_iv, back;
    public String id;
    /**
     * Child comment fragments indexed by ViewPager position; instantiateItem fills it and may
     * leave null gaps until a page is created.
     */
    public ArrayList<CommentDetailChildFragment> itemFragment;
    /**
     * Index of the selected comment tab; onPageSelected updates it and onRefresh reads it.
     */
    private int currentPosition;
    public CommentDetailChildFragment detailFragment;
    /**
     * The post being shown. It is the same object the host activity holds, so changes such as the
     * new replyCounts are visible to the host too.
     */
    public JSONObject jsonObject;
    /**
     * Built once in onCreate and shown each time the delete button is tapped.
     */
    private AlertDialog.Builder deleteConfirmBuilder;
    public String neighborhoodTypeId; //小区id
    public HeaderViewPager scrollableLayout;
    public VerticalSwipeRefreshLayout swipe_refresh_layout;

    /**
     * Builds the delete confirmation dialog. onAttach runs before onCreate, so activity is already
     * set when it is passed to the builder.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //操作对象弹框
        deleteConfirmBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        deleteConfirmBuilder.setTitle("提示");
        deleteConfirmBuilder.setMessage("确认删除?");
        deleteConfirmBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //删除
                ArrayMap<String, String> params = SmartApplication.params;
                // The request parameters are written into the application-wide
                // SmartApplication.params map rather than a new map.
                params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                params.put("neighborBoardId", jsonObject.getString("id"));
                params.put("methodName", "/neighborRest/removeNeighborBoard");
                HttpClient.http(params, new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        // The callback parameter hides the jsonObject field, so the post's own id
                        // is read through SocialDetailFragment.this.jsonObject.
                        if (jsonObject.getBoolean("result")) {
                            SocialDelete socialDelete = new SocialDelete();
                            socialDelete.id = SocialDetailFragment.this.jsonObject.getString("id");
                            // Broadcasts the deleted post's id so that Bus subscribers can remove
                            // it from their own lists.
                            Bus.getDefault().post(socialDelete);
                            // In UserInfoActivity, the row removed from the host adapter is found
                            // by looking up the host view's tag in the adapter's jsonArray. After
                            // that the host's dian flag is set, check() is called, and this
                            // fragment is removed.
                            if (activity instanceof UserInfoActivity) {
                                ((UserInfoActivity) activity).socialAdapter.remove(((UserInfoActivity) activity).socialAdapter.jsonArray.indexOf(((UserInfoActivity) activity).view.getTag()));
                                ((UserInfoActivity) activity).dian = true;
                                ((UserInfoActivity) activity).check();
                                // commitAllowingStateLoss lets the removal go through even if the
                                // response arrives after the activity has saved its state.
                                activity.fragmentManager.beginTransaction().remove(SocialDetailFragment.this)
                                        .commitAllowingStateLoss();
                            } else {
                                // In HomeActivity, the detail is removed and the list underneath
                                // is shown again: reminderFragment if it exists, otherwise
                                // socialFragment.
                                if (((HomeActivity) activity).reminderFragment != null) {
                                    activity.fragmentManager.beginTransaction().remove(SocialDetailFragment.this)
                                            .show(((HomeActivity) activity).reminderFragment).commitAllowingStateLoss();
                                } else {
                                    activity.fragmentManager.beginTransaction().remove(SocialDetailFragment.this)
                                            .show(((HomeActivity) activity).socialFragment).commitAllowingStateLoss();
                                }
                            }

                        }
                    }
                });
                // The dialog closes as soon as the request is sent; it does not wait for the
                // server's answer.
                dialog.dismiss();
            }
        });
        deleteConfirmBuilder.setNegativeButton("取消", null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that is not a HomeActivity is cast to UserInfoActivity, so attaching to any
        // other activity throws ClassCastException.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        } else {
            activity = (UserInfoActivity) context;
        }
        setHasOptionsMenu(true);
        //注册总线
        Bus.getDefault().register(this);
        // One reply dialog is created per attach. It shares onClickListener, so its send button is
        // handled by the pinlun_tv case below.
        popWindow = new ReplyDialogFragment();
        popWindow.setOnClickListener(onClickListener);
        // When the dialog closes, the grid images are made clickable again. They are turned off
        // whenever the dialog opens (the replay case and the imageView branch).
        popWindow.setOnDissmissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //开启图片点击
                for (int i = 0; i < ninegrid_img.getChildCount(); i++) {
                    ninegrid_img.getChildAt(i).setEnabled(true);
                    ninegrid_img.getChildAt(i).setClickable(true);
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (popWindow != null) {
            // Hides the soft keyboard that belongs to the reply dialog when the fragment is
            // paused.
            popWindow.hideInput();

        }

    }

    //刷新评论数量
    private void refreshReplyCount() {

        // Only reached from the UserInfoActivity path when its homeActivity is not null. It walks
        // every page of the home social feed adapter and skips pages whose fragment or adapter has
        // not been created.
        for (int i = 0; i < ((UserInfoActivity) activity).homeActivity.socialFragment.adapter.getCount(); i++) {
            NeighborBoardFragment shareFragment = ((UserInfoActivity) activity).homeActivity.socialFragment.adapter.getFragmentByIndex(i);
            if (shareFragment == null || shareFragment.socialAdapter == null) continue;
            for (int j = 0; j < shareFragment.socialAdapter.jsonArray.size(); j++) {
                // Posts are matched by id. The first matching row takes this post's replyCounts
                // and is redrawn, then the search in that list stops.
                if (shareFragment.socialAdapter.jsonArray.getJSONObject(j).getString("id").equals(jsonObject.getString("id"))) {
                    //根据对象id 来修改本地的数据
                    JSONObject sJson = shareFragment.socialAdapter.jsonArray.getJSONObject(j);
                    sJson.put("replyCounts", jsonObject.getIntValue("replyCounts"));
                    shareFragment.socialAdapter.notifyItemChanged(j);
                    break;
                }
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onAttach, so the fragment stops receiving Bus events
        // once it is destroyed.
        Bus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are only looked up in onViewCreated, which runs after this layout is inflated.
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A liked post (isfavour) shows the red icon, otherwise the grey one.
        if (jsonObject.getBooleanValue("isfavour")) {
            CacheUtils.setBackground(favorite_iv, ContextCompat.getDrawable(activity, R.mipmap.ic_favorite_red));
        } else {
            CacheUtils.setBackground(favorite_iv, ContextCompat.getDrawable(activity, R.mipmap.favorite_grey));
        }
    }

    //刷新当前页面处理
    @Override
    public void onRefresh() {
        // Formats the post's createDate again so the relative time stays current, then reloads
        // only the comment tab that is selected.
        timeTv.setText(CommonUtils.getFormatTime(jsonObject.getString("createDate")));
        if (itemFragment.get(currentPosition) != null) {
            itemFragment.get(currentPosition).onRefresh();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The report button passes the host's current post id to NeighbourReportActivity. The id
        // is read from whichever of the two host types is attached.
        view.findViewById(R.id.right_image)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        intent = new Intent();
                        if (activity instanceof HomeActivity) {
                            intent.putExtra("id", ((HomeActivity) activity).socialJsonObject.getString("id"));
                        } else if (activity instanceof UserInfoActivity) {
                            intent.putExtra("id", ((UserInfoActivity) activity).jsonObject.getString("id"));
                        }
                        intent.setClass(activity, NeighbourReportActivity.class);
                        startActivity(intent);
                    }
                });
        // The image loader is set statically on NineGridView, and it is set before any grid
        // adapter is assigned below.
        NineGridView.setImageLoader(new NineGridImageLoader());
        if (activity instanceof HomeActivity) {
            // From here on, every field read in this method comes from the post taken from the
            // host.
            jsonObject = ((HomeActivity) activity).socialJsonObject;
        } else if (activity instanceof UserInfoActivity) {
            jsonObject = ((UserInfoActivity) activity).jsonObject;
        }
        itemFragment = new ArrayList<>();
        ninegrid_img = (NineGridView) view.findViewById(R.id.ninegrid_img);
        scrollableLayout = (HeaderViewPager) view.findViewById(R.id.scrollableLayout);
        scrollableLayout.setOnScrollListener(new HeaderViewPager.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {

                // Swipe-to-refresh is allowed only when the header is at the very top (currentY
                // 0), so pulling down while scrolled inside the page does not start a refresh.
                if (currentY == 0) {

                    swipe_refresh_layout.setEnabled(true);
                } else {
                    swipe_refresh_layout.setEnabled(false);
                }
            }
        });
        scrollableLayout.canPtr();

        swipe_refresh_layout = (VerticalSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);
        swipe_refresh_layout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // images is a comma-separated list of URLs. For "a.jpg,b.jpg" there are two entries: each
        // big image is the raw URL, and each thumbnail adds an image-processing query that fills
        // and crops to 200 by 200. If the field is empty, no adapter is set and the grid stays
        // empty.
        if (!TextUtils.isEmpty(jsonObject.getString("images"))) {
            String[] photo = jsonObject.getString("images").split(",");
            ArrayList<ImageInfo> imageInfo = new ArrayList<>();

            for (String ph : photo) {
                ImageInfo info = new ImageInfo();
                info.setThumbnailUrl(ph + "?x-oss-process=image/resize,m_fill,h_200,w_200");
                info.setBigImageUrl(ph);
                imageInfo.add(info);
            }
            ninegrid_img.setAdapter(new MyNineGridViewAdper(SmartApplication.application, imageInfo));
        }
        //是帖子创建者 那么就显示删除按钮
        if (TextUtils.equals(jsonObject.getJSONObject("familyMemberVo").getString("accid"), UserPrefs.getInstance().get("accid"))) {

            TextView delete_btn = (TextView) view.findViewById(R.id.delete_btn);
            delete_btn.setVisibility(View.VISIBLE);
            delete_btn.setOnClickListener(onClickListener);
        }
        prl_pinlun = view.findViewById(R.id.prl_pinlun);
        replay = (TextView) view.findViewById(R.id.replay);
        AvatarImageView toux_rv = (AvatarImageView) view.findViewById(R.id.toux_rv);
        nameTv = (TextView) view.findViewById(R.id.name_tv);
        TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
        TextView bq_bt = (TextView) view.findViewById(R.id.bq_bt);
        praise_tv = (TextView) view.findViewById(R.id.praise_tv);
        comment_tv = (TextView) view.findViewById(R.id.comment_tv);

        praise_tv.setText("已赞 " + jsonObject.getString("favour"));
        // An empty or missing replyCounts is shown as 0. For example, a value of "" displays "评论
        // 0".
        comment_tv.setText(" ·  " + "评论 " + (TextUtils.isEmpty(jsonObject.getString("replyCounts")) ? "0" : jsonObject.getString("replyCounts")));
        back = (ImageView) view.findViewById(R.id.back);
        favorite_iv = (ImageView) view.findViewById(R.id.favorite_iv);
        TabLayout comment_tl = (TabLayout) view.findViewById(R.id.comment_tl);
        comment_tl.setTabTextColors(ContextCompat.getColor(activity, R.color.gary_text_tis), ContextCompat.getColor(activity, R.color.blue_text_bg));
        timeTv = (TextView) view.findViewById(R.id.timebefore_tv);
        replay.setOnClickListener(onClickListener);
        // With no head image, the avatar shows the first character of the nickname on a blue
        // background. If the nickname is empty too, the avatar is left unchanged. Otherwise
        // Picasso loads the image and uses the placeholder both while loading and on error.
        if (TextUtils.isEmpty(jsonObject.getJSONObject("familyMemberVo").getString("headImage"))) {
            if (!TextUtils.isEmpty(jsonObject.getJSONObject("familyMemberVo").getString("nickName"))) {
                toux_rv.setTextAndColor(jsonObject.getJSONObject("familyMemberVo").getString("nickName").substring(0, 1), Color.parseColor("#FF2195F2"));
            }
        } else {
            Picasso.with(activity).load(CommonUtils.getImg(jsonObject.getJSONObject("familyMemberVo").getString("headImage"))).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(toux_rv);
        }
        ViewPager comment_vp = (ViewPager) view.findViewById(R.id.comment_vp);
        comment_tv = (TextView) view.findViewById(R.id.comment_tv);
        // String.valueOf turns a missing neighborhoodId into the text "null" instead of a null
        // reference.
        neighborhoodTypeId = String.valueOf(jsonObject.getString("neighborhoodId"));

        nameTv.setText(jsonObject.getJSONObject("familyMemberVo").getString("nickName"));
        content_tv.setVisibility(TextUtils.isEmpty(jsonObject.getString("content")) ? View.GONE : View.VISIBLE);
        content_tv.setText(jsonObject.getString("content"));
        timeTv.setText(CommonUtils.getFormatTime(jsonObject.getString("createDate")));
        // Sets the first like icon from isfavour. onHiddenChanged applies the same choice again
        // each time the fragment is shown or hidden.
        CacheUtils.setBackground(favorite_iv, jsonObject.getBoolean("isfavour") ? ContextCompat.getDrawable(activity, R.mipmap.ic_favorite_red) : ContextCompat.getDrawable(activity, R.mipmap.favorite_grey));

        bq_bt.setText(jsonObject.getJSONObject("neighborBoardTypeVo").getString("name"));
        // Like taps are handled by the host activity's own click listener, not by this fragment.
        if (activity instanceof HomeActivity)
            favorite_iv.setOnClickListener(((HomeActivity) activity).onClickListener);
        if (activity instanceof UserInfoActivity)
            favorite_iv.setOnClickListener(((UserInfoActivity) activity).onClickListener);
        // Two comment tabs, "latest" and "hot". Their count sets getCount, and each child receives
        // its index as "position".
        tabTitles = new String[]{"最新", "热门"};
        comment_vp.addOnPageChangeListener(SocialDetailFragment.this);
        comment_vp.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each child is given the whole post JSON as a string plus its tab index.
                // detailFragment keeps only the most recently created child.
                detailFragment = new CommentDetailChildFragment();
                Bundle bundle = new Bundle();
                bundle.putString("jsonObject", jsonObject.toString());
                bundle.putInt("position", position);
                detailFragment.setArguments(bundle);
                return detailFragment;
            }

            // itemFragment is indexed by page position in onPageScrolled, onPageSelected and
            // onRefresh, so each page's fragment, new or restored, is stored at its position.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                CommentDetailChildFragment fragment = (CommentDetailChildFragment) super.instantiateItem(container, position);
                // Pads the list with nulls so set() works even when pages are created out of
                // order. For example, if position 1 comes first, the list becomes [null,
                // fragment1].
                while (itemFragment.size() <= position) {
                    itemFragment.add(null);
                }
                itemFragment.set(position, fragment);
                return fragment;
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });
        comment_tl.setupWithViewPager(comment_vp);

        // If the view that opened this detail was the message icon (liuyan_iv), the reply dialog
        // opens straight away by simulating a tap on replay.
        if (activity instanceof HomeActivity) {
            if (((HomeActivity) activity).view.getId() == R.id.liuyan_iv) {
                replay.performClick();
            }
            // Back taps go to the host's listener, which decides how to leave the detail.
            back.setOnClickListener(((HomeActivity) activity).onClickListener);
        } else {

            if (((UserInfoActivity) activity).view.getId() == R.id.liuyan_iv) {
                replay.performClick();
            }
            back.setOnClickListener(((UserInfoActivity) activity).onClickListener);
        }
        // When the post JSON contains an imageView key, grid images are disabled and the reply
        // dialog opens, addressed to the author.
        if (jsonObject.containsKey("imageView")) {
            for (int i = 0; i < ninegrid_img.getChildCount(); i++) {
                ninegrid_img.getChildAt(i).setEnabled(false);
                ninegrid_img.getChildAt(i).setClickable(false);
            }
            popWindow.show(getActivity().getSupportFragmentManager(), "replay");
            popWindow.setText("回复 " + nameTv.getText().toString() + " :");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //设置当前滚动的View
        scrollableLayout.setCurrentScrollableContainer(itemFragment.get(position));
    }

    @Override
    public void onPageSelected(int position) {
        // Reloads the tab that was just selected, then records it so that a later pull-to-refresh
        // reloads the same tab.
        if (itemFragment.get(position) != null)
            itemFragment.get(position).onRefresh();
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Shared by the delete button, the replay button, and the send button inside the reply dialog.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            switch (v.getId()) {
                case R.id.delete_btn: {
                    // 删除，显示删除确认框
                    deleteConfirmBuilder.show();
                }
                break;
                case R.id.pinlun_tv:
                    // The reply text is the second child of the send button's parent layout. After
                    // all spaces are removed, empty text shows a toast and stops without sending,
                    // and any whitespace left in the field is cleared.
                    if (TextUtils.equals(((EditText) ((RelativeLayout) v.getParent()).getChildAt(1)).getText().toString().replaceAll(" ", ""), "")) {
                        ((EditText) ((RelativeLayout) v.getParent()).getChildAt(1)).setText("");
                        ToastUtils.showToast("输入内容不能为空");
                        return;
                    }
                    // The keyboard is hidden before the request is sent, so it does not stay open
                    // while the response is awaited.
                    InputMethodUtils.hideSoftInput(v);
                    final ArrayMap<String, String> parm = SmartApplication.params;
                    parm.put("methodName", "/neighborRest/sendReply");
                    parm.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
                    parm.put("neighborBoardId", jsonObject.getString("id"));
                    // Spaces and hyphens are removed from the content that is sent. For example,
                    // "hi - there" becomes "hithere".
                    parm.put("content", ((EditText) ((RelativeLayout) v.getParent()).getChildAt(1)).getText().toString().replaceAll(" ", "").replaceAll("-", ""));
                    if (!TextUtils.equals(targetid, "null")) {
                        parm.put("replyId", targetid);
                    }
                    HttpClient.http(parm, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            // The dialog is dismissed when any response arrives, whether or not it
                            // succeeded.
                            popWindow.dismiss();
                            if (jsonObject.getBoolean("result")) {
                                Bus.getDefault().post(new ReplySent());
                                //回复评论数+1
                                SocialDetailFragment.this.jsonObject.put("replyCounts", Integer.parseInt(TextUtils.isEmpty(SocialDetailFragment.this.jsonObject.getString("replyCounts")) ? "0" : SocialDetailFragment.this.jsonObject.getString("replyCounts")) + 1);
                                comment_tv.setText("  ·  " + "评论 " + Integer.parseInt(SocialDetailFragment.this.jsonObject.getString("replyCounts")));
                                // Copies the new count into every loaded home feed list that holds
                                // this post, matched by id. Only the first match in each list is
                                // updated.
                                if (activity instanceof HomeActivity) {
                                    // Walks each page of the home social feed adapter and skips
                                    // pages whose fragment or adapter is not created yet.
                                    for (int i = 0; i < ((HomeActivity) activity).socialFragment.adapter.getCount(); i++) {
                                        NeighborBoardFragment shareFragment = ((HomeActivity) activity).socialFragment.adapter.getFragmentByIndex(i);
                                        if (shareFragment == null || shareFragment.socialAdapter == null) continue;
                                        for (int j = 0; j < shareFragment.socialAdapter.jsonArray.size(); j++) {

                                            if (shareFragment.socialAdapter.jsonArray.getJSONObject(j).getString("id").equals(SocialDetailFragment.this.jsonObject.getString("id"))) {
                                                //根据对象id 来修改本地的数据
                                                JSONObject sJson = shareFragment.socialAdapter.jsonArray.getJSONObject(j);
                                                sJson.put("replyCounts", SocialDetailFragment.this.jsonObject.getIntValue("replyCounts"));
                                                shareFragment.socialAdapter.notifyItemChanged(j);
                                                break;
                                            }
                                        }

                                    }

                                } else {
                                    if (activity instanceof UserInfoActivity) {
                                        ((TextView) ((UserInfoActivity) activity).view.findViewById(R.id.regard_tv)).setText(" ·  " + "评论 " + (SocialDetailFragment.this.jsonObject.getString("replyCounts")));
                                        if (((UserInfoActivity) activity).homeActivity != null) {
                                            refreshReplyCount();
                                        }
                                    }
                                }
                                // After a successful send, the reply target is cleared and the
                                // input field is emptied, so the next message starts as a
                                // top-level reply.
                                targetid = null;
                                id = null;
                                ((EditText) ((RelativeLayout) v.getParent()).getChildAt(1)).setText("");
                            } else {
                                // Only a failure with code "9004" is handled. It shows the
                                // server's msg, announces this post as deleted on the Bus, and
                                // leaves the detail by simulating a back tap. Other failures do
                                // nothing here.
                                if (jsonObject.getString("code").equals("9004")) {
                                    ToastUtils.showToast(jsonObject.getString("msg"));
                                    SocialDelete socialDelete = new SocialDelete();
                                    socialDelete.id = SocialDetailFragment.this.jsonObject.getString("id");
                                    Bus.getDefault().post(socialDelete);
                                    back.performClick();
                                }
                            }

                        }
                    });
                    break;
                case R.id.replay:

                    //禁用图片点击
                    for (int i = 0; i < ninegrid_img.getChildCount(); i++) {
                        // Grid images are disabled while the dialog is open, so taps cannot open
                        // an image viewer behind it. The dialog's dismiss listener turns them back
                        // on.
                        ninegrid_img.getChildAt(i).setEnabled(false);
                        ninegrid_img.getChildAt(i).setClickable(false);
                    }
                    popWindow.show(getActivity().getSupportFragmentManager(), "replay");
                    // The dialog label names the post author, so a reply started here is a
                    // top-level reply to the post.
                    popWindow.setText("回复 " + nameTv.getText().toString() + " :");
                    // Clearing targetid and id makes sure a reply started from this button is not
                    // tied to an earlier comment target.
                    targetid = null;
                    id = null;
                    break;
            }
        }
    };

}
