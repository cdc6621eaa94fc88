/*
 * Runs a chat screen's message list: it finds or inflates a MessageListView, attaches a MsgAdapter
 * over items, and fills items from local history in pages of twenty, prepending older pages when
 * the list comes to rest at its top. Incoming, sent and updated messages of the current session
 * are merged by uuid. Read receipts are sent for the newest incoming row and shown on the newest
 * own row the peer has read. Observers are attached in onResume and removed in onPause or
 * onDestroy; query answers for a session no longer shown are dropped.
 */
package com.velteza.smartlife.user.yuntx.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.utils.ClipboardUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.velteza.smartlife.user.yuntx.message.MessageHolderFactory;
import com.netease.nim.uikit.common.adapter.TAdapterDelegate;
import com.netease.nim.uikit.common.adapter.TViewHolder;
import com.netease.nim.uikit.common.ui.listview.ListViewUtil;
import com.netease.nim.uikit.common.ui.listview.MessageListView;
import com.netease.nim.uikit.session.module.Container;
import com.netease.nim.uikit.session.module.list.MsgAdapter;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat's message list: a MessageListView under rootView fed by MsgAdapter, whose rows are the
 * app's holders from MessageHolderFactory. It loads the session's history page by page (older
 * pages when the list is pulled to the top), takes this session's incoming messages, follows
 * status and attachment progress, and sends and shows read receipts. For NewChatActivity it also
 * feeds the host's checkRefresh (this session) and handleMessage (other sessions).
 */
public class ChatMessagePanel {

    /**
     * Page size; a page shorter than this marks the oldest message as reached.
     */
    private static final int LOAD_COUNT = 20;

    /**
     * Compares by sign rather than casting the long difference to int, which could flip the sign
     * for times far apart.
     */
    private static final Comparator<IMMessage> TIME_ORDER = new Comparator<IMMessage>() {
        @Override
        public int compare(IMMessage lhs, IMMessage rhs) {
            long diff = lhs.getTime() - rhs.getTime();
            return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
        }
    };

    /**
     * items is the list handed to the adapter; changes to it are followed by refresh so the list
     * redraws.
     */
    public List<IMMessage> items;
    public MsgAdapter adapter;

    private Container container;
    private View rootView;
    private MessageListView messageListView;
    private Handler uiHandler;
    private NewMessageTip newMessageTip;
    /**
     * Set while an older page is loading, and when the oldest message is reached.
     */
    private boolean loadingOlder;
    private boolean reachedOldest;
    /**
     * The message the panel was opened at; null when it shows the newest messages.
     */
    private IMMessage anchor;
    /**
     * Records whether the status observer and bus registration are active, so repeated resume or
     * pause calls do not register twice.
     */
    private boolean observing;

    public ChatMessagePanel(Container container, View rootView, IMMessage anchor, boolean recordOnly, boolean remote) {
        this.container = container;
        this.rootView = rootView;
        this.uiHandler = new Handler(Looper.getMainLooper());
        items = new ArrayList<>();
        initListView();
        // The tip needs the frame view; screens without one get no tip, and new messages then
        // always scroll to the bottom.
        if (rootView.findViewById(R.id.frame) instanceof ViewGroup) {
            newMessageTip = new NewMessageTip(container.activity, rootView, messageListView, uiHandler);
        }
        load(anchor);
    }

