/*
 * Robolectric tests drive the app's community screens end to end against a stub server, then read
 * the server's store, inbox or the views to check the result. Most tests open the home screen for
 * one account and reach a screen through the helpers: wall opens the neighbour tab, detail opens a
 * post's page from its row, and notices opens the property notices. Rows are found by laying out a
 * RecyclerView and matching the JSONObject each row carries as its tag. The server, the activity
 * controllers and the messaging SDK login are shared across the tests, so the After method closes
 * every activity and logs out. The Gallery provider's static fields let one test hold the photo
 * scan back.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkClient;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.velteza.smartlife.user.adapter.ReminderAdapter;
import com.velteza.smartlife.user.bean.CommunityBean;
import com.velteza.smartlife.user.bean.EstateMessage;
import com.velteza.smartlife.user.photoselect.PhotoActivity;
import com.velteza.smartlife.user.photoselect.PhotoFloder;
import com.velteza.smartlife.user.ui.EstateActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.NeighbourReportActivity;
import com.velteza.smartlife.user.ui.PreviewImgActivity;
import com.velteza.smartlife.user.ui.PublishActivity;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.ui.fragment.FamilyChooseFragment;
import com.velteza.smartlife.user.ui.fragment.MessageBoardFragment;
import com.velteza.smartlife.user.ui.fragment.PropertyNoticeFragment;
import com.velteza.smartlife.user.ui.fragment.SocialDetailFragment;
import com.velteza.smartlife.user.ui.fragment.WebShowFragment;
import com.velteza.smartlife.user.ui.fragment.comment.CommentDetailChildFragment;
import com.velteza.smartlife.user.ui.fragment.comment.NeighborBoardFragment;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.view.cropview.CropMainActivity;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Jobs of the community area: the neighbour wall, posts and comments, publishing, message board, notices, estate chat. */
public class CommunityJobsTest extends AppTest {

    /**
     * Runs after every test so that no activity, and no SDK session started by a test that logs
     * in, carries over into the next test.
     */
    @After
    public void destroyAll() {
        // Closing first stops the activities before the session they may be using ends.
        closeActivities();
        SdkClient.getDefault().logout();
    }

    /** The wall tab with its first category loaded. */
    private NeighborBoardFragment wall(final HomeActivity ha) throws Exception {
        // text_two is the tab that holds the neighbour wall; its fragments are created
        // asynchronously, so the wait below checks each link of the chain for null before the
        // socialAdapter itself.
        ha.findViewById(R.id.text_two).performClick();
        waitFor(() -> ha.socialFragment != null && ha.socialFragment.adapter != null
                && ha.socialFragment.adapter.getFragmentByIndex(0) != null
                && ha.socialFragment.adapter.getFragmentByIndex(0).socialAdapter != null);
        // Only the first category is certain to be loaded here; a test that wants another index
        // must switch the pager and wait for that fragment's adapter itself.
        return ha.socialFragment.adapter.getFragmentByIndex(0);
    }

