/*
 * Drives the door intercom end to end against the stub server, which plays the pad (calling,
 * hanging up, raising an alarm). Each test first signs a member in, logs the default NIM client in
 * and opens the home screen, so door events arrive there as notifications. The test then checks
 * the door screen the home screen starts, the commands in the pad's inbox and the visitor history
 * list. doorScreen consumes the next started intent, so it must follow exactly one event that
 * starts the screen. closeAll resets the static padAccid and logs both clients out so no state
 * leaks between tests.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.velteza.smartlife.user.adapter.DeviceAdapter;
import com.velteza.smartlife.user.adapter.DoorRecordAdapter;
import com.velteza.smartlife.user.ui.DoorManagerActivity;
import com.velteza.smartlife.user.ui.DoorOpenDialog;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.fragment.FamilyChooseFragment;
import com.velteza.smartlife.user.ui.fragment.VisitorHistoryFragment;
import com.velteza.smartlife.user.utils.CallSoundPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The door intercom: the pad (acted by the stub server) calls, the member answers, talks, opens; visitor history. */
public class DoorJobsTest extends AppTest {

    /**
     * Account id the stub server uses for the pad; calls, hangups, alarms, inbox lookups and
     * unlock counts are all keyed on it.
     */
    private static final String PAD = "pad3001";
    /**
     * Second member's client, created only in the busy test; null elsewhere, hence the check in
     * closeAll.
     */
    private SdkClient peer;

    @After
    public void closeAll() {
        closeActivities();
        if (peer != null) {
            peer.logout();
        }
        SdkClient.getDefault().logout();
        // padAccid is static, so it outlives the activity; clearing it keeps one test's pad from
        // being seen by the next.
        DoorManagerActivity.padAccid = "";
    }

    /** 张伟 (member of family 3001) signed in, on NIM, on the home screen. */
    private HomeActivity home() throws Exception {
        signIn("13800000001", "123456");
        // Door events reach the app as NIM notifications, so home waits for this login as well as
        // the family list.
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        final HomeActivity ha = start(HomeActivity.class, new Intent());
        waitFor(() -> !ha.familyList.isEmpty() && SdkClient.getDefault().isLoggedIn());
        return ha;
    }

