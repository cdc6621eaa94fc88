/*
 * Keeps the conversation list of HomeActivity's message tab: the rows are RecentBean records
 * stored in the local database for the signed-in mobile, and dataList mirrors them for the
 * adapter. Two NIM observers pass incoming and sent messages to onRecentMessage, which finds or
 * creates the row, updates its time, preview text and unread count, and saves it. refreshList then
 * sorts the list, redraws it and recomputes the tab badge. Bus events and showing the page again
 * reload everything from the database instead. The fragment must be attached to HomeActivity,
 * whose icon, badge, family list and click listener it uses.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.RecentMessageAdapter;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.EstateMessage;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.event.FamilyRefreshEvent;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.OrderStateActivity;
import com.velteza.smartlife.user.ui.PermissionReminderActivity;
import com.velteza.smartlife.user.ui.SystemMessageActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The 消息 page of HomeActivity's first tab: the stored RecentBean rows of the signed-in user,
 * newest first. Rows are kept up to date from NIM messages and from the bus events that
 * CustomNotificationHandler posts after it stores a row.
 */
public class RecentFragment extends Fragment {

    /**
     * Newest first by time.
     */
    private static final Comparator<RecentBean> RECENT_TIME_ORDER = new Comparator<RecentBean>() {
        // The sign of the difference is compared rather than cast to int, which could overflow for
        // long times. Equal times return 0, and Collections.sort keeps such rows in their current
        // order.
        @Override
        public int compare(RecentBean lhs, RecentBean rhs) {
            long diff = lhs.time - rhs.time;
            return diff == 0 ? 0 : (diff > 0 ? -1 : 1);
        }
    };

    /**
     * Sum of the rows' unread counts, recomputed by showUnReadTotal.
     */
    public int unReadCount;
    /**
     * Cleared and refilled in place by updateData; rows from the NIM observers are added to it or
     * changed in it directly.
     */
    public List<RecentBean> dataList = new ArrayList<>();
    /**
     * Offline banner.
     */
    public View network;
    public RecentMessageAdapter recentAdapter;
    public UltimateRecyclerView recent_urv;
    /**
     * Set in onAttach; a click falls back to it when getActivity() returns null.
     */
    private HomeActivity homeActivity;

