/*
 * Exercises the chat screen, NewChatActivity, with text, pictures, voice, location, camera shots,
 * receipts, resending and the screens it opens. twoAccounts signs the app in as m2001 and a second
 * NIM client in as m2002, whose received messages land in peerInbox. Tests act through the chat's
 * views, then poll peerInbox or the message list's adapter, read through shown and row, until the
 * expected message appears. Activities the chat starts are read from Robolectric's record of
 * started intents, and their results are fed back with receiveResult. Tests that need no peer only
 * sign in to the backend and check what stays inside the app.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nim.uikit.session.activity.WatchVideoActivity;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.customMsg.Recommend;
import com.velteza.smartlife.user.bean.ContactDelete;
import com.velteza.smartlife.user.photoselect.PhotoActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.PreviewImgActivity;
import com.velteza.smartlife.user.ui.SetFirstPermissionActivity;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.ui.MapActivity;
import com.velteza.smartlife.user.ui.VoipActivity;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.velteza.smartlife.user.yuntx.util.ChatFileStorage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs of the chat screen, with a second account (m2002) on the other end through the stub server. */
public class ChatJobsTest extends AppTest {

    private SdkClient peer;
    /**
     * The peer's observer fills this list while waitFor reads it, hence a copy-on-write list;
     * order follows arrival, so get(0) is the first message the peer received.
     */
    private final List<IMMessage> peerInbox = new CopyOnWriteArrayList<>();

    @After
    public void closeAll() {
        // Runs before AppTest's stopServer, so the chat screens close while clients are still
        // signed in and StubServer is still up.
        closeActivities();
        // peer stays null in tests that only call signIn.
        if (peer != null) {
            peer.logout();
        }
        SdkClient.getDefault().logout();
    }

    /** Signs 13800000001 in (app and NIM) and the peer m2002 (NIM only, collecting what it receives). */
    private void twoAccounts() throws Exception {
        signIn("13800000001", "123456");
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        // A client separate from the app's default one, so messages travel through StubServer
        // between two accounts.
        peer = SdkClient.create();
        peer.login(new LoginInfo("m2002", "t2002"));
        peer.getService(MsgServiceObserve.class).observeReceiveMessage(new Observer<List<IMMessage>>() {
            @Override
            public void onEvent(List<IMMessage> list) {
                peerInbox.addAll(list);
            }
        }, true);
        // Both logins finish later; sending before both sessions are up would not reach peerInbox.
        waitFor(() -> SdkClient.getDefault().isLoggedIn() && peer.isLoggedIn());
    }

    /** The chat with 李娜 (m2002) as ContactFragment's row opens it. */
    private NewChatActivity openChat() {
        // The extras set ids, avatar and msgType "0"; profileFromChat checks that msgType and
        // contactId are passed on.
        Intent intent = new Intent(SmartApplication.application, NewChatActivity.class);
        intent.putExtra("contactId", "m2002");
        intent.putExtra("familyMemberId", "3102");
        intent.putExtra("id", "3301");
        intent.putExtra("contact_user", "李娜");
        intent.putExtra("imgPic", "files/head2002.png");
        intent.putExtra("msgType", "0");
        intent.putExtra("isFriend", 1);
        intent.putExtra("mobile", "13800000002");
        intent.putExtra("friendNickName", "李娜");
        return start(NewChatActivity.class, intent);
    }