    /** The laid-out row (main_content) of the post in a list, or null. */
    private static View row(RecyclerView list, String postId) {
        // The list is not laid out by the test runner by itself, so without this measure and
        // layout it has no child views to search.
        layout(list);
        // Only rows that were laid out are checked, so a post that falls below the 4000 pixel
        // window, or that sits in another tab, gives null rather than an error.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i).findViewById(R.id.main_content);
            // Rows without a main_content view, or whose tag is not a JSONObject, are skipped; the
            // id is compared as a string, so "4101" matches a numeric id only if getString renders
            // it that way.
            if (r != null && r.getTag() instanceof JSONObject && postId.equals(((JSONObject) r.getTag()).getString("id"))) {
                return r;
            }
        }
        return null;
    }

    private static void layout(RecyclerView list) {
        // A fixed 720 by 4000 pixel box, both EXACTLY, gives every call the same geometry and room
        // for several rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }

    /**
     * Ends one activity started by the test, used when a second account must sign in on a fresh
     * home screen while the first one is gone.
     */
    private void close(Activity a) {
        // Goes through the shared controllers list to find the controller that created this
        // activity; an activity not found there is left as it is.
        for (ActivityController<?> c : controllers) {
            if (c.get() == a) {
                // The lifecycle is walked in order, pause then stop then destroy, just as the
                // system would end it.
                c.pause().stop().destroy();
                controllers.remove(c);
                // Returning right after the removal means the loop never steps on over a list it
                // has just changed.
                return;
            }
        }
    }

    /** The detail page of a post opened from its row on the wall's first tab. */
    private SocialDetailFragment detail(final HomeActivity ha, String postId) throws Exception {
        // Fails with a NullPointerException if the post has no laid-out row on the first tab,
        // since row returns null then.
        row(wall(ha).recyclerView, postId).performClick();
        waitFor(() -> ha.detailFragment != null && ha.detailFragment.isVisible());
        // Index 0 of itemFragment is the page of comments the tests treat as the newest first; its
        // adapter is filled after the page is shown, hence the second wait.
        final CommentDetailChildFragment newest = ha.detailFragment.itemFragment.get(0);
        waitFor(() -> newest.detailAdapter != null);
        return ha.detailFragment;
    }

    /** 我的 → 物业通知 with its notices loaded. */
    private PropertyNoticeFragment notices(HomeActivity ha) throws Exception {
        // text_four is the tab that holds tv_propertyNotice; the view only exists once that tab is
        // inflated, so the test waits for it before tapping.
        ha.findViewById(R.id.text_four).performClick();
        waitFor(() -> ha.findViewById(R.id.tv_propertyNotice) != null);
        tap(ha.findViewById(R.id.tv_propertyNotice));
        PropertyNoticeFragment pn = fragment(ha, PropertyNoticeFragment.class);
        final RecyclerView list = pn.getView().findViewById(R.id.rv_communityNeighbor);
        // Returns only once the list has at least one notice, so callers can lay it out and read
        // its first row at once.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return pn;
    }

    /**
     * Runs every task waiting on the main looper, needed where a click posts the dialog or popup
     * that the next line reads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wallListsPostsAndLikesFromTheList() throws Exception {
        HomeActivity ha = home("13800000002");
        NeighborBoardFragment tab = wall(ha);
        // The wall has three categories; the like below is checked on the first one only.
        assertEquals(3, ha.socialFragment.adapter.getCount());
        View post = row(tab.recyclerView, "4101");
        // Post 4101 starts with one like, so a like by this account must raise it to 2.
        assertEquals("已赞 1", ((TextView) post.findViewById(R.id.dianzan_tv)).getText().toString());
        // the tabs 二手 and 求助 were never opened: the like is copied to loaded tabs only
        post.findViewById(R.id.guanzhu_iv).performClick();
        // The row is looked up again inside the wait because the adapter may rebind and replace
        // the view after the like returns.
        waitFor(() -> "已赞 2".contentEquals(((TextView) row(tab.recyclerView, "4101").findViewById(R.id.dianzan_tv)).getText()));
        assertTrue(((JSONObject) row(tab.recyclerView, "4101").getTag()).getBooleanValue("isfavour"));
    }

    @Test
    public void replyAndLikeShowOnThePost() throws Exception {
        // Opens post 4101 as account 13800000002 and checks that a reply and a like both show on
        // the detail page.
        final HomeActivity ha = home("13800000002");
        detail(ha, "4101");
        final CommentDetailChildFragment newest = ha.detailFragment.itemFragment.get(0);
        // The newest page starts with one comment, so a successful reply makes it two.
        assertEquals(1, newest.detailAdapter.jsonArray.size());
        ha.detailFragment.replay.performClick();
        idle();
        // The reply box is a popup dialog; the text field is taken as the second child of the send
        // button's parent, so a layout change that moves the EditText breaks this lookup.
        View send = ha.detailFragment.popWindow.getDialog().findViewById(R.id.pinlun_tv);
        ((EditText) ((ViewGroup) send.getParent()).getChildAt(1)).setText("我也 去看看");
        send.performClick();
        waitFor(() -> newest.detailAdapter.jsonArray.size() == 2);
        // The new reply sits at index 0, so the list is ordered newest first.
        assertEquals("我也去看看", newest.detailAdapter.jsonArray.getJSONObject(0).getString("content"));
        // The header count follows the list size: two comments give "  ·  评论 2".
        assertEquals("  ·  评论 2", ha.detailFragment.comment_tv.getText().toString());
        ha.detailFragment.favorite_iv.performClick();
        waitFor(() -> "已赞 2".contentEquals(ha.detailFragment.praise_tv.getText()));
        assertTrue(ha.detailFragment.jsonObject.getBooleanValue("isfavour"));
    }

    @Test
    public void replyToAComment() throws Exception {
        // Replying to a comment, not the post, must make the new reply carry the comment it
        // answers.
        HomeActivity ha = home("13800000002");
        final CommentDetailChildFragment newest = detail(ha, "4101").itemFragment.get(0);
        layout(newest.recyclerView);
        // Tapping the first comment's main_content opens the same reply popup, now addressed to
        // that comment's author.
        newest.recyclerView.getChildAt(0).findViewById(R.id.main_content).performClick();
        idle();
        assertEquals("回复 张伟 :", ((TextView) ha.detailFragment.popWindow.getDialog().findViewById(R.id.replyto_tv)).getText().toString());
        View send = ha.detailFragment.popWindow.getDialog().findViewById(R.id.pinlun_tv);
        ((EditText) ((ViewGroup) send.getParent()).getChildAt(1)).setText("是啊");
        send.performClick();
        waitFor(() -> newest.detailAdapter.jsonArray.size() == 2);
        // The new reply is first in the list and its parNeighborBoardReplyVo holds the parent
        // comment, whose author nickname is 张伟.
        assertEquals("张伟", newest.detailAdapter.jsonArray.getJSONObject(0)
                .getJSONObject("parNeighborBoardReplyVo").getJSONObject("familyMemberVo").getString("nickName"));
    }

    @Test
    public void postWithPhotoShowsOnAnotherAccountsWall() throws Exception {
        // The photo path is only taken when external storage reports mounted, so the state is set
        // before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity ha = home("13800000001");
        // The publish screen is started by the test directly, with the home screen as its context.
        PublishActivity pub = start(PublishActivity.class, new Intent(ha, PublishActivity.class));
        final ViewGroup tags = pub.findViewById(R.id.flowlayout_fl);
        // The category tags are loaded after start; three are expected and the third, index 2, is
        // chosen, which is the wall tab the other account opens later.
        waitFor(() -> tags.getChildCount() == 3);
        tags.getChildAt(2).performClick();
        tap(pub.findViewById(R.id.image_photo));
        // The photo choice comes up as a popup window, read from the application shadow rather
        // than from the activity.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        Intent picker = shadowOf(pub).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), picker.getComponent().getClassName());
        // A real 8 by 8 PNG is written so that the upload sends a valid image file.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        // The picker's result is delivered by hand with the path list under "data", the same key
        // PhotoActivity uses for its result in the gallery test.
        shadowOf(pub).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", paths));
        ((EditText) pub.findViewById(R.id.publish_ed)).setText("谁家的钥匙 掉了");
        tap(pub.findViewById(R.id.chatlist_right));
        // The publish screen finishes once the post has been sent, which is what the test waits on
        // before switching accounts.
        waitFor(pub::isFinishing);

        // The first account's home screen is closed before the second account signs in on a new
        // one.
        close(ha);
        HomeActivity other = home("13800000002");
        wall(other);
        // The pager is moved to the third category, where the post was filed; that fragment is
        // only created once it becomes current, so its adapter is awaited.
        other.socialFragment.view_pager.setCurrentItem(2);
        final NeighborBoardFragment tab = other.socialFragment.adapter.getFragmentByIndex(2);
        waitFor(() -> tab.socialAdapter != null);
        // The newest post is expected first in the list, so index 0 is the one just published.
        JSONObject post = tab.socialAdapter.jsonArray.getJSONObject(0);
        assertEquals("谁家的钥匙 掉了", post.getString("content"));
        assertEquals("张伟", post.getJSONObject("familyMemberVo").getString("nickName"));
        // The picture was uploaded to the stub server, so its stored link starts with the server's
        // files path.
        assertTrue(post.getString("images").startsWith(server.baseUrl() + "files/"));
        // A post with pictures shows its nine-grid view in its row.
        assertEquals(View.VISIBLE, row(tab.recyclerView, post.getString("id")).findViewById(R.id.ninegrid).getVisibility());
    }

    @Test
    public void ownPostIsDeleted() throws Exception {
        // Account 13800000003 owns post 4101, which is why its row shows the delete button to this
        // account.
        HomeActivity ha = home("13800000003");
        final NeighborBoardFragment tab = wall(ha);
        View delete = row(tab.recyclerView, "4101").findViewById(R.id.delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tab.socialAdapter.jsonArray.isEmpty());
        // With the only post gone, the empty view no_M is shown in place of the list.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.no_M).getVisibility());
        // The server keeps the row and marks it with isDel rather than removing it.
        assertTrue(server.store().get("boards", "4101").getBooleanValue("isDel"));
    }

    @Test
    public void ownPostIsDeletedFromItsPage() throws Exception {
        // The same delete, this time from the post's detail page rather than from its row.
        HomeActivity ha = home("13800000003");
        final SocialDetailFragment detail = detail(ha, "4101");
        tap(detail.getView().findViewById(R.id.delete_btn));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete the detail fragment is removed and the wall is shown again with its
        // first tab emptied, so both places stay in step.
        waitFor(() -> !detail.isAdded());
        assertTrue(ha.socialFragment.isVisible());
        assertTrue(ha.socialFragment.adapter.getFragmentByIndex(0).socialAdapter.jsonArray.isEmpty());
        assertTrue(server.store().get("boards", "4101").getBooleanValue("isDel"));
    }

    @Test
    public void reportAPost() throws Exception {
        HomeActivity ha = home("13800000002");
        // right_image on the detail page starts the report screen, read back here as the next
        // started activity.
        detail(ha, "4101").getView().findViewById(R.id.right_image).performClick();
        NeighbourReportActivity report = start(NeighbourReportActivity.class, shadowOf(ha).getNextStartedActivity());
        // reason3_tv is the third reason; its text, 诈骗钱财, is what the server is expected to store
        // as the report content.
        report.findViewById(R.id.reason3_tv).performClick();
        report.findViewById(R.id.deletelink_tv).performClick();
        waitFor(report::isFinishing);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        // rows with a null filter returns every stored report; this test adds the first one.
        JSONObject saved = server.store().rows("boardReports", null).get(0);
        assertEquals("4101", saved.getString("boardId"));
        assertEquals("诈骗钱财", saved.getString("content"));
    }

    @Test
    public void likeAComment() throws Exception {
        HomeActivity ha = home("13800000002");
        // The comment likes are read from the newest page of post 4101, laid out so its first row
        // exists.
        RecyclerView comments = detail(ha, "4101").itemFragment.get(0).recyclerView;
        layout(comments);
        final TextView praise = comments.getChildAt(0).findViewById(R.id.praisecount_tv);
        // Comment 4201, the first row, starts with no likes.
        assertEquals("0", praise.getText().toString());
        praise.performClick();
        waitFor(() -> "1".contentEquals(praise.getText()));
        // One like by this account adds exactly one replyFavours row for reply 4201.
        assertEquals(1, server.store().rows("replyFavours", "replyId", "4201").size());
    }

    @Test
    public void posterProfileOpensWithTheContactsId() throws Exception {
        HomeActivity ha = home("13800000001");
        // Tapping the poster's nickname starts the profile screen with the poster's ids as extras.
        row(wall(ha).recyclerView, "4101").findViewById(R.id.linli_nicheng).performClick();
        Intent profile = shadowOf(ha).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // m2003 is the poster's contact id, 3302 the id extra, and isFriend 1 marks the poster as
        // a friend of account 13800000001.
        assertEquals("m2003", profile.getStringExtra("contactId"));
        assertEquals(1, profile.getIntExtra("isFriend", 0));
        assertEquals("3302", profile.getStringExtra("id"));
        final UserInfoActivity info = start(UserInfoActivity.class, profile);
        // The profile lists the poster's own posts, so a non-empty socialAdapter shows the ids in
        // the extras were usable.
        waitFor(() -> info.socialAdapter != null && info.socialAdapter.getItemCount() > 0);
    }

    @Test
    public void likeShowsTheNoticeBadgeAndTheReminder() throws Exception {
        HomeActivity ha = home("13800000002");
        final NeighborBoardFragment tab = wall(ha);
        // The like by account 13800000002 creates the first notice for the post's owner.
        row(tab.recyclerView, "4101").findViewById(R.id.guanzhu_iv).performClick();
        waitFor(() -> ((JSONObject) row(tab.recyclerView, "4101").getTag()).getBooleanValue("isfavour"));
        close(ha);
        // A second like, from member 2004, goes straight to the server so that the owner has two
        // notices.
        post("/neighborRest/favourNeighborBoard", "neighborBoardId", "4101", "familyMemberId", "2004"); // a second notice

        // The owner, 13800000003, signs in after both likes, so the badge must come from what the
        // server holds.
        final HomeActivity owner = home("13800000003");
        wall(owner);
        // The badge shows as the alert_white_7070_dian icon, which tells unread notices apart from
        // the plain icon.
        waitFor(() -> shadowOf(owner.right_icon.getDrawable()).getCreatedFromResId() == R.mipmap.alert_white_7070_dian);
        Thread.sleep(1000);
        owner.right_icon.performClick();
        idle();
        final RecyclerView reminders = owner.reminderFragment.getView().findViewById(R.id.reminder_urv);
        waitFor(() -> reminders.getAdapter() != null);
        assertEquals("favour", ((ReminderAdapter) reminders.getAdapter()).jsonArray.getJSONObject(0).getString("type"));
        layout(reminders);
        // The list's scroll listener is private, so it is read by reflection and driven by hand to
        // ask for the next page.
        RecyclerView.OnScrollListener more = ReflectionHelpers.getField(owner.reminderFragment, "scrollListener");
        more.onScrolled(reminders, 0, 10); // scrolled down to the last notice: the next page is empty
        more.onScrollStateChanged(reminders, RecyclerView.SCROLL_STATE_IDLE);
        // The next page is empty, and the app says so with this toast rather than adding rows.
        waitFor(() -> "已经是最后一条了".equals(ShadowToast.getTextOfLatestToast()));
        // Both likes stay in the list after the empty page: the like by 13800000002 and the one by
        // member 2004.
        assertEquals(2, ((ReminderAdapter) reminders.getAdapter()).jsonArray.size());
        // Tapping a notice opens the post it refers to, checked by the id of the detail page's
        // post.
        tap(reminders.getChildAt(0).findViewById(R.id.item_remider_main_content));
        waitFor(() -> owner.detailFragment != null && owner.detailFragment.isVisible());
        assertEquals("4101", owner.detailFragment.jsonObject.getString("id"));
    }

    @Test
    public void noteOnTheFamilyMessageBoard() throws Exception {
        HomeActivity ha = home("13800000001");
        ha.findViewById(R.id.text_four).performClick();
        // toLiu is on the fourth tab and leads to the family choice; the first family is taken.
        waitFor(() -> ha.findViewById(R.id.toLiu) != null);
        tap(ha.findViewById(R.id.toLiu));
        fragment(ha, FamilyChooseFragment.class).ll_familyList.getChildAt(0).performClick();
        idle();
        View board = fragment(ha, MessageBoardFragment.class).getView();
        final RecyclerView notes = board.findViewById(R.id.message_recyclerView);
        // That family's board starts with one note.
        waitFor(() -> notes.getAdapter() != null && notes.getAdapter().getItemCount() == 1);
        board.findViewById(R.id.chat_fab).performClick();
        final PublishActivity pub = start(PublishActivity.class, shadowOf(ha).getNextStartedActivity());
        assertEquals("留言", ((TextView) pub.findViewById(R.id.tool_title)).getText().toString());
        // The publish screen checks permission with the server first; sending before hasPermission
        // is true would not send the note.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(pub, "hasPermission"));
        ((EditText) pub.findViewById(R.id.publish_ed)).setText("今晚加班");
        tap(pub.findViewById(R.id.chatlist_right));
        // The screen finishes as soon as the send is tapped, while the note list refreshes
        // afterward.
        assertTrue(pub.isFinishing());
        waitFor(() -> notes.getAdapter().getItemCount() == 2);
        // The new note is the second board row for home 3001.
        assertEquals("今晚加班", server.store().rows("messageBoards", "homeId", "3001").get(1).getString("content"));
    }

    @Test
    public void propertyNoticeOpensItsPage() throws Exception {
        HomeActivity ha = home("13800000001");
        PropertyNoticeFragment pn = notices(ha);
        RecyclerView list = pn.getView().findViewById(R.id.rv_communityNeighbor);
        layout(list);
        // The first notice in the list is 停水通知, and its main_property view opens it.
        assertEquals("停水通知", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        tap(list.getChildAt(0).findViewById(R.id.main_property));
        String link = fragment(ha, WebShowFragment.class).getArguments().getString("link");
        // The page link carries the notice id, 4501, and the family's accid, 3001, as query
        // values.
        assertTrue(link, link.contains("html/estate_notice.html?propertyMessagesId=4501&"));
        assertTrue(link, link.contains("&accid=3001&"));
    }

    @Test
    public void chatWithThePropertyOffice() throws Exception {
        HomeActivity ha = home("13800000001");
        // The chat with the property office sends through the messaging SDK, so the account's SDK
        // login must be done first.
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        waitFor(() -> SdkClient.getDefault().isLoggedIn());
        // contact_wy on the notices page starts the office chat screen.
        notices(ha).getView().findViewById(R.id.contact_wy).performClick();
        EstateActivity chat = start(EstateActivity.class, shadowOf(ha).getNextStartedActivity());
        ((EditText) chat.findViewById(R.id.chat_ed)).setText("楼道灯坏了");
        chat.findViewById(R.id.btn_send).performClick();
        // prop1001 is the property office account the chat sends to; its inbox on the stub server
        // receives the message.
        waitFor(() -> !server.inbox("prop1001").isEmpty());
        JSONObject sent = JSON.parseObject(server.inbox("prop1001").get(0).getString("body"));
        assertEquals("楼道灯坏了", sent.getString("content"));
        // The message body is JSON with the text in content and the sender's nickname in ext.
        assertEquals("张伟", sent.getJSONObject("ext").getString("nickName"));
    }

    @Test
    public void propertyNoticeInTheOfficeChatOpensItsPage() throws Exception {
        HomeActivity ha = home("13800000001");
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        waitFor(() -> SdkClient.getDefault().isLoggedIn());
        // A notice posted by the server for community 1001 reaches the signed-in account as a
        // message.
        String id = server.postNotice("1001", "电梯检修", "明天上午电梯检修").getString("id");
        // The chat screen lists notices from the local database, so it is opened only once an
        // EstateMessage has been saved there.
        waitFor(() -> !DatabaseHolder.getDbUtil().query(EstateMessage.class).isEmpty());
        notices(ha).getView().findViewById(R.id.contact_wy).performClick();
        EstateActivity chat = start(EstateActivity.class, shadowOf(ha).getNextStartedActivity());
        // text6 is looked up across the whole window because the notice row is not reachable from
        // a single known parent.
        tap(find(chat.getWindow().getDecorView(), v -> v.getId() == R.id.text6));
        // The link must name the id the server gave the posted notice.
        String link = ((WebShowFragment) visible(chat, WebShowFragment.class)).getArguments().getString("link");
        assertTrue(link, link.contains("html/estate_notice.html?propertyMessagesId=" + id + "&"));
    }

    @Test
    public void postPictureOpensTheFullScreenPreview() throws Exception {
        HomeActivity ha = home("13800000002");
        // The first child of the post's nine-grid is its only picture.
        ViewGroup grid = row(wall(ha).recyclerView, "4101").findViewById(R.id.ninegrid);
        grid.getChildAt(0).performClick();
        Intent preview = shadowOf(ha).getNextStartedActivity();
        assertEquals(PreviewImgActivity.class.getName(), preview.getComponent().getClassName());
        PreviewImgActivity big = start(PreviewImgActivity.class, preview);
        // One picture gives a one page pager and the indicator "1 / 1".
        assertEquals("1 / 1", ((TextView) big.findViewById(R.id.indicator)).getText().toString());
        ViewPager pager = big.findViewById(R.id.bi_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void pickedPictureIsCropped() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity ha = home("13800000001");
        // selectPhoto starts the gallery pick from the home screen for a result.
        SmartApplication.application.selectPhoto();
        Intent gallery = shadowOf(ha).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 64 by 48 JPEG stands for the picked picture the crop screen loads.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(ha).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(ha).getNextStartedActivityForResult();
        // The gallery result makes the app start the crop screen with request code 1010.
        assertEquals(1010, crop.requestCode);
        final CropMainActivity cropper = start(CropMainActivity.class, crop.intent);
        cropper.findViewById(R.id.doneBtn).performClick();
        waitFor(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop intent's output extra names the file the crop screen writes; a non-empty file
        // there means the crop was saved.
        Uri out = crop.intent.getParcelableExtra("output");
        assertTrue(new File(out.getPath()).length() > 0);
    }

    @Test
    public void propertyNoticeEventCarriesItsSender() throws Exception {
        home("13800000001");
        SdkClient.getDefault().login(new LoginInfo("m2001", "t2001"));
        waitFor(() -> SdkClient.getDefault().isLoggedIn());
        final List<String> senders = new ArrayList<>();
        // An anonymous receiver collects the sender accid of each EstateMessage the bus delivers.
        Object receiver = new Object() {
            @BusReceiver
            public void onEvent(EstateMessage message) {
                senders.add(message.accid);
            }
        };
        // Registered after the SDK login and before the notice is posted, so the event cannot
        // arrive before someone listens.
        Bus.getDefault().register(receiver);
        try {
            server.postNotice("1001", "电梯检修", "明天上午电梯检修");
            waitFor(() -> !senders.isEmpty());
            // The notice is sent by the property office account prop1001.
            assertEquals("prop1001", senders.get(0));
        } finally {
            // Unregistering in finally keeps the receiver from hearing events in later tests even
            // when an assertion fails.
            Bus.getDefault().unregister(receiver);
        }
    }

    /** The device's picture store as the gallery scan queries it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because the provider is created by the framework, so the test can only fill its
         * rows through a static field; it keeps its content between tests unless cleared.
         */
        static final List<String> paths = new ArrayList<>();
        /**
         * A count of zero makes await return at once, so the scan is held back only after a test
         * installs a latch with count 1.
         */
        static CountDownLatch scanned = new CountDownLatch(0); // a scan waits (5 s at most) until it is counted down

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // The boolean from await is ignored, so after 5 seconds the query goes on without
                // the count down.
                scanned.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception because query cannot throw a
                // checked one.
                throw new IllegalStateException(e);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        /** MediaStore.scanFile, which starting a camera with a file output runs. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The fixed content uri under EXTRA_STREAM is returned for every method and argument.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing: no type, no inserted uri and no changed rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickTwoPhotosFromTheGallery() throws Exception {
        // paths is cleared first because it is static and may hold entries from an earlier test.
        Gallery.paths.clear();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Gallery.paths.add(f.getPath());
        }
        // Registering the provider under "media", the authority of MediaStore, routes the app's
        // image query to Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("13800000001", "123456");
        PublishActivity pub = start(PublishActivity.class, new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class));
        tap(pub.findViewById(R.id.image_photo));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        Intent picker = shadowOf(pub).getNextStartedActivityForResult().intent;
        // The latch is armed before the picker starts so its scan blocks in query.
        Gallery.scanned = new CountDownLatch(1);
        PhotoActivity photos = start(PhotoActivity.class, picker);
        ListView folders = photos.findViewById(R.id.listview_floder);
        // While the scan blocks, the folder list has no adapter yet.
        assertNull("the picker waited for the scan", folders.getAdapter());
        // Releasing the latch lets query return its three paths and the folder list fill.
        Gallery.scanned.countDown();
        waitFor(() -> folders.getAdapter() != null);
        // The first folder, 所有图片, holds every picture the scan found.
        assertEquals("所有图片", ((PhotoFloder) folders.getAdapter().getItem(0)).getName());
        folders.performItemClick(null, 0, 0);
        idle();
        GridView grid = photos.findViewById(R.id.photo_gridview);
        // The three written files are the three cells of the grid.
        assertEquals(3, grid.getAdapter().getCount());
        // Cells 0 and 2 are picked, so two paths come back.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.wrap_layout).performClick();
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.wrap_layout).performClick();
        // photo_num confirms the choice and finishes the picker with the paths under "data".
        photos.findViewById(R.id.photo_num).performClick();
        assertTrue(photos.isFinishing());
        Intent picked = shadowOf(photos).getResultIntent();
        assertEquals(2, picked.getStringArrayListExtra("data").size());
        shadowOf(pub).receiveResult(picker, Activity.RESULT_OK, picked);
        // The strip holds one child per picture plus one more: two pictures give 3 here, one shot
        // gives 2 in the camera test below.
        assertEquals(3, ((ViewGroup) pub.findViewById(R.id.takephoto_fl)).getChildCount());
    }

    @Test
    public void cameraShotJoinsThePost() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("13800000001", "123456");
        PublishActivity pub = start(PublishActivity.class, new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class));
        tap(pub.findViewById(R.id.image_photo));
        // btn_take_photo starts ACTION_IMAGE_CAPTURE for a result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(pub).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // cameraFilePath is private; the test writes a real JPEG at that path, since no camera
        // runs under the test.
        String shot = ReflectionHelpers.getField(pub, "cameraFilePath");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with null data, so the picture must be read from cameraFilePath.
        shadowOf(pub).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(2, ((ViewGroup) pub.findViewById(R.id.takephoto_fl)).getChildCount());
    }

    // ---- faults on the jobs' paths

    @Test
    public void detailShownAgainKeepsTheLikeIcon() throws Exception {
        HomeActivity ha = home("13800000001");
        SocialDetailFragment detail = detail(ha, "4101");
        // Hiding and showing with commitNow runs both transactions at once, before the icon is
        // read.
        ha.getSupportFragmentManager().beginTransaction().hide(detail).commitNow();
        ha.getSupportFragmentManager().beginTransaction().show(detail).commitNow();
        // After the hide and show the like icon must still be ic_favorite_red.
        assertEquals(R.mipmap.ic_favorite_red, shadowOf(detail.favorite_iv.getBackground()).getCreatedFromResId());
    }

    @Test
    public void countsOfAPostNotInTheTabLeaveItsRows() throws Exception {
        HomeActivity ha = home("13800000001");
        NeighborBoardFragment tab = wall(ha);
        // socialJsonObject is set to post 4102, which is not in the loaded tab.
        ha.socialJsonObject = JSON.parseObject("{\"id\":\"4102\",\"content\":\"x\"}");
        // The counts and flag passed for post 4102 must not change any row of the tab.
        ha.socialFragment.refreshCommendAfterDetailChild("5", "3", true);
        assertEquals("4101", tab.socialAdapter.jsonArray.getJSONObject(0).getString("id"));
        // The tab still holds only post 4101, unchanged in place.
        assertEquals(1, tab.socialAdapter.jsonArray.size());
    }

    @Test
    public void likeThenUnlikeOnTheWallLeaveNoSpinner() throws Exception {
        HomeActivity ha = home("13800000002");
        final NeighborBoardFragment tab = wall(ha);
        // The first pass likes the post, raising 1 to 2, and the second takes the like back to 1.
        for (final String count : new String[]{"已赞 2", "已赞 1"}) {
            row(tab.recyclerView, "4101").findViewById(R.id.guanzhu_iv).performClick();
            waitFor(() -> count.contentEquals(((TextView) row(tab.recyclerView, "4101").findViewById(R.id.dianzan_tv)).getText()));
            // After each change the latest dialog must not be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void familyWithoutPropertyOfficeHidesTheContact() throws Exception {
        // A second community, family 3003 with an empty padAccid, and the membership of member
        // 2001 are inserted before the home screen opens.
        server.store().insert("communities", JSON.parseObject("{\"id\":\"1002\",\"name\":\"新城小区\",\"street\":\"\"}"));
        server.store().insert("families", JSON.parseObject("{\"id\":\"3003\",\"nickName\":\"张伟的新家\",\"houseNo\":\"3栋101\","
                + "\"communityId\":\"1002\",\"ownerId\":\"2001\",\"padAccid\":\"\"}"));
        server.store().insert("familyMembers", JSON.parseObject("{\"homeId\":\"3003\",\"memberId\":\"2001\",\"typeId\":\"1\",\"isConnProperty\":\"1\"}"));
        HomeActivity ha = home("13800000001");
        PropertyNoticeFragment pn = notices(ha);
        View contact = pn.getView().findViewById(R.id.contact_wy);
        // The first family has a property contact, so contact_wy starts visible.
        assertEquals(View.VISIBLE, contact.getVisibility());
        // Tapping the title opens the family choice as a popup; the row tagged with the bean for
        // id 3003 is tapped.
        tap(pn.getView().findViewById(R.id.tool_title));
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(tagged(rows, "3003"));
        assertNull(contact.getTag());
        // For family 3003 the contact loses its tag and is hidden.
        assertEquals(View.GONE, contact.getVisibility());
    }

    @Test
    public void boardNoteIsSentAfterAFailedPermissionCheck() throws Exception {
        signIn("13800000001", "123456");
        // The port is read from server_url so the stub can be brought back where the app still
        // points.
        int port = Uri.parse(SmartApplication.application.getString(R.string.server_url)).getPort();
        // With the server stopped, the permission check run on start fails.
        StubServer.stop();
        final PublishActivity pub = start(PublishActivity.class, new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)
                .setAction("chatTo").putExtra("homeId", "3001").putExtra("accid", "pad3001").putExtra("small", "0"));
        // The half second and the idle let the failed check finish before the server is back.
        Thread.sleep(500);
        idle();
        // Started on the same port, so the app's base URL reaches the new server.
        server = StubServer.start(port);
        ((EditText) pub.findViewById(R.id.publish_ed)).setText("门口有快递");
        // The first tap does not send; it makes the screen check permission again, which now
        // succeeds.
        tap(pub.findViewById(R.id.chatlist_right));
        waitFor(() -> ReflectionHelpers.<Boolean>getField(pub, "hasPermission"));
        // The second tap sends the note and finishes the screen.
        tap(pub.findViewById(R.id.chatlist_right));
        assertTrue(pub.isFinishing());
        // The note is found by its content rather than by index.
        waitFor(() -> !server.store().rows("messageBoards", r -> "门口有快递".equals(r.getString("content"))).isEmpty());
    }

    /**
     * Depth-first search, parent before children, returning the first view whose tag is a
     * CommunityBean with the given id, or null when none matches.
     */
    private static View tagged(View v, String id) {
        if (v.getTag() instanceof CommunityBean && id.equals(((CommunityBean) v.getTag()).getId())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tagged(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