    /**
     * Rows (and search results) carry their RecentBean as the tag; each opens by its msgType.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows without a RecentBean tag and quick repeat taps are ignored.
            if (!(v.getTag() instanceof RecentBean) || CommonUtils.isFastClick()) {
                return;
            }
            RecentBean bean = (RecentBean) v.getTag();
            Activity activity = getActivity() != null ? getActivity() : homeActivity;
            // Types 1, 2 and 6 are marked read before their screen opens. Any type not listed
            // here, including 0, 3 and 4, opens a chat.
            if (TextUtils.equals("1", bean.msgType)) {
                updatePermission(bean);
                startActivity(new Intent(activity, SystemMessageActivity.class));
            } else if (TextUtils.equals("2", bean.msgType)) {
                updatePermission(bean);
                Intent intent = new Intent(activity, EstateActivity.class);
                intent.putExtra("data", bean);
                startActivity(intent);
            } else if (TextUtils.equals("5", bean.msgType)) {
                // OrderStateActivity clears the row through updatePermission when it closes.
                Intent intent = new Intent(activity, OrderStateActivity.class);
                intent.putExtra("recentBean", bean);
                startActivity(intent);
            } else if (TextUtils.equals("6", bean.msgType)) {
                updatePermission(bean);
                startActivity(new Intent(activity, PermissionReminderActivity.class));
            } else {
                openChat(activity, bean);
            }
        }
    };

    public View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!(v.getTag() instanceof RecentBean)) {
                return false;
            }
            final RecentBean bean = (RecentBean) v.getTag();
            new AlertDialog.Builder(v.getContext())
                    .setTitle("提示")
                    .setMessage("确定删除该条会话？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecent(bean);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // The long press is consumed even when the dialog is later cancelled.
            return true;
        }
    };

    /**
     * Incoming messages of every session.
     */
    private Observer<List<IMMessage>> incomingObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // Each message updates or creates its row first, then the list is sorted and redrawn
            // once for the whole batch.
            if (messages == null || messages.isEmpty()) {
                return;
            }
            for (IMMessage message : messages) {
                onRecentMessage(message);
            }
            refreshList();
        }
    };

    /**
     * Own messages once they are sent.
     */
    private Observer<IMMessage> statusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            // Only outgoing messages that reached success count, so a message that is still
            // sending or has failed does not move its row.
            if (message != null && message.getDirect() == MsgDirectionEnum.Out
                    && message.getStatus() == MsgStatusEnum.success) {
                onRecentMessage(message);
                refreshList();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host is not HomeActivity.
        homeActivity = (HomeActivity) context;
        // Registered from attach until onDestroy, which includes the time before the view exists;
        // that is why the list code checks recentAdapter for null.
        Bus.getDefault().register(this);
        registerObservers(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Bus.getDefault().unregister(this);
        registerObservers(false);
    }

    private void registerObservers(boolean register) {
        // The same two observers are added with true and removed with false.
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        service.observeReceiveMessage(incomingObserver, register);
        service.observeMsgStatus(statusObserver, register);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // HomeActivity's listener opens its SearchFragment for seek_tv.
        view.findViewById(R.id.seek_tv).setOnClickListener(homeActivity.onClickListener);
        network = view.findViewById(R.id.network);
        // Set once per view creation; this class does not change it afterwards.
        network.setVisibility(CommonUtils.isConnected() ? View.GONE : View.VISIBLE);
        recent_urv = (UltimateRecyclerView) view.findViewById(R.id.recent_urv);
        recent_urv.setLayoutManager(new LinearLayoutManager(homeActivity));
        recent_urv.setHasFixedSize(false);
        recent_urv.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER_AND_LOARMORE);
        // The adapter wraps dataList itself.
        recentAdapter = new RecentMessageAdapter(dataList);
        recent_urv.setAdapter(recentAdapter);
        // Loads the rows before the add icon and badge are shown.
        updateData();
        showAddIcon();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the tab again reloads from the database and picks up rows changed while it was
        // hidden.
        if (!hidden) {
            showAddIcon();
            updateData();
        }
    }

    /**
     * The add-friend icon of this page, red while a friend request waits.
     */
    private void showAddIcon() {
        if (homeActivity.right_icon == null) {
            return;
        }
        // The icon is red while HomeActivity's flag or the stored addContact preference is set.
        if (homeActivity.addContact || UserPrefs.getInstance().getBollean("addContact")) {
            homeActivity.right_icon.setImageResource(R.mipmap.ic_add_red);
        } else {
            homeActivity.right_icon.setImageResource(R.mipmap.ic_add);
        }
    }

    /**
     * Reloads the signed-in user's rows from the database, newest first.
     */
    public void updateData() {
        // Only rows of the signed-in mobile are loaded, already newest first, so no sort is needed
        // afterwards.
        QueryBuilder<RecentBean> queryBuilder = new QueryBuilder<RecentBean>(RecentBean.class)
                .whereEquals("myMobile", UserPrefs.getInstance().get("mobile"))
                .appendOrderDescBy("time");
        List<RecentBean> rows = DatabaseHolder.getDbUtil().query(queryBuilder);
        dataList.clear();
        for (RecentBean row : rows) {
            // Rows without accid are left out of the list but stay in the database.
            if (TextUtils.isEmpty(row.accid)) {
                continue;
            }
            // The adapter compares content for contact rows.
            if (row.content == null) {
                row.content = "";
            }
            // Only conversation rows get names from contacts; system, order and permission rows
            // keep their own names.
            if (TextUtils.isEmpty(row.nickName) && isConversation(row)) {
                fillFromContact(row);
            }
            dataList.add(row);
        }
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
        showUnReadTotal();
    }

    /**
     * Recomputes unReadCount from the rows and shows it as the badge of the first tab.
     */
    public void showUnReadTotal() {
        int total = 0;
        for (RecentBean r : dataList) {
            total += r.unreadCount;
        }
        unReadCount = total;
        if (homeActivity != null && homeActivity.text_one != null) {
            if (total > 0) {
                // For example, rows with 3 and 120 unread give 123, shown as "99+"; a total of 0
                // hides the badge.
                homeActivity.text_one.showTextBadge(total > 99 ? "99+" : String.valueOf(total));
            } else {
                homeActivity.text_one.hiddenBadge();
            }
        }
    }

    /**
     * Stores a row that a caller has just changed and puts it in its place by time. The callers
     * refresh the list themselves.
     */
    public void sortList(RecentBean recentBean) {
        if (TextUtils.isEmpty(recentBean.myMobile)) {
            recentBean.myMobile = UserPrefs.getInstance().get("mobile");
        }
        if (recentBean.content == null) {
            recentBean.content = "";
        }
        // Membership uses RecentBean's equals; a new row goes to the front before the sort puts it
        // in place by time.
        if (!dataList.contains(recentBean)) {
            dataList.add(0, recentBean);
        }
        // Saved before sorting; after the save, only the order in dataList changes.
        DatabaseHolder.getDbUtil().save(recentBean);
        Collections.sort(dataList, RECENT_TIME_ORDER);
    }

    /**
     * Marks a row as read (system, property, order and permission rows when they are opened).
     */
    public void updatePermission(RecentBean recentBean) {
        // Saved at once so that a reload keeps the row read; the list order is left as it is.
        recentBean.unreadCount = 0;
        if (TextUtils.isEmpty(recentBean.myMobile)) {
            recentBean.myMobile = UserPrefs.getInstance().get("mobile");
        }
        DatabaseHolder.getDbUtil().save(recentBean);
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
        showUnReadTotal();
    }

    /**
     * Copies nickName and imgPic from fields into the rows of accid and stores them. own is true
     * when the new nickName is the person's own name (no remark), which is then also the search
     * name friendNickName.
     */
    public void updateAll(String accid, JSONObject fields, boolean own) {
        if (TextUtils.isEmpty(accid) || fields == null) {
            return;
        }
        for (RecentBean r : dataList) {
            if (!TextUtils.equals(r.accid, accid)) {
                continue;
            }
            // Only keys present in fields are applied; a nickName key holding null clears the
            // name.
            if (fields.containsKey("nickName")) {
                r.nickName = fields.getString("nickName");
                if (own) {
                    r.friendNickName = r.nickName;
                }
            }
            if (fields.containsKey("imgPic")) {
                r.imgPic = fields.getString("imgPic");
            }
            // Every matching row is saved, whether or not it is a conversation.
            DatabaseHolder.getDbUtil().save(r);
        }
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows stored by CustomNotificationHandler (system, property, order, permission) and rows
     * deleted elsewhere.
     */
    @BusReceiver
    public void onEvent(EstateMessage estateMessage) {
        // Both events reload from the database rather than patching dataList.
        updateData();
    }

    @BusReceiver
    public void onEvent(FamilyRefreshEvent familyRefreshEvent) {
        updateData();
    }

    private void refreshList() {
        Collections.sort(dataList, RECENT_TIME_ORDER);
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
            if (recent_urv != null && recent_urv.getLayoutManager() != null) {
                // Jumps to the top, where the newest row now sits.
                recent_urv.getLayoutManager().scrollToPosition(0);
            }
        }
        showUnReadTotal();
    }

    /**
     * Creates or updates the row of a P2P message's session and stores it.
     */
    private void onRecentMessage(IMMessage message) {
        // Messages of team and other session types do not create or change rows.
        if (message.getSessionType() != SessionTypeEnum.P2P || TextUtils.isEmpty(message.getSessionId())) {
            return;
        }
        // String.valueOf lets a type of 0 given as a number or as "0" match alike.
        Map<String, Object> extension = message.getRemoteExtension();
        // The same messages that the chat screen ignores.
        if (extension != null && "0".equals(String.valueOf(extension.get("type"))) && !extension.containsKey("ver")) {
            return;
        }
        String accid = message.getSessionId();
        RecentBean recentBean = null;
        // Only conversation rows match, so a system, order or permission row with the same accid
        // is never reused for chat messages.
        for (RecentBean r : dataList) {
            if (TextUtils.equals(r.accid, accid) && isConversation(r)) {
                recentBean = r;
                break;
            }
        }
        if (recentBean == null) {
            recentBean = newRecent(message, extension);
            // The new row is appended at the end, and refreshList sorts it into place afterwards.
            dataList.add(recentBean);
        } else if (TextUtils.isEmpty(recentBean.nickName)) {
            fillFromContact(recentBean);
        } else if (TextUtils.isEmpty(recentBean.imgPic) && extension != null && extension.get("imgPic") != null
                && message.getDirect() == MsgDirectionEnum.In) {
            recentBean.imgPic = extension.get("imgPic").toString();
        }
        recentBean.time = message.getTime();
        // The preview text comes from CommonUtils.getMsgType; null becomes "".
        recentBean.content = CommonUtils.getMsgType(message);
        if (recentBean.content == null) {
            recentBean.content = "";
        }
        // Call records and the conversation in front are not unread.
        if (message.getDirect() == MsgDirectionEnum.In && message.getMsgType() != MsgTypeEnum.avchat
                && !isChatInFront(accid)) {
            // For example, three incoming texts while another screen is in front raise the count
            // by three; the same texts with this chat in front leave it unchanged.
            recentBean.unreadCount = recentBean.unreadCount + 1;
        }
        // Saved on every message, before the caller sorts and redraws.
        DatabaseHolder.getDbUtil().save(recentBean);
    }

    /**
     * A new row: names from the open chat, the local contact or the message's extension.
     */
    private RecentBean newRecent(IMMessage message, Map<String, Object> extension) {
        String accid = message.getSessionId();
        RecentBean recentBean = new RecentBean();
        recentBean.accid = accid;
        recentBean.myMobile = UserPrefs.getInstance().get("mobile");
        // "0" unless a source below sets another type.
        recentBean.msgType = "0";
        NewChatActivity chat = findChat(accid);
        ContactBean contact = findContact(accid);
        // Names are taken in this order: an open chat screen for this accid, then the stored
        // contact, then, for incoming messages only, the extension and the sender's nickname. An
        // outgoing message to an unknown accid gets no name.
        if (chat != null) {
            recentBean.nickName = chat.contact_user;
            recentBean.imgPic = chat.imgPic;
            recentBean.homeId = chat.homeId;
            recentBean.c_id = chat.id;
            recentBean.homeNickName = chat.homeNickName;
            recentBean.friendNickName = chat.friendNickName;
            if (!TextUtils.isEmpty(chat.getIntent().getStringExtra("msgType"))) {
                recentBean.msgType = chat.getIntent().getStringExtra("msgType");
            }
            recentBean.familyMemberId = chat.getIntent().getStringExtra("familyMemberId");
            recentBean.mobile = chat.getIntent().getStringExtra("mobile");
        } else if (contact != null) {
            recentBean.nickName = contact.nickName;
            recentBean.imgPic = contact.headImage;
            recentBean.c_id = contact.id;
            recentBean.homeId = contact.homeId;
            recentBean.familyMemberId = contact.familyMemberId;
            recentBean.mobile = contact.friendMobile;
            recentBean.friendNickName = contact.friendNickName;
            // A contact whose member type is pad becomes a family terminal row.
            if (TextUtils.equals(contact.memberType, "pad")) {
                recentBean.msgType = "4";
            }
        } else if (message.getDirect() == MsgDirectionEnum.In) {
            if (extension != null) {
                recentBean.nickName = extension.get("nickName") == null ? null : extension.get("nickName").toString();
                recentBean.imgPic = extension.get("imgPic") == null ? null : extension.get("imgPic").toString();
            }
            if (TextUtils.isEmpty(recentBean.nickName)) {
                recentBean.nickName = message.getFromNick();
            }
        }
        // For incoming messages the extension overrides the type from the chat or contact: "shop"
        // gives 3, and a homeId gives 4 along with that homeId.
        if (message.getDirect() == MsgDirectionEnum.In && extension != null) {
            if ("shop".equals(String.valueOf(extension.get("type")))) {
                recentBean.msgType = "3";
            } else if (extension.containsKey("homeId")) {
                recentBean.msgType = "4";
                recentBean.homeId = String.valueOf(extension.get("homeId"));
            }
        }
        // The search name defaults to the display name.
        if (TextUtils.isEmpty(recentBean.friendNickName)) {
            recentBean.friendNickName = recentBean.nickName;
        }
        // isFriend depends only on whether a stored contact exists, even when the names came from
        // an open chat.
        recentBean.isFriend = contact != null ? 1 : 0;
        return recentBean;
    }

    /**
     * System, order and permission rows are not conversations.
     */
    private boolean isConversation(RecentBean r) {
        // Property rows (2), the chat types 0, 3 and 4, and a null msgType all count as
        // conversations.
        return !TextUtils.equals(r.msgType, "1") && !TextUtils.equals(r.msgType, "5") && !TextUtils.equals(r.msgType, "6");
    }

    /**
     * Names a row that was stored before its contact was known (e.g. the greeting of a new friend).
     */
    private void fillFromContact(RecentBean r) {
        ContactBean contact = findContact(r.accid);
        // A contact without a nickName leaves the row untouched.
        if (contact == null || TextUtils.isEmpty(contact.nickName)) {
            return;
        }
        r.nickName = contact.nickName;
        r.friendNickName = contact.friendNickName;
        // An existing picture is kept; the other fields are overwritten from the contact.
        if (TextUtils.isEmpty(r.imgPic)) {
            r.imgPic = contact.headImage;
        }
        r.c_id = contact.id;
        r.familyMemberId = contact.familyMemberId;
        r.mobile = contact.friendMobile;
        r.isFriend = 1;
        DatabaseHolder.getDbUtil().save(r);
    }

    private NewChatActivity findChat(String accid) {
        // The first open chat screen on this session is used.
        for (Activity activity : SmartApplication.application.activities) {
            if (activity instanceof NewChatActivity && TextUtils.equals(((NewChatActivity) activity).sessionId, accid)) {
                return (NewChatActivity) activity;
            }
        }
        return null;
    }

    private boolean isChatInFront(String accid) {
        // Only the top activity counts: a chat on this session, or a property screen whose row has
        // this accid.
        Activity last = SmartApplication.application.getLastActivity();
        if (last instanceof NewChatActivity) {
            return TextUtils.equals(((NewChatActivity) last).sessionId, accid);
        }
        if (last instanceof EstateActivity && ((EstateActivity) last).recentBean != null) {
            return TextUtils.equals(((EstateActivity) last).recentBean.accid, accid);
        }
        return false;
    }

    private ContactBean findContact(String accid) {
        QueryBuilder<ContactBean> queryBuilder = new QueryBuilder<ContactBean>(ContactBean.class)
                .whereEquals("accid", accid)
                .whereAppendAnd()
                .whereEquals("myMobile", UserPrefs.getInstance().get("mobile"));
        List<ContactBean> contacts = DatabaseHolder.getDbUtil().query(queryBuilder);
        // When several contacts match, the first one returned is used.
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * Opens the conversation of a contact, shop or family-terminal row.
     */
    private void openChat(Activity activity, RecentBean bean) {
        Intent intent = new Intent(activity, NewChatActivity.class);
        intent.putExtra("contactId", bean.accid);
        intent.putExtra("contact_user", bean.nickName);
        intent.putExtra("imgPic", bean.imgPic);
        intent.putExtra("msgType", TextUtils.isEmpty(bean.msgType) ? "0" : bean.msgType);
        intent.putExtra("homeId", bean.homeId);
        intent.putExtra("id", bean.c_id);
        intent.putExtra("homeNickName", bean.homeNickName);
        intent.putExtra("familyMemberId", bean.familyMemberId);
        intent.putExtra("mobile", bean.mobile);
        intent.putExtra("friendNickName", bean.friendNickName);
        // Friendship is looked up again at open time rather than taken from the row's isFriend.
        intent.putExtra("isFriend", CommonUtils.getIsFriend(bean.accid) ? 1 : 0);
        if (TextUtils.equals("4", bean.msgType) && homeActivity.familyList != null) {
            // A terminal of one of the user's own families also gets the message board.
            for (FamilyBean familyBean : homeActivity.familyList) {
                // Families are matched by accid, and only the first match is used; homeId and id
                // are both replaced by the family's id.
                if (TextUtils.equals(familyBean.accid, bean.accid)) {
                    intent.putExtra("showBottom", "0");
                    intent.putExtra("owner", true);
                    intent.putExtra("homeId", familyBean.id);
                    intent.putExtra("id", familyBean.id);
                    break;
                }
            }
        }
        startActivity(intent);
    }

    private void deleteRecent(RecentBean bean) {
        // Removes every stored row with this accid for the signed-in mobile, not only the one
        // pressed, then clears the NIM unread count of that P2P session.
        DatabaseHolder.getDbUtil().delete(new WhereBuilder(RecentBean.class, "accid = ? AND myMobile = ?",
                new Object[]{bean.accid, UserPrefs.getInstance().get("mobile")}));
        NIMClient.getService(MsgService.class).clearUnreadCount(bean.accid, SessionTypeEnum.P2P);
        // Removal from the list uses RecentBean's equals.
        dataList.remove(bean);
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
        showUnReadTotal();
    }
}
