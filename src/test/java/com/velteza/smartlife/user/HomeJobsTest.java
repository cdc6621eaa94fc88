/*
 * Drives the home screen end to end under Robolectric: each test signs in a seeded phone number,
 * builds HomeActivity or NimLoginService, then makes the stub server or a second IM client act and
 * checks stored preferences, the local database, dialogs, toasts, notifications and started
 * intents. Tests that need IM events call imLogin after the screen exists, and the shared helpers
 * homeController, imLogin, chatFromPeer and recentRow set up those common steps. Most checks poll
 * a condition with waitFor or waitWithClock because replies and IM events arrive after the
 * triggering call returns. Each test destroys the service and activity it built and logs out any
 * peer it created.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import android.support.v7.widget.RecyclerView;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.velteza.smartlife.user.dialog.NoticeDialog;
import com.velteza.smartlife.user.service.NimLoginService;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.ui.OrderStateActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.ui.MessageSettingActivity;
import com.velteza.smartlife.user.ui.VoipActivity;
import com.velteza.smartlife.user.ui.fragment.CommunityFragment;
import com.velteza.smartlife.user.ui.fragment.ContactFragment;
import com.velteza.smartlife.user.ui.fragment.MyHomeFragment;
import com.velteza.smartlife.user.ui.fragment.PersonalSettingFragment;
import com.velteza.smartlife.user.ui.fragment.RecentFragment;
import com.velteza.smartlife.user.ui.fragment.ReminderFragment;
import com.velteza.smartlife.user.ui.fragment.SearchFragment;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.yuntx.util.AVChatManager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs of the home screen: first load, tabs, refresh on notifications, offline banner, IM kick-out, calls. */
public class HomeJobsTest extends AppTest {

    /**
     * Signs in first so the activity is created with a session already stored; setup() runs the
     * create, start, resume and make-visible steps in one call.
     */
    private ActivityController<HomeActivity> homeController(String mobile) throws Exception {
        signIn(mobile, "123456");
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** NimLoginService as goToHome starts it; waits for the IM login. */
    private ServiceController<NimLoginService> imLogin() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1, as the service's first start; the
        // method returns only once the shared default IM client reports LOGINED, so callers can
        // expect IM events to reach the app afterwards.
        ServiceController<NimLoginService> s = Robolectric.buildService(NimLoginService.class).create().startCommand(0, 1);
        waitFor(() -> SdkClient.getDefault().getStatus() == StatusCode.LOGINED);
        return s;
    }