    private void initListView() {
        messageListView = (MessageListView) rootView.findViewById(R.id.messageListView);
        if (messageListView == null) {
            // The screen's layout has no list: it goes first into the frame under the header.
            ViewGroup frame = (ViewGroup) rootView.findViewById(R.id.frame);
            // Inflated with frame as parent for its layout params but not attached, so it can be
            // inserted at index 0.
            messageListView = (MessageListView) LayoutInflater.from(container.activity)
                    .inflate(R.layout.chat_message_list_panel, frame, false);
            if (frame instanceof LinearLayout) {
                // In a LinearLayout the list gets height 0 and weight 1, taking the space the
                // frame's other children leave.
                frame.addView(messageListView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            } else {
                frame.addView(messageListView, 0);
            }
        }
        adapter = new MsgAdapter(container.activity, items, new TAdapterDelegate() {
            @Override
            public int getViewTypeCount() {
                return MessageHolderFactory.getViewTypeCount();
            }

            @Override
            public Class<? extends TViewHolder> viewHolderAtPosition(int position) {
                return MessageHolderFactory.getViewHolderByType(items.get(position));
            }

            @Override
            public boolean enabled(int position) {
                // No row is enabled, so the list's own item clicks never fire; interaction goes
                // through the holders and the event listener below.
                return false;
            }
        });
        adapter.setEventListener(new MsgAdapter.ViewHolderEventListener() {
            @Override
            public boolean onViewHolderLongClick(View clickView, View viewHolderView, IMMessage item) {
                return onMessageLongClick(item);
            }

            @Override
            public void onFailedBtnClick(IMMessage resendMessage) {
                resend(resendMessage);
            }
        });
        messageListView.setAdapter(adapter);
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only when scrolling stops with the first row visible, so passing the top
                // starts one page query, not one per scroll event.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    loadOlder();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Shows another session (or the same one again) from its newest messages, or around anchor.
     */
    public void reload(Container container, IMMessage anchor) {
        this.container = container;
        items.clear();
        // The read mark is cleared with the rows, since its uuid belongs to the old list.
        adapter.setUuid(null);
        adapter.notifyDataSetChanged();
        load(anchor);
    }

    /**
     * Back to the newest messages when the panel was opened at an older one.
     */
    public void jumpReload() {
        // Without an anchor the newest messages are already shown, so nothing is reloaded.
        if (anchor != null) {
            reload(container, null);
        }
    }

    private void load(IMMessage anchor) {
        this.anchor = anchor;
        // Marked as loading so a pull to the top cannot start a page query before the first page
        // arrives.
        loadingOlder = true;
        reachedOldest = false;
        final String account = container.account;
        // Without an anchor the query starts from an empty message at the largest possible time,
        // so it returns the newest LOAD_COUNT messages.
        IMMessage from = anchor != null ? anchor
                : MessageBuilder.createEmptyMessage(account, container.sessionType, Long.MAX_VALUE);
        NIMClient.getService(MsgService.class).queryMessageListEx(from, QueryDirectionEnum.QUERY_OLD, LOAD_COUNT, true)
                .setCallback(new RequestCallbackWrapper<List<IMMessage>>() {
                    @Override
                    public void onResult(int code, List<IMMessage> result, Throwable exception) {
                        // A reload for another session may have started meanwhile.
                        if (!TextUtils.equals(account, container.account)) {
                            return;
                        }
                        // With a null result, loading just stops and reachedOldest stays false, so
                        // a later pull to the top can query again.
                        loadingOlder = false;
                        if (result == null) {
                            return;
                        }
                        reachedOldest = result.size() < LOAD_COUNT;
                        addAll(0, result);
                        if (ChatMessagePanel.this.anchor != null) {
                            // The anchor is appended after the page as the last row.
                            items.add(ChatMessagePanel.this.anchor);
                        }
                        refresh();
                        // After the first page the list moves to its end, and the read mark is
                        // computed for the loaded rows.
                        scrollToBottom();
                        receiveReceipt();
                    }
                });
    }

    /**
     * The page before the oldest message shown, kept in place on screen.
     */
    private void loadOlder() {
        if (loadingOlder || reachedOldest || items.isEmpty()) {
            return;
        }
        loadingOlder = true;
        final String account = container.account;
        // The current oldest row is the starting point, so each page continues just before it.
        NIMClient.getService(MsgService.class).queryMessageListEx(items.get(0), QueryDirectionEnum.QUERY_OLD, LOAD_COUNT, true)
                .setCallback(new RequestCallbackWrapper<List<IMMessage>>() {
                    @Override
                    public void onResult(int code, List<IMMessage> result, Throwable exception) {
                        if (!TextUtils.equals(account, container.account)) {
                            return;
                        }
                        loadingOlder = false;
                        if (result == null) {
                            return;
                        }
                        reachedOldest = result.size() < LOAD_COUNT;
                        int added = addAll(0, result);
                        refresh();
                        // Selecting index added, the previous first row, keeps the view in place;
                        // with 20 new rows, row 20 is the old top.
                        messageListView.setSelection(added);
                    }
                });
    }

    /**
     * Adds the messages not shown yet at index; returns how many were added.
     */
    private int addAll(int index, List<IMMessage> messages) {
        // Duplicates are judged by uuid against rows already shown, and the order of the given
        // messages is kept; 20 messages with 3 already shown inserts 17 and returns 17.
        Set<String> shown = new HashSet<>();
        for (IMMessage item : items) {
            shown.add(item.getUuid());
        }
        List<IMMessage> fresh = new ArrayList<>();
        for (IMMessage message : messages) {
            if (!shown.contains(message.getUuid())) {
                fresh.add(message);
            }
        }
        items.addAll(index, fresh);
        return fresh.size();
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void scrollToBottom() {
        // Runs 200 ms later on the main looper; onDestroy cancels it if it is still pending.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ListViewUtil.scrollToBottom(messageListView);
            }
        }, 200);
    }

