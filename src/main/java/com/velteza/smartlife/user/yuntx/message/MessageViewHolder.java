/*
 * Base row holder shared by all message types in the chat list. inflate builds the common frame
 * (time, avatar, nickname, status indicators, read mark), inflates the subclass layout into
 * contentLayout, then calls initViews. refresh stores the message and reruns avatar, name, time,
 * status, click and long-click wiring, bubble placement and read state, and calls bindContent
 * last, so what subclasses set there overrides the defaults. Subclasses customize through
 * protected hooks for layout, bubble drawables, centering, bubble visibility and click handling.
 * The MsgAdapter supplies the time rule, the event listener and the read-marker uuid.
 */
package com.velteza.smartlife.user.yuntx.message;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.netease.nim.uikit.NimUIKit;
import com.netease.nim.uikit.cache.TeamDataCache;
import com.netease.nim.uikit.common.adapter.TAdapter;
import com.netease.nim.uikit.common.adapter.TViewHolder;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.netease.nim.uikit.session.module.list.MsgAdapter;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.squareup.picasso.Picasso;

public abstract class MessageViewHolder extends TViewHolder {

    /**
     * Replaced on every refresh and null until the first bind, which refreshCurrentItem checks.
     */
    protected IMMessage message;

    // view
    private AvatarImageView avatarView;
    protected TextView timeText;
    protected TextView nameText;
    protected ProgressBar progressBar;
    protected View alertView;
    protected FrameLayout contentLayout;
    protected LinearLayout nameLayout;
    protected TextView readText;


    /**
     * getMsgAdapter casts the adapter to MsgAdapter, so these rows must be hosted by one.
     */
    @Override
    protected TAdapter getAdapter() {
        return getMsgAdapter();
    }

    protected abstract int getLayoutRes();

    /**********************
     * 关键函数
     ********************/

    protected abstract void initViews();

    /**
     * Runs last in refresh, after all shared views are updated, so it can override backgrounds or
     * visibility set earlier.
     */
    protected abstract void bindContent();

    /**
     * Called from the content area's click listener installed in setListeners.
     */
    protected void onContentClick() {
        // do nothing
    }

    /**
     * Returning true makes the content long click return false, leaving the event unhandled.
     */
    protected boolean isLongClickDisabled() {
        return false;
    }

    /**
     * Applied in updateBodyLayout for incoming rows; returning 0 clears the content background,
     * because setBackgroundResource(0) removes it.
     */
    protected int getLeftBubbleRes() {
        return R.drawable.qipao_white;
    }

    protected int getRightBubbleRes() {
        return R.drawable.qipao_bai_huang;
    }

    /**********************
     * 基本流程
     ********************/

    protected boolean isCenterLayout() {
        return false;
    }

    protected boolean isBubbleVisible() {
        return true;
    }

    protected final MsgAdapter getMsgAdapter() {
        return (MsgAdapter) adapter;
    }

    /**
     * Only FileAttachment-based messages are fetched; any other attachment returns without a
     * service call.
     */
    protected void downloadFileAttachment() {
        if (message.getAttachment() == null || !(message.getAttachment() instanceof FileAttachment)) {
            return;
        }

        NIMClient.getService(MsgService.class).downloadAttachment(message, true);
    }

    protected final void setViewGravity(View view, int gravity) {
        // The cast requires the view's parent to be a FrameLayout. The params are changed in place
        // without calling setLayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity;
    }

