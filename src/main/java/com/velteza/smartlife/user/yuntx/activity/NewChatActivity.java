/*
 * Runs a one-to-one chat screen on the NIM SDK, with text, emoji, voice, image, camera and
 * location messages. The screen keeps one peer session at a time in sessionId. The right-hand
 * drawer lists recent contacts taken from the open HomeActivity, and tapping one switches the
 * session in place. Sends go through NIM's MsgService and are echoed into ChatMessagePanel and the
 * drawer list by showImmediately. Incoming messages arrive through observers that are registered
 * in onCreate and removed in onDestroy. Intent extras such as msgType, MORE, owner and
 * familyMemberId are rewritten as the session changes, and later handlers read them back from
 * getIntent().
 */
package com.velteza.smartlife.user.yuntx.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.adapter.RecentContactAdapter;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.ContactDelete;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.LocationInfo;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.bean.RecommendMessage;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.photoselect.PhotoActivity;
import com.velteza.smartlife.user.popup.ChatPopupWindow;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LifeActivity;
import com.velteza.smartlife.user.ui.MapActivity;
import com.velteza.smartlife.user.ui.PreviewImgActivity;
import com.velteza.smartlife.user.ui.SetFirstPermissionActivity;
import com.velteza.smartlife.user.ui.UserInfoActivity;
import com.velteza.smartlife.user.ui.VoipActivity;
import com.velteza.smartlife.user.ui.fragment.MessageBoardFragment;
import com.velteza.smartlife.user.utils.CacheUtils;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.CustomNotificationHandler;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.EmojiInputFilter;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.EmoticonHelper;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.util.ChatFileStorage;
import com.velteza.smartlife.user.yuntx.util.ChatMessagePanel;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.ColumnsValue;
import com.litesuits.orm.db.model.ConflictAlgorithm;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.ui.floatingactionbutton.FloatingActionButton;
import com.netease.nim.uikit.common.util.string.StringUtil;
import com.netease.nim.uikit.session.emoji.EmoticonPickerView;
import com.netease.nim.uikit.session.emoji.IEmoticonSelectedListener;
import com.netease.nim.uikit.session.emoji.MoonUtil;
import com.netease.nim.uikit.session.module.Container;
import com.netease.nim.uikit.session.module.ModuleProxy;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.media.record.AudioRecorder;
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback;
import com.netease.nimlib.sdk.media.record.RecordType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own emoticon listener, audio recorder callback and ModuleProxy for the Container
 * that drives ChatMessagePanel. Lifecycle order matters: onCreate calls getContactFromIntent, then
 * initChat, then initViews. Each step reads fields the step before it set, such as sessionId,
 * chatView and the looked-up views.
 */