    public void setOnTouch(View.OnTouchListener touchListener) {
        messageListView.setOnTouchListener(touchListener);
    }

    private boolean isMyMessage(IMMessage message) {
        // A message belongs here when its session type matches and its session id equals
        // container.account.
        return message.getSessionType() == container.sessionType
                && TextUtils.equals(message.getSessionId(), container.account);
    }

    /**
     * Messages of every session: this session's are shown (with a tip when the list is not at its
     * end); the chat screen also hears of them through checkRefresh, and of the others through
     * handleMessage.
     */
    public void onIncomingMessage(List<IMMessage> messages) {
        // Read before rows are added, since appending them moves the end of the list.
        boolean atEnd = isLastMessageVisible();
        IMMessage lastShown = null;
        List<IMMessage> mine = new ArrayList<>();
        for (IMMessage message : messages) {
            if (isMyMessage(message)) {
                mine.add(message);
            }
        }
        // Only this session's messages are sorted by time and appended; other sessions' messages
        // never enter items.
        Collections.sort(mine, TIME_ORDER);
        if (addAll(items.size(), mine) > 0) {
            // After appending, the last row is the latest of the newly added messages.
            lastShown = items.get(items.size() - 1);
        }
        Activity activity = container.activity;
        for (IMMessage message : messages) {
            // The chat screen is told of every message in the batch, even those that added no row.
            if (activity instanceof NewChatActivity) {
                if (isMyMessage(message)) {
                    ((NewChatActivity) activity).checkRefresh(message);
                } else {
                    ((NewChatActivity) activity).handleMessage(message);
                }
            }
        }
        if (lastShown == null) {
            return;
        }
        refresh();
        // At the end of the list, or with no tip view, the list follows new messages; otherwise it
        // stays put and the tip points at the newest one.
        if (atEnd || newMessageTip == null) {
            scrollToBottom();
        } else {
            newMessageTip.show(lastShown);
        }
    }

    private boolean isLastMessageVisible() {
        // An empty list counts as being at its end.
        return items.isEmpty() || messageListView.getLastVisiblePosition() >= items.size() - 1;
    }

    /**
     * A message the screen has just sent.
     */
    public void onMsgSend(IMMessage message) {
        if (!isMyMessage(message)) {
            return;
        }
        List<IMMessage> one = new ArrayList<>();
        one.add(message);
        // A message already shown under the same uuid is not added again and causes no scroll.
        if (addAll(items.size(), one) > 0) {
            refresh();
            scrollToBottom();
        }
    }

    /**
     * Tells the peer that this side has read up to the newest incoming message.
     */
    public void sendReceipt() {
        // Receipts are sent only in one-to-one sessions.
        if (container.sessionType != SessionTypeEnum.P2P) {
            return;
        }
        // Scans from the end, so the receipt names the newest incoming row; nothing is sent when
        // there is none.
        for (int i = items.size() - 1; i >= 0; i--) {
            IMMessage message = items.get(i);
            if (message.getDirect() == MsgDirectionEnum.In) {
                NIMClient.getService(MsgService.class).sendMessageReceipt(container.account, message);
                return;
            }
        }
    }

    /**
     * Marks the newest own message that the peer has read ("已读" shows on that one).
     */
    public void receiveReceipt() {
        for (int i = items.size() - 1; i >= 0; i--) {
            IMMessage message = items.get(i);
            if (message.getDirect() == MsgDirectionEnum.Out && message.isRemoteRead()) {
                // The adapter is refreshed only when the marked uuid changes; when no read row is
                // found, an earlier mark stays.
                if (!TextUtils.equals(message.getUuid(), adapter.getUuid())) {
                    adapter.setUuid(message.getUuid());
                    refresh();
                }
                return;
            }
        }
    }

