/*
 * Robolectric tests drive the contact screens as the signed-in member 2001. Each test seeds or
 * edits rows in the server store, starts an activity from an Intent and taps its views. It then
 * checks the next started Intent, the latest toast or dialog, the local contact cache or the
 * store. Static helpers find views: laidOut measures and lays out a window so lists bind their
 * rows, view finds a TextView by its exact text, and all collects every view with an id. Rows are
 * seeded before the screen that loads them is started.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.velteza.smartlife.user.bean.CommBean;
import com.velteza.smartlife.user.bean.CommunityBean;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.ui.ContactSettingActivity;
import com.velteza.smartlife.user.ui.SearchActivity;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.xbus.Bus;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.velteza.smartlife.user.scancode.CaptureActivity;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.ui.ApplyAndAgreeFriendActivity;
import com.velteza.smartlife.user.ui.fragment.ScanResultFragment;
import com.velteza.smartlife.user.utils.CommonUtils;

import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.view.SegmentedControl;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Jobs of the contact list, the add-contact hub and the contact screens, as 张伟 (13800000001). */
public class ContactJobsTest extends AppTest {

    /** Home after sign-in, on the 通讯录 segment once the contacts are in. */
    private HomeActivity contacts() throws Exception {
        // Signing in comes first, so the home screen opens as member 2001.
        signIn("13800000001", "123456");
        HomeActivity home = start(HomeActivity.class, new Intent(SmartApplication.application, HomeActivity.class));
        ((SegmentedControl) home.findViewById(R.id.tool_title_sc)).textView2.performClick();
        // Waits until the row of contact m2002 is bound on screen, so callers can click contact
        // rows at once.
        waitWithClock(() -> view(home, "李娜") != null);
        return home;
    }

    /** The first shown TextView with the text, once the screen is laid out (lists make their rows). */
    static View view(Activity activity, String text) {
        // Layout runs again on every lookup, so rows that arrived since the last call are bound
        // before the search.
        return view(laidOut(activity), text);
    }