    @Test
    public void firstLoadSavesContactsAndFamilies() throws Exception {
        // familySize turning "1" is the signal that the first load has finished, and the
        // community, contact and dialog checks below rely on that same load having written their
        // values.
        ActivityController<HomeActivity> c = homeController("13800000001");
        waitFor(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        assertEquals("1001", UserPrefs.getInstance().get("communityId"));
        assertEquals("绿园小区", UserPrefs.getInstance().get("communityName"));
        assertTrue(UserPrefs.getInstance().get("communityList").contains("绿园小区"));
        assertFalse(DatabaseHolder.getDbUtil().query(ContactBean.class).isEmpty());
        // The owner notice is the latest dialog and its text sits in the standard
        // android.R.id.message view; the text is also the assertion message, so a failure shows
        // what actually appeared.
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(msg.getText().toString(), msg.getText().toString().contains("您是“张伟的家”的业主"));
        c.destroy();
    }

    @Test
    public void tabsTitleAndRightIcon() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        HomeActivity a = c.get();
        waitFor(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        ((com.velteza.smartlife.user.view.SegmentedControl) a.findViewById(R.id.tool_title_sc)).textView2.performClick();
        // Clicking the title control's second segment switches to the contacts tab, which is
        // waited for before the right icon is used.
        waitFor(() -> visible(a, ContactFragment.class) != null);
        pastDoubleTapGuards(); // a click of the test before may be within the guard
        // The right icon's target depends on the visible tab: contacts opens AddFriendActivity,
        // community shows ReminderFragment and my-home opens MessageSettingActivity, as the three
        // clicks below check.
        click(a, R.id.right_icon);
        assertEquals(AddFriendActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.text_two);
        assertNotNull(visible(a, CommunityFragment.class));
        // On the community tab the title shows the stored community name instead of a fixed label.
        assertEquals("绿园小区", ((TextView) a.findViewById(R.id.tool_title)).getText().toString());
        pastDoubleTapGuards();
        click(a, R.id.right_icon);
        assertNotNull(visible(a, ReminderFragment.class));
        // Back leaves the reminder view so the bottom tab can be clicked next.
        a.onBackPressed();
        click(a, R.id.text_four);
        assertNotNull(visible(a, MyHomeFragment.class));
        pastDoubleTapGuards();
        click(a, R.id.right_icon);
        assertEquals(MessageSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        c.destroy();
    }

    @Test
    public void becomingOwnerRefreshesHomeAndShowsNotice() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000004");
        // Number 13800000004 starts with no family, so familySize is "0" until the owner change
        // arrives.
        waitFor(() -> "0".equals(UserPrefs.getInstance().get("familySize")));
        ServiceController<NimLoginService> s = imLogin();
        pastDoubleTapGuards(); // the refresh is skipped within 500 ms of another
        // The server makes member 2004 an owner of home 3002 while the IM service is logged in;
        // the app shows a NoticeDialog, sets isOwner, and then reloads so the family count becomes
        // 1 in community 1001.
        server.setOwner("3002", "2004");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        assertEquals("true", UserPrefs.getInstance().get("isOwner"));
        waitWithClock(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        assertEquals("1001", UserPrefs.getInstance().get("communityId"));
        s.destroy();
        c.destroy();
    }

    @Test
    public void offlineBannerAndRefreshOnReconnect() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        HomeActivity a = c.get();
        waitFor(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        // The connected NetworkInfo is kept so it can be restored later; the shadow then reports a
        // disconnected Wi-Fi network, which the app reads on the broadcast below.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The banner in the recent-chats fragment and the no-network toast are the two visible
        // effects of the disconnect.
        waitFor(() -> a.recentFragment.network.getVisibility() == View.VISIBLE);
        assertEquals("网络不给力，请检查网络设置", ShadowToast.getTextOfLatestToast());
        // Clearing familySize means the later wait for "1" can only pass after a fresh load caused
        // by reconnecting, not from the value left by the first load.
        UserPrefs.getInstance().put("familySize", "");
        shadowOf(cm).setActiveNetworkInfo(connected);
        pastDoubleTapGuards(); // the refresh is skipped within 500 ms of another
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reconnecting hides the banner; the reload it starts is awaited separately.
        waitFor(() -> a.recentFragment.network.getVisibility() == View.GONE);
        waitWithClock(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        c.destroy();
    }

    @Test
    public void kickoutEndsEveryScreenAndReturnsToLogin() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        ServiceController<NimLoginService> s = imLogin();
        // A second client logging into the same account m2001 makes the IM server kick out the
        // app's session.
        SdkClient.create().login(new LoginInfo("m2001", "t2001"));
        // Being kicked out finishes the home screen, clears isLogin to the empty string and starts
        // LoginMainActivity with kickout=true.
        waitFor(() -> c.get().isFinishing());
        assertEquals("", UserPrefs.getInstance().get("isLogin"));
        // The login intent is read from the application's shadow rather than the activity's,
        // because that is where the start is recorded.
        Intent login = shadowOf(SmartApplication.application).getNextStartedActivity();
        assertEquals(LoginMainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("kickout", false));
        s.destroy();
        c.destroy();
    }

    @Test
    public void kickoutWithNoScreenOpenPostsANoticeThatSoundsAndVibrates() throws Exception {
        // Only the sign-in and the IM service exist here, no activity, so the kick-out has no
        // screen to finish and is announced through a notification instead.
        signIn("13800000001", "123456");
        ServiceController<NimLoginService> s = imLogin();
        SdkClient.create().login(new LoginInfo("m2001", "t2001"));
        NotificationManager manager = (NotificationManager) SmartApplication.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is posted under id 1000, and its defaults must equal exactly the sound and
        // vibrate flags combined, with no other defaults set.
        waitFor(() -> shadowOf(manager).getNotification(1000) != null);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shadowOf(manager).getNotification(1000).defaults);
        s.destroy();
    }

    @Test
    public void incomingCallOpensCallScreen() throws Exception {
        // Resets the chatting flag of the AVChatManager2 singleton before the call arrives, since
        // singleton state outlives a single test.
        AVChatManager2.getInstance().setAVChatting(false);
        signIn("13800000001", "123456");
        ServiceController<NimLoginService> s = imLogin();
        SdkClient peer = SdkClient.create();
        peer.login(new LoginInfo("m2002", "t2002"));
        waitFor(() -> peer.getStatus() == StatusCode.LOGINED);
        // Peer m2002 places an audio call to m2001; done() is passed as the call's callback.
        peer.getAVChat().call2("m2001", AVChatType.AUDIO, null, done());
        // getNextStartedActivity removes the intent it returns, so the polled result is kept in a
        // one-element array that the lambda can assign to.
        final Intent[] call = new Intent[1];
        waitFor(() -> (call[0] = shadowOf(SmartApplication.application).getNextStartedActivity()) != null);
        assertEquals(VoipActivity.class.getName(), call[0].getComponent().getClassName());
        // The call screen is started with source 0, the in-calling flag set and a serialized call
        // config in its extras.
        assertEquals(0, call[0].getIntExtra("source", -1));
        assertTrue(call[0].getBooleanExtra("KEY_IN_CALLING", false));
        assertNotNull(call[0].getSerializableExtra("KEY_CALL_CONFIG"));
        peer.logout();
        s.destroy();
    }

    /** m2002 writes to the signed-in m2001; waits for the recent-chat row. */
    private SdkClient chatFromPeer(HomeActivity a) throws Exception {
        SdkClient peer = SdkClient.create();
        peer.login(new LoginInfo("m2002", "t2002"));
        waitFor(() -> peer.getStatus() == StatusCode.LOGINED);
        // One text message from the peer to m2001 over a P2P session; the false argument is passed
        // as the resend flag of sendMessage.
        peer.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage("m2001", SessionTypeEnum.P2P, "晚上回家吃饭"), false);
        // unReadCount reaching 1 confirms the single message was counted, and only then does the
        // recent list hold the row callers read with dataList.get(0); the peer is returned so the
        // caller can log it out.
        waitFor(() -> a.recentFragment.unReadCount == 1);
        return peer;
    }