    private static File picture() throws Exception {
        // Writes a 64×48 solid-colour PNG to the same cache file on each call, overwriting it, so
        // image and video messages carry real decodable bytes.
        File f = new File(SmartApplication.application.getCacheDir(), "pic.png");
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The messages the chat's list shows. */
    private static List<IMMessage> shown(Activity chat) {
        // Reads the adapter afresh on each call, so polls see messages added since. Items that are
        // not IMMessage are skipped, which makes an index into this list differ from an adapter
        // position when such items exist.
        Adapter adapter = ((ListView) chat.findViewById(R.id.messageListView)).getAdapter();
        List<IMMessage> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof IMMessage) {
                list.add((IMMessage) adapter.getItem(i));
            }
        }
        return list;
    }

    private static IMMessage last(List<IMMessage> list) {
        // Throws on an empty list; videoPlayedFromChat checks isEmpty before calling it.
        return list.get(list.size() - 1);
    }

    private static boolean hasText(List<IMMessage> list, String text) {
        for (IMMessage m : list) {
            // Only text messages count, so an image whose content happens to match is not taken as
            // the text.
            if (m.getMsgType() == MsgTypeEnum.text && text.equals(m.getContent())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textAndPictureBothWays() throws Exception {
        twoAccounts();
        final NewChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.chat_ed)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        // peerInbox fills from the peer's observer; the remote extension carries the nickname
        // saved at sign-in.
        waitFor(() -> hasText(peerInbox, "你好"));
        assertEquals("张伟", peerInbox.get(0).getRemoteExtension().get("nickName"));

        chat.findViewById(R.id.image_iv).performClick();
        // The picture button only records a start of PhotoActivity; the picked paths come back in
        // the "data" list of the result.
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture().getPath());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", paths));
        waitFor(() -> {
            for (IMMessage m : peerInbox) {
                if (m.getAttachment() instanceof ImageAttachment) {
                    return true;
                }
            }
            return false;
        });

        MsgService peerMsg = peer.getService(MsgService.class);
        // Both messages go from the peer to m2001; the wait needs the text shown and the picture
        // as the list's last message.
        peerMsg.sendMessage(MessageBuilder.createTextMessage("m2001", SessionTypeEnum.P2P, "收到"), false);
        peerMsg.sendMessage(MessageBuilder.createImageMessage("m2001", SessionTypeEnum.P2P, picture()), false);
        waitFor(() -> hasText(shown(chat), "收到")
                && last(shown(chat)).getAttachment() instanceof ImageAttachment);
    }

    @Test
    public void voiceRecordSendPlay() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        // tap waits past the double-tap guards; the next 300 ms of looper clock let the voice area
        // show.
        tap(chat.findViewById(R.id.mic_iv));
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        View button = chat.findViewById(R.id.voice_record_imgbtn);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_voice_area).getVisibility());
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // The button's centre on screen, e.g. at (100, 900) with size 80×80 the touch lands at
        // (140, 940).
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        // Pressing the button starts the recorder, which creates a file under the app's external
        // cache in nim/audio.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // the microphone's bytes: the recorder's newest file
        File[] clips = new File(SmartApplication.application.getExternalCacheDir(), "nim/audio").listFiles();
        // Sorts by name so the last entry is the file the recorder just opened.
        Arrays.sort(clips);
        // 2048 zero bytes give the clip a non-empty file to send.
        try (FileOutputStream out = new FileOutputStream(clips[clips.length - 1])) {
            out.write(new byte[2048]);
        }
        // The button is held for 1.1 s of wall clock, matching the 1100 ms duration registered for
        // playback below.
        Thread.sleep(1100);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> !peerInbox.isEmpty());
        assertTrue(peerInbox.get(0).getAttachment() instanceof AudioAttachment);

        IMMessage voice = last(shown(chat));
        String path = ((AudioAttachment) voice.getAttachment()).getPath();
        // Robolectric's media player fails to prepare an unknown source, so the clip's path gets a
        // 1100 ms entry before the bubble is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1100, 0));
        View bubble = row(chat, voice);
        bubble.findViewById(R.id.message_item_content).performClick();
        ImageView icon = (ImageView) bubble.findViewById(R.id.message_item_audio_icon);
        // The pause icon on the bubble shows playback started.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void locationFromMap() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        chat.findViewById(R.id.location_iv).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        // MapActivity is built by hand from the recorded intent and added to controllers so it is
        // destroyed after the test.
        ActivityController<MapActivity> mc = Robolectric.buildActivity(MapActivity.class, map).setup();
        controllers.add(mc);
        // Taps the confirm button on each poll until the map screen finishes, since it may not act
        // until the map has a position.
        waitFor(() -> {
            mc.get().findViewById(R.id.chatlist_right).performClick();
            return mc.get().isFinishing();
        });
        // Hands the map's own result code and intent back to the chat, as the framework would on
        // return.
        shadowOf(chat).receiveResult(map, shadowOf(mc.get()).getResultCode(), shadowOf(mc.get()).getResultIntent());
        waitFor(() -> !peerInbox.isEmpty());
        LocationAttachment at = (LocationAttachment) peerInbox.get(0).getAttachment();
        // The latitude must reach the peer unchanged; the message's remote extension carries type
        // "5".
        assertEquals(39.9087, at.getLatitude(), 1e-6);
        assertEquals("5", peerInbox.get(0).getRemoteExtension().get("type"));
    }

    @Test
    public void cameraPhoto() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        // Registers MediaScanner under the media authority so the framework's call for the
        // camera's file reaches it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        chat.findViewById(R.id.camera_iv).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file; copying the picture there stands for the photo
        // the camera would write.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture().toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data intent: a camera given EXTRA_OUTPUT writes only the file.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> !peerInbox.isEmpty() && peerInbox.get(0).getAttachment() instanceof ImageAttachment);
    }

    @Test
    public void emojiWithoutCursor() throws Exception {
        signIn("13800000001", "123456");
        NewChatActivity chat = openChat();
        EditText input = (EditText) chat.findViewById(R.id.chat_ed);
        // Leaves the field with no cursor position; the emoji must still go in, so an empty field
        // holds just the emoji.
        Selection.removeSelection(input.getText());
        chat.onEmojiSelected("[微笑]");
        assertEquals("[微笑]", input.getText().toString());
    }

    @Test
    public void historyOnReopening() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.chat_ed)).setText("晚上见");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> hasText(peerInbox, "晚上见"));
        chat.findViewById(R.id.back).performClick();
        // 600 ms of looper clock let the back button's delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(chat.isFinishing());
        // A new chat screen must load the sent text from the local history.
        assertTrue(hasText(shown(openChat()), "晚上见"));
    }

    @Test
    public void failedMessageResent() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        // Logging the app's client out before sending makes the message fail.
        SdkClient.getDefault().logout();
        ((EditText) chat.findViewById(R.id.chat_ed)).setText("重发");
        chat.findViewById(R.id.btn_send).performClick();
        IMMessage sent = last(shown(chat));
        // sent is the same object the list holds, so its status changes are seen here.
        waitFor(() -> sent.getStatus() == MsgStatusEnum.fail);
        View alert = row(chat, sent).findViewById(R.id.message_item_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The resend needs the session back, so the test waits for login before tapping the alert.
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        waitFor(() -> SdkClient.getDefault().isLoggedIn());
        alert.performClick();
        waitFor(() -> hasText(peerInbox, "重发"));
        // The resend reuses the failed message object, whose status turns to success.
        waitFor(() -> sent.getStatus() == MsgStatusEnum.success);
    }

    @Test
    public void receiptsBothWays() throws Exception {
        twoAccounts();
        MsgService peerMsg = peer.getService(MsgService.class);
        IMMessage hello = MessageBuilder.createTextMessage("m2001", SessionTypeEnum.P2P, "在吗");
        peerMsg.sendMessage(hello, false);
        // The peer's message is delivered before the chat opens, so it arrives through history
        // rather than live.
        waitFor(() -> hello.getStatus() == MsgStatusEnum.success);
        NewChatActivity chat = openChat();
        waitFor(() -> hasText(shown(chat), "在吗"));
        // controllers.get(0) is the chat, the only activity started in this test; pausing and
        // resuming it makes the chat send the read receipt the peer's message waits for.
        controllers.get(0).pause().resume();
        waitFor(() -> hello.isRemoteRead());

        ((EditText) chat.findViewById(R.id.chat_ed)).setText("在");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> hasText(peerInbox, "在"));
        // The peer's receipt for the app's message must show the read label on that message's row.
        peerMsg.sendMessageReceipt("m2001", peerInbox.get(0));
        IMMessage mine = last(shown(chat));
        // row builds a fresh view on each poll, so it reflects the message's current receipt
        // state.
        waitFor(() -> row(chat, mine).findViewById(R.id.textViewAlreadyRead).getVisibility() == View.VISIBLE);
    }

    @Test
    public void callsFromPopup() throws Exception {
        signIn("13800000001", "123456");
        NewChatActivity chat = openChat();
        chat.findViewById(R.id.video_iv).performClick();
        // The popup is taken from the shadow application's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.call_iv).performClick();
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(VoipActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("m2002", call.getStringExtra("voip"));
        // The audio button passes the call type, the peer's id and KEY_IN_CALLING false, so
        // VoipActivity opens as an outgoing call.
        assertEquals(AVChatType.AUDIO.getValue(), call.getIntExtra("KEY_CALL_TYPE", -1));
        assertEquals(false, call.getBooleanExtra("KEY_IN_CALLING", true));
        // The second tap reopens the popup; the test reuses the first popup's content view to tap
        // the video button.
        chat.findViewById(R.id.video_iv).performClick();
        popup.getContentView().findViewById(R.id.video_iv_1).performClick();
        assertEquals(AVChatType.VIDEO.getValue(), shadowOf(chat).getNextStartedActivity().getIntExtra("KEY_CALL_TYPE", -1));
    }

    @Test
    public void redialFromCallRecord() throws Exception {
        signIn("13800000001", "123456");
        // Opens m2001's local store so saveMessageToLocal puts the call record where the chat
        // reads history.
        SdkClient.getDefault().openLocalCache("m2001");
        IMMessage record = new IMMessage("m2002", SessionTypeEnum.P2P, MsgTypeEnum.avchat);
        // A finished video call of 65 seconds, sent by the app's account.
        record.setAttachment(new AVChatAttachment(AVChatType.VIDEO, AVChatRecordState.Success, 65));
        record.setDirect(MsgDirectionEnum.Out);
        record.setStatus(MsgStatusEnum.success);
        SdkClient.getDefault().saveMessageToLocal(record, false);
        NewChatActivity chat = openChat();
        // The list must contain the record saved before the chat opened.
        waitFor(() -> shown(chat).contains(record));
        row(chat, record).findViewById(R.id.message_item_content).performClick();
        // Tapping the record redials with the record's call type, VIDEO here.
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(VoipActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(AVChatType.VIDEO.getValue(), call.getIntExtra("KEY_CALL_TYPE", -1));
    }

    @Test
    public void familyMessageBoard() throws Exception {
        signIn("13800000001", "123456");
        Intent intent = new Intent(SmartApplication.application, NewChatActivity.class);
        // A family message board: msgType "4" with the home's ids, opened as owner with the bottom
        // bar hidden.
        intent.putExtra("contactId", "pad3001");
        intent.putExtra("msgType", "4");
        intent.putExtra("owner", true);
        intent.putExtra("showBottom", "0");
        intent.putExtra("homeId", "3001");
        intent.putExtra("id", "3001");
        intent.putExtra("homeNickName", "张伟的家");
        NewChatActivity chat = start(NewChatActivity.class, intent);
        View fab = chat.findViewById(R.id.chat_fab);
        // The floating button shows for this board; tapping it loads the board's note from
        // StubServer.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        waitFor(() -> ContactJobsTest.view(chat, "晚饭在锅里，记得热一下") != null);
    }

    @Test
    public void typingNoticeReachesPeer() throws Exception {
        twoAccounts();
        final List<String> notices = new CopyOnWriteArrayList<>();
        // Typing sends a custom notification whose content JSON has id "1".
        peer.getService(MsgServiceObserve.class).observeCustomNotification(n -> notices.add(n.getContent()), true);
        NewChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.chat_ed)).setText("在");
        waitFor(() -> !notices.isEmpty());
        assertEquals("1", JSON.parseObject(notices.get(0)).getString("id"));
    }

    @Test
    public void chatOpenedWithoutMsgType() throws Exception {
        twoAccounts();
        Intent intent = new Intent(SmartApplication.application, NewChatActivity.class);
        // Only contactId and contact_user are set; the chat must still send without msgType and
        // the other ids.
        intent.putExtra("contactId", "m2002");
        intent.putExtra("contact_user", "李娜");
        NewChatActivity chat = start(NewChatActivity.class, intent);
        ((EditText) chat.findViewById(R.id.chat_ed)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> hasText(peerInbox, "你好"));
    }

    @Test
    public void closedWhenContactDeleted() throws Exception {
        signIn("13800000001", "123456");
        NewChatActivity chat = openChat();
        // A ContactDelete with no accid leaves the chat open; only one naming this chat's contact
        // finishes it, and the check runs right after post.
        Bus.getDefault().post(new ContactDelete());
        assertFalse(chat.isFinishing());
        ContactDelete gone = new ContactDelete();
        gone.accid = "m2002";
        Bus.getDefault().post(gone);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void profileFromChat() throws Exception {
        signIn("13800000001", "123456");
        NewChatActivity chat = openChat();
        // The top-right button opens the contact's profile with contactId and msgType passed on.
        chat.findViewById(R.id.more_right).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("m2002", profile.getStringExtra("contactId"));
        assertEquals("0", profile.getStringExtra("msgType"));
    }

    @Test
    public void recommendedCardOpensProfile() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        // A card of type "300" sent by the peer as a custom Recommend message.
        JSONObject card = new JSONObject();
        card.put("type", "300");
        card.put("cardImgPic", "files/head2003.png");
        card.put("cardName", "王强");
        card.put("cardAccid", "m2003");
        card.put("familyMemberId", "2003");
        card.put("friendNickName", "王强");
        peer.getService(MsgService.class).sendMessage(
                MessageBuilder.createCustomMessage("m2001", SessionTypeEnum.P2P, new Recommend(card)), false);
        waitFor(() -> last(shown(chat)).getMsgType() == MsgTypeEnum.custom);
        row(chat, last(shown(chat))).findViewById(R.id.message_item_content).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("m2003", profile.getStringExtra("contactId"));
        // Tapping the card opens the recommended contact's profile with the recommend flag.
        assertTrue(profile.getBooleanExtra("recommend", false));
    }

    @Test
    public void pictureOpensPreview() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        peer.getService(MsgService.class).sendMessage(MessageBuilder.createImageMessage("m2001", SessionTypeEnum.P2P, picture()), false);
        waitFor(() -> last(shown(chat)).getAttachment() instanceof ImageAttachment);
        IMMessage pic = last(shown(chat));
        row(chat, pic).findViewById(R.id.message_item_content).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PreviewImgActivity.class.getName(), preview.getComponent().getClassName());
        List<String> urls = preview.getStringArrayListExtra("data");
        // The preview gets a list of image URLs and an index; the entry at that index must be this
        // picture's URL.
        assertEquals(((ImageAttachment) pic.getAttachment()).getUrl(), urls.get(preview.getIntExtra("index", -1)));
    }

    @Test
    public void videoPlayedFromChat() throws Exception {
        twoAccounts();
        NewChatActivity chat = openChat();
        // A video message built by hand and addressed to m2001, sent by the peer.
        IMMessage video = new IMMessage("m2001", SessionTypeEnum.P2P, MsgTypeEnum.video);
        VideoAttachment clip = new VideoAttachment();
        clip.setPath(picture().getPath()); // the file's bytes are all the relay carries
        video.setAttachment(clip);
        peer.getService(MsgService.class).sendMessage(video, false);
        waitFor(() -> !shown(chat).isEmpty() && last(shown(chat)).getAttachment() instanceof VideoAttachment);
        VideoAttachment received = (VideoAttachment) last(shown(chat)).getAttachment();
        row(chat, last(shown(chat))).findViewById(R.id.message_item_content).performClick();
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(WatchVideoActivity.class.getName(), play.getComponent().getClassName());
        // Tapping the bubble opens the video player with the received attachment's URL.
        assertEquals(received.getUrl(), play.getStringExtra(WatchVideoActivity.EXTRA_URL));
    }

    @Test
    public void drawerSwitchesSession() throws Exception {
        signIn("13800000001", "123456");
        HomeActivity home = start(HomeActivity.class, new Intent(SmartApplication.application, HomeActivity.class));
        RecentBean other = new RecentBean();
        other.accid = "m2003";
        other.nickName = "王强";
        other.msgType = "0";
        other.unreadCount = 1;
        // The bean is added straight to the home screen's recent list, which the chat's drawer
        // reads from.
        home.recentFragment.dataList.add(other);
        NewChatActivity chat = openChat();
        chat.findViewById(R.id.chatlist_right).performClick();
        View avatar = null;
        // Drawer rows with id re carry their RecentBean as the tag, which picks the row for m2003.
        for (View v : ContactJobsTest.all(ContactJobsTest.laidOut(chat), R.id.re)) {
            if (v.getTag() == other) {
                avatar = v;
            }
        }
        // The tap switches the chat in place: title, intent's contactId and the unread count reset
        // to 0.
        avatar.performClick();
        assertEquals("王强", ((TextView) chat.findViewById(R.id.tool_title)).getText().toString());
        assertEquals("m2003", chat.getIntent().getStringExtra("contactId"));
        assertEquals(0, other.unreadCount);
    }

    @Test
    public void greetingTipOpensPermissions() throws Exception {
        signIn("13800000001", "123456");
        HomeActivity home = start(HomeActivity.class, new Intent(SmartApplication.application, HomeActivity.class));
        // Waits until the home screen has loaded m2002 as a friend.
        waitFor(() -> CommonUtils.getIsFriend("m2002"));
        IMMessage tip = MessageBuilder.createTipMessage("m2002", SessionTypeEnum.P2P);
        // The tip's text is set as its from-account; the label built from it holds a clickable
        // span.
        tip.setFromAccount("我们已经成为好友，现在开始聊天吧~");
        tip.setStatus(MsgStatusEnum.success);
        SdkClient.getDefault().saveMessageToLocal(tip, false);
        NewChatActivity chat = openChat();
        waitFor(() -> shown(chat).contains(tip));
        TextView label = (TextView) row(chat, tip).findViewById(R.id.message_item_notification_label);
        Spanned text = (Spanned) label.getText();
        // Clicking the first span opens the permission screen for this contact's accid.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(label);
        Intent permission = shadowOf(chat).getNextStartedActivity();
        assertEquals(SetFirstPermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertEquals("m2002", permission.getStringExtra("accid"));
    }

    /** The device's media scanner as the framework calls it for a camera intent's file: the file stays as it is. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(ChatFileStorage.getTackPicFilePath()));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** A fresh row view for the message, as the list builds it. */
    private static View row(Activity chat, IMMessage message) {
        ListView list = (ListView) chat.findViewById(R.id.messageListView);
        // Builds the row with no view to reuse, at the message's index in shown. indexOf gives -1
        // for a message missing from the list.
        return list.getAdapter().getView(shown(chat).indexOf(message), null, list);
    }
}