    /**
     * Pictures of the session in list order: the local file when there is one, else the URL.
     */
    public ArrayList<String> getMessagePics() {
        ArrayList<String> pics = new ArrayList<>();
        for (IMMessage message : items) {
            if (message.getMsgType() == MsgTypeEnum.image && message.getAttachment() instanceof ImageAttachment) {
                ImageAttachment attachment = (ImageAttachment) message.getAttachment();
                pics.add(TextUtils.isEmpty(attachment.getPath()) ? attachment.getUrl() : attachment.getPath());
            }
        }
        return pics;
    }

    /**
     * Stores the shown messages that the local history does not hold yet (e.g. ones that never
     * went out), so they are there when the chat opens again.
     */
    public void saveLocalMessage() {
        if (items.isEmpty()) {
            return;
        }
        // The query starts 1 ms after the newest row's time so that row is included, and it asks
        // for as many messages as are shown.
        List<IMMessage> stored = NIMClient.getService(MsgService.class).queryMessageListExBlock(
                MessageBuilder.createEmptyMessage(container.account, container.sessionType, items.get(items.size() - 1).getTime() + 1),
                QueryDirectionEnum.QUERY_OLD, items.size(), true);
        Set<String> storedIds = new HashSet<>();
        if (stored != null) {
            for (IMMessage message : stored) {
                storedIds.add(message.getUuid());
            }
        }
        for (IMMessage message : items) {
            if (message != anchor && !storedIds.contains(message.getUuid())) {
                NIMClient.getService(MsgService.class).saveMessageToLocal(message, false);
            }
        }
    }

    public void onResume() {
        registerObservers(true);
        // Statuses may have changed while the screen was away.
        refresh();
    }

    public void onPause() {
        registerObservers(false);
    }

    public void onDestroy() {
        registerObservers(false);
        // Pending scrolls are dropped so none runs against the list after the screen is gone.
        uiHandler.removeCallbacksAndMessages(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The panel starts no screen of its own; the host handles its results.
    }

    private void registerObservers(boolean register) {
        // Calling with the current state does nothing, so onPause followed by onDestroy
        // unregisters only once.
        if (observing == register) {
            return;
        }
        observing = register;
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(statusObserver, register);
        if (register) {
            Bus.getDefault().register(this);
        } else {
            Bus.getDefault().unregister(this);
        }
    }

    /**
     * Sending → success/fail, and attachments that finished downloading.
     */
    private Observer<IMMessage> statusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            if (!isMyMessage(message)) {
                return;
            }
            // The updated message object replaces the row with the same uuid so the adapter draws
            // its new status; messages not in the list are ignored.
            for (int i = 0; i < items.size(); i++) {
                if (TextUtils.equals(items.get(i).getUuid(), message.getUuid())) {
                    items.set(i, message);
                    refresh();
                    return;
                }
            }
        }
    };

    /**
     * Attachment transfer progress, posted on the bus by CustomNotificationHandler.
     */
    @BusReceiver
    public void onEvent(AttachmentProgress progress) {
        for (IMMessage message : items) {
            if (TextUtils.equals(message.getUuid(), progress.getUuid())) {
                // Progress is the transferred fraction, 0 when the total is not positive; 512 of
                // 2048 gives 0.25.
                adapter.putProgress(message, progress.getTotal() > 0 ? (float) progress.getTransferred() / progress.getTotal() : 0f);
                refresh();
                return;
            }
        }
    }

    private void resend(IMMessage message) {
        // The row shows the sending status at once, and the outcome comes back later through
        // statusObserver.
        message.setStatus(MsgStatusEnum.sending);
        refresh();
        NIMClient.getService(MsgService.class).sendMessage(message, true);
    }

    /**
     * Text can be copied.
     */
    private boolean onMessageLongClick(final IMMessage message) {
        // Only text messages, and only when the container's proxy allows long clicks; returning
        // false leaves the long click unhandled.
        if (message.getMsgType() != MsgTypeEnum.text || !container.proxy.isLongClickEnabled()) {
            return false;
        }
        new AlertDialog.Builder(container.activity)
                .setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardUtils.copyToClipboardSupport(message.getContent());
                        ToastUtils.showToast("复制成功");
                    }
                })
                .show();
        return true;
    }
}