    @Test
    public void incomingChatAddsRowWithBadgeThatOpensChatAndLongPressDeletesIt() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        HomeActivity a = c.get();
        ServiceController<NimLoginService> s = imLogin();
        SdkClient peer = chatFromPeer(a);
        RecentBean row = a.recentFragment.dataList.get(0);
        assertEquals("m2002", row.accid);
        RecyclerView list = a.recentFragment.recent_urv.mRecyclerView;
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt(0)
        // would be null; 720×1280 leaves room for the single row.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m2002", chat.getStringExtra("contactId"));
        // The long press opens an AlertDialog; confirming it removes the row from the adapter list
        // and from the RecentBean table.
        assertTrue(list.getChildAt(0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.recentFragment.dataList.isEmpty());
        assertTrue(DatabaseHolder.getDbUtil().query(RecentBean.class).isEmpty());
        peer.logout();
        s.destroy();
        c.destroy();
    }

    /** The recent-messages row of the type (msgType), once it is shown. */
    private static View recentRow(HomeActivity a, String msgType) throws Exception {
        // Searches the whole decor view for a view whose tag is a RecentBean of that msgType;
        // these tests use "2" for a property notice row and "5" for an order row.
        return find(a.getWindow().getDecorView(), v -> v.getTag() instanceof RecentBean
                && msgType.equals(((RecentBean) v.getTag()).msgType));
    }

    @Test
    public void propertyNoticeRowOpensTheOfficeChat() throws Exception {
        HomeActivity a = home("13800000001");
        ServiceController<NimLoginService> s = imLogin();
        // A notice for community 1001 appears as a row of msgType 2, and tapping it opens
        // EstateActivity whose parcelable data carries the office accid prop1001.
        server.postNotice("1001", "停电通知", "明天上午停电");
        tap(recentRow(a, "2"));
        assertEquals("prop1001", ((RecentBean) started(a, EstateActivity.class).getParcelableExtra("data")).accid);
        s.destroy();
    }

    @Test
    public void orderRowOpensTheOrderState() throws Exception {
        HomeActivity a = home("13800000001");
        ServiceController<NimLoginService> s = imLogin();
        // The order is created through the REST API and moved to state 1; its row of msgType 5
        // then opens OrderStateActivity with the shop's accid shop5101.
        JSONObject o = post("business/shopOrderRest/createOrder", "familyMemberId", "2001", "shopId", "5101", "addressId", "5301",
                "products", "[{\"shopProductId\":\"5203\",\"shopProductSum\":\"1\"}]").getJSONObject("content");
        server.moveOrder(o.getString("id"), 1);
        tap(recentRow(a, "5"));
        assertEquals("shop5101", ((RecentBean) started(a, OrderStateActivity.class).getParcelableExtra("recentBean")).sellAccid);
        s.destroy();
    }

