/*
 * Robolectric UI tests that drive the family, permission, personal-settings and settings screens
 * against a stub server and assert what each step leaves behind: started intents, activity
 * results, rows in the server store, saved prefs, the local database and notifications. Each test
 * first opens the home screen for a mobile number with `home`, then taps through real views,
 * starting the next activity from the intent the previous one queued. Tests that need instant
 * messages call `nimLogin` after `home`. Shared helpers open the family manager, find a member
 * row, answer a made-owner notice, and feed a picked and cropped picture back to the screen that
 * asked for it.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.Permission;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.dialog.NoticeDialog;
import com.velteza.smartlife.user.scancode.CaptureActivity;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.ui.MessageSettingActivity;
import com.velteza.smartlife.user.ui.PermissionReminderActivity;
import com.velteza.smartlife.user.ui.PreviewImgActivity;
import com.velteza.smartlife.user.ui.SetFamilyPermissionActivity;
import com.velteza.smartlife.user.ui.SetFirstPermissionActivity;
import com.velteza.smartlife.user.ui.SystemMessageActivity;
import com.velteza.smartlife.user.ui.ToOwnerPermissionActivity;
import com.velteza.smartlife.user.ui.fragment.AboutFragment;
import com.velteza.smartlife.user.ui.fragment.AddressManagerFragment;
import com.velteza.smartlife.user.ui.fragment.FamilyChooseFragment;
import com.velteza.smartlife.user.ui.fragment.FamilyDetailFragment;
import com.velteza.smartlife.user.ui.fragment.MessageBoardFragment;
import com.velteza.smartlife.user.ui.fragment.MessageSizeFragment;
import com.velteza.smartlife.user.ui.fragment.MyHomeFragment;
import com.velteza.smartlife.user.ui.fragment.MyQrFragment;
import com.velteza.smartlife.user.ui.fragment.ReminderFragment;
import com.velteza.smartlife.user.ui.fragment.ScanResultFragment;
import com.velteza.smartlife.user.ui.fragment.SetFamilyPermissionFragment;
import com.velteza.smartlife.user.ui.fragment.SetNickNameFragment;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.cropview.CropMainActivity;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs of the family and settings area: families, members and permissions, personal settings, settings. */
public class FamilyJobsTest extends AppTest {

    /** Signs in to the NIM replacement as the app's login service does, and waits until it is in. */
    static void nimLogin(String accid, String token) throws Exception {
        // The login is asynchronous, so the call only queues it; the wait below is what lets a
        // caller rely on being signed in.
        NIMClient.getService(AuthService.class).login(new LoginInfo(accid, token));
        // Polls the default client's own state rather than a callback, so a test can send or
        // expect messages right after this returns.
        waitFor(() -> SdkClient.getDefault().isLoggedIn());
    }