    /**
     * Measures the decor view at exactly 720 by 1280 pixels and lays it out at the origin, then
     * returns it for searching. List views create their row views during layout, so text inside
     * list rows could not be found without this step.
     */
    static View laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    static View view(View root, String text) {
        // Matches on equality of the whole displayed string. EditText and Button are TextView
        // subclasses, so they match as well when their text is equal.
        return search(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Clicks the row (the ancestor with the given id) that shows the text. */
    static void clickRow(Activity activity, String text, int rowId) {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // no tap within a screen's double-tap guard
        View v = view(activity, text);
        assertNotNull(text, v);
        // Walks up parent by parent until a view has rowId, so the text must sit inside a view
        // with that id.
        while (v.getId() != rowId) {
            v = (View) v.getParent();
        }
        // Clicks the ancestor row, which is where a user tap on the whole row would land.
        v.performClick();
    }

    @Test
    public void contactListOpensChat() throws Exception {
        HomeActivity home = contacts();
        assertNotNull(view(home, "联系人"));
        clickRow(home, "李娜", R.id.content);
        // getNextStartedActivity hands back the Intent that the click started, without running the
        // chat screen, so only its extras are checked.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m2002", chat.getStringExtra("contactId"));
        assertEquals("0", chat.getStringExtra("msgType"));
        // The default is 0, so a missing isFriend extra fails the check, just as a value other
        // than 1 would.
        assertEquals(1, chat.getIntExtra("isFriend", 0));
    }

    @Test
    public void terminalRowOpensFamilyChat() throws Exception {
        HomeActivity home = contacts();
        // Terminal rows have their own row id, terminal_root, and are found by their community and
        // address label.
        clickRow(home, "绿园小区 · 1栋1单元101", R.id.terminal_root);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals("pad3001", chat.getStringExtra("contactId"));
        // A msgType of "4" and showBottom "0" mark a family-terminal chat, where a friend chat has
        // msgType "0".
        assertEquals("4", chat.getStringExtra("msgType"));
        assertEquals("0", chat.getStringExtra("showBottom"));
    }

    @Test
    public void openingAChatKeepsOtherUnread() throws Exception {
        HomeActivity home = contacts();
        RecentBean read = new RecentBean();
        read.accid = "m2002";
        read.unreadCount = 0;
        // The opened contact's own recent entry holds 0 unread while the total is set to 3. The
        // assertion therefore checks that opening the chat leaves the unread counts of other
        // conversations untouched.
        home.recentFragment.dataList.add(read);
        home.recentFragment.unReadCount = 3;
        clickRow(home, "李娜", R.id.content);
        assertEquals(3, home.recentFragment.unReadCount);
    }

    /** 赵敏 (2004) has asked 张伟 to be friends. */
    private void pendingRequest() {
        // Builds a friendship row from member 2004 to member 2001 in the waiting state, with
        // applied set. pending("2004", "2001") finds it by the same memberId and friendId pair.
        JSONObject f = new JSONObject();
        f.put("memberId", "2004");
        f.put("friendId", "2001");
        f.put("state", "waitingForValidation");
        f.put("applied", true);
        f.put("postScript", "我是赵敏");
        server.store().insert("friendships", f);
    }

    private AddFriendActivity hub() throws Exception {
        signIn("13800000001", "123456");
        // Signs in before starting the add-contact hub, so the hub loads member 2001's new-contact
        // requests.
        return start(AddFriendActivity.class, new Intent(SmartApplication.application, AddFriendActivity.class));
    }

    @Test
    public void newContactsRefreshKeepsList() throws Exception {
        pendingRequest();
        AddFriendActivity hub = hub();
        waitWithClock(() -> view(hub, "赵敏") != null);
        hub.onRefresh();
        // The refresh counts as over when the swipe layout's spinner stops; checking the list
        // before that could still see the rows from before the refresh.
        waitWithClock(() -> !((UltimateRecyclerView) hub.findViewById(R.id.list_item)).mSwipeRefreshLayout.isRefreshing());
        assertNotNull(view(hub, "赵敏"));
        // The empty-list text must not show while a request row is present.
        assertNull(view(hub, "暂无记录"));
    }

    /** Deletes the new-contacts row that shows the name (long press, 确定). */
    private static void deleteRow(AddFriendActivity hub, String name) throws Exception {
        waitWithClock(() -> view(hub, name) != null);
        View row = view(hub, name);
        // Climbs to the row root with id main_content, which takes the long press.
        while (row.getId() != R.id.main_content) {
            row = (View) row.getParent();
        }
        // The long press opens a confirmation dialog, and its positive button then confirms the
        // delete.
        row.performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name leaving the screen marks the end of the delete; callers check the store only
        // after this.
        waitWithClock(() -> view(hub, name) == null);
    }

    @Test
    public void newContactDeleted() throws Exception {
        pendingRequest();
        deleteRow(hub(), "赵敏");
        // The store row itself is gone, not merely hidden in the list.
        assertNull(pending("2004", "2001"));
    }

    @Test
    public void acceptedRowDeletedStaysGoneForTheUser() throws Exception {
        server.store().get("friendships", "3302").put("applied", true); // 王强 asked, 张伟 agreed
        AddFriendActivity hub = hub();
        deleteRow(hub, "王强");
        // A refresh reloads the list, so the deleted accepted row must not come back; the list has
        // to end on the empty-list text.
        hub.onRefresh();
        waitWithClock(() -> view(hub, "暂无记录") != null);
        assertNull(view(hub, "王强"));
    }

    @Test
    public void lastRowDeletedShowsTheEmptyList() throws Exception {
        server.store().get("friendships", "3302").put("applied", true);
        AddFriendActivity hub = hub();
        deleteRow(hub, "王强");
        // Without a refresh, deleting the only row must switch the list to the empty-list text at
        // once.
        waitWithClock(() -> view(hub, "暂无记录") != null);
        assertNull(view(hub, "王强"));
    }

    @Test
    public void requestAccepted() throws Exception {
        pendingRequest();
        AddFriendActivity hub = hub();
        waitWithClock(() -> view(hub, "同意") != null);
        tap(view(hub, "同意"));
        Intent agree = shadowOf(hub).getNextStartedActivity();
        // The default is true, so this passes only when the Intent carries apply=false, the agree
        // mode of the request screen.
        assertEquals(false, agree.getBooleanExtra("apply", true));
        // The captured Intent is started by hand, because Robolectric records startActivity calls
        // without starting the activity.
        ApplyAndAgreeFriendActivity screen = start(ApplyAndAgreeFriendActivity.class, agree);
        screen.addContactFragment.remarks_et.setText("小赵");
        screen.findViewById(R.id.send_tv).performClick();
        waitWithClock(screen::isFinishing);
        // Result code 200 is what the screen returns to its caller on success, read after it
        // finishes.
        assertEquals(200, shadowOf(screen).getResultCode());
        assertTrue(CommonUtils.isInContact("m2004"));
        // The remark is read from CommonUtils.contactBean right after isInContact; this check
        // relies on that order.
        assertEquals("小赵", CommonUtils.contactBean.remark);
    }

    /** 赵敏 as SearchActivity's row gives her to the request screen. */
    private static Intent requestTo2004() {
        // Builds the same JSON a search row passes to the request screen (accid, nickName and
        // familyMemberId), sent as a string extra with apply=true.
        JSONObject zhao = new JSONObject();
        zhao.put("accid", "m2004");
        zhao.put("nickName", "赵敏");
        zhao.put("familyMemberId", "2004");
        return new Intent(SmartApplication.application, ApplyAndAgreeFriendActivity.class)
                .putExtra("apply", true).putExtra("jsonObject", zhao.toJSONString());
    }

    @Test
    public void friendRequestSent() throws Exception {
        signIn("13800000001", "123456");
        ApplyAndAgreeFriendActivity screen = start(ApplyAndAgreeFriendActivity.class, requestTo2004());
        // The text in the remarks fragment becomes the request's postScript, as the last assertion
        // checks.
        screen.remarksFragment.editText.setText("我是张伟");
        tap(screen.findViewById(R.id.next_step));
        // Idling the main looper lets the work posted by next_step run before send_tv is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.send_tv).performClick();
        waitWithClock(screen::isFinishing);
        assertEquals(200, shadowOf(screen).getResultCode());
        // The new row goes from 2001 to 2004, the reverse of the pair in pendingRequest.
        assertEquals("waitingForValidation", pending("2001", "2004").getString("state"));
        assertEquals("我是张伟", pending("2001", "2004").getString("postScript"));
    }

    @Test
    public void friendRequestRefusedForAFriend() throws Exception {
        signIn("13800000001", "123456");
        Intent intent = requestTo2004();
        // Replacing "2004" in the JSON string switches both accid and familyMemberId to member
        // 2003, who is already a friend in the seeded rows (row 3302).
        intent.putExtra("jsonObject", intent.getStringExtra("jsonObject").replace("2004", "2003"));
        ApplyAndAgreeFriendActivity screen = start(ApplyAndAgreeFriendActivity.class, intent);
        tap(screen.findViewById(R.id.next_step));
        shadowOf(Looper.getMainLooper()).idle();
        View send = screen.findViewById(R.id.send_tv);
        send.performClick();
        // Waits for the send view to be enabled again before the toast is read.
        waitWithClock(send::isEnabled);
        assertEquals("对方已经是您的好友", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal, so the user can leave it by hand.
        assertTrue(!screen.isFinishing());
    }

    private JSONObject pending(String from, String to) {
        // Returns the first friendships row with the given memberId and friendId, or null when
        // none matches; the loop returns on its first element.
        for (JSONObject f : server.store().rows("friendships", x -> from.equals(x.getString("memberId")) && to.equals(x.getString("friendId")))) {
            return f;
        }
        return null;
    }

    @Test
    public void myQrCard() throws Exception {
        AddFriendActivity hub = hub();
        tap(hub.findViewById(R.id.two_dimension_code));
        // The card's caption text marks that the QR card has shown.
        waitWithClock(() -> view(hub, "扫一扫二维码，加我好友") != null);
        assertNotNull(view(hub, "张伟"));
        // A drawable on iv_qr means a QR image was set on the view.
        assertNotNull(((ImageView) hub.findViewById(R.id.iv_qr)).getDrawable());
    }

    @Test
    public void scannedCards() throws Exception {
        AddFriendActivity hub = hub();
        tap(hub.findViewById(R.id.scanCode));
        Intent scan = shadowOf(hub).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // receiveResult feeds each text back to the hub as if the scanner had returned it with
        // RESULT_SCAN. The first text carries member 2001's own mobile with the card marker, so it
        // is refused as the user's own card.
        shadowOf(hub).receiveResult(scan, CaptureActivity.RESULT_SCAN,
                new Intent().putExtra(CaptureActivity.EXTRA_RESULT, "mobile=13800000001&ZHSHMYQRCODE&deadline=2027-01-01"));
        assertEquals("请不要使用自己的二维码名片", ShadowToast.getTextOfLatestToast());
        // A text without the card marker is refused with a different toast.
        shadowOf(hub).receiveResult(scan, CaptureActivity.RESULT_SCAN, new Intent().putExtra(CaptureActivity.EXTRA_RESULT, "http://example.com"));
        assertEquals("请使用本软件的二维码哦", ShadowToast.getTextOfLatestToast());
        // A card for another member's mobile is accepted; idling lets the fragment transaction
        // commit before the fragment list is checked.
        shadowOf(hub).receiveResult(scan, CaptureActivity.RESULT_SCAN,
                new Intent().putExtra(CaptureActivity.EXTRA_RESULT, "mobile=13800000002&ZHSHMYQRCODE&deadline=2027-01-01"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ScanResultFragment));
    }

    @Test
    public void inviteBySmsOrLink() throws Exception {
        AddFriendActivity hub = hub();
        tap(hub.findViewById(R.id.invite));
        Dialog panel = ShadowDialog.getLatestDialog();
        view(panel.getWindow().getDecorView(), "手机短信").performClick();
        Intent sms = shadowOf(hub).getNextStartedActivity();
        // The SMS Intent has the bare smsto: scheme with no recipient, and its body starts with
        // the share link that carries userid=2001.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("http://share.example/share.html?userid=2001&username="));
        // The invite panel is opened anew for the second option.
        tap(hub.findViewById(R.id.invite));
        view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制链接").performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) hub.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link must equal the SMS body, so both options share one text.
        assertEquals(sms.getStringExtra("sms_body"), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** 李娜's profile as the chat's more_right opens it. */
    private UserInfoActivity profileOf2002() {
        // Extra id 3301 is the friendship row between 2001 and 2002, which remarkSet and
        // contactRemoved also use.
        Intent intent = new Intent(SmartApplication.application, UserInfoActivity.class);
        intent.putExtra("contactId", "m2002");
        intent.putExtra("contact_user", "李娜");
        intent.putExtra("id", "3301");
        intent.putExtra("familyMemberId", "2002");
        intent.putExtra("imgPic", "files/head2002.png");
        intent.putExtra("mobile", "13800000002");
        intent.putExtra("friendNickName", "李娜");
        intent.putExtra("msgType", "0");
        intent.putExtra("isFriend", 1);
        return start(UserInfoActivity.class, intent);
    }

    /** The row of 李娜's post 4102 on her profile, once it shows. */
    private View bikePostRow(UserInfoActivity profile) throws Exception {
        waitWithClock(() -> view(profile, "出一辆儿童自行车，九成新") != null);
        View row = view(profile, "出一辆儿童自行车，九成新");
        // Climbs to the post row root, main_content, which holds both the like icon and the count
        // label.
        while (row.getId() != R.id.main_content) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void profilePostsAndLike() throws Exception {
        contacts();
        UserInfoActivity profile = profileOf2002();
        View row = bikePostRow(profile);
        // guanzhu_iv is the like icon of this post row.
        row.findViewById(R.id.guanzhu_iv).performClick();
        final View liked = row;
        // Waits until the count label of the same row shows the text for a single like.
        waitWithClock(() -> "已赞 1".equals(((TextView) liked.findViewById(R.id.dianzan_tv)).getText().toString()));
        // Exactly one favour row for board 4102 by member 2001 must exist, so a like stored twice
        // would make the size 2.
        assertEquals(1, server.store().rows("boardFavours", x -> "4102".equals(x.getString("boardId"))
                && "2001".equals(x.getString("memberId"))).size());
    }

    @Test
    public void likeFromAProfilePostsDetailLeavesNoSpinner() throws Exception {
        contacts();
        UserInfoActivity profile = profileOf2002();
        View row = bikePostRow(profile);
        // Tapping the row opens the post detail in profile.detailFragment.
        tap(row);
        tap(profile.detailFragment.favorite_iv);
        // Waits until the detail's own JSON marks the post as liked.
        waitWithClock(() -> profile.detailFragment.jsonObject.getBooleanValue("isfavour"));
        // The latest dialog created must no longer show once the like has been stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ownPostDeleted() throws Exception {
        contacts();
        JSONObject post = new JSONObject();
        post.put("communityId", "1001");
        post.put("typeId", "4001");
        post.put("memberId", "2001");
        post.put("content", "周末一起打球");
        post.put("images", "");
        // createDate is the current time in milliseconds, as a string.
        post.put("createDate", String.valueOf(System.currentTimeMillis()));
        // The store gives the inserted post its id, which the last assertion reads back.
        String id = server.store().insert("boards", post).getString("id");
        Intent intent = new Intent(SmartApplication.application, UserInfoActivity.class);
        // This opens the user's own profile (m2001), where own posts carry a delete button.
        intent.putExtra("contactId", "m2001");
        intent.putExtra("contact_user", "张伟");
        intent.putExtra("familyMemberId", "2001");
        intent.putExtra("isFriend", 1);
        UserInfoActivity profile = start(UserInfoActivity.class, intent);
        waitWithClock(() -> view(profile, "周末一起打球") != null);
        View row = view(profile, "周末一起打球");
        // Climbs until the view holds delete_btn, which is the post's row.
        while (row.findViewById(R.id.delete_btn) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.delete_btn).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(() -> view(profile, "周末一起打球") == null);
        // The post is deleted softly: its row stays in the store with isDel set to true.
        assertTrue(server.store().get("boards", id).getBooleanValue("isDel"));
    }

    @Test
    public void friendshipOfAnotherLeavesProfileThatAsksToAdd() throws Exception {
        signIn("13800000001", "123456");
        Intent intent = new Intent(SmartApplication.application, UserInfoActivity.class);
        intent.putExtra("contactId", "m2004");
        intent.putExtra("contact_user", "赵敏");
        intent.putExtra("familyMemberId", "2004");
        intent.putExtra("isFriend", 0);
        // isFriend 0 opens the profile as a non-friend, which shows the add-friend bar.
        UserInfoActivity profile = start(UserInfoActivity.class, intent);
        // the screen's own non-friend bar, then the one loadUserInfo adds from the server's answer
        waitWithClock(() -> all(profile.getWindow().getDecorView(), R.id.id_addfriend).size() == 2);
        CommBean other = new CommBean();
        other.accid = "m2003";
        other.nickName = "王强";
        // A CommBean for another account, m2003, is posted on the bus. The profile of 2004 must
        // not take it over: an add-friend bar still shows and the name stays the same.
        Bus.getDefault().post(other);
        assertTrue(all(profile.getWindow().getDecorView(), R.id.id_addfriend).stream().anyMatch(View::isShown));
        assertEquals("赵敏", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
        // Taps the first shown add-friend bar, because a hidden copy with the same id can also be
        // present.
        tap(all(profile.getWindow().getDecorView(), R.id.id_addfriend).stream().filter(View::isShown).findFirst().get());
        Intent ask = shadowOf(profile).getNextStartedActivity();
        assertTrue(ask.getBooleanExtra("apply", false));
        // The request screen is opened for the profile's own account, not for the one posted on
        // the bus.
        assertEquals("m2004", JSON.parseObject(ask.getStringExtra("jsonObject")).getString("accid"));
    }

    @Test
    public void profileMessageButtonOpensChat() throws Exception {
        contacts();
        UserInfoActivity profile = profileOf2002();
        // call_message is the profile's message button.
        tap(profile.findViewById(R.id.call_message));
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m2002", chat.getStringExtra("contactId"));
        // The chat is opened with the profile's contact id and display name.
        assertEquals("李娜", chat.getStringExtra("contact_user"));
    }

    private ContactSettingActivity settingsOf2002() {
        Intent intent = new Intent(SmartApplication.application, ContactSettingActivity.class);
        intent.putExtra("contactId", "m2002");
        intent.putExtra("contact_user", "李娜");
        intent.putExtra("friendNickName", "李娜");
        intent.putExtra("id", "3301");
        intent.putExtra("familyMemberId", "2002");
        // recommend false opens the settings screen in its normal mode, not as a picker.
        intent.putExtra("recommend", false);
        intent.putExtra("isFriend", 1);
        return start(ContactSettingActivity.class, intent);
    }

    @Test
    public void remarkSet() throws Exception {
        // Overwriting both ends of row 3301 makes 2002 the asker and 2001 the friend, so the
        // remark is set on a friendship the other member started.
        server.store().get("friendships", "3301").putAll(JSON.parseObject("{\"memberId\":\"2002\",\"friendId\":\"2001\"}")); // 李娜 asked
        contacts();
        ContactSettingActivity settings = settingsOf2002();
        tap(settings.findViewById(R.id.remarks_et));
        // Idling lets the nickname editor that the tap opened show up before it is filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) settings.findViewById(R.id.et_setNickName)).setText("娜 娜");
        tap(settings.findViewById(R.id.tv_save));
        // The typed remark contains a space, and the saved remark is expected without it.
        waitWithClock(() -> CommonUtils.isInContact("m2002") && "娜娜".equals(CommonUtils.contactBean.remark));
        // the user's own contact list from the server shows it
        JSONObject mine = post("/friendShipRest/getContacts", "familyMemberId", "2001");
        assertTrue(mine.getJSONObject("content").getJSONArray("contacts").toJSONString().contains("\"nickName\":\"娜娜\""));
    }

    @Test
    public void contactRemoved() throws Exception {
        contacts();
        ContactSettingActivity settings = settingsOf2002();
        tap(settings.findViewById(R.id.deletelink_tv));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(settings::isFinishing);
        assertEquals(200, shadowOf(settings).getResultCode());
        // Friendship row 3301 is removed from the store, not only flagged.
        assertNull(server.store().get("friendships", "3301"));
        // The local contact cache no longer holds m2002.
        assertTrue(!CommonUtils.isInContact("m2002"));
    }

    @Test
    public void contactReported() throws Exception {
        contacts();
        ContactSettingActivity settings = settingsOf2002();
        tap(settings.findViewById(R.id.text_report));
        // Idling lets the report choices that the tap opened show before one is picked.
        shadowOf(Looper.getMainLooper()).idle();
        view(settings, "诈骗钱财").performClick();
        // The id deletelink_tv occurs more than once in the window, so only the shown copy, the
        // report's submit, is clicked.
        for (View v : all(settings.getWindow().getDecorView(), R.id.deletelink_tv)) {
            if (v.isShown()) {
                v.performClick();
            }
        }
        // Waits for any report row to reach the store.
        waitWithClock(() -> !server.store().rows("reports", x -> true).isEmpty());
        JSONObject report = server.store().rows("reports", x -> true).get(0);
        // The report names member 2002 as the reported person, with the picked reason as its
        // content.
        assertEquals("2002", report.getString("beApersonMemberId"));
        assertEquals("诈骗钱财", report.getString("content"));
    }

    /**
     * Depth-first, pre-order collection that includes the root itself. It returns hidden matches
     * as well, so callers filter them with isShown.
     */
    static List<View> all(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    @Test
    public void contactRecommended() throws Exception {
        contacts();
        // The default IM client logs in as m2001 and a second client as m2003, so the recommended
        // card can be received on the other side.
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        SdkClient peer = SdkClient.create();
        peer.login(new LoginInfo("m2003", "t2003"));
        // The list is thread-safe because the observer may add messages off the test thread.
        final List<IMMessage> got = new CopyOnWriteArrayList<>();
        peer.getService(MsgServiceObserve.class).observeReceiveMessage(got::addAll, true);
        // Both clients must be logged in before the card is sent, or it could not be received.
        waitFor(() -> SdkClient.getDefault().isLoggedIn() && peer.isLoggedIn());
        // a second row for 李娜 (the table holds every account's rows): both stay out of the list
        ContactBean twin = new ContactBean();
        twin.accid = "m2002";
        twin.nickName = "李娜";
        twin.sortLetters = "L";
        DatabaseHolder.getDbUtil().save(twin);
        // The chat with m2003 is opened first, so its message list can show the card once it is
        // sent.
        NewChatActivity chat = start(NewChatActivity.class, new Intent(SmartApplication.application, NewChatActivity.class)
                .putExtra("contactId", "m2003").putExtra("contact_user", "王强"));
        ContactSettingActivity settings = settingsOf2002();
        tap(settings.findViewById(R.id.recommend_tv));
        waitWithClock(() -> view(settings, "王强") != null);
        // The picker lists 2003 and leaves out the contact being recommended, including the extra
        // saved row for the same account.
        assertNull(view(settings, "李娜"));
        clickRow(settings, "王强", R.id.content);
        try {
            waitFor(() -> !got.isEmpty());
        } finally {
            peer.logout();
            SdkClient.getDefault().logout();
        }
        JSONObject card = JSON.parseObject(got.get(0).getAttachment().toJson(true));
        // The attachment is a card message of type "300" that names the recommended account,
        // m2002.
        assertEquals("300", card.getString("type"));
        assertEquals("m2002", card.getString("cardAccid"));
        Adapter shown = ((ListView) chat.findViewById(R.id.messageListView)).getAdapter();
        // The last item in the open chat's list is the same message the peer received, matched by
        // uuid.
        assertEquals(got.get(0).getUuid(), ((IMMessage) shown.getItem(shown.getCount() - 1)).getUuid());
    }

    /** The people search opened from the contacts hub, having found 赵敏 by her number. */
    private SearchActivity searchFoundZhaoMin() throws Exception {
        AddFriendActivity hub = hub();
        tap(hub.findViewById(R.id.search));
        // The search screen is started from the Intent that the hub's search tap produced.
        SearchActivity search = start(SearchActivity.class, shadowOf(hub).getNextStartedActivity());
        EditText query = (EditText) search.findViewById(R.id.search_edit);
        query.setText("13800000004");
        // An Enter key-up event on the field starts the search.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitWithClock(() -> view(search, "赵敏") != null);
        return search;
    }

    @Test
    public void searchedPersonAsked() throws Exception {
        SearchActivity search = searchFoundZhaoMin();
        View row = view(search, "赵敏");
        // Climbs until the view holds isadd, the add button of the result row.
        while (row.findViewById(R.id.isadd) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.isadd).performClick();
        Intent ask = shadowOf(search).getNextStartedActivity();
        // The add button opens the request screen in apply mode for account m2004.
        assertTrue(ask.getBooleanExtra("apply", false));
        assertEquals("m2004", JSON.parseObject(ask.getStringExtra("jsonObject")).getString("accid"));
    }

    @Test
    public void laterSearchLoadsItsNextPage() throws Exception {
        for (int i = 10; i < 22; i++) { // twelve 邻居: a page of ten and one of two
            // Each row gets mobile "137000000" plus i, nickName "邻居" plus i and accid "n" plus i.
            server.store().insert("members", JSON.parseObject("{\"memberType\":\"member\",\"mobile\":\"137000000" + i
                    + "\",\"nickName\":\"邻居" + i + "\",\"accid\":\"n" + i + "\"}"));
        }
        // A first search runs before this one, so the test covers paging on a search that replaces
        // earlier results.
        SearchActivity search = searchFoundZhaoMin();
        EditText query = (EditText) search.findViewById(R.id.search_edit);
        query.setText("邻居");
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        RecyclerView list = search.findViewById(R.id.list);
        waitWithClock(() -> { // the oldest comes on the second page, asked for when the last row shows
            laidOut(search);
            // Each pass lays out first, so rows from a page that just arrived are bound. It then
            // scrolls to the current last row, which asks for the next page.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return view(search, "邻居10") != null;
        });
    }

    @Test
    public void neighbourAsked() throws Exception {
        server.store().remove("friendships", server.store().get("friendships", "3302")); // 王强 is only a neighbour
        contacts();
        // The hub is started after contacts() has signed in and loaded the contact list.
        AddFriendActivity hub = start(AddFriendActivity.class, new Intent(SmartApplication.application, AddFriendActivity.class));
        // riv_icon opens the hub's community list.
        tap(hub.findViewById(R.id.riv_icon));
        waitWithClock(() -> view(hub, "绿园小区") != null);
        View community = view(hub, "绿园小区");
        // Climbs until the view's tag is a CommunityBean, which marks the community row.
        while (!(community.getTag() instanceof CommunityBean)) {
            community = (View) community.getParent();
        }
        // Advances the clock one second, as clickRow does, so the click falls outside the screen's
        // double-tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        community.performClick();
        waitWithClock(() -> view(hub, "王强") != null);
        View row = view(hub, "王强");
        while (row.findViewById(R.id.iv_addNeighbor) == null) {
            row = (View) row.getParent();
        }
        View add = row.findViewById(R.id.iv_addNeighbor);
        // The add button shows because 2003 is no longer a friend after row 3302 was removed.
        assertEquals(View.VISIBLE, add.getVisibility());
        tap(add);
        Intent ask = shadowOf(hub).getNextStartedActivity();
        assertTrue(ask.getBooleanExtra("apply", false));
        // The request screen is opened in apply mode for neighbour m2003.
        assertEquals("m2003", JSON.parseObject(ask.getStringExtra("jsonObject")).getString("accid"));
    }
}