    @Test
    public void friendRequestTurnsTheAddIconRed() throws Exception {
        HomeActivity a = home("13800000001");
        ServiceController<NimLoginService> s = imLogin();
        // Member 2004 asks to befriend 2001; the app swaps the add icon to ic_add_red and stores
        // addContact as true.
        post("/friendShipRest/applyAddFriends", "myFamilyMemberId", "2004", "friendMemberId", "2001", "postScript", "我是赵敏");
        waitFor(() -> shadowOf(a.right_icon.getDrawable()).getCreatedFromResId() == R.mipmap.ic_add_red);
        assertTrue(UserPrefs.getInstance().getBollean("addContact"));
        s.destroy();
    }

    @Test
    public void acceptedRequestSavesTheContactAndGreets() throws Exception {
        HomeActivity a = home("13800000001");
        ServiceController<NimLoginService> s = imLogin();
        post("/friendShipRest/applyAddFriends", "myFamilyMemberId", "2001", "friendMemberId", "2004");
        // The pending friendship is looked up in the stub server's store by friendId 2004 so its
        // id can be passed to the agree call.
        JSONObject asked = server.store().rows("friendships", f -> "2004".equals(f.getString("friendId"))).get(0);
        post("/friendShipRest/agreeAddFriends", "friendShipId", asked.getString("id"));
        // The greeting text appears in the window once the acceptance is handled, and by then
        // m2004 is in the local contacts.
        find(a.getWindow().getDecorView(), v -> v instanceof TextView
                && "我们已经成为好友，现在开始聊天吧~".equals(((TextView) v).getText().toString()));
        assertTrue(CommonUtils.isInContact("m2004"));
        s.destroy();
    }

    @Test
    public void statusBarNoticeShowsTheMessagesTab() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        ServiceController<NimLoginService> s = imLogin();
        // A chat with a different contact (m2003) is open, so the message from m2002 is not for
        // the visible chat; with the app paused it is announced in the status bar.
        NewChatActivity chat = start(NewChatActivity.class, new Intent(SmartApplication.application, NewChatActivity.class)
                .putExtra("contactId", "m2003").putExtra("contact_user", "王强"));
        controllers.get(0).pause(); // the app goes to the background
        SdkClient peer = chatFromPeer(c.get());
        NotificationManager manager = (NotificationManager) SmartApplication.application.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // The notification's content intent is replayed as a new HomeActivity start, which
        // finishes the open chat and shows the recent-chats tab with m2002's row.
        HomeActivity opened = start(HomeActivity.class, shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertTrue(chat.isFinishing());
        assertNotNull(visible(opened, RecentFragment.class));
        assertEquals("m2002", ((RecentBean) find(opened.getWindow().getDecorView(), v -> v.getTag() instanceof RecentBean).getTag()).accid);
        peer.logout();
        s.destroy();
        c.destroy();
    }

    @Test
    public void searchFindsRecentChatByName() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        HomeActivity a = c.get();
        waitFor(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        ServiceController<NimLoginService> s = imLogin();
        SdkClient peer = chatFromPeer(a);
        pastDoubleTapGuards();
        click(a, R.id.seek_tv);
        SearchFragment f = (SearchFragment) visible(a, SearchFragment.class);
        // Setting the text alone does not search; handle() runs it. "李" matches exactly one entry,
        // while "王" matches none and shows the not-found toast.
        f.seek_et.setText("李");
        f.handle();
        UltimateRecyclerView found = f.getView().findViewById(R.id.seek_result_urv);
        assertEquals(1, found.mRecyclerView.getAdapter().getItemCount());
        f.seek_et.setText("王");
        f.handle();
        assertEquals("没有此联系人", ShadowToast.getTextOfLatestToast());
        peer.logout();
        s.destroy();
        c.destroy();
    }