    /** The door screen that a door event started from the home screen. */
    private DoorManagerActivity doorScreen(final HomeActivity ha) throws Exception {
        // Peek first so that polling does not consume the intent; getNextStartedActivity then
        // removes it, and a second doorScreen needs a fresh event.
        waitFor(() -> shadowOf(ha).peekNextStartedActivity() != null);
        Intent next = shadowOf(ha).getNextStartedActivity();
        assertEquals(DoorManagerActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records started intents, so the test launches the same intent itself.
        return start(DoorManagerActivity.class, next);
    }

    /** The pad's own inbox holds a door command with this code (and session, if given). */
    private boolean padGot(int door, String param) {
        for (JSONObject item : server.inbox(PAD)) {
            if (!"notify".equals(item.getString("kind"))) {
                continue;
            }
            // The body is JSON whose content field is itself a JSON string, hence two parses; body
            // {"content":"{\"door\":2,\"param\":\"17\"}"} matches padGot(2, "17") and padGot(2,
            // null).
            JSONObject c = JSON.parseObject(JSON.parseObject(item.getString("body")).getString("content"));
            // A content with no door field reads as 0 and so matches none of the codes used here;
            // a null param accepts any session.
            if (c.getIntValue("door") == door && (param == null || param.equals(c.getString("param")))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // Compares the resource id the drawable came from, so callers check against R.mipmap ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, int action) {
        // One touch at (1,1) with time 0; the event is recycled after dispatch because obtain
        // draws from a shared pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The visitor history of the first family: 我的 → 访客历史 → pick the family. */
    private VisitorHistoryFragment history(HomeActivity ha) throws Exception {
        // Opens the tab that holds the history entry, then the entry, then the first family row,
        // and returns the fragment that replaces the chooser.
        tap(ha.findViewById(R.id.text_four));
        tap(ha.findViewById(R.id.histroy));
        tap(fragment(ha, FamilyChooseFragment.class).ll_familyList.getChildAt(0));
        return fragment(ha, VisitorHistoryFragment.class);
    }

    @Test
    public void padCallAnsweredDoorOpenedHungUp() throws Exception {
        HomeActivity ha = home();
        // The session returned here is what the pad expects back as param when the member hangs
        // up.
        long session = server.padCall(PAD, "单元门口机");
        final DoorManagerActivity door = doorScreen(ha);
        assertEquals("单元门口机正在呼叫", text(door, R.id.door_call_text));
        assertEquals(PAD, DoorManagerActivity.padAccid);

        // Answering marks the screen accepted, shows the talk and open buttons and sends door code
        // 1 to the pad.
        door.findViewById(R.id.door_manager_video_accept).performClick();
        assertTrue(door.isAccept);
        assertEquals(View.VISIBLE, door.findViewById(R.id.button_to_speak_ll).getVisibility());
        assertEquals(View.VISIBLE, door.findViewById(R.id.door_manager_speak_opendoor).getVisibility());
        waitFor(() -> padGot(1, null));

        door.findViewById(R.id.door_manager_speak_opendoor).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DoorOpenDialog && ShadowDialog.getLatestDialog().isShowing());
        // One tap on open must register exactly one unlock and show DoorOpenDialog.
        assertEquals(1, server.unlocks(PAD).size());

        // Hanging up after answering finishes the screen at once and sends code 2 carrying the
        // session from padCall.
        door.findViewById(R.id.door_manager_videoimg_stop).performClick();
        assertTrue(door.isFinishing());
        waitFor(() -> padGot(2, String.valueOf(session)));
    }

    @Test
    public void doorCallEndedDeclinedAnsweredElsewhereBusy() throws Exception {
        final HomeActivity ha = home();
        peer = SdkClient.create();
        peer.login(new LoginInfo("m2002", "t2002"));
        server.padCall(PAD, "单元门口机");
        final DoorManagerActivity first = doorScreen(ha);
        server.padHangup(PAD);
        waitFor(first::isFinishing);
        // Removes the finished screen's controller from the shared list and drives it through
        // pause, stop and destroy before the pad calls again.
        controllers.remove(controllers.size() - 1).pause().stop().destroy();

        // declined before answering: the pad is told, the screen closes
        server.padCall(PAD, "单元门口机");
        DoorManagerActivity declined = doorScreen(ha);
        declined.findViewById(R.id.door_manager_video_stop).performClick();
        assertTrue(declined.isFinishing());
        waitFor(() -> padGot(2, null));
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        // Ends the declined call on the server side so the next padCall starts a new one.
        server.padHangup(PAD);

        server.padCall(PAD, "单元门口机");
        final DoorManagerActivity second = doorScreen(ha);
        waitFor(peer::isLoggedIn);
        // The peer sends code 1 under the pad's session id, acting as another member answering;
        // this screen must close without being accepted.
        CustomNotification answer = new CustomNotification();
        answer.setSessionId(PAD);
        answer.setContent("{\"door\":1}");
        peer.getService(MsgService.class).sendCustomNotification(answer);
        waitFor(second::isFinishing);
        assertFalse(second.isAccept);
        controllers.remove(controllers.size() - 1).pause().stop().destroy();

        // the pad is held by 李娜's call: watching a door gets "busy"
        VisitorHistoryFragment vh = history(ha);
        // The floating button swaps the list to DeviceAdapter with two devices.
        tap(ha.findViewById(R.id.door_call_fab));
        final RecyclerView list = vh.getView().findViewById(R.id.access_records_rv);
        waitFor(() -> list.getAdapter() instanceof DeviceAdapter && list.getChildCount() == 2);
        // Watching the first device while the pad is still held by the peer's answered call closes
        // the screen with the busy toast.
        list.getChildAt(0).findViewById(R.id.record_img).performClick();
        final DoorManagerActivity watch = doorScreen(ha);
        waitFor(watch::isFinishing);
        assertEquals("门口正忙,请稍后再拨", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doorCallAnsweredWithTheHeadsetKeyCanOpenTheDoor() throws Exception {
        HomeActivity ha = home();
        server.padCall(PAD, "单元门口机");
        DoorManagerActivity door = doorScreen(ha);
        // the hook key answers on a double press
        KeyEvent hook = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        pastDoubleTapGuards();
        // Two hook presses in a row count as the double press that answers; one alone does not.
        door.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, hook);
        door.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, hook);
        assertTrue(door.isAccept);
        assertEquals(View.VISIBLE, door.findViewById(R.id.door_manager_speak_opendoor).getVisibility());
    }

    @Test
    public void talkMuteVolumeAndSnapshot() throws Exception {
        HomeActivity ha = home();
        server.padCall(PAD, "单元门口机");
        DoorManagerActivity door = doorScreen(ha);
        door.findViewById(R.id.door_manager_video_accept).performClick();

        View speak = door.findViewById(R.id.button_to_speak_ll);
        // The label follows the finger: down shows the release hint, up restores the push-to-talk
        // label.
        touch(speak, MotionEvent.ACTION_DOWN);
        assertEquals("松开停止", text(door, R.id.speak_tv));
        touch(speak, MotionEvent.ACTION_UP);
        assertEquals("按键说话", text(door, R.id.speak_tv));
        // headset hook held, then released
        door.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 1));
        assertEquals("松开停止", text(door, R.id.speak_tv));
        door.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        assertEquals("按键说话", text(door, R.id.speak_tv));

        AudioManager audio = (AudioManager) door.getSystemService(Context.AUDIO_SERVICE);
        // Voice call volume starts at 3 so the toggle can be traced: mute reads 0 and the off
        // icon, unmute reads 3 again and the on icon.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        door.findViewById(R.id.door_manager_video_audio).performClick();
        assertEquals(0, CallSoundPlayer.getValue(door));
        assertEquals(R.mipmap.door_manager_video_audio_off, icon(door, R.id.door_manager_video_audio));
        door.findViewById(R.id.door_manager_video_audio).performClick();
        assertEquals(3, CallSoundPlayer.getValue(door));
        assertEquals(R.mipmap.door_manager_video_audio_on, icon(door, R.id.door_manager_video_audio));
        // the volume turned down to 0 outside the screen: the system's broadcast turns the icon off
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        SmartApplication.application.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        // The receiver runs on the main looper, so it is idled before the icon is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.door_manager_video_audio_off, icon(door, R.id.door_manager_video_audio));

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "smartlife");
        // Existing snapshots are counted first, since the directory may already hold files; list()
        // is called only when the directory exists.
        int saved = dir.isDirectory() ? dir.list().length : 0;
        door.findViewById(R.id.door_manager_video_photo).performClick();
        assertEquals("保存图片成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(saved + 1, dir.list().length);
    }

    @Test
    public void visitorHistoryPagedWithDayHeadersAndEmpty() throws Exception {
        long now = System.currentTimeMillis();
        // Eleven visits for family 3001 at now-11s through now-1s, all today; with a page of 10,
        // the second page adds the last one and the older seeded visit, giving 12.
        for (int i = 0; i < 11; i++) {
            JSONObject v = new JSONObject();
            v.put("homeId", "3001");
            v.put("device", "单元门口机");
            v.put("photoUrl", "files/door3201.png");
            v.put("time", now - (11 - i) * 1000);
            server.store().insert("visitors", v);
        }
        HomeActivity ha = home();
        VisitorHistoryFragment vh = history(ha);
        final RecyclerView list = vh.getView().findViewById(R.id.access_records_rv);
        // the first page (10) and the next one (today's last and the seed's older visit)
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);
        assertEquals("访客历史", ((TextView) vh.getView().findViewById(R.id.tool_title)).getText().toString());
        TextView first = list.getChildAt(0).findViewById(R.id.door_time);
        // Only the first row of a day shows the day header; the next row from the same day hides
        // it.
        assertEquals("今天", first.getText().toString());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.door_time).getVisibility());

        // Removes every row of family 3001, seeded ones included, so that the refresh returns
        // nothing.
        for (JSONObject v : server.store().rows("visitors", "homeId", "3001")) {
            server.store().remove("visitors", v);
        }
        vh.onRefresh();
        // An empty result still yields one adapter item, the placeholder row with the noMessage
        // text.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.noMessage) != null);
        assertEquals("没有访客历史记录", ((TextView) list.getChildAt(0).findViewById(R.id.noMessage)).getText().toString());
    }

    @Test
    public void monitorDoorFromHistory() throws Exception {
        HomeActivity ha = home();
        VisitorHistoryFragment vh = history(ha);
        final RecyclerView list = vh.getView().findViewById(R.id.access_records_rv);
        waitFor(() -> list.getAdapter() instanceof DoorRecordAdapter);
        tap(ha.findViewById(R.id.door_call_fab));
        waitFor(() -> list.getAdapter() instanceof DeviceAdapter && list.getChildCount() == 2);
        // The second device is watched: the screen counts as accepted without a tap, gets a
        // nonzero session, hides the connecting view and the talk button, and sends code 5 naming
        // that device to the pad.
        list.getChildAt(1).findViewById(R.id.record_img).performClick();
        final DoorManagerActivity door = doorScreen(ha);
        waitFor(() -> door.session_id != 0);
        assertTrue(door.isAccept);
        assertEquals(View.GONE, door.findViewById(R.id.door_are_connected).getVisibility());
        assertTrue(padGot(5, null) && server.inbox(PAD).toString().contains("小区大门"));
        assertEquals(View.VISIBLE, door.findViewById(R.id.door_manager_videoing_rl).getVisibility());
        assertEquals(View.INVISIBLE, door.findViewById(R.id.button_to_speak_ll).getVisibility());
        // back on the device list shows the history again
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        // Back from the device list restores the history adapter.
        ha.onBackPressed();
        assertTrue(list.getAdapter() instanceof DoorRecordAdapter);
    }

    @Test
    public void smartHomeAlarmPopup() throws Exception {
        home();
        // An alarm raised by the pad must pop up a dialog whose message is the device name
        // followed by the alarm word.
        server.padAlarm(PAD, 1, "烟雾报警器", "");
        waitFor(() -> alert("烟雾报警器警报") != null);
        assertTrue(alert("烟雾报警器警报").isShowing());
    }

    /**
     * Returns the first shown dialog whose standard message view equals the text, or null, so
     * waitFor can poll until it appears.
     */
    private static Dialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (m != null && message.contentEquals(m.getText())) {
                return d;
            }
        }
        return null;
    }
}