public class NewChatActivity extends BaseActivity implements IEmoticonSelectedListener,
        IAudioRecordCallback, ModuleProxy {
    /**
     * Sorts recent entries newest first. With lhs.time = 200 and rhs.time = 100, diff is 100 and
     * the result is -1, so lhs comes first. Equal times compare as 0. The sign is taken rather
     * than the diff returned, because casting a long difference to int could overflow and flip the
     * order.
     */
    private final static Comparator<RecentBean> RECENT_TIME_ORDER = new Comparator<RecentBean>() {
        public int compare(final RecentBean lhs, final RecentBean rhs) {
            long diff = lhs.time - rhs.time;
            if (diff == 0) {
                return 0;
            } else if (diff > 0) {
                return -1;
            } else {
                return 1;
            }
        }
    };
    /**
     * Avatar of the current peer. It is sent on to the call popup, the profile screens and
     * arrayMap.
     */
    public String imgPic;
    /**
     * sessionId is the peer account id that every message and observer filter is keyed by. homeId
     * is passed to the message board fragment.
     */
    public String sessionId , homeId;
    public String friendNickName;
    public String contact_user , id , homeNickName , communityName;
    /**
     * 聊天发送信息
     */
    protected ChatMessagePanel chatView;
    /**
     * 留言板
     */
    public MessageBoardFragment messageBoardFragment;
    /**
     * fragment管理
     */
    private FragmentManager fragmentManager;
    CustomMessageConfig messageConfig;
    /**
     * Holds a single entry, current sessionId to peer avatar. It is cleared and refilled whenever
     * the session or the avatar changes, and the chat adapter is then notified.
     */
    public ArrayMap<String, String> arrayMap ;

    private DrawerLayout drawerLayout;
    private UltimateRecyclerView recentRecycler;
    private RecentContactAdapter recentAdapter;
    /**
     * Drawer contents. It holds the same RecentBean objects as HomeActivity's recent list, so
     * field edits made here show up there too.
     */
    private ArrayList<RecentBean> recentList;
    HomeActivity homeActivity;
    private ContactBean contactBean;
    private DrawerStateListener drawerListener;
    private EditText inputEditText;
    public TextView tool_title;
    private LinearLayout voiceArea;
    private EmoticonPickerView emoticonPicker;
    private Chronometer recordTimer;
    private AnimationDrawable recordAnimation;
    private String defaultTitle;
    Button sendButton;
    public ImageView chatlist_right;
    public ImageView more_right ;
    /**
     * Written only as a side effect of isFreeFamily: true when the last checked account was not in
     * homeActivity.familyList. Read it only after a fresh isFreeFamily call.
     */
    boolean isNotFamilyMember;

    /**
     * 留言板入口按钮
     */
    FloatingActionButton chatFab = null;
    /**
     * 是否录音
     */
    private boolean isRecording = false;
    /**
     * 录音上滑取消录音
     */
    private boolean isCancelRecord = false;
    /**
     * 拍照时照片存放的路径
     */
    private String tempPhotoPath;
    /**
     * 录音
     */
    private AudioRecorder audioRecorder;
    /**
     * 录音按钮是否处于按下状态
     */
    private boolean isPressing = false;
    /**
     * 最新录音时间
     */
    long lastVoiceTime = 0;

    /**
     * Shared by the hold-to-record button, the chat panel and the root frame. The view id decides
     * whether this is recording or just a tap that collapses the panels.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (view.getId()) {
                // Hold-to-talk: pressing starts recording, lifting sends or cancels, and sliding
                // out of the button area cancels.
                case R.id.voice_record_imgbtn:
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        isPressing = true;
                        // The recorder is created lazily and reused. It records AAC with a maximum
                        // duration of 60 and reports back to this activity's IAudioRecordCallback
                        // methods.
                        if (audioRecorder == null) {
                            audioRecorder = new AudioRecorder(SmartApplication.application,
                                    RecordType.AAC, 60, NewChatActivity.this);
                        }
                        // Keeps the screen on while the finger is down, so the display does not
                        // sleep mid-recording. The release branch clears the flag.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        audioRecorder.startRecord();
                        isRecording = true;
                        isCancelRecord = false;
                        Snackbar.make(findViewById(R.id.frame), "手指上滑可以取消录音",
                                Snackbar.LENGTH_SHORT).show();
                        recordTimer.setBase(SystemClock.elapsedRealtime());
                        recordTimer.start();
                        ((ImageButton) findViewById(R.id.voice_record_imgbtn)).setImageResource(R.drawable.voice_record_start);
                        // The drawable set just above is an animation list. It has to be fetched
                        // after setImageResource, because the cast reads whatever drawable the
                        // button now holds.
                        recordAnimation = (AnimationDrawable) ((ImageButton) findViewById(R.id.voice_record_imgbtn)).getDrawable();
                        if (!recordAnimation.isRunning()) {
                            recordAnimation.start();
                        }
                        return true;
                    }
                    // On release or cancel, completeRecord receives the outside-area test as its
                    // cancel flag. Lifting inside the button sends the clip through
                    // onRecordSuccess, and lifting above or beside it discards the clip.
                    if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                            motionEvent.getAction() == MotionEvent.ACTION_UP){
                        isRecording = false;
                        isPressing = false;
                        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        audioRecorder.completeRecord(isOutsideRecordArea(view, motionEvent));
                        recordTimer.stop();
                        recordTimer.setBase(SystemClock.elapsedRealtime());
                        if (recordAnimation != null) {
                            recordAnimation.stop();
                        }
                        ((ImageButton) view).setImageResource(R.mipmap.yuyin_300);
                        CommonUtils.muteAudioFocus(false);
                        return true;
                    }
                    // Acts only when the finger crosses the record area edge. isCancelRecord holds
                    // the last side seen, so the recorder is completed just once per crossing
                    // rather than on every move event.
                    if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                        isPressing = false;
                        if (isRecording) {
                            if (isCancelRecord != isOutsideRecordArea(view, motionEvent)) {
                                isCancelRecord = isOutsideRecordArea(view, motionEvent);
                                isPressing = false;
                                getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                audioRecorder.completeRecord(isOutsideRecordArea(view, motionEvent));
                                recordTimer.stop();
                                recordTimer.setBase(SystemClock.elapsedRealtime());
                                CommonUtils.muteAudioFocus(false);
                                return true;
                            }
                        }
                        return false;
                    }
                    return true;
                // Touches on the frame or the message panel hide the keyboard, voice area and
                // emoticon picker, and grey both toolbar icons. Returning false lets the touch
                // reach the views beneath.
                default:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        InputMethodUtils.hideSoftInput(NewChatActivity.this);
                        voiceArea.setVisibility(View.GONE);
                        if(emoticonPicker!=null){
                            emoticonPicker.setVisibility(View.GONE);
                        }
                        if (emoticonPicker != null) {
                            emoticonPicker.setVisibility(View.GONE);
                        }
                        // Resets the chronometer base so its next start counts from zero.
                        recordTimer.stop();
                        recordTimer.setBase(SystemClock.elapsedRealtime());
                        ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                        ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                    }
                    return false;
            }
        }
    };

    /**
     * 输入框获得焦点时收起语音和表情面板
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                voiceArea.setVisibility(View.GONE);
                if (emoticonPicker != null) {
                    emoticonPicker.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Posts the delayed panel toggles. onDestroy removes its callbacks and clears its activity
     * reference before dropping it.
     */
    ChatHandler chatHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Activity activity: SmartApplication.application.activities){
            if(activity instanceof HomeActivity){
                homeActivity = (HomeActivity) activity;
                break;
            }
        }
        // Registers the @BusReceiver methods onEvent(RecommendMessage) and onEvent(ContactDelete).
        // It is paired with unregister in onDestroy.
        Bus.getDefault().register(this);
        chatHandler = new ChatHandler(this);
        // Must exist before getContactFromIntent, which puts the first avatar entry into it.
        arrayMap = new ArrayMap<>();
        setContentView(R.layout.activity_chat_list_new);
        getContactFromIntent();
        initChat();
        initViews();
    }
    /**
     * Set while the activity is stopped. messageObserver checks it so that read receipts are not
     * sent for messages that arrive off screen.
     */
    boolean isStopped;
    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        // Clears NIM's unread counter for this peer, so leaving the screen does not leave the
        // session flagged unread.
        NIMClient.getService(MsgService.class).clearUnreadCount(sessionId, SessionTypeEnum.P2P);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bus.getDefault().unregister(this);
        // Resets unreadCount to zero in the local RecentBean table, for rows matching this peer
        // and the logged-in user's mobile from UserPrefs.
        ColumnsValue cv = new ColumnsValue(new String[]{"unreadCount"}, new Object[]{"0"});
        WhereBuilder whereBuilder1 = new WhereBuilder(RecentBean.class, "accid = ? AND myMobile = ?",new Object[]{sessionId, UserPrefs.getInstance().get("mobile")});
        DatabaseHolder.getDbUtil().update(whereBuilder1, cv, ConflictAlgorithm.None);

        // Saves the last open session id under "newchatid" in UserPrefs.
        UserPrefs.getInstance().put("newchatid", sessionId);
        CacheUtils.recycleAllResourceCache();
        if(arrayMap!=null){
            arrayMap.clear();
            arrayMap = null;
        }
        inputWatcher = null;
        imgPic = null;
        friendNickName = null;
        defaultTitle = null;
        tempPhotoPath = null;
        contactBean = null;
        /**
         * 释放chronometer内存
         */
        recordTimer.stop();
        recordTimer=null;
        // Pending panel toggles are removed before their runnables are nulled. Otherwise a post
        // queued within the last 200 ms could run against a destroyed screen.
        chatHandler.removeCallbacks(showEmojiRunnable);
        chatHandler.removeCallbacks(showVoiceRunnable);
        chatView.onDestroy();
        showVoiceRunnable = null;
        showEmojiRunnable = null;
        chatHandler.activity = null;
        chatHandler = null;
        // Unregisters the three NIM observers that initChat registered, so the SDK no longer calls
        // back into this finished instance.
        registerMsgObservers(false);
        drawerLayout.removeDrawerListener(drawerListener);
        messageConfig =null;
        onClickListener = null;
    }

    /**
     * Public way to abort an ongoing recording. It calls completeRecord(true) so the clip is
     * discarded, and restores the screen-on flag, animation, timer and audio focus.
     */
    public void clearTouch(){
        if (isRecording) {
            isRecording = false;
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            audioRecorder.completeRecord(true);
            if (recordAnimation != null) {
                recordAnimation.stop();
            }
            recordTimer.stop();
            recordTimer.setBase(SystemClock.elapsedRealtime());
            CommonUtils.muteAudioFocus(false);
        }
    }
    /**
     * Tests the raw screen position against the view's bounds. The left and right edges are exact,
     * but the top edge allows 40 pixels of slack, and nothing below the view counts as outside.
     * Example: a view at x = 100, y = 500 and 200 wide reports outside for rawX 90 or 310, or for
     * rawY 459. It reports inside for rawY 470 or 900.
     */
    private boolean isOutsideRecordArea(View view, MotionEvent motionEvent) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        return motionEvent.getRawX() < location[0] ||
                motionEvent.getRawX() > location[0] + view.getWidth() ||
                motionEvent.getRawY() < (location[1] - 40);
    }


    @Override
    public void shouldCollapseInputPanel() {

    }

    /**
     * Must run after getContactFromIntent (for more_right, chatlist_right and the contact fields)
     * and after initChat, because chatView.setOnTouch needs the panel to exist.
     */
    public void initViews() {
        findViewById(R.id.right_show).setOnClickListener(onClickListener);
        fragmentManager = this.getSupportFragmentManager();
        recordTimer = (Chronometer) findViewById(R.id.chronometer);
        voiceArea = (LinearLayout) findViewById(R.id.ll_voice_area);
        emoticonPicker = (EmoticonPickerView) findViewById(R.id.emoticon_picker_view);
        chatFab = (FloatingActionButton) findViewById(R.id.chat_fab);
        tool_title = (TextView) findViewById(R.id.tool_title);
        ImageButton voice_record_imgbtn = (ImageButton) findViewById(R.id.voice_record_imgbtn);
        voice_record_imgbtn.setOnTouchListener(touchListener);
        chatView.setOnTouch(touchListener);
        findViewById(R.id.frame).setOnTouchListener(touchListener);
        inputEditText = (EditText) findViewById(R.id.chat_ed);
        inputEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Sends on the Enter key's up event only, so one key press does not send
                    // twice. The text is trimmed first, and handleSendTextMessage rejects blank
                    // input.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        handleSendTextMessage(inputEditText.getText().toString().trim(), sessionId);
                        inputEditText.setText("");
                        return true;
                    }
                    return false;
                }
            });
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(onClickListener);

        tool_title.setText(defaultTitle);
        findViewById(R.id.back).setOnClickListener(onClickListener);
        // 做个操作 聊天窗口的第一项把title重置
        tool_title = (TextView) findViewById(R.id.tool_title);
        // Falls back to the part of sessionId after its first underscore when no contact name was
        // passed. For example "abc_123" becomes "123", and an id without an underscore is shown
        // whole.
        if (TextUtils.isEmpty(contact_user)) {
            if(sessionId.contains("_")){
                tool_title.setText(sessionId.substring(sessionId.indexOf("_")+1,sessionId.length()));
            }else{
                tool_title.setText(sessionId);
            }


        } else {
            tool_title.setText(contact_user);
        }
        findViewById(R.id.mic_iv).setOnClickListener(onClickListener);
        findViewById(R.id.video_iv).setOnClickListener(onClickListener);
        findViewById(R.id.location_iv).setOnClickListener(onClickListener);
        findViewById(R.id.camera_iv).setOnClickListener(onClickListener);
        findViewById(R.id.image_iv).setOnClickListener(onClickListener);
        findViewById(R.id.style_iv).setOnClickListener(onClickListener);
        findViewById(R.id.emoji_iv).setOnClickListener(onClickListener);

        more_right.setOnClickListener(onClickListener);
        chatlist_right.setOnClickListener(onClickListener);
        CacheUtils.setBackground(more_right, R.mipmap.ic_more_vert);
        // These four visibility rules run in order, and the last match wins. Example: msgType "3"
        // with action "multi" and MORE false is hidden by the first rule, shown by the second,
        // then hidden again by the fourth.
        if(TextUtils.equals(getIntent().getStringExtra("msgType"), "2") || TextUtils.equals(getIntent().getStringExtra("msgType"), "3")){
            more_right.setVisibility(View.GONE);
        }else{
            more_right.setVisibility(View.VISIBLE);
        }

        if(TextUtils.equals(getIntent().getAction(), "permissionIntent") || TextUtils.equals(getIntent().getAction(), "multi")){
            more_right.setVisibility(View.VISIBLE);
        }
        /**
         * 个体店
         */
        if(getIntent().getBooleanExtra("MORE" , false)){
            more_right.setVisibility(View.GONE);
        }
        if(TextUtils.equals(getIntent().getStringExtra("msgType"), "3") && !getIntent().getBooleanExtra("MORE" , false)){
            more_right.setVisibility(View.GONE);
        }
        inputEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                emoticonPicker.setVisibility(View.GONE);
                return false;
            }
        });
        // The emoji filter limits what typing can insert. Emoticons from the picker go in through
        // onEmojiSelected and are turned into images by inputWatcher.
        inputEditText.setFilters(new InputFilter[]{new EmojiInputFilter()});
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputEditText.setOnFocusChangeListener(focusListener);
        inputEditText.setOnClickListener(onClickListener);
        inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // From here on, every edit passes through inputWatcher, which updates the send button,
        // limits length and converts emoticon codes.
        inputEditText.addTextChangedListener(inputWatcher);

        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // Blocks the UI thread for 100 ms on touch-down before scrolling the message
                    // list to the bottom.
                    SystemClock.sleep(100);
                    chatView.scrollToBottom();
                }
                voiceArea.setVisibility(View.GONE);
                if(emoticonPicker!=null){
                    emoticonPicker.setVisibility(View.GONE);
                }
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                return false;
            }
        });
        // The message board button shows only when the launching intent carries a non-empty
        // "showBottom" extra.
        if(TextUtils.isEmpty(getIntent().getStringExtra("showBottom"))){
            chatFab.setVisibility(View.GONE);
        }else{
            chatFab.setVisibility(View.VISIBLE);
        }
        chatFab.setOnClickListener(onClickListener);
        drawerListener = new DrawerStateListener();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        drawerLayout.addDrawerListener(drawerListener);
        // Locked closed, so a swipe cannot open the drawer. It opens only through the
        // chatlist_right button.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        recordTimer = (Chronometer) findViewById(R.id.chronometer);
        recentList = new ArrayList<>();
        // getRecent needs recentList to exist, and it fills the list before the adapter is
        // attached to it.
        getRecent();
        recentRecycler = (UltimateRecyclerView) findViewById(R.id.recent_contact);
        recentRecycler.setLayoutManager(new LinearLayoutManager(this));
        recentRecycler.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_KEEP_HEADER_AND_LOARMORE);
        recentRecycler.setHasFixedSize(false);
        recentAdapter = new RecentContactAdapter(recentList);
        recentRecycler.setAdapter(recentAdapter);
    }

    /**
     * Rebuilds the drawer list from HomeActivity's recent fragment. Only msgType "0", "3" and "4"
     * entries are kept, and the same objects are shared rather than copied. If HomeActivity or its
     * fragment is missing, the list stays empty.
     */
    public void getRecent(){
        recentList.clear();
        if(homeActivity!=null && homeActivity.recentFragment!=null){
            for (RecentBean recentBean : homeActivity.recentFragment.dataList){
                if(TextUtils.equals(recentBean.msgType, "0") ||
                        TextUtils.equals(recentBean.msgType, "3") ||
                        TextUtils.equals(recentBean.msgType, "4")){
                    recentList.add(recentBean);
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
        // Sends read receipts for messages that arrived while the screen was stopped.
        sendReadReceipts();
        inputEditText.clearFocus();
        InputMethodUtils.hideSoftInput(this);
        chatView.onResume();
        // Tells NIM's MsgService that a chat is in front with account "all". onPause sets it back
        // to MSG_CHATTING_ACCOUNT_NONE.
        NIMClient.getService(MsgService.class).setChattingAccount("all", SessionTypeEnum.None);
        // Hardware volume keys adjust the voice-call stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE,
                SessionTypeEnum.None);
        chatView.onPause();
    }
    /**
     * Pushes the last message of this chat into HomeActivity's recent list. It finds the entry
     * whose accid matches the message's session and updates it only when its time differs or it
     * still shows unread. The list is then re-sorted newest first and scrolled to the top. Nothing
     * happens if the chat has no items or HomeActivity is not open.
     */
    public void saveRecent(){
        NIMClient.getService(MsgService.class).clearUnreadCount(sessionId, SessionTypeEnum.P2P);
        if(homeActivity!=null && homeActivity.recentFragment!=null){
            if(chatView.items.size() > 0){
                RecentBean recentBean = null;
                IMMessage message = chatView.items.get(chatView.items.size()-1);
                // The loop does not break, so if several entries share the accid, the last one is
                // used.
                for (RecentBean r : homeActivity.recentFragment.dataList){
                    if(r.accid.equals(message.getSessionId())){
                        recentBean = r;
                    }
                }
                if(recentBean!=null){
                    if(recentBean.time != message.getTime() || recentBean.unreadCount > 0){
                        recentBean.time = message.getTime();
                        recentBean.content = CommonUtils.getMsgType(message);
                        recentBean.unreadCount = 0;
                        homeActivity.recentFragment.sortList(recentBean);
                        Collections.sort(homeActivity.recentFragment.dataList,RECENT_TIME_ORDER);
                        homeActivity.recentFragment.recentAdapter.notifyDataSetChanged();
                        homeActivity.recentFragment.recent_urv.getLayoutManager().scrollToPosition(0);
                        homeActivity.recentFragment.showUnReadTotal();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first, and the real back handling waits 500 ms on the main
        // thread. Back then closes an open message board fragment. Otherwise it saves the recent
        // entry and local messages, clears unread and finishes.
        InputMethodUtils.hideSoftInput(NewChatActivity.this);
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (messageBoardFragment != null && messageBoardFragment.isVisible()) {
                    fragmentManager.beginTransaction().remove(messageBoardFragment).commitAllowingStateLoss();
                } else {
                    saveRecent();
                    saveLocalMessages();
                    NIMClient.getService(MsgService.class).clearUnreadCount(sessionId, SessionTypeEnum.P2P);
                    finish();
                }

            }
        }, 500L);
    }

    /**
     * Rebinds this single screen to a new contact from a new launch intent. setIntent comes first
     * because every later read goes through getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        sessionId = intent.getStringExtra("contactId");
        tool_title.setText(contact_user);
        imgPic = intent.getStringExtra("imgPic");
        contact_user = getIntent().getStringExtra("contact_user");
        tool_title.setText(contact_user);
        this.id = getIntent().getStringExtra("id");
        imgPic = getIntent().getStringExtra("imgPic");
        this.homeId = getIntent().getStringExtra("homeId");
        friendNickName = getIntent().getStringExtra("friendNickName");
        // Drops the call popup so the next call tap builds it with the new avatar and name.
        chatPopup = null;
        if(TextUtils.isEmpty(getIntent().getStringExtra("showBottom"))){
            chatFab.setVisibility(View.GONE);
        }else{
            chatFab.setVisibility(View.VISIBLE);
        }
        for (Activity activity: SmartApplication.application.activities){
            if(activity instanceof HomeActivity){
                homeActivity = (HomeActivity) activity;
                break;
            }
        }
        // Clears the new peer's unread mark in HomeActivity and lowers the total unread count by
        // one, for the first matching entry only.
        if(homeActivity!=null && homeActivity.recentFragment.unReadCount!=0){
            for (RecentBean r : homeActivity.recentFragment.dataList){
                if(r.accid.equals(sessionId) && r.unreadCount!=0){
                    r.unreadCount = 0;
                    homeActivity.recentFragment.unReadCount = homeActivity.recentFragment.unReadCount-1;
                    break;
                }
            }
            homeActivity.recentFragment.showUnReadTotal();
        }

        if(homeActivity!=null){

            if(TextUtils.equals(getIntent().getStringExtra("msgType"), "3")){
                chatlist_right.setImageResource(R.mipmap.ic_comment);
            }else{
                if(homeActivity.recentFragment.unReadCount > 0){
                    chatlist_right.setImageResource(R.mipmap.ic_comment_w_dian);
                }else{
                    chatlist_right.setImageResource(R.mipmap.ic_comment);
                }
            }
            // This block runs after the msgType block and sets the icon in each branch, so it
            // decides the final icon. It is plain when MORE is true, and otherwise has the dot
            // only while unReadCount is above zero.
            if(getIntent().getBooleanExtra("MORE" ,false)){
                chatlist_right.setImageResource(R.mipmap.ic_comment);
            }else{
                if(homeActivity.recentFragment.unReadCount > 0){
                    chatlist_right.setImageResource(R.mipmap.ic_comment_w_dian);
                }else{
                    chatlist_right.setImageResource(R.mipmap.ic_comment);
                }
            }
        }
        // A new Container points the panel at the new sessionId. The avatar map is refreshed
        // before reload, so rows are drawn with the new picture.
        Container container = new Container(this, sessionId, SessionTypeEnum.P2P, this);
        if(arrayMap == null){
            arrayMap = new ArrayMap<>();
        }
        arrayMap.clear();
        arrayMap.put(sessionId, imgPic);
        chatView.reload(container, null);
    }


    /**
     * Reads the contact from the launch intent. It must run after setContentView, which provides
     * the views it finds, and before initChat, which reads sessionId. tool_title is still null at
     * this point and is only touched later, in the asynchronous HTTP callback.
     */
    public void getContactFromIntent() {
        more_right = (ImageView) findViewById(R.id.more_right);
        chatlist_right = (ImageView) findViewById(R.id.chatlist_right);
        sessionId = getIntent().getStringExtra("contactId");
        // Makes msgType default to "0". Later code calls equals directly on
        // getStringExtra("msgType"), which needs a non-null value.
        if (TextUtils.isEmpty(getIntent().getStringExtra("msgType"))) getIntent().putExtra("msgType", "0");
        // Clears this peer's unread flag in HomeActivity's list. Unlike onNewIntent, it leaves the
        // fragment's unReadCount total unchanged.
        if(homeActivity!=null && homeActivity.recentFragment.unReadCount!=0){
            for (RecentBean r : homeActivity.recentFragment.dataList){
                if(r.accid.equals(sessionId) && r.unreadCount!=0){
                    r.unreadCount = 0;
                    break;
                }
            }
            homeActivity.recentFragment.showUnReadTotal();
        }

        if(homeActivity!=null){

            if(TextUtils.equals(getIntent().getStringExtra("msgType"), "3")){
                chatlist_right.setImageResource(R.mipmap.ic_comment);
            }else{
                if(homeActivity.recentFragment.unReadCount > 0){
                    chatlist_right.setImageResource(R.mipmap.ic_comment_w_dian);
                }else{
                    chatlist_right.setImageResource(R.mipmap.ic_comment);
                }
            }
            if(getIntent().getBooleanExtra("MORE" ,false)){
                chatlist_right.setImageResource(R.mipmap.ic_comment);
            }else{
                if(homeActivity.recentFragment.unReadCount > 0){
                    chatlist_right.setImageResource(R.mipmap.ic_comment_w_dian);
                }else{
                    chatlist_right.setImageResource(R.mipmap.ic_comment);
                }
            }
        }
        contact_user = getIntent().getStringExtra("contact_user");
        id = getIntent().getStringExtra("id");
        imgPic = getIntent().getStringExtra("imgPic");
        homeId = getIntent().getStringExtra("homeId");
        communityName = getIntent().getStringExtra("communityName");
        homeNickName = getIntent().getStringExtra("homeNickName");
        friendNickName = getIntent().getStringExtra("friendNickName");
        arrayMap.put(sessionId, imgPic);
        // Launches with action "multi" or "permissionIntent" fetch the peer profile from the
        // server by accId. SmartApplication.params is a shared map, so methodName and accId
        // overwrite whatever it held before.
        if(TextUtils.equals(getIntent().getAction(), "multi") || TextUtils.equals(getIntent().getAction(), "permissionIntent")){
            ArrayMap<String, String> params = SmartApplication.params;
            params.put("methodName", "/familyMemberRest/getUserByAccId");
            params.put("accId", sessionId);
            HttpClient.http(params, new Action1<JSONObject>() {
                @Override
                public void call(JSONObject jsonObject) {
                    if(jsonObject.getBoolean("result")){
                        // For a member of type "pad" that is free and whose family is free in the
                        // local list, a toast is shown and the screen closes before any data is
                        // applied. If the account is in homeActivity.familyList, the message board
                        // button appears and msgType becomes "4".
                        if(homeActivity!=null && jsonObject.getJSONObject("content").getString("memberType").equals("pad")){
                            if(jsonObject.getJSONObject("content").getBoolean("isFree") &&
                                    isFreeFamily(jsonObject.getJSONObject("content").getString("accid"))){
                                ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
                                finish();
                                return;
                            }
                            for (FamilyBean familyBean : homeActivity.familyList){
                                if(familyBean.accid.equals(jsonObject.getJSONObject("content").getString("accid"))){
                                    chatFab.setVisibility(View.VISIBLE);
                                    getIntent().putExtra("msgType", "4");
                                    break;
                                }
                            }
                        }
                        imgPic = jsonObject.getJSONObject("content").getString("headImage");
                        homeId = jsonObject.getJSONObject("content").getString("id");
                        communityName = jsonObject.getJSONObject("content").getString("communityName");
                        homeNickName = jsonObject.getJSONObject("content").getString("homeNickName");
                        friendNickName = jsonObject.getJSONObject("content").getString("friendNickName");
                        contact_user = jsonObject.getJSONObject("content").getString("nickName");
                        // Both family member extras get the same server id. The more_right and
                        // notification label handlers read them later.
                        getIntent().putExtra("familyMemberId", jsonObject.getJSONObject("content").getString("familyMemberId"));
                        getIntent().putExtra("respondentFamilyMemberId", jsonObject.getJSONObject("content").getString("familyMemberId"));
                        getIntent().putExtra("contact_user", contact_user);
                        tool_title.setText(contact_user);
                        arrayMap.clear();
                        arrayMap.put(sessionId, imgPic);
                        // A locally stored contact's nickname takes precedence over the server's
                        // nickName for the title.
                        isInContact(sessionId);
                        if(null!=contactBean){
                            contact_user = contactBean.nickName;
                            tool_title.setText(contactBean.nickName);
                        }
                        chatView.adapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }

    /**
     * Loads the local ContactBean with this accid into the contactBean field and returns it. The
     * field is null when no row matches, and the first row wins if several do.
     */
    public ContactBean isInContact(String contactId){
        WhereBuilder whereBuilder = new WhereBuilder(ContactBean.class, "accid = ?", new Object[]{contactId});
        QueryBuilder<ContactBean> queryBuilder = new QueryBuilder<ContactBean>(ContactBean.class).where(whereBuilder);
        ArrayList<ContactBean> arrayList = DatabaseHolder.getDbUtil().query(queryBuilder);
        contactBean =  (arrayList.size() > 0 ? arrayList.get(0) : null);
        return  contactBean;
    }


    /**
     * 初始化聊天界面
     */
    private void initChat() {
        // A "nickName" extra becomes the default title. initViews then overrides it with
        // contact_user or a name derived from sessionId.
        defaultTitle = getIntent().getStringExtra("nickName");
        messageConfig = CustomNotificationHandler.customMessageConfig;
        Container container = new Container(this, sessionId, SessionTypeEnum.P2P, this);
        // The panel is built once, on the drawer root view. Later calls only reload it with a new
        // Container.
        if (chatView == null) {
            chatView = new ChatMessagePanel(container, findViewById(R.id.drawer), null, false, false);
        } else {
            chatView.reload(container, null);
        }
        registerMsgObservers(true);
    }

    /**
     * Adds or removes all three NIM observers together, for new messages, message receipts and
     * message status. It must be called with the same flag values on create and destroy.
     */
    private void registerMsgObservers(boolean register) {
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        service.observeReceiveMessage(messageObserver, register);
        service.observeMessageReceipt(receiptObserver, register);
        service.observeMsgStatus(customMsgObserver, register);
    }

    /**
     * Keeps the dotted drawer icon while any visible drawer row still shows a badge. Only rows
     * currently laid out in the RecyclerView are checked. With no badge, the icon goes plain
     * unless msgType is "3" and MORE is false.
     */
    public void onMenuChange() {
        for (int i = 0; i < recentRecycler.mRecyclerView.getChildCount(); i++) {
            if (((AvatarImageView) recentRecycler.mRecyclerView.getChildAt(i).findViewById(R.id.re)).mBadgeViewHeler.isShowBg()) {
                return;
            }
        }
        if (!TextUtils.equals(getIntent().getStringExtra("msgType"), "3")) {
            chatlist_right.setImageResource(R.mipmap.ic_comment);
        }
        if (getIntent().getBooleanExtra("MORE", false)) {
            chatlist_right.setImageResource(R.mipmap.ic_comment);
        }
    }

    /**
     * 新消息 同步过来
     */
    Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // NIM may deliver an empty batch. It is ignored so the panel and receipt logic see
            // only real messages.
            if ( messages == null || messages.isEmpty()) {
                return;
            }
            chatView.onIncomingMessage(messages);
            if(!isStopped){
                sendReadReceipts();
            }
        }
    };

    /**
     * 消息回执
     */
    private Observer<List<MessageReceipt>> receiptObserver = new Observer<List<MessageReceipt>>() {
        @Override
        public void onEvent(List<MessageReceipt> messageReceipts) {
            receiveReceipt();
        }
    };

    /**
     * 消息状态变化
     */
    Observer<IMMessage> customMsgObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            // Status changes for other sessions are ignored. For this session, the panel re-reads
            // receipt state.
            if (isMyMessage(message)) {
                onReceiptReceived(message);
            }
        }
    };
    Pattern emojiPattern = Pattern.compile(
            "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE
    );

    /**
     * Tracks the span of each edit in changeStart and changeCount. afterTextChanged needs them to
     * know which characters are new.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        private int changeStart;
        private int changeCount;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // When an edit removes characters and the first one removed is ']', EmoticonHelper
            // deletes the whole emoticon code ending there. The watcher is detached during the
            // deletion so its own edit does not re-enter these callbacks.
            if (count != 0 && s.charAt(start) == ']') {
                inputEditText.removeTextChangedListener(this);
                try {
                    EmoticonHelper.removeLastEmoticons(SmartApplication.application, inputEditText,
                            start+1, inputEditText.getSelectionStart());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                inputEditText.addTextChangedListener(this);
                return;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeStart = start;
            changeCount = count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The send button is enabled only while the field has text.
            if(!TextUtils.isEmpty(s)){
                sendButton.setBackgroundResource(R.drawable.btn_send_bg);
                sendButton.setEnabled(true);
            }else{
                sendButton.setBackgroundResource(R.drawable.btn_send_bg_disable);
                sendButton.setEnabled(false);
            }
            // 超长时删除新输入的emoji
            if (s.length() > 140) {
                CharSequence newInput = s.subSequence(changeStart, changeStart + changeCount);

                Matcher matcher = emojiPattern.matcher(newInput);
                if (matcher.find()) {
                    s.delete(changeStart, changeStart + changeCount);
                }
            }

            // emoji replace
            inputEditText.removeTextChangedListener(this);
            // Replaces emoticon codes in the changed span with image spans. showRemind then sends
            // the peer a custom notification on every edit.
            MoonUtil.replaceEmoticons(SmartApplication.application, s, changeStart, changeCount);
            showRemind(sessionId);
            int editEnd = inputEditText.getSelectionEnd();
            // 手动移动到当前输入的末尾位置
            inputEditText.removeTextChangedListener(this);
            // Trims characters one at a time just before the cursor until StringUtil.counterChars
            // is at most 5000, then puts the cursor back at the trimmed end. The editEnd > 0 guard
            // stops the loop at the start of the text.
            while (StringUtil.counterChars(s.toString()) > 5000 && editEnd > 0) {
                s.delete(editEnd - 1, editEnd);
                editEnd--;

            }
            inputEditText.setSelection(editEnd);
            inputEditText.addTextChangedListener(this);
        }
    };

    /**
     * Toggles the emoticon picker. If the voice area is open, it is closed first and the picker
     * appears 200 ms later. An open picker is closed. Otherwise the picker is shown after 200 ms
     * and the input takes focus.
     */
    Runnable showEmojiRunnable = new Runnable() {

        @Override
        public void run() {
            if(voiceArea.getVisibility() == View.VISIBLE){
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                voiceArea.setVisibility(View.GONE);
                MainThreadHandler.getMainHandler()
                        .postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_lan);
                                        emoticonPicker.setVisibility(View.VISIBLE);
                                        emoticonPicker.show(NewChatActivity.this);
                                    }
                                }, 200);
                inputEditText.requestFocus();
                chatView.scrollToBottom();
            }else{
                if(emoticonPicker!=null && emoticonPicker.getVisibility() == View.VISIBLE){
                    emoticonPicker.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                }else{
                    MainThreadHandler.getMainHandler()
                            .postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_lan);
                                            emoticonPicker.setVisibility(View.VISIBLE);
                                            emoticonPicker.show(NewChatActivity.this);
                                        }
                                    }, 200);
                    inputEditText.requestFocus();
                }
                chatView.scrollToBottom();
            }
        }
    };
    /**
     * Toggles the voice recording area after three checks: free storage reported by
     * CommonUtils.getAvailaleSize is at least 10, lastVoiceTime is more than 300 ms old, and
     * external storage is present. The picker is closed first so only one panel shows.
     */
    Runnable showVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            if(CommonUtils.getAvailaleSize() < 10){
                ToastUtils.showToast("储存卡存储空间不足");
                return;
            }
            if(System.currentTimeMillis() - lastVoiceTime <= 300){
                lastVoiceTime = System.currentTimeMillis();
                return;
            }
            if (!ChatFileStorage.isExistExternalStore()) {
                ToastUtils.showToast("储存卡已拔出，语音功能将暂时不可用");
                return;
            }
            if(emoticonPicker!=null && emoticonPicker.getVisibility() == View.VISIBLE){
                emoticonPicker.setVisibility(View.GONE);
            }
            if (voiceArea.getVisibility() == View.VISIBLE) {
                voiceArea.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
            } else {
                inputEditText.requestFocus();
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_lan);
                ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                voiceArea.setVisibility(View.VISIBLE);
            }
            chatView.scrollToBottom();
        }
    };

    /**
     * Sends a custom P2P notification with content {"id":"1"} to receiverId. It travels through
     * MsgService as a notification, not as a chat message.
     */
    public void showRemind(String receiverId) {
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(receiverId);
        notification.setSessionType(SessionTypeEnum.P2P);
        JSONObject json = new JSONObject();
        json.put("id", "1");
        notification.setContent(json.toString());
        NIMClient.getService(MsgService.class)
                .sendCustomNotification(notification);
    }
    /***
     * ************************************* ModuleProxy
     *********************************************/

    @Override
    public boolean sendMessage(IMMessage message) {
        return true;
    }

    @Override
    public void onInputPanelExpand() {
        // When the input panel expands, the message list is reloaded and scrolled to the bottom so
        // the newest message stays visible.
        chatView.jumpReload();
        chatView.scrollToBottom();
    }

    @Override
    public boolean isLongClickEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The panel sees every result first. The request codes here match the launches in this
        // class: 1 from PhotoActivity, 2 from MapActivity, 111 from the camera.
        chatView.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == 1) {
                // Picked images are sent one by one. Empty paths are filtered out, and the sends
                // run on the main thread through observeOn.
                final ArrayList<String> result = data.getStringArrayListExtra("data");
                Observable.from(result).filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return result.size() > 0 && !TextUtils.isEmpty(s);
                    }
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                File createImgInfo = CommonUtils.getPhoto(s);
                                handleSendImageMessage(createImgInfo, sessionId);
                            }
                        });
            } else if (requestCode == 2) {
                handleSendLocationMessage((LocationInfo) data.getParcelableExtra("data"), sessionId);
            } else if (requestCode == 111) {
                // Camera results depend on tempPhotoPath from takePhoto. With no path, nothing is
                // sent.
                if (TextUtils.isEmpty(tempPhotoPath)) {
                    return;
                }
                File imgInfo = CommonUtils.getPhoto(tempPhotoPath);
                Uri localUri = Uri.fromFile(new File(tempPhotoPath));
                // Broadcasts a media-scanner request for the new photo so it shows in the gallery.
                // On KITKAT and later a second scan request is sent; older releases get
                // ACTION_MEDIA_MOUNTED instead.
                Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
                sendBroadcast(localIntent);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(tempPhotoPath));
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse(tempPhotoPath)));
                }
                handleSendImageMessage(imgInfo , sessionId);
            }
        // Result code 300 for request 400 closes this chat. This check runs whether or not the
        // result was RESULT_OK.
        if (requestCode == 400 && resultCode == 300) {
            finish();
        }
    }

    /**
     * ****************************** 发送已读回执
     *********************************************/
    private void sendReadReceipts() {
        chatView.sendReceipt();
    }

    /**
     * ****************************** 接收已读回执
     *********************************************/
    public void receiveReceipt() {
        chatView.receiveReceipt();
    }

    @Override
    public void onEmojiSelected(String key) {
        Editable mEditable = inputEditText.getText();

        // The picker's delete key arrives as "/DEL" and is replayed as a hardware delete key.
        // inputWatcher then removes a whole emoticon code when one ends at the cursor.
        if (key.equals("/DEL")) {
            inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {
            int start = inputEditText.getSelectionStart();
            int end = inputEditText.getSelectionEnd();
            // getSelectionStart and getSelectionEnd return -1 when the field has no selection, so
            // both are clamped to 0. The emoticon then goes at the start.
            start = (start < 0 ? 0 : start);
            end = (end < 0 ? 0 : end);
            mEditable.replace(start, end, key);
        }
    }

    @Override
    public void onStickerSelected(String categoryName, String stickerName) {

    }

    /**
     * 常规按钮点击
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.cancle_iv:
                    chatPopup.dismiss();
                    break;
                case R.id.btn_send:
                    handleSendTextMessage(inputEditText.getText().toString().trim() , sessionId);
                    inputEditText.setText("");
                    break;
                case R.id.camera_iv:
                    chatView.scrollToBottom();
                    takePhoto();
                    break;
                case R.id.back:
                    onBackPressed();
                    break;
                /**
                 * 录音按钮
                 */
                case R.id.mic_iv:
                    // CommonUtils.isFastClick drops rapid repeat taps. The toggle is posted 200 ms
                    // later, after the keyboard hide request.
                    if(CommonUtils.isFastClick()){
                        return;
                    }
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                    InputMethodUtils.hideSoftInput(v);
                    chatHandler.postDelayed(showVoiceRunnable, 200);
                    break;
                case R.id.rl_recommendContact:
                    // Recommended-contact cards carry their JSON in the view tag. isFriend is
                    // passed as 1 or 0 depending on whether the account is in the local contacts.
                    JSONObject jsonObject = (JSONObject) v.getTag();
                    Intent intent = new Intent();
                    intent.putExtra("imgPic", jsonObject.getString("cardImgPic"));
                    intent.putExtra("contact_user", jsonObject.getString("cardName"));
                    intent.putExtra("contactId", jsonObject.getString("cardAccid"));
                    intent.putExtra("isFriend", CommonUtils.isInContact(jsonObject.getString("cardAccid")) ? 1 : 0);
                    intent.setClass(NewChatActivity.this, UserInfoActivity.class);
                    startActivity(intent);
                    break;
                /**
                 * 查看大图
                 */
                case R.id.sig_img:
                    InputMethodUtils.hideSoftInput(NewChatActivity.this);
                    Intent intent4 = new Intent(NewChatActivity.this, PreviewImgActivity.class);
                    intent4.putExtra("index", 0);
                    intent4.putExtra("data", (ArrayList) v.getTag());
                    startActivity(intent4);
                    break;
                /**
                 * 切换到侧边栏中的最近联系人
                 */
                case R.id.re:
                    // Switches the chat to the tapped drawer contact without leaving the screen.
                    // Tapping the current peer just closes the drawer.
                    if (((AvatarImageView) v).mBadgeViewHeler.isShowBg()) {
                        ((AvatarImageView) v).hiddenBadge();
                    }
                    inputEditText.setText("");
                    RecentBean bean = (RecentBean) v.getTag();
                    if (TextUtils.equals(bean.accid, sessionId)) {
                        drawerLayout.closeDrawers();
                        break;
                    }
                    // Unread is cleared for both the new peer and the one being left.
                    NIMClient.getService(MsgService.class).clearUnreadCount(bean.accid, SessionTypeEnum.P2P);
                    NIMClient.getService(MsgService.class).clearUnreadCount(sessionId, SessionTypeEnum.P2P);
                    // For family chats ("4"), isFreeFamily runs first. It both rejects free
                    // families and sets isNotFamilyMember, which the lines below read.
                    if (TextUtils.equals(bean.msgType, "4")) {
                        if (isFreeFamily(bean.accid)) {
                            ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
                            break;
                        }
                        if (isNotFamilyMember) {
                            findViewById(R.id.chat_fab).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.chat_fab).setVisibility(View.VISIBLE);
                        }
                    } else {
                        findViewById(R.id.chat_fab).setVisibility(View.GONE);
                    }
                    // The new contact's details are written into the intent extras, because other
                    // handlers later read familyMemberId, owner, MORE, msgType, mobile and
                    // isFriend from getIntent().
                    getIntent().putExtra("familyMemberId", bean.familyMemberId);
                    if (TextUtils.equals(bean.msgType, "4")) {
                        homeId = bean.homeId;
                        if (!isNotFamilyMember) {
                            getIntent().putExtra("owner", true);
                        } else {
                            getIntent().putExtra("owner", false);
                        }
                    } else {
                        if (bean.msgType.equals("3")) {
                            getIntent().putExtra("MORE", true);
                        }
                        getIntent().putExtra("owner", false);
                    }
                    bean.unreadCount = 0;
                    getIntent().putExtra("msgType", bean.msgType);
                    // Shows the profile button, except for shop entries ("3") when MORE is already
                    // set. chatlist_right's tag is reset to 0, so the next tap opens the drawer.
                    if (!TextUtils.equals(bean.msgType, "3") || getIntent().getBooleanExtra("MORE", false)) {
                        chatlist_right.setTag(0);
                        more_right.setVisibility(View.VISIBLE);
                        if (getIntent().getBooleanExtra("MORE", false) && bean.msgType.equals("3")) {
                            more_right.setVisibility(View.GONE);
                        }
                    }
                    getIntent().putExtra("isFriend", bean.isFriend);
                    sessionId = bean.accid;
                    getIntent().putExtra("mobile", bean.mobile);
                    friendNickName = null;
                    homeNickName = bean.homeNickName;
                    isInContact(sessionId);
                    // Resets the call popup so it is rebuilt with the new peer's avatar and name.
                    chatPopup = null;
                    getIntent().putExtra("contactId", sessionId);
                    contact_user = bean.nickName;
                    getIntent().putExtra("contact_user", contact_user);
                    imgPic = bean.imgPic;
                    id = bean.c_id;
                    tool_title.setText(contact_user);
                    drawerLayout.closeDrawers();
                    onMenuChange();
                    // Reloads the panel on the new session after the avatar map entry is added, so
                    // the first rows already have the picture.
                    Container container = new Container(NewChatActivity.this, sessionId, SessionTypeEnum.P2P, NewChatActivity.this);
                    arrayMap.put(sessionId, imgPic);
                    chatView.reload(container, null);
                    break;
                /**
                 * 点击文字输入框
                 */
                case R.id.chat_ed:
                    ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                    voiceArea.setVisibility(View.GONE);
                    if(emoticonPicker!=null){
                        emoticonPicker.setVisibility(View.GONE);
                    }
                    break;
                /**
                 * 照片
                 */
                case R.id.image_iv:
                    chatView.scrollToBottom();
                    Intent intent3 = new Intent(NewChatActivity.this, PhotoActivity.class);
                    intent3.putExtra("is_show_camera", false);
                    intent3.putExtra("select_mode", 1);
                    intent3.putExtra("max_num", 9);
                    // Request code 1 is read in onActivityResult. It allows up to 9 pictures, with
                    // the camera hidden in the picker.
                    startActivityForResult(intent3, 1);
                    break;
                /**
                 * 定位
                 */
                case R.id.location_iv:
                    chatView.scrollToBottom();
                    // Request code 2 returns a LocationInfo, which is sent as a location message.
                    startActivityForResult(new Intent(NewChatActivity.this, MapActivity.class), 2);
                    break;
                /**
                 * 语音/视频通话
                 */
                case R.id.video_iv:
                    InputMethodUtils.hideSoftInput(v);
                    chatView.scrollToBottom();
                    if(emoticonPicker!=null && emoticonPicker.getVisibility() == View.VISIBLE){
                        emoticonPicker.setVisibility(View.GONE);
                    }
                    if(voiceArea.getVisibility() == View.VISIBLE){
                        voiceArea.setVisibility(View.GONE);
                    }
                    // The popup is built on first use with the contact's avatar and name at that
                    // time, then reused until the contact changes. The window is dimmed to 0.5
                    // while it shows, and its dismiss listener restores full opacity.
                    if(chatPopup==null){
                        chatPopup = new ChatPopupWindow(imgPic, contact_user, onClickListener);
                        chatPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                lp.alpha = 1f;
                                getWindow().setAttributes(lp);
                            }
                        });
                    }
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 0.5f;
                    getWindow().setAttributes(lp);
                    chatPopup.showAtLocation(inputEditText, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 12);
                    ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                    break;
                case R.id.style_iv:

                    ToastUtils.showToast("互动红包即将上线");
                    break;
                /**
                 * 表情
                 */
                case R.id.emoji_iv:
                    if(CommonUtils.isFastClick()){
                        return;
                    }
                    ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                    InputMethodUtils.hideSoftInput(v);
                    chatHandler.postDelayed(showEmojiRunnable, 200);
                    break;
                /**
                 * 打开留言板
                 */
                case R.id.chat_fab:
                    // A new MessageBoardFragment is added over the whole content area each time.
                    // onBackPressed removes it while it is visible.
                    InputMethodUtils.hideSoftInput(inputEditText);
                    messageBoardFragment = null;
                    messageBoardFragment = new MessageBoardFragment();
                    Bundle bundle_ = new Bundle();
                    bundle_.putString("homeId", homeId);
                    bundle_.putString("accid", sessionId);
                    bundle_.putString("small", "0");
                    messageBoardFragment.setArguments(bundle_);
                    fragmentManager.beginTransaction().add(android.R.id.content, messageBoardFragment).commitAllowingStateLoss();
                    break;
                case R.id.chatlist_right:
                    // A tag of 1 makes this button open the shop page with the intent's shopId.
                    // Any other tag, or none, opens the recent-contacts drawer.
                    if (v.getTag()!=null && (int)v.getTag()==1){
                        Intent goodIntent = new Intent();
                        goodIntent.putExtra("type", "shop");
                        goodIntent.putExtra("shopId", getIntent().getStringExtra("shopId"));
                        goodIntent.setClass(NewChatActivity.this, LifeActivity.class);
                        startActivity(goodIntent);
                    }else{
                        InputMethodUtils.hideSoftInput(NewChatActivity.this);
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }

                    break;
                case R.id.right_show:
                    // Closes the drawer and re-enables the profile button when it exists.
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    if (findViewById(R.id.more_right) != null) {
                        findViewById(R.id.more_right).setEnabled(true);
                    }
                    break;
                case R.id.message_item_notification_label:
                    // Permission settings open only for accounts that CommonUtils.getIsFriend
                    // still reports as friends.
                    if(!CommonUtils.getIsFriend(sessionId)){
                        ToastUtils.showToast("已删除该好友了");
                        break;
                    }
                    Intent newChatIntent = new Intent(NewChatActivity.this, SetFirstPermissionActivity.class);
                    newChatIntent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                    newChatIntent.putExtra("accid", sessionId);
                    newChatIntent.putExtra("nickName", contact_user);
                    newChatIntent.putExtra("toast",true);
                    newChatIntent.putExtra("imgPic" ,imgPic);
                    // The same intent familyMemberId goes out as both otherFamilyMemberId and
                    // respondentFamilyMemberId.
                    newChatIntent.putExtra("otherFamilyMemberId", getIntent().getStringExtra("familyMemberId"));
                    newChatIntent.putExtra("respondentFamilyMemberId", getIntent().getStringExtra("familyMemberId"));

                    startActivity(newChatIntent);
                    break;
                case R.id.more_right:
                    // Both branches open UserInfoActivity. The "permissionIntent" path passes the
                    // intent's isFriend with a default of 2. The other path adds mobile, the
                    // ContactBean, friendNickName, msgType and owner.
                    if(TextUtils.equals(getIntent().getAction(), "permissionIntent")){
                        Intent toCSetting = new Intent(NewChatActivity.this, UserInfoActivity.class);
                        toCSetting.putExtra("contactId", sessionId);
                        toCSetting.putExtra("contact_user", contact_user);
                        toCSetting.putExtra("id", id);
                        toCSetting.putExtra("familyMemberId", getIntent().getStringExtra("familyMemberId"));
                        toCSetting.putExtra("imgPic", imgPic);
                        toCSetting.putExtra("isFriend" , getIntent().getIntExtra("isFriend" , 2));
                        NewChatActivity.this.startActivity(toCSetting);
                    }else{
                        Intent toCSetting = new Intent(NewChatActivity.this, UserInfoActivity.class);
                        toCSetting.putExtra("contactId", sessionId);
                        toCSetting.putExtra("contact_user", contact_user);
                        toCSetting.putExtra("id", id);
                        toCSetting.putExtra("familyMemberId", getIntent().getStringExtra("familyMemberId"));
                        toCSetting.putExtra("imgPic", imgPic);
                        toCSetting.putExtra("mobile" , getIntent().getStringExtra("mobile"));
                        toCSetting.putExtra("data" , contactBean);
                        toCSetting.putExtra("friendNickName", friendNickName);
                        toCSetting.putExtra("msgType" , getIntent().getStringExtra("msgType"));
                        // The user's own account always counts as a friend. Otherwise friendship
                        // is looked up, and a "family" launch replaces it with the intent's
                        // isFriend, defaulting to 1.
                        if (TextUtils.equals(sessionId , UserPrefs.getInstance().get("accid"))){
                            toCSetting.putExtra("isFriend" , 1);
                        }else{
                            toCSetting.putExtra("isFriend" , (CommonUtils.getIsFriend(sessionId)? 1 : 0));
                        }
                        if(getIntent().getBooleanExtra("family", false)) {
                            toCSetting.putExtra("isFriend", getIntent().getIntExtra("isFriend", 1));
                        }
                        toCSetting.putExtra("owner", getIntent().getBooleanExtra("owner", false));
                        NewChatActivity.this.startActivity(toCSetting);
                    }
                    break;
                // Both buttons belong to the call popup, which is dismissed first. Calls to the
                // user's own account are refused. call_iv starts an audio call and video_iv_1 a
                // video call, both with source 1.
                case R.id.call_iv:
                case R.id.video_iv_1:
                    chatPopup.dismiss();
                    if(TextUtils.equals(sessionId , UserPrefs.getInstance().get("accid"))){
                        ToastUtils.showToast("不能跟本人通话");
                        break;
                    }
                    Intent intent1 = new Intent(NewChatActivity.this, VoipActivity.class);
                    intent1.putExtra("name", contact_user);
                    intent1.putExtra("voip", sessionId);
                    intent1.putExtra("ico", imgPic);
                    if (v.getId() == R.id.call_iv) {
                        intent1.putExtra("KEY_IN_CALLING",false);
                        intent1.putExtra("KEY_CALL_TYPE",AVChatType.AUDIO.getValue());
                        intent1.putExtra("source",1);
                    } else {
                        intent1.putExtra("KEY_CALL_TYPE",AVChatType.VIDEO.getValue());
                        intent1.putExtra("source",1);
                    }
                    startActivity(intent1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 更新侧边栏最近联系人中对应的一项，show 决定是否显示未读数
     */
    public void sortList(RecentBean recentBean, boolean show) {
        for (int i = 0; i < recentList.size(); i++) {
            if (TextUtils.equals(recentList.get(i).accid, recentBean.accid)) {
                RecentBean rB = recentList.get(i);
                rB.time = recentBean.time;
                rB.content = recentBean.content;
                if (show) {
                    rB.unreadCount = 1;
                } else {
                    rB.unreadCount = 0;
                }
            }
        }
    }

    /**
     * Creates or refreshes the drawer entry for msg's session. show is true for messages sent or
     * viewed in this chat. With show false, the entry is marked unread and takes avatar and name
     * from the message's remote extension. The class-level lock serialises callers, but the HTTP
     * callback runs later outside it.
     */
    public void showImmediately(IMMessage msg, boolean show) {
        synchronized (NewChatActivity.class){

            RecentBean recentBean = new RecentBean();
            recentBean.accid = msg.getSessionId();
            recentBean.content = CommonUtils.getMsgType(msg);
            recentBean.imgPic = imgPic;
            recentBean.homeId = homeId;
            if (show) {
                recentBean.msgType = getIntent().getStringExtra("msgType");
            }
            recentBean.nickName = contact_user;
            recentBean.time = msg.getTime();
            recentBean.c_id = id;
            recentBean.homeNickName = homeNickName;
            if (!show) {
                recentBean.unreadCount = 1;
                recentBean.imgPic = msg.getRemoteExtension() == null ? "" :
                        (msg.getRemoteExtension().containsKey("imgPic") ? msg.getRemoteExtension().get("imgPic").toString() : "");
                recentBean.nickName = msg.getRemoteExtension() == null ? "" :
                        (msg.getRemoteExtension().containsKey("nickName") ? msg.getRemoteExtension().get("nickName").toString() : "");
                // This exact content string clears the nickname, which sends the entry down the
                // server lookup path below.
                if (recentBean.content.equals("我们已经成为好友，现在开始聊天吧~")) {
                    recentBean.nickName = "";
                }
            }

            // Extension tags decide the entry type: "type" = "0" decodes a unicode-escaped
            // nickname, "type" = "shop" gives "3", and a homeId key gives "4" and that home's id.
            // Otherwise, entries for other sessions default to "0".
            if (msg.getRemoteExtension() != null) {
                if (msg.getRemoteExtension().containsKey("type") && msg.getRemoteExtension().get("type").equals("0")) {
                    recentBean.nickName = CommonUtils.unicode2String(recentBean.nickName);
                } else if (msg.getRemoteExtension().containsKey("type") && msg.getRemoteExtension().get("type").equals("shop")) {
                    recentBean.msgType = "3";
                } else if (msg.getRemoteExtension().containsKey("homeId")) {
                    recentBean.msgType = "4";
                    recentBean.homeId = msg.getRemoteExtension().get("homeId").toString();

                } else {
                    if (!show) {
                        recentBean.msgType = "0";
                    }
                }
            }

            recentBean.mobile = getIntent().getStringExtra("mobile");
            recentBean.myMobile = UserPrefs.getInstance().get("mobile");
            // Membership uses RecentBean's own equality. A new entry with no known name is first
            // completed from the server profile, then inserted at the top.
            if (!recentList.contains(recentBean)) {
                if(TextUtils.isEmpty(recentBean.nickName)){
                    ArrayMap<String, String> params = SmartApplication.params;
                    params.put("methodName", "/familyMemberRest/getUserByAccId");
                    params.put("accId", msg.getSessionId());
                    HttpClient.http(params, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            if (jsonObject.getJSONObject("content") == null) {
                                return;
                            }
                            RecentBean recentBean = new RecentBean();
                            recentBean.accid = msg.getSessionId();
                            recentBean.content = CommonUtils.getMsgType(msg);
                            recentBean.imgPic = jsonObject.getJSONObject("content").getString("headImage");
                            if (jsonObject.getJSONObject("content").getString("memberType").equals("shop")) {
                                recentBean.msgType = "3";
                            } else {
                                recentBean.msgType = "0";
                            }
                            recentBean.homeId = jsonObject.getJSONObject("content").getString("homeId");
                            recentBean.nickName = jsonObject.getJSONObject("content").getString("nickName");
                            recentBean.time = msg.getTime();
                            recentBean.c_id = jsonObject.getJSONObject("content").getString("id");
                            // Call records (avchat) never mark an entry unread.
                            if (msg.getMsgType() != MsgTypeEnum.avchat) {
                                recentBean.unreadCount = 1;
                            } else {
                                recentBean.unreadCount = 0;
                            }
                            recentBean.homeNickName = jsonObject.getJSONObject("content").getString("homeNickName");
                            if (!recentList.contains(recentBean)) {
                                recentAdapter.insertFirst(recentBean);
                                recentRecycler.getLayoutManager().scrollToPosition(0);
                            } else {
                                try {
                                    if (msg.getMsgType() != MsgTypeEnum.avchat) {
                                        sortList(recentBean, !show);
                                    } else {
                                        sortList(recentBean, false);
                                    }
                                    Collections.sort(recentList, RECENT_TIME_ORDER);
                                    recentAdapter.notifyDataSetChanged();
                                    recentRecycler.getLayoutManager().scrollToPosition(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }else{
                    if (!recentList.contains(recentBean)) {
                        recentAdapter.insertFirst(recentBean);
                        recentRecycler.getLayoutManager().scrollToPosition(0);
                    } else {
                        try {
                            if (msg.getMsgType() == MsgTypeEnum.avchat) {
                                sortList(recentBean, false);
                            } else {
                                sortList(recentBean, !show);
                            }
                            Collections.sort(recentList, RECENT_TIME_ORDER);
                            recentAdapter.notifyDataSetChanged();
                            recentRecycler.getLayoutManager().scrollToPosition(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                if(TextUtils.isEmpty(recentBean.nickName)){
                    // With no name of its own, the stored entry is used. sortList then copies that
                    // entry's own time and content back, so only its unread flag changes.
                    recentBean = recentList.get(recentList.indexOf(recentBean));
                }
                try {
                    if (msg.getMsgType() == MsgTypeEnum.avchat) {
                        sortList(recentBean, false);
                    } else {
                        sortList(recentBean, !show);
                    }
                    Collections.sort(recentList, RECENT_TIME_ORDER);
                    recentAdapter.notifyDataSetChanged();
                    recentRecycler.getLayoutManager().scrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives messages passed in from outside this class. Messages tagged type "0" without a
     * "ver" key are dropped. Any other non-call message puts the dot on the drawer icon. Only
     * messages for other sessions go to the drawer list, and there show is false, so they are
     * marked unread.
     */
    public void handleMessage(IMMessage ecMessage) {
        if (TextUtils.isEmpty(getIntent().getStringExtra("msgType"))) {
            getIntent().putExtra("msgType", "0");
        }
        if(ecMessage.getRemoteExtension()!=null && ecMessage.getRemoteExtension().containsKey("type") &&
                ecMessage.getRemoteExtension().get("type").equals("0") && !ecMessage.getRemoteExtension().containsKey("ver")){
            return;
        }
        if (ecMessage.getMsgType() != MsgTypeEnum.avchat) {

            chatlist_right.setImageResource(R.mipmap.ic_comment_w_dian);
        }
        if(!ecMessage.getSessionId().equals(sessionId)){
            showImmediately(ecMessage, (sessionId.equals(ecMessage.getSessionId())));
        }
    }

    public void onPictureClick(IMMessage imMessage) {
        InputMethodUtils.hideSoftInput(NewChatActivity.this);
        FileAttachment attachment = (FileAttachment) imMessage.getAttachment();
        String url;
        // A local file path is preferred over the remote URL, so the match below works for
        // pictures this device sent. If the picture is not among the panel's pictures, the preview
        // opens at index 0.
        if (TextUtils.isEmpty(attachment.getPath())) {
            url = attachment.getUrl();
        } else {
            url = attachment.getPath();
        }
        ArrayList<String> urls = chatView.getMessagePics();
        int index = 0;
        for (int i = 0; i < urls.size(); i++) {
            if (TextUtils.equals(url, urls.get(i))) {
                index = i;
                break;
            }
        }
        Intent intent4 = new Intent(NewChatActivity.this, PreviewImgActivity.class);
        intent4.putExtra("index", index);
        intent4.putExtra("data", urls);
        startActivity(intent4);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NewChatActivity.this.finish();
        return true;
    }

    // 拍照
    public void takePhoto() {
        // The output file is created ahead of time and its path saved in tempPhotoPath for request
        // 111. If ChatFileStorage gives no file, the camera starts without an output path and
        // tempPhotoPath keeps its earlier value.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = ChatFileStorage.getTackPicFilePath();
        if (file != null) {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Uri uri = Uri.fromFile(file);
            if (uri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            tempPhotoPath = file.getAbsolutePath();
        }
        startActivityForResult(intent, 111);
    }

    /**
     * Sends a text message. Blank text is rejected, and family chats ("4") with a free family
     * close the screen instead. The sender's avatar and nickname ride along in the remote
     * extension. The message is then echoed into the panel and the drawer list.
     */
    public void handleSendTextMessage(String text , String contactid) {
        if( TextUtils.isEmpty(text.trim())){
            ToastUtils.showToast("不能发送空白消息");
            return;
        }
        if(getIntent().getStringExtra("msgType").equals("4") && isFreeFamily(contactid)){
            ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
            finish();
            return;
        }
        IMMessage msg = MessageBuilder.createTextMessage(contactid, SessionTypeEnum.P2P, text);
        // SmartApplication.stringParams is one shared map. It is filled, attached, used for the
        // send, then cleared, so the next send starts empty.
        HashMap<String, Object> params = SmartApplication.stringParams;
        params.put("imgPic", UserPrefs.getInstance().get("headImage"));
        params.put("nickName", UserPrefs.getInstance().get("nickName"));
        msg.setRemoteExtension(params);
        msg.setConfig(messageConfig);
        if(NIMClient.getService(MsgService.class) != null){
            NIMClient.getService(MsgService.class).sendMessage(msg, true);
        }
        params.clear();
        chatView.onMsgSend(msg);
        showImmediately(msg, true);
    }
    @BusReceiver
    public void onEvent(RecommendMessage recommendMessage) {
        // Recommended-contact messages posted on the bus are shown only when they belong to the
        // open session.
        if ( isMyMessage(recommendMessage.imMessage)) {
            chatView.onMsgSend(recommendMessage.imMessage);
        }
    }
    @BusReceiver
    public void onEvent(ContactDelete contactDelete) {
        // Closes the chat when the peer is deleted from contacts.
        if (TextUtils.equals(contactDelete.accid, sessionId)) {
            finish();
        }
    }
    /**
     * 发送语音
     */
    public void handleSendVoiceMessage(IMMessage imMessage) {
        HashMap<String, Object> params = SmartApplication.stringParams;
        params.put("imgPic", UserPrefs.getInstance().get("headImage"));
        params.put("nickName", UserPrefs.getInstance().get("nickName"));
        imMessage.setRemoteExtension(params);
        imMessage.setConfig(messageConfig);
        if(NIMClient.getService(MsgService.class) != null){
            NIMClient.getService(MsgService.class).sendMessage(imMessage, true);
        }
        params.clear();
        chatView.onMsgSend(imMessage);
        showImmediately(imMessage, true);
    }

    /**
     * 发送定位
     */
    public void handleSendLocationMessage(LocationInfo locationInfo, String contactid) {
        if(getIntent().getStringExtra("msgType").equals("4") && isFreeFamily(contactid)){
            ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
            finish();
            return;
        }
        IMMessage message = MessageBuilder.createLocationMessage(contactid, SessionTypeEnum.P2P, locationInfo.getLatitude(), locationInfo.getLongitude(), locationInfo.getAddress());
        HashMap<String, Object> params = SmartApplication.stringParams;
        params.put("ver", "1");
        params.put("user", "0");
        params.put("type", "5");
        params.put("zoom", locationInfo.getZoom());
        params.put("imgPic", UserPrefs.getInstance().get("headImage"));
        params.put("nickName", UserPrefs.getInstance().get("nickName"));
        message.setConfig(messageConfig);
        message.setRemoteExtension(params);
        if(NIMClient.getService(MsgService.class)!=null){
            NIMClient.getService(MsgService.class).sendMessage(message, true);
        }
        params.clear();
        chatView.onMsgSend(message);
        showImmediately(message, true);
    }

    /**
     * 发送图片
     */
    public void handleSendImageMessage(File file, String contactid) {
        if(getIntent().getStringExtra("msgType").equals("4") && isFreeFamily(contactid)){
            ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
            finish();
            return;
        }
        IMMessage message = MessageBuilder.createImageMessage(contactid, SessionTypeEnum.P2P, file);
        HashMap<String, Object> params = SmartApplication.stringParams;
        params.put("imgPic", UserPrefs.getInstance().get("headImage"));
        params.put("nickName", UserPrefs.getInstance().get("nickName"));
        message.setRemoteExtension(params);
        message.setConfig(messageConfig);
        if(NIMClient.getService(MsgService.class) != null){
            NIMClient.getService(MsgService.class).sendMessage(message, true);
        }
        params.clear();
        chatView.onMsgSend(message);
        showImmediately(message, true);
    }

    /**
     * Compares the message's session to the open one, returning false when the session id is null.
     */
    public boolean isMyMessage(IMMessage message) {
        return message.getSessionId() != null && message.getSessionId().equals(sessionId);
    }

    /**
     * 已读回执观察者
     */
    private void onReceiptReceived(IMMessage message) {
        chatView.receiveReceipt();
    }

    /**
     * 监听侧滑进行回调的内部类
     */
    static class DrawerStateListener implements DrawerLayout.DrawerListener {
        boolean drawerOpened;

        @Override
        protected void finalize() throws Throwable {//加入析构器
            super.finalize();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            drawerOpened = true;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            drawerOpened = false;
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }

    /**
     * Refreshes the peer's name and avatar from incoming messages that carry a remote extension.
     * Changes go to the title, the avatar map, HomeActivity's recent list and this drawer. The
     * message is always passed to showImmediately at the end with show true.
     */
    public void checkRefresh(IMMessage ecMessage) {
        if (ecMessage.getDirect() == MsgDirectionEnum.In && ecMessage.getRemoteExtension() != null) {
            // When friendNickName equals the intent's contact_user, any different sender nickname
            // replaces the title. In the other branch, the name is replaced only when isFriend is
            // 0, which is also the default.
            if (TextUtils.equals(friendNickName, getIntent().getStringExtra("contact_user"))) {
                JSONObject object = null;
                if (!TextUtils.equals(ecMessage.getFromNick(), getIntent().getStringExtra("contact_user"))) {
                    contact_user = ecMessage.getFromNick();
                    tool_title.setText(contact_user);
                    object = new JSONObject();
                    object.put("nickName", contact_user);
                }
                if (ecMessage.getRemoteExtension().containsKey("imgPic") && !TextUtils.equals(imgPic, ecMessage.getRemoteExtension().get("imgPic").toString()) ) {
                    if(object==null){
                        object = new JSONObject();
                    }
                    object.put("imgPic", ecMessage.getRemoteExtension().get("imgPic").toString());
                    if(arrayMap == null){
                        arrayMap = new ArrayMap<>();
                    }
                    arrayMap.clear();
                    arrayMap.put(sessionId, ecMessage.getRemoteExtension().get("imgPic").toString());
                    chatView.adapter.notifyDataSetChanged();
                }

                if (object != null) {
                    for (Activity activity: SmartApplication.application.activities){
                        if(activity instanceof  HomeActivity){
                            HomeActivity homeActivity = (HomeActivity) activity;
                            for (RecentBean recentBean : homeActivity.recentFragment.dataList) {
                                if (TextUtils.equals(recentBean.accid, ecMessage.getSessionId())) {
                                    // The last argument to updateAll is true here and false in the
                                    // other branch. It tells HomeActivity which name-source case
                                    // produced the update.
                                    homeActivity.recentFragment.updateAll(recentBean.accid, object, true);
                                    homeActivity.recentFragment.updateData();
                                    homeActivity.reFreshData("updateUserMessage");
                                    break;
                                }
                            }
                        }
                    }
                    // Updates the drawer row for the open session in place, and redraws only that
                    // row.
                    for (int i=0 ; i < recentAdapter.list.size();i++){
                        if (recentAdapter.list.get(i).accid.equals(sessionId)){
                            if(object.containsKey("nickName")){
                                recentAdapter.list.get(i).nickName = object.getString("nickName");
                            }
                            if(object.containsKey("imgPic")){
                                recentAdapter.list.get(i).imgPic = object.getString("imgPic");
                            }
                            recentAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            } else {
                JSONObject object = null;
                if(ecMessage.getRemoteExtension() != null && ecMessage.getRemoteExtension().containsKey("imgPic") &&
                        !TextUtils.equals(imgPic, ecMessage.getRemoteExtension().get("imgPic").toString())){
                    object = new JSONObject();
                    object.put("imgPic", ecMessage.getRemoteExtension().get("imgPic").toString());
                }
                if (getIntent().getIntExtra("isFriend", 0) == 0  && !TextUtils.equals(ecMessage.getFromNick() , getIntent().getStringExtra("contact_user"))) {
                    if(object==null){
                        object =new JSONObject();
                    }
                    object.put("nickName", ecMessage.getFromNick());
                    tool_title.setText(ecMessage.getFromNick());
                }
                if (object != null) {
                    if(object.containsKey("imgPic")){
                        arrayMap.clear();
                        arrayMap.put(sessionId, object.getString("imgPic"));
                        chatView.adapter.notifyDataSetChanged();
                    }
                    for (Activity activity: SmartApplication.application.activities){
                        if(activity instanceof  HomeActivity){
                            HomeActivity homeActivity = (HomeActivity) activity;
                            for (RecentBean recentBean : homeActivity.recentFragment.dataList) {
                                if (TextUtils.equals(recentBean.accid, ecMessage.getSessionId())) {
                                    homeActivity.recentFragment.updateAll(recentBean.accid, object, false);
                                    homeActivity.recentFragment.updateData();
                                    homeActivity.reFreshData("updateUserMessage");
                                    break;
                                }
                            }
                        }
                    }
                    for (int i=0 ; i < recentAdapter.list.size();i++){
                        if (recentAdapter.list.get(i).accid.equals(sessionId)){
                            if(object.containsKey("nickName")){
                                recentAdapter.list.get(i).nickName = object.getString("nickName");
                            }
                            if(object.containsKey("imgPic")){
                                recentAdapter.list.get(i).imgPic = object.getString("imgPic");
                            }
                            recentAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }
        }
        showImmediately(ecMessage, true);
    }

    private void saveLocalMessages() {
        chatView.saveLocalMessage();
    }


    @Override
    public void onRecordReady() {

    }

    @Override
    public void onRecordStart(File file, RecordType recordType) {

    }

    @Override
    public void onRecordSuccess(File file, long l, RecordType recordType) {
        // Clips of 1000 ms or less are refused with a toast. For example, 800 ms is dropped and
        // 1500 ms is sent.
        if(l<=1000){
            ToastUtils.showToast("录制时间太短");
            return;
        }
        IMMessage audio = MessageBuilder.createAudioMessage(sessionId, SessionTypeEnum.P2P, file, l);
        // The audio message is built before the free-family check, but it is only sent when the
        // check passes.
        if(getIntent().getStringExtra("msgType").equals("4") && isFreeFamily(sessionId)){
            ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
            finish();
            return;
        }
        handleSendVoiceMessage(audio);
    }

    /**
     * Looks up accid in homeActivity.familyList and returns that family's isFree flag. An account
     * not found returns false. As a side effect, isNotFamilyMember is set true when the account is
     * missing and false when it is found.
     */
    public boolean isFreeFamily(String accid){
        ArrayList<FamilyBean> arrayList = homeActivity.familyList;
        for (FamilyBean familyBean : arrayList){
            if(TextUtils.equals(familyBean.accid, accid)){
                isNotFamilyMember = false;
                return familyBean.isFree;
            }
        }
        isNotFamilyMember = true;
        return false;
    }

    @Override
    public void onRecordFail() {

    }

    @Override
    public void onRecordCancel() {

    }

    @Override
    public void onRecordReachedMaxTime(int i) {
        recordTimer.stop();
        CommonUtils.muteAudioFocus(false);
        recordTimer.setBase(SystemClock.elapsedRealtime());
        if (recordAnimation != null) {
            recordAnimation.stop();
        }
        ((ImageButton)findViewById(R.id.voice_record_imgbtn)).setImageResource(R.mipmap.yuyin_300);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("录音达到最大值是否发送")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        audioRecorder.handleEndRecord(true, i);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Used only to post the delayed panel toggles, and handleMessage does nothing. It keeps both a
     * weak and a strong reference, and onDestroy nulls the strong one.
     */
    public static class ChatHandler extends Handler {
        WeakReference<NewChatActivity> activityRef;
        NewChatActivity activity;

        ChatHandler(NewChatActivity activity) {
            activityRef = new WeakReference<NewChatActivity>(activity);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
    /**
     * Built lazily by the video_iv click. It is reset to null whenever the contact changes, so it
     * is rebuilt with the current avatar and name.
     */
    private ChatPopupWindow chatPopup;

}