    /**
     * Gives every passed view the same pixel size; each view must already have layout params.
     */
    protected void setViewSize(int widthPx, int heightPx, View... views) {
        for (View view : views) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = widthPx;
            params.height = heightPx;
            view.setLayoutParams(params);
        }
    }

    protected <T extends View> T findChild(int id) {
        return (T) view.findViewById(id);
    }

    protected boolean isIncoming() {
        return message.getDirect() == MsgDirectionEnum.In;
    }

    @Override
    protected final int getResId() {
        return R.layout.nim_message_item;
    }

    @Override
    protected final void inflate() {
        timeText = (TextView) findChild(R.id.message_item_time);
        avatarView = findChild(R.id.message_item_portrait_left);
        alertView = findChild(R.id.message_item_alert);
        progressBar = findChild(R.id.message_item_progress);
        nameText = findChild(R.id.message_item_nickname);
        contentLayout = findChild(R.id.message_item_content);
        nameLayout = findChild(R.id.message_item_name_layout);
        readText = findView(R.id.textViewAlreadyRead);

        // The subclass layout is attached under contentLayout before initViews runs, so lookups in
        // initViews can find its views.
        final LayoutInflater inflater = LayoutInflater.from(view.getContext());
        inflater.inflate(getLayoutRes(), contentLayout);

        initViews();
    }

    @Override
    protected final void refresh(Object item) {
        // Order matters here. bindContent follows updateBodyLayout so subclass backgrounds replace
        // the default bubble. updateAvatar precedes setListeners so the portrait listener can
        // replace the avatar click set in setImageAva.
        this.message = (IMMessage) item;

        updateAvatar();
        setNameTextView();

        updateTime();
        updateStatus();
        setListeners();
        setLongClickListeners();
        updateBodyLayout();

        updateReadStatus();

        bindContent();
    }

    /**
     * 刷新当前项
     */
    public void refreshCurrentItem() {
        if (message != null) {
            refresh(message);
        }
    }

    private void updateTime() {
        // The adapter decides per message whether the timestamp header appears; when it doesn't,
        // the header is GONE and takes no space.
        if (getMsgAdapter().needShowTime(message)) {
            timeText.setVisibility(View.VISIBLE);
            String text = TimeUtil.getTimeShowString(message.getTime(), false);
            timeText.setText(text);
        } else {
            timeText.setVisibility(View.GONE);
        }
    }

    private void updateStatus() {
        MsgStatusEnum status = message.getStatus();
        // fail shows the retry alert, sending shows the spinner, and any other status hides both.
        switch (status) {
            case fail:
                progressBar.setVisibility(View.GONE);
                alertView.setVisibility(View.VISIBLE);
                break;
            case sending:
                progressBar.setVisibility(View.VISIBLE);
                alertView.setVisibility(View.GONE);
                break;
            default:
                progressBar.setVisibility(View.GONE);
                alertView.setVisibility(View.GONE);
                break;
        }
    }

    //设置头像
    private void updateAvatar() {
        // Outgoing rows never show an avatar; incoming rows show one unless the subclass uses the
        // centered layout.
        if (!isIncoming()) {
            avatarView.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            if (!isCenterLayout()) {
                setImageAva(message.getFromAccount());
                avatarView.setVisibility(View.VISIBLE);
            } else {
                avatarView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the avatar image and display name from the host activity, reached through the context
     * of the menu_button view. NewChatActivity maps the account to an image and supplies
     * contact_user; EstateActivity uses its recentBean. Any other host leaves both as empty
     * strings.
     */
    public void setImageAva(String s) {
        String img = "";
        String contactuser = "";
        if (findChild(R.id.menu_button).getContext() instanceof NewChatActivity) {
            NewChatActivity newChatActivity = (NewChatActivity) findChild(R.id.menu_button).getContext();
            img = newChatActivity.arrayMap.get(s);
            contactuser = newChatActivity.contact_user;
        } else if (findChild(R.id.menu_button).getContext() instanceof EstateActivity) {
            EstateActivity newChatActivity = (EstateActivity) findChild(R.id.menu_button).getContext();
            img = newChatActivity.recentBean.imgPic;
            contactuser = newChatActivity.recentBean.nickName;
        }
        avatarView.setTag(s);
        // Without an image, the avatar shows the name's first character on a fixed color.
        // Otherwise Picasso loads a 150x150 RGB_565 bitmap, using the same placeholder for loading
        // and error.
        if (TextUtils.isEmpty(img)) {
            avatarView.setTextAndColor(CommonUtils.subString(contactuser, 0, 1), Color.parseColor("#FF2195F2"));
        } else {
            Picasso.with(context).load(CommonUtils.getImg(img)).config(Bitmap.Config.RGB_565).resize(150, 150).placeholder(R.mipmap.ic_placepersonimg)
                    .error(R.mipmap.ic_placepersonimg).into(avatarView);
        }
        // setListeners runs later in refresh and replaces this listener when a session listener is
        // registered.
        avatarView.setOnClickListener(clickListener);
    }


    private void setListeners() {
        // The retry click on the alert is wired only when the adapter has an event listener.
        if (getMsgAdapter().getEventListener() != null) {
            alertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMsgAdapter().getEventListener().onFailedBtnClick(message);
                }
            });
        }

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClick();
            }
        });

        if (NimUIKit.getSessionListener() != null) {
            View.OnClickListener portraitListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NimUIKit.getSessionListener().onAvatarClicked(context, message);
                }
            };
            avatarView.setOnClickListener(portraitListener);
        }
    }

    /**
     * Rebuilt on each refresh and kept protected so subclasses can attach the same handling to
     * their own views.
     */
    protected View.OnLongClickListener longClickListener;

    private void setLongClickListeners() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true (consumed) only after forwarding to the adapter's event listener.
                // It returns false when long click is disabled or no listener exists.
                if (!isLongClickDisabled() && getMsgAdapter().getEventListener() != null) {
                    // 事件响应交给业务层
                    getMsgAdapter().getEventListener().onViewHolderLongClick(contentLayout, view, message);
                } else {
                    return false;
                }

                return true;
            }
        };
        contentLayout.setOnLongClickListener(longClickListener);

        if (NimUIKit.getSessionListener() != null) {
            // This local listener shadows the field, so the field keeps the content listener;
            // avatar long clicks always report consumed.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    NimUIKit.getSessionListener().onAvatarLongClicked(context, message);

                    return true;
                }
            };

            avatarView.setOnLongClickListener(longClickListener);
        }
    }

    public void setNameTextView() {
        // Nicknames appear only for incoming team messages outside the centered layout, resolved
        // from TeamDataCache by team id and sender account.
        if (message.getSessionType() == SessionTypeEnum.Team && isIncoming() && !isCenterLayout()) {
            nameText.setVisibility(View.VISIBLE);

            String name = TeamDataCache.getInstance().getTeamMemberDisplayName(message.getSessionId(),
                    message.getFromAccount());
            nameText.setText(name);
        } else {
            nameText.setVisibility(View.GONE);
        }
    }

    private void updateBodyLayout() {
        // Skipped only when a subclass hides the bubble and is not centered.
        if (isBubbleVisible() || isCenterLayout()) {
            LinearLayout bodyContainer = view.findViewById(R.id.message_item_body);
            // contentLayout is moved to child index 0 for incoming rows and index 3 for outgoing
            // rows. The identity check skips the remove and add when a reused row already has it
            // in place.
            int left;
            if (isIncoming()) {
                //头像在左，内容在右
                left = 0;
            } else {
                //头像在右，内容在左
                left = 3;
            }
            if (bodyContainer.getChildAt(left) != contentLayout) {
                bodyContainer.removeView(contentLayout);
                bodyContainer.addView(contentLayout, left);
            }

            // Centered rows get no bubble background here; otherwise gravity follows the direction
            // and the matching bubble hook is applied.
            if (isCenterLayout()) {
                setViewGravity(bodyContainer, Gravity.CENTER);
            } else if (isIncoming()) {
                setViewGravity(bodyContainer, Gravity.LEFT);
                contentLayout.setBackgroundResource(getLeftBubbleRes());
            } else {
                setViewGravity(bodyContainer, Gravity.RIGHT);
                contentLayout.setBackgroundResource(getRightBubbleRes());
            }
        }
    }

    /**
     * Direct background override for subclasses; LocationHolder calls it from bindContent to
     * replace the bubble.
     */
    public void setBackgroundResource(int pressedRes) {
        contentLayout.setBackgroundResource(pressedRes);
    }

    private void updateReadStatus() {
        // Only the row whose message uuid equals the adapter's stored uuid shows the read marker;
        // an empty stored uuid hides it on every row.
        if (!TextUtils.isEmpty(getMsgAdapter().getUuid()) && message.getUuid().equals(getMsgAdapter().getUuid())) {
            readText.setVisibility(View.VISIBLE);
        } else {
            readText.setVisibility(View.GONE);
        }
    }


    /**
     * Avatar click used by setImageAva. In NewChatActivity it reads the launching intent's msgType
     * extra: "0" or "4" clicks more_right, and "3" clicks chatlist_right. Other values and other
     * hosts do nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (((ViewGroup) v.getParent()).getContext() instanceof NewChatActivity) {
                NewChatActivity newChatActivity = (NewChatActivity) ((ViewGroup) v.getParent()).getContext();
                if (TextUtils.equals(newChatActivity.getIntent().getStringExtra("msgType"), "0")
                        || TextUtils.equals(newChatActivity.getIntent().getStringExtra("msgType"), "4")) {
                    newChatActivity.more_right.performClick();
                } else if (TextUtils.equals(newChatActivity.getIntent().getStringExtra("msgType"), "3")) {
                    newChatActivity.chatlist_right.performClick();
                }
            }
        }
    };
}