    /** The 我的 tab, the family list and the first family's manager page (members loaded). */
    private ViewGroup familyManager(HomeActivity ha) throws Exception {
        // Needs a home screen already opened by `home`. Switches to the fourth tab, opens the
        // family list and picks its first family, which is the one the store tests below check.
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.tv_familyManager));
        tap(fragment(ha, FamilyChooseFragment.class).ll_familyList.getChildAt(0));
        // The member list fills after a server reply, so the children are read only after the
        // wait. More than two children is treated as loaded.
        final ViewGroup list = ha.familyManagerFragment.getView().findViewById(R.id.urv_familyManager);
        waitFor(() -> list.getChildCount() > 2);
        return list;
    }

    /**
     * Linear scan that returns the first child whose `tv_families` label equals `nick`, or null if
     * none matches. Children without that label are skipped by the null check. `contentEquals`
     * compares against any CharSequence, so styled label text still matches.
     */
    private static View rowOf(ViewGroup list, String nick) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_families);
            if (name != null && nick.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The owner opens a member's permission page from the manager, turns off board posting and
     * saves. The test checks the stored member row and the message queued for her account.
     */
    @Test
    public void ownerSetsMemberPermissions() throws Exception {
        HomeActivity ha = home("13800000001");
        View row = rowOf(familyManager(ha), "李娜");
        assertNotNull(row);
        tap(row.findViewById(R.id.tv_manager));
        // `getNextStartedActivity` removes the intent from the queue, so it is read exactly once
        // and then passed to `start`.
        Intent next = shadowOf(ha).getNextStartedActivity();
        assertEquals(SetFamilyPermissionActivity.class.getName(), next.getComponent().getClassName());
        final SetFamilyPermissionActivity set = start(SetFamilyPermissionActivity.class, next);
        final Switch board = set.findViewById(R.id.sw_allowReleaseBoard);
        // The switch is set from the loaded permissions, so waiting until it shows on makes the
        // `setChecked(false)` below a real change rather than one made before loading.
        waitFor(board::isChecked);
        board.setChecked(false);
        tap(set.findViewById(R.id.tv_finish));
        waitFor(set::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // the member is told (type 7) and her permissions read back changed
        assertEquals("0", server.store().get("familyMembers", "3102").getString("isMessage"));
        // `pending` holds messages queued for an account that has not picked them up; the notice
        // text must be among them.
        assertTrue(server.pending("m2002").toString().contains("修改了您在张伟的家的权限"));
    }

    /**
     * In the family manager a row whose tag says `memberType` "pad" opens a chat instead of a
     * permission page, with the extras asserted below.
     */
    @Test
    public void familyManagerOpensPadChat() throws Exception {
        HomeActivity ha = home("13800000001");
        ViewGroup list = familyManager(ha);
        // Matches on both the row id and the JSON tag, so only whole member rows are considered,
        // never their inner views.
        View pad = find(list, v -> v.getId() == R.id.relatively_familymanager
                && "pad".equals(((JSONObject) v.getTag()).getString("memberType")));
        tap(pad);
        Intent chat = shadowOf(ha).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("pad3001", chat.getStringExtra("contactId"));
        assertEquals("4", chat.getStringExtra("msgType"));
        assertEquals("1", chat.getStringExtra("isFamily"));
    }

    /**
     * A member asks the owner for permissions for a contact. The owner then finds the request
     * through the messages tab, opens the chat with the asker, and grants it, which sends a friend
     * request from the family's own account.
     */
    @Test
    public void memberRequestReachesOwnerInbox() throws Exception {
        // Adds an agreed friendship for member 2002, the member signed in next, so that the
        // contact looked for below appears in the add-family list.
        server.store().insert("friendships", JSONObject.parseObject("{\"memberId\":\"2002\",\"friendId\":\"2004\",\"state\":\"agree\"}"));
        HomeActivity ha = home("13800000002");
        familyManager(ha);
        tap(ha.familyManagerFragment.getView().findViewById(R.id.add_family));
        View contact = find(ha.getWindow().getDecorView(), v -> v.getTag() instanceof ContactBean
                && "赵敏".equals(((ContactBean) v.getTag()).nickName));
        tap(contact);
        Intent next = shadowOf(ha).getNextStartedActivity();
        assertEquals(ToOwnerPermissionActivity.class.getName(), next.getComponent().getClassName());
        ToOwnerPermissionActivity ask = start(ToOwnerPermissionActivity.class, next);
        assertEquals("张伟", ((TextView) ask.findViewById(R.id.overName)).getText().toString());
        ((CheckBox) ask.findViewById(R.id.cb_isOpenRights)).setChecked(true);
        ((EditText) ask.findViewById(R.id.number_edit)).setText("请给她开门权限");
        tap(ask.findViewById(R.id.submit));
        waitFor(ask::isFinishing);
        // This page finishes with 200 as its result code, not `RESULT_OK`.
        assertEquals(200, shadowOf(ask).getResultCode());
        // Closes the member's screens so the owner's home screen below starts fresh in the same
        // process.
        closeActivities();

        // the owner signs in: the type 9 request lands in the messages tab, whose row opens the inbox
        HomeActivity owner = home("13800000001");
        // The request reaches the owner only as an instant message, so the owner signs in after
        // the home screen exists to receive it.
        nimLogin("m2001", "t2001");
        // The recent row is chosen by its bean's `msgType` "6".
        View row = find(owner.getWindow().getDecorView(), v -> v.getTag() instanceof RecentBean
                && "6".equals(((RecentBean) v.getTag()).msgType));
        tap(row);
        Intent inbox = shadowOf(owner).getNextStartedActivity();
        assertEquals(PermissionReminderActivity.class.getName(), inbox.getComponent().getClassName());
        PermissionReminderActivity reminder = start(PermissionReminderActivity.class, inbox);
        // Both the asker's and the contact's nicknames must be shown in the inbox entry.
        find(reminder.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("李娜"));
        find(reminder.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("赵敏"));
        // the message icon opens the chat with the one who asked
        tap(find(reminder.getWindow().getDecorView(), v -> v.getId() == R.id.iv_messgeTo));
        Intent chat = shadowOf(reminder).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m2002", chat.getStringExtra("contactId"));
        // the owner sets the permissions asked for; on return the request leaves the inbox
        tap(find(reminder.getWindow().getDecorView(), v -> v.getId() == R.id.tv_setPermission));
        // The permission page starts asynchronously. `peek` waits without removing the intent, and
        // the `get` below then takes it.
        waitFor(() -> shadowOf(reminder).peekNextStartedActivity() != null);
        Intent set = shadowOf(reminder).getNextStartedActivity();
        assertEquals(SetFamilyPermissionActivity.class.getName(), set.getComponent().getClassName());
        // The contact's member id reaches the permission page as `otherFamilyMemberId`.
        assertEquals("2004", set.getStringExtra("otherFamilyMemberId"));
        // she is no friend of the family yet: the page applies to befriend her for it
        SetFamilyPermissionActivity apply = start(SetFamilyPermissionActivity.class, set);
        // The permission types load from the server; saving before any type row exists would send
        // nothing to check.
        waitFor(() -> ((ViewGroup) apply.findViewById(R.id.main_content)).getChildCount() > 0);
        tap(apply.findViewById(R.id.tv_finish));
        waitFor(apply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        // Exactly one pending friend request from member 2101 to the contact is required, so a
        // duplicate send also fails the test.
        assertEquals(1, server.store().rows("friendships", r -> "2101".equals(r.getString("memberId"))
                && "2004".equals(r.getString("friendId")) && "waitingForValidation".equals(r.getString("state"))).size());
        // Hands the permission page's OK result back to the inbox as if that page had returned.
        // Afterwards the locally stored `Permission` rows must all be gone.
        shadowOf(reminder).receiveResult(set, Activity.RESULT_OK, new Intent());
        assertTrue(DatabaseHolder.getDbUtil().query(new QueryBuilder<>(Permission.class)).isEmpty());
    }

    /**
     * Edge case for the request page: the owner's `headImage` is an empty string, and the page
     * must still open and show the owner's name.
     */
    @Test
    public void requestToAnOwnerWithoutPhotoOpens() throws Exception {
        server.store().get("members", "2001").put("headImage", ""); // 张伟 has no photo
        server.store().insert("friendships", JSONObject.parseObject("{\"memberId\":\"2002\",\"friendId\":\"2004\",\"state\":\"agree\"}"));
        HomeActivity ha = home("13800000002");
        familyManager(ha);
        tap(ha.familyManagerFragment.getView().findViewById(R.id.add_family));
        tap(find(ha.getWindow().getDecorView(), v -> v.getTag() instanceof ContactBean
                && "赵敏".equals(((ContactBean) v.getTag()).nickName)));
        ToOwnerPermissionActivity ask = start(ToOwnerPermissionActivity.class, shadowOf(ha).getNextStartedActivity());
        assertEquals("张伟", ((TextView) ask.findViewById(R.id.overName)).getText().toString());
    }

    /**
     * Sign-out from settings starts the login screen, finishes both settings and home, clears the
     * `isLogin` pref and ends the instant-messaging session.
     */
    @Test
    public void signOutReturnsToLogin() throws Exception {
        HomeActivity ha = home("13800000001");
        nimLogin("m2001", "t2001");
        tap(ha.findViewById(R.id.text_four));
        // On the fourth tab the toolbar's right icon opens the settings activity.
        tap(ha.right_icon);
        Intent next = shadowOf(ha).getNextStartedActivity();
        assertEquals(MessageSettingActivity.class.getName(), next.getComponent().getClassName());
        MessageSettingActivity settings = start(MessageSettingActivity.class, next);
        tap(settings.findViewById(R.id.tv_loginOff));
        assertEquals(LoginMainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertTrue(ha.isFinishing());
        assertEquals("", UserPrefs.getInstance().get("isLogin"));
        // The messaging logout completes asynchronously, so it is polled rather than asserted at
        // once.
        waitFor(() -> !SdkClient.getDefault().isLoggedIn());
    }

    /**
     * One tap on the sound row leaves its switch off. A message then sent from a second client
     * must raise a notification without sound but with vibration.
     */
    @Test
    public void soundSwitchSilencesNotices() throws Exception {
        home("13800000001");
        nimLogin("m2001", "t2001");
        MessageSettingActivity settings = start(MessageSettingActivity.class, new Intent());
        tap(settings.findViewById(R.id.tv_voice));
        assertFalse(((Switch) settings.findViewById(R.id.sw_voice)).isChecked());
        // A separate client instance acts as the other person so the signed-in app receives a real
        // peer-to-peer message.
        SdkClient peer = SdkClient.create();
        peer.login(new LoginInfo("m2002", "t2002"));
        waitFor(peer::isLoggedIn);
        peer.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage("m2001", SessionTypeEnum.P2P, "在吗"), false);
        final ShadowNotificationManager nm = shadowOf((NotificationManager)
                SmartApplication.application.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> nm.size() > 0);
        Notification n = nm.getAllNotifications().get(0);
        // `defaults` is a bit mask. With vibrate only, defaults is 2, so 2 & DEFAULT_SOUND (1)
        // gives 0 and 2 & DEFAULT_VIBRATE gives 2, which is what these two lines require.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
        // Signs the extra client out so it does not keep a session after the test.
        peer.logout();
    }

    /** The type 10 notice (made owner) shows its dialog on the top screen; its button opens the family picture page there. */
    private FamilyDetailFragment familyFromNotice(BaseActivity top) throws Exception {
        // Makes member 2002 owner of family 3001 on the server; the app learns of it only through
        // the notice this waits for.
        server.setOwner("3001", "2002");
        // The dialog appears only after the notice is received, so the wait checks both its type
        // and that it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        // Runs the queued main-thread work so the fragment transaction started by the button is
        // committed before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        FamilyDetailFragment detail = null;
        // Keeps the last `FamilyDetailFragment` in the manager's list; the assert fails if none
        // was added.
        for (Object f : top.getSupportFragmentManager().getFragments()) {
            if (f instanceof FamilyDetailFragment) {
                detail = (FamilyDetailFragment) f;
            }
        }
        assertNotNull(detail);
        return detail;
    }

    /**
     * The vibrate setting is written to prefs before the home screen starts, and the next
     * notification must carry sound only.
     */
    @Test
    public void vibrateSwitchHoldsAtNextStart() throws Exception {
        UserPrefs.getInstance().put("sw_shock", false);
        home("13800000001");
        nimLogin("m2001", "t2001");
        SdkClient peer = SdkClient.create();
        peer.login(new LoginInfo("m2002", "t2002"));
        waitFor(peer::isLoggedIn);
        peer.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage("m2001", SessionTypeEnum.P2P, "在吗"), false);
        final ShadowNotificationManager nm = shadowOf((NotificationManager)
                SmartApplication.application.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> nm.size() > 0);
        // Compared with `==` on the whole mask, so any vibrate or light bit also fails: only
        // `DEFAULT_SOUND` may be set.
        assertEquals(Notification.DEFAULT_SOUND, nm.getAllNotifications().get(0).defaults);
        peer.logout();
    }

    /**
     * The notice is answered on the settings screen rather than home. Changing the picture there
     * must update the family row and the `homePicImg` pref and clear the `newCount` flag.
     */
    @Test
    public void familyPictureFromNotice() throws Exception {
        home("13800000002");
        nimLogin("m2002", "t2002");
        MessageSettingActivity top = start(MessageSettingActivity.class, new Intent());
        FamilyDetailFragment detail = familyFromNotice(top);
        String old = server.store().get("families", "3001").getString("headImage");
        tap(detail.riv_familyDetail);
        pickAndCrop(top);
        // Both conditions are polled together because the upload and the flag reset finish after
        // separate server replies.
        waitFor(() -> !old.equals(server.store().get("families", "3001").getString("headImage"))
                && !UserPrefs.getInstance().getBollean("newCount"));
        assertEquals(server.store().get("families", "3001").getString("headImage"), UserPrefs.getInstance().get("homePicImg"));
    }

    /**
     * After the notice's family page is closed and the list is reopened and left by back, the
     * family list must be visible again with as many rows as before, so no rows are duplicated or
     * lost.
     */
    @Test
    public void familyListKeepsItsRowsAfterNotice() throws Exception {
        HomeActivity ha = home("13800000002");
        nimLogin("m2002", "t2002");
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.tv_familyManager));
        FamilyChooseFragment list = fragment(ha, FamilyChooseFragment.class);
        // Taken before the notice so the final comparison measures only what the notice flow
        // changed.
        int rows = list.ll_familyList.getChildCount();
        FamilyDetailFragment detail = familyFromNotice(ha);
        tap(detail.getView().findViewById(R.id.back));
        tap(list.ll_familyList.getChildAt(0));
        ha.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isVisible());
        assertEquals(rows, list.ll_familyList.getChildCount());
    }

    /** Picks a picture in the photo menu just shown, then answers the gallery and the cropper that host started. */
    private static void pickAndCrop(Activity host) throws Exception {
        // The menu is the application's latest popup window, so this runs only after the tap that
        // shows it.
        shadowOf(SmartApplication.application).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        File picked = png(new File(SmartApplication.application.getCacheDir(), "picked.png"));
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CropMainActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper would write to the `output` Uri it was given; a small PNG is written at that
        // path so the host finds a cropped file when the OK result arrives.
        png(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * Creates any missing parent directories, writes an 8 by 8 ARGB bitmap as PNG and returns the
     * same file. PNG is lossless, so the quality argument of 100 has no effect. The
     * try-with-resources block closes the stream even if compress throws.
     */
    private static File png(File f) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * The owner adds a contact to the family with one member type. The family's own account sends
     * the friend request, and once it is agreed the manager shows him under that type.
     */
    @Test
    public void ownerAddsContactToFamily() throws Exception {
        HomeActivity ha = home("13800000001");
        familyManager(ha);
        tap(ha.familyManagerFragment.getView().findViewById(R.id.add_family));
        tap(find(ha.getWindow().getDecorView(), v -> v.getTag() instanceof ContactBean
                && "王强".equals(((ContactBean) v.getTag()).nickName)));
        Intent next = shadowOf(ha).getNextStartedActivity();
        assertEquals(SetFamilyPermissionActivity.class.getName(), next.getComponent().getClassName());
        // The `add` extra marks the page as adding a new member rather than editing one.
        assertTrue(next.getBooleanExtra("add", false));
        SetFamilyPermissionActivity set = start(SetFamilyPermissionActivity.class, next);
        ViewGroup types = set.findViewById(R.id.main_content);
        waitFor(() -> types.getChildCount() > 0);
        // Type rows are tagged with their code; requiring `types` as the parent skips inner views
        // that may carry the same tag.
        tap(find(types, v -> "3".equals(v.getTag()) && v.getParent() == types)); // 租客
        tap(set.findViewById(R.id.tv_finish));
        waitFor(set::isFinishing);
        // the family's own account asked 王强; he agrees, and the manager lists him as 租客
        JSONObject asked = server.store().rows("friendships", r -> "2101".equals(r.getString("memberId"))
                && "2003".equals(r.getString("friendId"))).get(0);
        // Agrees through the server's endpoint directly, standing in for the contact's own device.
        assertTrue(post("/friendShipRest/agreeAddFriends", "friendShipId", asked.getString("id")).getBooleanValue("result"));
        // Pausing and resuming the first started activity makes the manager fetch its members
        // again.
        controllers.get(0).pause().resume(); // back on the home screen, the manager reloads its members
        ViewGroup list = ha.familyManagerFragment.getView().findViewById(R.id.urv_familyManager);
        waitFor(() -> rowOf(list, "王强") != null);
        // Members are grouped under type headers, so the walk goes back from the member's row to
        // the nearest row with a `text` view. For a member row at index 5 with the header at 3, i
        // goes 5, 4, 3.
        int i = list.indexOfChild(rowOf(list, "王强"));
        while (list.getChildAt(i).findViewById(R.id.text) == null) {
            i--;
        }
        assertEquals("租客", ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
    }

    /**
     * A contact saved locally with only an account id, nickname and sort letter, and no member
     * type, must still be listed when adding to the family.
     */
    @Test
    public void contactWithoutMemberTypeIsOfferedForTheFamily() throws Exception {
        HomeActivity ha = home("13800000001");
        familyManager(ha);
        ContactBean bare = new ContactBean();
        bare.accid = "m2999";
        bare.nickName = "孙丽";
        bare.sortLetters = "S";
        DatabaseHolder.getDbUtil().save(bare);
        tap(ha.familyManagerFragment.getView().findViewById(R.id.add_family));
        find(ha.getWindow().getDecorView(), v -> v.getTag() instanceof ContactBean
                && "孙丽".equals(((ContactBean) v.getTag()).nickName));
    }

    /**
     * Saving a new nickname must update the `nickName` pref, the member row on the server and the
     * label on the personal settings page.
     */
    @Test
    public void changeNickname() throws Exception {
        HomeActivity ha = home("13800000001");
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.touxiang_iv));
        tap(ha.personalSettingFragment.tv_nickname);
        SetNickNameFragment nick = fragment(ha, SetNickNameFragment.class);
        nick.et_setNickName.setText("大伟");
        tap(nick.getView().findViewById(R.id.tv_save));
        // The pref changes only after the server accepts, so it is polled before the server row
        // and label are checked.
        waitFor(() -> "大伟".equals(UserPrefs.getInstance().get("nickName")));
        assertEquals("大伟", server.store().get("members", "2001").getString("nickName"));
        assertEquals("大伟", ha.personalSettingFragment.tv_nickname.getText().toString());
    }

    /**
     * A new avatar is uploaded from the personal settings page; the member's stored image and the
     * `headImage` pref must then match.
     */
    @Test
    public void changeAvatar() throws Exception {
        HomeActivity ha = home("13800000001");
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.touxiang_iv));
        String old = server.store().get("members", "2001").getString("headImage");
        tap(ha.personalSettingFragment.getView().findViewById(R.id.riv_head));
        pickAndCrop(ha);
        // Waits on the server row changing, since the upload finishes after the crop result is
        // delivered.
        waitFor(() -> !old.equals(server.store().get("members", "2001").getString("headImage")));
        assertEquals(server.store().get("members", "2001").getString("headImage"), UserPrefs.getInstance().get("headImage"));
    }

    /**
     * From the family manager the owner opens the family page and changes its picture; the
     * `homePicImg` pref must follow the server row.
     */
    @Test
    public void ownerChangesFamilyPicture() throws Exception {
        HomeActivity ha = home("13800000001");
        familyManager(ha);
        tap(ha.familyManagerFragment.getView().findViewById(R.id.rl_family));
        String old = server.store().get("families", "3001").getString("headImage");
        tap(fragment(ha, FamilyDetailFragment.class).riv_familyDetail);
        pickAndCrop(ha);
        waitFor(() -> !old.equals(server.store().get("families", "3001").getString("headImage")));
        assertEquals(server.store().get("families", "3001").getString("headImage"), UserPrefs.getInstance().get("homePicImg"));
    }

    /**
     * A member who quits her only family is signed out: home finishes, the login screen starts,
     * her membership rows are deleted and `isLogin` is cleared.
     */
    @Test
    public void memberQuitsFamily() throws Exception {
        HomeActivity ha = home("13800000002");
        familyManager(ha);
        tap(ha.familyManagerFragment.getView().findViewById(R.id.rl_family));
        FamilyDetailFragment detail = fragment(ha, FamilyDetailFragment.class);
        tap(detail.getView().findViewById(R.id.bt_quitFamily));
        // The quit button only opens a confirmation popup; the popup's confirm control performs
        // the quit.
        tap(detail.quitFamilyPopWindow.getContentView().findViewById(R.id.tv_ensureQuite));
        waitFor(ha::isFinishing);
        assertEquals(LoginMainActivity.class.getName(), shadowOf(ha).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.store().rows("familyMembers", r -> "2002".equals(r.getString("memberId"))).isEmpty());
        assertEquals("", UserPrefs.getInstance().get("isLogin"));
    }

    /**
     * The fourth tab's wallet entry shows the user's own QR code. A scanned person card, delivered
     * as the scanner's result, opens a result page with that person's nickname.
     */
    @Test
    public void myQrCardAndScannedCardFindsPerson() throws Exception {
        HomeActivity ha = home("13800000001");
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.tv_wallet));
        assertNotNull(((ImageView) fragment(ha, MyQrFragment.class).getView().findViewById(R.id.iv_qr)).getDrawable());
        ha.onBackPressed();
        tap(ha.findViewById(R.id.tv_familyManager));
        tap(fragment(ha, FamilyChooseFragment.class).getView().findViewById(R.id.rl_addFamily));
        ShadowActivity.IntentForResult scan = shadowOf(ha).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        start(CaptureActivity.class, scan.intent);
        // The scan result is delivered with result code 2, not `RESULT_OK`; the payload carries
        // the mobile number the result page looks up.
        shadowOf(ha).receiveResult(scan.intent, 2, new Intent().putExtra(CaptureActivity.EXTRA_RESULT,
                "mobile=13800000003&ZHSHMYQRCODE&deadline=2099-01-01"));
        // The result page is added through a fragment transaction, so the main looper is run
        // before looking for it.
        shadowOf(Looper.getMainLooper()).idle();
        ScanResultFragment result = fragment(ha, ScanResultFragment.class);
        find(result.getView(), v -> v instanceof TextView && "王强".contentEquals(((TextView) v).getText()));
    }

    /**
     * The fourth tab's board entry reuses the family list with a different title. Choosing a
     * family opens its message board, where an unread note with a picture opens the preview, and a
     * refresh with the server stopped ends in the failure toast.
     */
    @Test
    public void pickFamilyForMessageBoard() throws Exception {
        // Gives the fixture note a picture so its image view has something to open.
        server.store().get("messageBoards", "4401").put("photoUrl", "files/community1001.png");
        HomeActivity ha = home("13800000001");
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.toLiu));
        FamilyChooseFragment list = fragment(ha, FamilyChooseFragment.class);
        assertEquals("选择家庭", list.tool_title.getText().toString());
        tap(list.ll_familyList.getChildAt(0));
        MessageBoardFragment board = fragment(ha, MessageBoardFragment.class);
        View note = find(board.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("晚饭在锅里"));
        // 李娜's note is new to 张伟
        assertEquals(View.VISIBLE, ((View) note.getParent()).findViewById(R.id.unRead).getVisibility());
        // its picture opens the full-screen preview
        tap(((View) note.getParent()).findViewById(R.id.sig_img));
        assertEquals(PreviewImgActivity.class.getName(), shadowOf(ha).getNextStartedActivity().getComponent().getClassName());
        // with the network down a pull to refresh fails and its spinner stops
        stubserver.StubServer.stop();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) find(board.getView(), v -> v instanceof SwipeRefreshLayout);
        // Setting refreshing in code does not call the refresh listener, so the spinner is started
        // by hand and `onRefresh` is called directly, as a pull would do.
        pull.setRefreshing(true);
        board.onRefresh();
        waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pull.isRefreshing());
    }

    /**
     * In settings, the size page's second button stores font size 22 under `size` in the `first`
     * prefs, and the about page shows a version starting with "1.0.".
     */
    @Test
    public void messageSizeAndAbout() throws Exception {
        home("13800000001");
        MessageSettingActivity settings = start(MessageSettingActivity.class, new Intent());
        tap(settings.findViewById(R.id.tv_settingText));
        tap(fragment(settings, MessageSizeFragment.class).getView().findViewById(R.id.button2));
        // The default of 0 makes the check fail if the button wrote nothing.
        assertEquals(22, SmartApplication.application.getSharedPreferences("first", Context.MODE_PRIVATE).getInt("size", 0));
        tap(settings.findViewById(R.id.tv_AboutSmart));
        AboutFragment about = fragment(settings, AboutFragment.class);
        assertTrue(((TextView) about.getView().findViewById(R.id.text_two)).getText().toString().startsWith("1.0."));
    }

    /**
     * A system message pushed by the server shows as a recent row with `msgType` "1", which opens
     * the system message list containing that text.
     */
    @Test
    public void systemMessageOpensFromMessagesTab() throws Exception {
        HomeActivity ha = home("13800000001");
        nimLogin("m2001", "t2001");
        // Sent after `nimLogin`, so the message arrives in a live session.
        server.systemMessage("prop1001", "m2001", "物业已为您开通门禁");
        tap(find(ha.getWindow().getDecorView(), v -> v.getTag() instanceof RecentBean
                && "1".equals(((RecentBean) v.getTag()).msgType)));
        Intent next = shadowOf(ha).getNextStartedActivity();
        assertEquals(SystemMessageActivity.class.getName(), next.getComponent().getClassName());
        SystemMessageActivity list = start(SystemMessageActivity.class, next);
        find(list.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("物业已为您开通门禁"));
    }

    /**
     * Member 2001 replies on a neighbor post through the endpoint. The post's author then answers
     * from the interaction reminders, once with the server up and once with it stopped.
     */
    @Test
    public void replyFromInteractionReminders() throws Exception {
        JSONObject sent = post("/neighborRest/sendReply", "familyMemberId", "2001", "neighborBoardId", "4101", "content", "好看", "replyId", "");
        // The response JSON is the failure message, so a failed setup shows what the server said.
        assertTrue(sent.toJSONString(), sent.getBooleanValue("result"));
        HomeActivity ha = home("13800000003");
        tap(ha.findViewById(R.id.text_two));
        tap(ha.right_icon);
        ReminderFragment reminders = fragment(ha, ReminderFragment.class);
        tap(find(reminders.getView(), v -> v.getId() == R.id.reply_tv));
        // The reply dialog is created when the popup is shown, so both its existence and
        // visibility are polled.
        waitFor(() -> reminders.popWindow.getDialog() != null && reminders.popWindow.getDialog().isShowing());
        Dialog reply = reminders.popWindow.getDialog();
        ((EditText) reply.findViewById(R.id.pinlun_et)).setText("谢谢 - 捧场");
        tap(reply.findViewById(R.id.pinlun_tv));
        waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        // The text typed above includes " - " but the stored reply is "谢谢捧场": exactly one row with
        // the text minus " - " must exist for member 2003.
        assertEquals(1, server.store().rows("replies", r -> "2003".equals(r.getString("memberId"))
                && "谢谢捧场".equals(r.getString("content"))).size());
        // with the network down a reply shows the failure message
        tap(find(reminders.getView(), v -> v.getId() == R.id.reply_tv));
        waitFor(() -> reminders.popWindow.getDialog() != null && reminders.popWindow.getDialog().isShowing());
        // Stopped only after the second dialog is showing, so opening it still works and only the
        // send fails.
        stubserver.StubServer.stop();
        ((EditText) reminders.popWindow.getDialog().findViewById(R.id.pinlun_et)).setText("再谢");
        tap(reminders.popWindow.getDialog().findViewById(R.id.pinlun_tv));
        waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A member who applied and was agreed shows a set-permissions action in the new-friends list.
     * Choosing the family there and saving sends the family account's friend request to her.
     */
    @Test
    public void setPermissionsForNewFriend() throws Exception {
        server.store().insert("friendships", JSONObject.parseObject(
                "{\"memberId\":\"2004\",\"friendId\":\"2001\",\"state\":\"agree\",\"applied\":true}"));
        HomeActivity ha = home("13800000001");
        tap(ha.right_icon);
        AddFriendActivity add = start(AddFriendActivity.class, shadowOf(ha).getNextStartedActivity());
        tap(find(add.getWindow().getDecorView(), v -> v.getId() == R.id.agree_tv
                && "设置权限".contentEquals(((TextView) v).getText())));
        Intent next = shadowOf(add).getNextStartedActivity();
        // The permission page is reached through the action "newChat" rather than a component
        // name.
        assertEquals("newChat", next.getAction());
        SetFamilyPermissionActivity set = start(SetFamilyPermissionActivity.class, next);
        // In this flow the permission activity starts with a family picker; choosing a family
        // swaps in the permission fragment.
        FamilyChooseFragment families = fragment(set, FamilyChooseFragment.class);
        assertEquals("3001", ((FamilyBean) families.ll_familyList.getChildAt(0).getTag()).id);
        tap(families.ll_familyList.getChildAt(0));
        // The swap happens after the tap, so the permission fragment is polled for.
        waitFor(() -> fragment(set, SetFamilyPermissionFragment.class) != null);
        assertTrue(set.add);
        assertEquals("3001", set.familyBean.id);
        // the family's own account asks her
        waitFor(() -> ((ViewGroup) set.findViewById(R.id.main_content)).getChildCount() > 0);
        tap(set.findViewById(R.id.tv_finish));
        waitFor(set::isFinishing);
        assertEquals(1, server.store().rows("friendships", r -> "2101".equals(r.getString("memberId"))
                && "2004".equals(r.getString("friendId")) && "waitingForValidation".equals(r.getString("state"))).size());
    }

    /**
     * The first-permission screen, opened with the extras a chat supplies, lists families; tapping
     * one starts the permission page with that family's id and the `add` flag.
     */
    @Test
    public void grantPermissionsFromChat() throws Exception {
        home("13800000001");
        Intent fromChat = new Intent(SmartApplication.application, SetFirstPermissionActivity.class);
        fromChat.putExtra("mobile", "13800000003");
        fromChat.putExtra("accid", "m2003");
        fromChat.putExtra("nickName", "王强");
        fromChat.putExtra("toast", true);
        fromChat.putExtra("imgPic", "files/head2003.png");
        fromChat.putExtra("otherFamilyMemberId", "2003");
        fromChat.putExtra("respondentFamilyMemberId", "2003");
        SetFirstPermissionActivity first = start(SetFirstPermissionActivity.class, fromChat);
        ViewGroup families = first.findViewById(R.id.ll_familyList);
        // Only clickable direct children of the list are family rows, which skips labels and
        // nested views.
        tap(find(families, v -> v.getParent() == families && v.hasOnClickListeners()));
        // The next page starts asynchronously after the tap.
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(SetFamilyPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3001", next.getStringExtra("homeId"));
        assertTrue(next.getBooleanExtra("add", false));
    }

    /**
     * Scanning a join-family code adds the member to family 3002 on the server, and the home
     * screen's family list grows to two entries.
     */
    @Test
    public void joinHomeByQr() throws Exception {
        HomeActivity ha = home("13800000002");
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.tv_familyManager));
        tap(fragment(ha, FamilyChooseFragment.class).getView().findViewById(R.id.rl_addFamily));
        ShadowActivity.IntentForResult scan = shadowOf(ha).getNextStartedActivityForResult();
        // The scan result again uses result code 2, with the join type and family id in the
        // payload.
        shadowOf(ha).receiveResult(scan.intent, 2, new Intent().putExtra(CaptureActivity.EXTRA_RESULT, "type=joinHome&homeId=3002"));
        waitFor(() -> {
            // Each poll moves the main looper's clock by 100 ms, so the delayed reload is reached
            // after about 13 polls instead of waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list reloads 1.3 s after the join
            return ha.familyList.size() == 2;
        });
        assertEquals(1, server.store().rows("familyMembers", r -> "2002".equals(r.getString("memberId"))
                && "3002".equals(r.getString("homeId"))).size());
    }

    /**
     * The address manager loads a web page whose query carries the signed-in member id and mobile.
     * Back then returns to the my-home page.
     */
    @Test
    public void addressManagerLoadsItsPage() throws Exception {
        HomeActivity ha = home("13800000001");
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.tv_addressManager));
        AddressManagerFragment address = fragment(ha, AddressManagerFragment.class);
        String url = shadowOf(address.webView).getLastLoadedUrl();
        // The URL is passed as the failure message so a mismatch shows what was loaded.
        assertTrue(url, url.contains("html/address.html?userId=2001&mobile=13800000001"));
        ha.onBackPressed();
        // Runs the fragment pop that back queued before checking visibility.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(ha, MyHomeFragment.class).isVisible());
    }
}