    @Test
    public void uploadStartedElsewhereLeavesTheAvatar() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        click(c.get(), R.id.text_four);
        pastDoubleTapGuards();
        // From the my-home tab the avatar leads to the personal settings fragment, which must be
        // on screen when the upload event is posted.
        click(c.get(), R.id.touxiang_iv);
        assertNotNull(visible(c.get(), PersonalSettingFragment.class));
        String avatar = UserPrefs.getInstance().get("headImage");
        // An upload event whose image is a shop review picture rather than an avatar; the settings
        // screen ignores it, so headImage keeps the value read before it.
        ImageUploadEvent other = new ImageUploadEvent();
        other.img = server.baseUrl() + "files/shop-review.png";
        Bus.getDefault().post(other);
        waitWithClock(() -> true);
        assertEquals(avatar, UserPrefs.getInstance().get("headImage"));
        c.destroy();
    }

    @Test
    public void switchCommunityFromTitle() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        HomeActivity a = c.get();
        waitFor(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        // Clearing homeId makes the later "3001" come from picking the family in the popup rather
        // than from the first load.
        UserPrefs.getInstance().put("homeId", "");
        click(a, R.id.text_two);
        pastDoubleTapGuards();
        click(a, R.id.tool_title);
        PopupWindow popup = shadowOf(SmartApplication.application).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // While the popup is open the activity window is dimmed to alpha 0.5.
        assertEquals(0.5f, a.getWindow().getAttributes().alpha, 0.01f);
        pastDoubleTapGuards();
        // Picking the family closes the popup, stores its home and community ids, and sets the
        // title to that community's name.
        popup.getContentView().findViewById(R.id.each_family).performClick();
        assertFalse(popup.isShowing());
        assertEquals("3001", UserPrefs.getInstance().get("homeId"));
        assertEquals("1001", UserPrefs.getInstance().get("communityId"));
        assertEquals("绿园小区", ((TextView) a.findViewById(R.id.tool_title)).getText().toString());
        c.destroy();
    }

    @Test
    public void nicknameSaveFailureShowsTheMessage() throws Exception {
        ActivityController<HomeActivity> c = homeController("13800000001");
        HomeActivity a = c.get();
        click(a, R.id.text_four);
        pastDoubleTapGuards();
        click(a, R.id.touxiang_iv);
        pastDoubleTapGuards();
        click(a, R.id.tv_nickname);
        type(a, R.id.et_setNickName, "老张");
        // Pointing memberId and accid at an unknown member after the nickname screen is open makes
        // the save request fail, and the server's message appears as a toast.
        UserPrefs.getInstance().put("memberId", "9999");
        UserPrefs.getInstance().put("accid", "nobody");
        pastDoubleTapGuards();
        click(a, R.id.tv_save);
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        c.destroy();
    }

    @Test
    public void imLoginStopsOnAWrongTokenUntilTheNextStart() throws Exception {
        signIn("13800000001", "123456");
        // A wrong IM token makes the IM login end in PWD_ERROR rather than LOGINED.
        UserPrefs.getInstance().put("token", "wrong");
        ServiceController<NimLoginService> s = Robolectric.buildService(NimLoginService.class).create().startCommand(0, 1);
        waitFor(() -> SdkClient.getDefault().getStatus() == StatusCode.PWD_ERROR);
        UserPrefs.getInstance().put("token", "t2001");
        for (int i = 0; i < 20; i++) { // three seconds of looper clock: no retry with the stored token
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            // The real sleep lets work on other threads run between the 150 ms steps of looper
            // time.
            Thread.sleep(50);
        }
        // Storing the correct token alone does not start another login.
        assertEquals(StatusCode.PWD_ERROR, SdkClient.getDefault().getStatus());
        s.startCommand(0, 2); // the next sign-in starts the service again
        waitFor(() -> SdkClient.getDefault().getStatus() == StatusCode.LOGINED);
        s.destroy();
    }

    @Test
    public void removedFromPadRoomShowsNoticeAndRefreshes() throws Exception {
        // This account starts with one family, so familySize is "1" before the pad room change.
        ActivityController<HomeActivity> c = homeController("13800000002");
        waitFor(() -> "1".equals(UserPrefs.getInstance().get("familySize")));
        ServiceController<NimLoginService> s = imLogin();
        pastDoubleTapGuards(); // the refresh is skipped within 500 ms of another
        // The server removes member 2002 from pad room pad3001; the app shows a NoticeDialog,
        // stores the room id under pad_Aid and reloads, after which no family and no community
        // list remain.
        server.padRoom("pad3001", "2002", false);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        assertEquals("pad3001", UserPrefs.getInstance().get("pad_Aid"));
        waitWithClock(() -> "0".equals(UserPrefs.getInstance().get("familySize")));
        assertEquals("", UserPrefs.getInstance().get("communityList"));
        s.destroy();
        c.destroy();
    }
}
