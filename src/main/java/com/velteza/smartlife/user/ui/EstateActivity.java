/*
 * A one-to-one chat screen that uses the NIM SDK to exchange text, image and voice messages with
 * the peer described by the RecentBean passed in the intent. onCreate finds the running
 * HomeActivity, reads the bean and creates arrayMap before calling setContentView, because that
 * call triggers onContentChanged, which reads both. onContentChanged wires the views, registers
 * the message and receipt observers, and builds or reloads the ChatMessagePanel. Each send path
 * copies the sender's avatar and nickname into the shared SmartApplication.stringParams map, sends
 * through MsgService and then hands the message to chatPanel. When the screen closes, saveRecent
 * copies the last message into HomeActivity's recent list.
 */
package com.velteza.smartlife.user.ui;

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
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.photoselect.PhotoActivity;
import com.velteza.smartlife.user.ui.fragment.WebShowFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.CustomNotificationHandler;
import com.velteza.smartlife.user.utils.EmojiInputFilter;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.yuntx.util.ChatFileStorage;
import com.velteza.smartlife.user.yuntx.util.ChatMessagePanel;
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
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as the emoticon listener, the module proxy for the session Container and the audio recorder
 * callback, so picker, panel and recorder events all come back to this activity.
 */
public class EstateActivity extends BaseActivity implements IEmoticonSelectedListener, ModuleProxy, IAudioRecordCallback {
    /**
     * Web page overlay added on top of android.R.id.content by the img_one and text6 clicks; the
     * back button and onBackPressed remove it first if it is visible, before leaving the screen.
     */
    WebShowFragment noticeFragment;
    /**
     * Maps the peer's accid to the peer's avatar URL. It is created in onCreate before
     * setContentView because onContentChanged writes to it, and it is cleared and nulled in
     * onDestroy.
     */
    public ArrayMap<String, String> arrayMap;
    protected ChatMessagePanel chatPanel;
    EditText inputEdit;
    EstateHandler uiHandler;
    Button sendButton;
    private EmoticonPickerView emoticonPicker;
    private LinearLayout voiceArea;
    /**
     * Absolute path of the file the camera writes to. takePhoto sets it and onActivityResult reads
     * it for request code 111; if it is empty, the camera result is ignored.
     */
    private String photoPath;

    /**
     * The first HomeActivity found in the application's activity list, or null; when it is null,
     * saveRecent does nothing.
     */
    HomeActivity homeActivity;

    @Override
    protected void onDestroy() {
        // Unregisters the same observer instances that onContentChanged registered, so the NIM
        // service stops calling into this destroyed activity.
        super.onDestroy();
        if (null != arrayMap) {
            arrayMap.clear();
            arrayMap = null;
        }
        registerObservers(false);
        recordTimer.stop();
        recordTimer = null;
    }

    /**
     * Opens the full-screen preview at the clicked picture. The local path is preferred, with the
     * remote URL as a fallback, and its position is looked up in the panel's picture list. For
     * example, with pics [a, b, c] and a clicked url of b, index becomes 1. If the url is not
     * found, index stays 0 and the preview opens at the first picture.
     */
    public void onPictureClick(IMMessage msg) {
        InputMethodUtils.hideSoftInput(this);
        FileAttachment file = (FileAttachment) msg.getAttachment();
        String url = "";
        if (TextUtils.isEmpty(file.getPath())) {
            url = file.getUrl();
        } else {
            url = file.getPath();
        }
        ArrayList<String> pics = chatPanel.getMessagePics();
        int index = 0;
        for (int i = 0; i < pics.size(); i++) {
            if (TextUtils.equals(url, pics.get(i))) {
                index = i;
                break;
            }
        }
        Intent intent = new Intent(this, PreviewImgActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("data", pics);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inputEdit.clearFocus();
        InputMethodUtils.hideSoftInput(this);
        chatPanel.onResume();
        // While the screen is visible the chatting account is set to "all"; onPause resets it to
        // MSG_CHATTING_ACCOUNT_NONE, so these two calls must stay paired across the lifecycle.
        NIMClient.getService(MsgService.class).setChattingAccount("all", SessionTypeEnum.None);
        // Makes the hardware volume keys adjust the voice-call stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 暂停时重置状态为退出模式
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE,
                SessionTypeEnum.None);
        chatPanel.onPause();
    }

    /**
     * With true it registers, and with false it unregisters. Unregistering works only because the
     * same field instances are passed in both directions.
     */
    private void registerObservers(boolean register) {
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        service.observeReceiveMessage(messageObserver, register);
        service.observeMessageReceipt(receiptObserver, register);
    }

    /**
     * Called after each non-empty incoming batch so the panel can send read receipts for what was
     * just shown.
     */
    private void sendReceipts() {
        chatPanel.sendReceipt();
    }

    public void receiveReceipt() {
        chatPanel.receiveReceipt();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        registerObservers(true);
        recordTimer = (Chronometer) findViewById(R.id.chronometer);


        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(onClickListener);
        emoticonPicker = (EmoticonPickerView) findViewById(R.id.emoticon_picker_view);
        voiceArea = (LinearLayout) findViewById(R.id.ll_voice_area);

        inputEdit = (EditText) findViewById(R.id.chat_ed);
        findViewById(R.id.video_iv).setOnClickListener(onClickListener);
        findViewById(R.id.mic_iv).setOnClickListener(onClickListener);
        findViewById(R.id.camera_iv).setOnClickListener(onClickListener);
        findViewById(R.id.image_iv).setOnClickListener(onClickListener);
        findViewById(R.id.emoji_iv).setOnClickListener(onClickListener);

        findViewById(R.id.chat_fab).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.chatlist_right)).setImageResource(R.mipmap.call_blue_40);
        findViewById(R.id.chatlist_right).setOnClickListener(onClickListener);

        // For a bean whose shopId is "operation" the call button is hidden, so no dial intent can
        // be started from the toolbar.
        if (TextUtils.equals(recentBean.shopId, "operation")) {
            findViewById(R.id.chatlist_right).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.tool_title)).setText(recentBean.nickName);
        // The session container targets the peer's accid as a P2P session and passes this activity
        // as the ModuleProxy.
        Container container = new Container(this, recentBean.accid,
                SessionTypeEnum.P2P, this);

        // The panel is created on first content change; if it already exists it is reloaded with
        // the new container instead of being built again.
        if (chatPanel == null) {
            chatPanel = new ChatMessagePanel(container, findViewById(R.id.main_content), null, false, false);
        } else {
            chatPanel.reload(container, null);
        }

        arrayMap.put(recentBean.accid, recentBean.imgPic);
        chatPanel.setOnTouch(voiceTouchListener);

        // The record button shares voiceTouchListener with the chat panel; the listener tells them
        // apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.voice_record_imgbtn);
        button.setOnTouchListener(voiceTouchListener);

        findViewById(R.id.back).setOnClickListener(onClickListener);
        inputEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                emoticonPicker.setVisibility(View.GONE);
                return false;
            }
        });
        // EmojiInputFilter filters typed input; emoticons chosen from the picker are inserted by
        // onEmojiSelected and converted by inputWatcher.
        inputEdit.setFilters(new InputFilter[]{
                new EmojiInputFilter(),
        });
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputEdit.setOnFocusChangeListener(focusChangeListener);
        inputEdit.setOnClickListener(onClickListener);
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.addTextChangedListener(inputWatcher);
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On a press, the UI thread sleeps 100 ms before scrolling the list to the bottom.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SystemClock.sleep(100);
                    chatPanel.scrollToBottom();
                }
                voiceArea.setVisibility(View.GONE);
                if (EstateActivity.this.emoticonPicker != null)
                    emoticonPicker.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                // Returns false so the EditText still handles the touch itself (focus, cursor
                // placement, keyboard) after the panels are hidden and the icons reset to grey.
                return false;
            }
        });
        chatPanel.setOnTouch(voiceTouchListener);
    }

    // 取消正在进行的录音
    public void clearTouch() {
        // Does nothing unless a recording is in progress. Otherwise it repeats the cleanup of the
        // finger-up path: it clears keep-screen-on, stops the animation and timer, and calls
        // completeRecord(true), the same value the up path passes when the finger is outside the
        // button.
        if (isRecording) {
            isRecording = false;
            EstateActivity.this.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            audioRecorder.completeRecord(true);
            if (micAnimation != null)
                micAnimation.stop();
            recordTimer.stop();
            recordTimer.setBase(SystemClock.elapsedRealtime());
            CommonUtils.muteAudioFocus(false);
        }
    }
    /**
     * Created lazily on the first press of the record button and reused for later recordings.
     */
    private AudioRecorder audioRecorder;
    private Chronometer recordTimer;
    /**
     * Set on press and cleared on release or by clearTouch; move events are acted on only while it
     * is true.
     */
    private boolean isRecording = false;
    /**
     * The last known "finger outside the record area" state during a press; move events compare
     * against it to detect a change.
     */
    private boolean cancelRecord = false;
    private AnimationDrawable micAnimation;

    /**
     * Shared by the record button and the chat panel. For the record button it drives the press,
     * move and release cycle of a voice recording; for any other view it hides the keyboard and
     * input panels on press.
     */
    View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            switch (v.getId()) {
                case R.id.voice_record_imgbtn:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (audioRecorder == null) {
                            // 60 is the maximum duration handed to the recorder; reaching it is
                            // reported back through onRecordReachedMaxTime.
                            audioRecorder = new AudioRecorder(SmartApplication.application, RecordType.AAC, 60, EstateActivity.this);
                        }

                        // 禁止屏幕休眠
                        EstateActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        audioRecorder.startRecord();
                        isRecording = true;
                        cancelRecord = false;
                        Snackbar.make(findViewById(R.id.frame), "手指上滑可以取消录音", Snackbar.LENGTH_SHORT).show();
                        // The chronometer starts from the press time, so it shows the elapsed
                        // recording time.
                        final long startTime = SystemClock.elapsedRealtime();
                        recordTimer.setBase(startTime);
                        recordTimer.start();

                        ((ImageButton) findViewById(R.id.voice_record_imgbtn)).setImageResource(R.drawable.voice_record_start);
                        micAnimation = (AnimationDrawable) ((ImageButton) findViewById(R.id.voice_record_imgbtn)).getDrawable();
                        if (!micAnimation.isRunning()) {
                            micAnimation.start();
                        }
                        // Consuming the press is what makes the button receive the later move and
                        // up events of this gesture.
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isRecording = false;
                        EstateActivity.this.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Completes the recording, passing whether the finger was released outside
                        // the button; releasing inside passes false.
                        audioRecorder.completeRecord(isOutsideRecordArea(v, event));
                        recordTimer.stop();
                        recordTimer.setBase(SystemClock.elapsedRealtime());

                        if (micAnimation != null)
                            micAnimation.stop();
                        ((ImageButton) v).setImageResource(R.mipmap.yuyin_300);
                        CommonUtils.muteAudioFocus(false);

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (isRecording) {
                            if (cancelRecord != isOutsideRecordArea(v, event)) {
                                cancelRecord = isOutsideRecordArea(v, event);
                                EstateActivity.this.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                audioRecorder.completeRecord(isOutsideRecordArea(v, event));
                                recordTimer.stop();
                                recordTimer.setBase(SystemClock.elapsedRealtime());
                                CommonUtils.muteAudioFocus(false);
                                return true;
                            }
                        }
                        // Move events that change nothing are not consumed.
                        return false;
                    }
                    return true;
                default:
                    // Any other view, such as the message list, only hides the keyboard and input
                    // panels on press, and returns false so that view keeps scrolling and
                    // clicking.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {//allow the front container to receive touch event.
                        InputMethodUtils.hideSoftInput(EstateActivity.this);
                        voiceArea.setVisibility(View.GONE);
                        if (EstateActivity.this.emoticonPicker != null)
                            emoticonPicker.setVisibility(View.GONE);
                        if (null != EstateActivity.this.emoticonPicker)
                            emoticonPicker.setVisibility(View.GONE);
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
     * Compares the finger's raw screen position with the view's on-screen box. Leaving on the left
     * or right, or moving more than 40 px above the top, counts as outside; moving below the
     * bottom never does. For example, with the view at (100, 800) and width 200, a point at (150,
     * 750) is outside because 750 < 760, while (150, 790) and (150, 1200) are inside.
     */
    private boolean isOutsideRecordArea(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (event.getRawX() < location[0] || event.getRawX() > location[0] + view.getWidth() ||
                event.getRawY() < location[1] - 40) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects text that is blank after trimming, with a toast and no send. Otherwise it builds a
     * P2P text message for contactid and sends it.
     */
    public void handleSendTextMessage(String text, String contactid) {
        if (TextUtils.isEmpty(text.trim())) {
            ToastUtils.showToast("不能发送空白消息");
            return;
        }
        IMMessage msg = MessageBuilder.createTextMessage(
                contactid,
                SessionTypeEnum.P2P,
                text
        );
        // The shared application map carries the sender's avatar and nickname as the remote
        // extension; it is cleared after sending so the next send path starts with only its own
        // two entries.
        HashMap<String, Object> map = SmartApplication.stringParams;
        map.put("imgPic", UserPrefs.getInstance().get("headImage"));
        map.put("nickName", UserPrefs.getInstance().get("nickName"));
        msg.setRemoteExtension(map);
        msg.setConfig(CustomNotificationHandler.customMessageConfig);
        if (NIMClient.getService(MsgService.class) != null) {
            NIMClient.getService(MsgService.class).sendMessage(msg, true);
        }
        map.clear();
        // The panel is told about the message after the send call, so it can show it in the list.
        chatPanel.onMsgSend(msg);
    }

    /**
     * Keeps the send button state, the emoticon rendering and the length limit in step with the
     * input text. onTextChanged stores the changed range, and afterTextChanged uses it.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        private int changeStart, changeCount;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeStart = start;
            changeCount = count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The send button is enabled only while the field is non-empty.
            if (!TextUtils.isEmpty(s)) {
                sendButton.setBackgroundResource(R.drawable.btn_send_bg);
                sendButton.setEnabled(true);
            } else {
                sendButton.setBackgroundResource(R.drawable.btn_send_bg_disable);
                sendButton.setEnabled(false);
            }
            // Only the range just changed is scanned for emoticon codes to replace with images.
            MoonUtil.replaceEmoticons(SmartApplication.application, s, changeStart, changeCount);
            int editEnd = inputEdit.getSelectionEnd();
            // The watcher removes itself while trimming because each delete would otherwise call
            // afterTextChanged again.
            inputEdit.removeTextChangedListener(this);
            // Deletes one character before the cursor at a time until StringUtil.counterChars
            // reports at most 5000 or the cursor reaches 0. For example, if the count is three
            // over and each deletion lowers it by one, three characters before the cursor are
            // removed.
            while (StringUtil.counterChars(s.toString()) > 5000 // EditText实际字数大于最大显示字数
                    && editEnd > 0) {
                s.delete(editEnd - 1, editEnd);
                editEnd--;
            }
            // Leaves the cursor where trimming stopped.
            inputEdit.setSelection(editEnd);
            inputEdit.addTextChangedListener(this);
        }
    };

    /**
     * Gaining focus closes the voice and emoticon panels and greys both icons, so the keyboard is
     * the only input panel on screen.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                voiceArea.setVisibility(View.GONE);
                if (null != emoticonPicker)
                    emoticonPicker.setVisibility(View.GONE);
            }
        }
    };

    Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // Empty or null batches are ignored. Otherwise the messages go to the panel and read
            // receipts are sent.
            if (messages != null && !messages.isEmpty()) {
                chatPanel.onIncomingMessage(messages);
                sendReceipts();
            }
        }
    };
    private Observer<List<MessageReceipt>> receiptObserver = new Observer<List<MessageReceipt>>() {
        @Override
        public void onEvent(List<MessageReceipt> messageReceipts) {
            // The receipt list itself is not inspected; the panel is just asked to refresh its
            // receipt state.
            receiveReceipt();
        }
    };

    @Override
    public void onBackPressed() {
        InputMethodUtils.hideSoftInput(this);
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != noticeFragment && noticeFragment.isVisible()) {
                    fragmentManager.beginTransaction().remove(noticeFragment).commitAllowingStateLoss();
                    return;
                }
                saveRecent();
                EstateActivity.this.finish();
                NIMClient.getService(MsgService.class).clearUnreadCount(recentBean.accid, SessionTypeEnum.P2P);
            }
        }, 500);
    }

    /**
     * Set from the intent's "data" extra in onCreate. Its accid, nickName, imgPic, mobile and
     * shopId drive the session, title, avatars, dialing and call-button visibility.
     */
    public RecentBean recentBean;

    /**
     * Copies the state of this chat into HomeActivity's recent list, and does nothing if that
     * activity or its fragment is missing. With messages present, it matches the entry by the last
     * message's session id. The loop does not break, so the last matching entry wins.
     */
    public void saveRecent() {
        if (null != homeActivity && null != homeActivity.recentFragment) {
            if (chatPanel.items.size() > 0) {
                IMMessage imMessage = chatPanel.items.get(chatPanel.items.size() - 1);
                RecentBean recentTemp = null;
                for (RecentBean r : homeActivity.recentFragment.dataList) {
                    if (r.accid.equals(imMessage.getSessionId())) {
                        recentTemp = r;
                    }
                }
                // The entry is updated only if its time differs from the last message's time. In
                // that case the time, the content summary and a zero unread count are written, and
                // the list is re-sorted, refreshed and scrolled to the top. When the times are
                // equal, nothing changes, including the unread count.
                if (null != recentTemp && recentTemp.time != imMessage.getTime()) {
                    recentTemp.time = imMessage.getTime();
                    recentTemp.content = CommonUtils.getMsgType(imMessage);
                    recentTemp.unreadCount = 0;
                    homeActivity.recentFragment.sortList(recentTemp);
                    Collections.sort(homeActivity.recentFragment.dataList, recentComparator);
                    homeActivity.recentFragment.recentAdapter.notifyDataSetChanged();
                    homeActivity.recentFragment.recent_urv.getLayoutManager().scrollToPosition(0);
                    homeActivity.recentFragment.showUnReadTotal();
                }
            } else {
                // With an empty panel, the entry is matched by the peer's accid. Its content is
                // blanked and its unread count zeroed, and its time is left as it was.
                RecentBean recentTemp = null;
                for (RecentBean r : homeActivity.recentFragment.dataList) {
                    if (r.accid.equals(recentBean.accid)) {
                        recentTemp = r;
                    }
                }
                if (null != recentTemp) {
                    recentTemp.content = "";
                    recentTemp.unreadCount = 0;

                    homeActivity.recentFragment.sortList(recentTemp);
                    Collections.sort(homeActivity.recentFragment.dataList, recentComparator);
                    homeActivity.recentFragment.recentAdapter.notifyDataSetChanged();
                    homeActivity.recentFragment.recent_urv.getLayoutManager().scrollToPosition(0);
                    homeActivity.recentFragment.showUnReadTotal();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in this order because setContentView triggers onContentChanged, which needs
        // homeActivity, recentBean and arrayMap to be ready.
        super.onCreate(savedInstanceState);
        for (Activity a : SmartApplication.application.activities) {
            if (a instanceof HomeActivity) {
                homeActivity = (HomeActivity) a;
                break;
            }
        }

        uiHandler = new EstateHandler(this);
        recentBean = getIntent().getParcelableExtra("data");
        arrayMap = new ArrayMap<>();
        setContentView(R.layout.fragment_propertynotice);

    }

    /**
     * Sorts newest first by comparing the sign of the time difference. For example, o1.time 2000
     * and o2.time 1000 give +1000, so the result is -1 and o1 comes first.
     */
    private static Comparator<RecentBean> recentComparator = new Comparator<RecentBean>() {
        @Override
        public int compare(RecentBean o1, RecentBean o2) {
            long time = o1.time - o2.time;
            return time == 0 ? 0 : (time > 0 ? -1 : 1);
        }
    };

    @Override
    public void onEmojiSelected(String key) {
        Editable editable = inputEdit.getText();
        if (key.equals("/DEL")) {
            inputEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {
            int start = inputEdit.getSelectionStart();
            int end = inputEdit.getSelectionEnd();
            start = (start < 0 ? 0 : start);
            end = (end < 0 ? 0 : end);
            editable.replace(start, end, key);
        }
    }

    @Override
    public void onStickerSelected(String categoryName, String stickerName) {
    }

    @Override
    public boolean sendMessage(IMMessage msg) {
        return true;
    }

    @Override
    public void onInputPanelExpand() {
        chatPanel.jumpReload();
        chatPanel.scrollToBottom();
    }

    @Override
    public void shouldCollapseInputPanel() {
    }

    @Override
    public boolean isLongClickEnabled() {
        return true;
    }

    @Override
    public void onRecordReady() {
    }

    @Override
    public void onRecordStart(File audioFile, RecordType recordType) {
    }

    @Override
    public void onRecordSuccess(File audioFile, long recordTime, RecordType recordType) {
        if (recordTime <= 1000) {
            ToastUtils.showToast("录制时间太短");
            return;
        }
        IMMessage imMessage = MessageBuilder.createAudioMessage(
                recentBean.accid,
                SessionTypeEnum.P2P,
                audioFile,
                recordTime
        );
        handleSendVoiceMessage(imMessage);
    }

    @Override
    public void onRecordFail() {

    }

    @Override
    public void onRecordCancel() {

    }

    @Override
    public void onRecordReachedMaxTime(final int maxTime) {
        recordTimer.stop();
        CommonUtils.muteAudioFocus(false);
        recordTimer.setBase(SystemClock.elapsedRealtime());
        if (micAnimation != null)
            micAnimation.stop();
        ((ImageButton) findViewById(R.id.voice_record_imgbtn)).setImageResource(R.mipmap.yuyin_300);
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("录音达到最大值是否发送")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        audioRecorder.handleEndRecord(true, maxTime);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Same send sequence as text: copy the avatar and nickname into the shared map, send, clear
     * the map, then notify the panel.
     */
    public void handleSendVoiceMessage(IMMessage imMessage) {
        HashMap<String, Object> map = SmartApplication.stringParams;
        map.put("imgPic", UserPrefs.getInstance().get("headImage"));
        map.put("nickName", UserPrefs.getInstance().get("nickName"));
        imMessage.setRemoteExtension(map);
        imMessage.setConfig(CustomNotificationHandler.customMessageConfig);

        if (NIMClient.getService(MsgService.class) != null) {
            NIMClient.getService(MsgService.class).sendMessage(imMessage, true);
        }
        map.clear();
        chatPanel.onMsgSend(imMessage);
    }

    /**
     * Builds a P2P image message from imgFile and sends it with the same extension and config as
     * the other message types.
     */
    public void handleSendImageMessage(File imgFile, String contactid) {
        IMMessage message = MessageBuilder.createImageMessage(contactid, SessionTypeEnum.P2P, imgFile);
        HashMap<String, Object> map = SmartApplication.stringParams;
        map.put("imgPic", UserPrefs.getInstance().get("headImage"));
        map.put("nickName", UserPrefs.getInstance().get("nickName"));
        message.setRemoteExtension(map);
        message.setConfig(CustomNotificationHandler.customMessageConfig);
        if (NIMClient.getService(MsgService.class) != null) {
            NIMClient.getService(MsgService.class).sendMessage(message, true);
        }
        map.clear();
        chatPanel.onMsgSend(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The panel sees every result, including cancelled ones, before the non-OK results are
        // filtered out here.
        super.onActivityResult(requestCode, resultCode, data);
        chatPanel.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        // Request 111 is the camera capture started by takePhoto; the file at photoPath is
        // announced to the media scanner and then sent.
        if (requestCode == 111) {
            if (!TextUtils.isEmpty(photoPath)) {
                File imgInfo = CommonUtils.getPhoto(photoPath);
                Uri localUri = Uri.fromFile(new File(photoPath));
                Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
                sendBroadcast(localIntent);

                // The first scan broadcast is sent on every version. On API 19 and above a second
                // scan request follows; below 19 a media-mounted broadcast carrying the path is
                // sent instead.
                if (Build.VERSION.SDK_INT >= 19) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(photoPath));
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(photoPath)));
                }

                handleSendImageMessage(imgInfo, recentBean.accid);
            }
        } else if (requestCode == 1) {
            final ArrayList<String> result = data.getStringArrayListExtra("data");

            // Paths are emitted and filtered on an io thread, with empty entries dropped. Because
            // of observeOn, CommonUtils.getPhoto and each send run on the main thread, one message
            // per picked image.
            Observable.from(result)
                    .filter(new Func1<String, Boolean>() {
                        @Override
                        public Boolean call(String string) {
                            return result.size() > 0 && !TextUtils.isEmpty(string);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String string) {
                            File imgInfo = CommonUtils.getPhoto(string);
                            handleSendImageMessage(imgInfo, recentBean.accid);
                        }
                    });
        }
    }


    /**
     * Time of the last mic tap seen by voiceToggleTask, used to ignore taps that come within 300
     * ms of each other.
     */
    long lastRecordTime = 0;
    /**
     * Posted 200 ms after the emoji icon is tapped, once the keyboard has been hidden. If the
     * voice panel is open, it closes it and opens the emoticon picker after another 200 ms. If the
     * picker is already open, it closes it. Otherwise it opens the picker after 200 ms. In every
     * case the list is scrolled to the bottom.
     */
    Runnable emojiToggleTask = new Runnable() {
        @Override
        public void run() {
            if (voiceArea.getVisibility() == View.VISIBLE) {
                ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                voiceArea.setVisibility(View.GONE);
                MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_lan);
                        emoticonPicker.setVisibility(View.VISIBLE);
                        emoticonPicker.show(EstateActivity.this);
                    }
                }, 200);

                inputEdit.requestFocus();
                chatPanel.scrollToBottom();
            } else {
                if (null != emoticonPicker && emoticonPicker.getVisibility() == View.VISIBLE) {
                    emoticonPicker.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                } else {
                    MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_lan);
                            emoticonPicker.setVisibility(View.VISIBLE);
                            emoticonPicker.show(EstateActivity.this);
                        }
                    }, 200);

                    inputEdit.requestFocus();
                }
                chatPanel.scrollToBottom();
            }
        }
    };
    /**
     * Posted 200 ms after the mic icon is tapped, and toggles the voice panel. It shows a toast
     * instead when CommonUtils.getAvailaleSize reports less than 10, or when no external storage
     * is present.
     */
    Runnable voiceToggleTask = new Runnable() {
        @Override
        public void run() {
            if (CommonUtils.getAvailaleSize() < 10) {
                ToastUtils.showToast("储存卡存储空间不足");
            } else {
                // Every tap updates lastRecordTime, but the toggle happens only if more than 300
                // ms have passed since the previous tap. For example, taps at 0, 200 and 450 ms
                // toggle once: the 200 ms tap is ignored, and the 450 ms tap is only 250 ms after
                // it.
                if (System.currentTimeMillis() - lastRecordTime > 300) {
                    lastRecordTime = System.currentTimeMillis();
                    if (ChatFileStorage.isExistExternalStore()) {
                        // Opening the voice panel always closes the emoticon picker first, so at
                        // most one of the two is visible.
                        if (null != emoticonPicker && emoticonPicker.getVisibility() == View.VISIBLE) {
                            emoticonPicker.setVisibility(View.GONE);
                        }
                        if (voiceArea.getVisibility() == View.VISIBLE) {
                            voiceArea.setVisibility(View.GONE);
                            ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                        } else {
                            inputEdit.requestFocus();
                            ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                            ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_lan);
                            voiceArea.setVisibility(View.VISIBLE);
                        }
                        chatPanel.scrollToBottom();
                    } else {
                        ToastUtils.showToast("储存卡已拔出，语音功能将暂时不可用");
                    }
                } else {
                    lastRecordTime = System.currentTimeMillis();
                }
            }
        }
    };
    /**
     * A single click handler for every view this activity wires up, dispatched by view id. It is
     * public, so other code can attach it to views such as the notice items handled below.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.chatlist_right:
                    // Dials the peer's mobile number through the system dialer.
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + recentBean.mobile));
                    startActivity(intent);
                    break;
                case R.id.right_image:
                    fragmentManager.beginTransaction().remove(noticeFragment).commitAllowingStateLoss();
                    break;
                // The clicked view's tag must hold the link string that the web overlay loads.
                case R.id.img_one:
                    noticeFragment = new WebShowFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("link", (String) v.getTag());
                    noticeFragment.setArguments(bundle);
                    fragmentManager.beginTransaction().add(android.R.id.content, noticeFragment).commitAllowingStateLoss();
                    break;
                // The tag must be a JSONObject whose contents.messageId identifies the notice. The
                // link points at estate_notice.html under H5ResourceManager.HTML_ROOT_DIR and adds
                // the appkey, accessToken and communityId stored in UserPrefs as query parameters.
                case R.id.text6:
                    InputMethodUtils.hideSoftInput(inputEdit);
                    if (null != voiceArea && View.VISIBLE == voiceArea.getVisibility()) {
                        voiceArea.setVisibility(View.GONE);
                    }
                    if (null != emoticonPicker && View.VISIBLE == emoticonPicker.getVisibility()) {
                        emoticonPicker.setVisibility(View.GONE);
                    }
                    ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);

                    noticeFragment = new WebShowFragment();
                    JSONObject object = ((JSONObject) v.getTag());
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("link", H5ResourceManager.HTML_ROOT_DIR + "html/estate_notice.html?propertyMessagesId=" + object.getJSONObject
                            ("contents").getString("messageId") + "&appkey=" + UserPrefs.getInstance().get("appkey") + "&accessToken=" + UserPrefs
                            .getInstance().get("accessToken") + "&communityId=" + UserPrefs.getInstance().get("communityId"));
                    noticeFragment.setArguments(bundle2);
                    fragmentManager.beginTransaction().add(android.R.id.content, noticeFragment).commitAllowingStateLoss();
                    break;
                // The back arrow closes a visible notice overlay first; otherwise it runs the
                // delayed back flow.
                case R.id.back:
                    if (null != noticeFragment && noticeFragment.isVisible()) {
                        fragmentManager.beginTransaction().remove(noticeFragment).commitAllowingStateLoss();
                    } else {
                        onBackPressed();
                    }
                    break;
                case R.id.chat_ed:
                    ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                    voiceArea.setVisibility(View.GONE);
                    if (null != emoticonPicker)
                        emoticonPicker.setVisibility(View.GONE);
                    break;
                case R.id.btn_send:
                    // Sends the trimmed text, then clears the field whether or not the send went
                    // ahead; clearing makes inputWatcher disable the button again.
                    handleSendTextMessage(inputEdit.getText().toString().trim(), recentBean.accid);
                    inputEdit.setText("");
                    break;
                // Starts an audio VoIP call with the peer, unless the peer's accid equals the
                // current user's stored accid, in which case a toast is shown instead.
                case R.id.video_iv:
                    InputMethodUtils.hideSoftInput(v);
                    chatPanel.scrollToBottom();
                    if (TextUtils.equals(recentBean.accid, UserPrefs.getInstance().get("accid"))) {
                        ToastUtils.showToast("不能跟本人通话");
                    } else {
                        intent = new Intent(EstateActivity.this,
                                VoipActivity.class);
                        intent.putExtra("name", recentBean.nickName);
                        intent.putExtra("voip", recentBean.accid);
                        intent.putExtra("ico", recentBean.imgPic);
                        intent.putExtra("KEY_CALL_TYPE", AVChatType.AUDIO.getValue());
                        intent.putExtra("source", 1);
                        startActivity(intent);
                    }
                    break;
                case R.id.camera_iv:
                    chatPanel.scrollToBottom();
                    takePhoto();
                    break;
                case R.id.image_iv:
                    chatPanel.scrollToBottom();
                    intent = new Intent(EstateActivity.this, PhotoActivity.class);
                    intent.putExtra("is_show_camera", false);
                    intent.putExtra("select_mode", 1);
                    // Opens the picker in select mode 1 with the camera hidden and at most 9
                    // images; the result comes back as request 1.
                    intent.putExtra("max_num", 9);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.mic_iv:
                    ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.mipmap.ic_insert_emoticon_hui);
                    InputMethodUtils.hideSoftInput(v);
                    // The panel toggle is delayed by 200 ms so the keyboard has closed before the
                    // voice panel appears.
                    uiHandler.postDelayed(voiceToggleTask, 200);
                    break;
                case R.id.emoji_iv:
                    // Fast repeat taps are dropped by CommonUtils.isFastClick before the emoji
                    // toggle is scheduled.
                    if (!CommonUtils.isFastClick()) {
                        ((ImageView) findViewById(R.id.mic_iv)).setImageResource(R.mipmap.ic_mic_hui);
                        InputMethodUtils.hideSoftInput(v);
                        uiHandler.postDelayed(emojiToggleTask, 200);
                    }
                    break;
                // Same audio call as video_iv, with KEY_IN_CALLING set to false as an extra.
                case R.id.call_iv:
                    if (TextUtils.equals(recentBean.accid, UserPrefs.getInstance().get("accid"))) {
                        ToastUtils.showToast("不能跟本人通话");
                    } else {
                        intent = new Intent(EstateActivity.this, VoipActivity.class);
                        intent.putExtra("name", recentBean.nickName);
                        intent.putExtra("voip", recentBean.accid);
                        intent.putExtra("ico", recentBean.imgPic);
                        intent.putExtra("KEY_IN_CALLING", false);
                        intent.putExtra("KEY_CALL_TYPE", AVChatType.AUDIO.getValue());
                        intent.putExtra("source", 1);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Creates the capture file if needed, passes it to the camera as EXTRA_OUTPUT and stores its
     * path in photoPath. If ChatFileStorage returns no file, the camera starts without an output
     * extra and photoPath keeps its previous value.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imgFile = ChatFileStorage.getTackPicFilePath();
        if (imgFile != null) {
            if (!imgFile.exists())
                try {
                    imgFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            Uri localUri = Uri.fromFile(imgFile);
            if (localUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, localUri);
            }
            photoPath = imgFile.getAbsolutePath();
        }
        startActivityForResult(intent, 111);
    }

    /**
     * Used in this class only to post the emoji and voice toggle runnables with a 200 ms delay.
     * handleMessage does nothing, so only posted runnables have any effect.
     */
    public static class EstateHandler extends Handler {
        WeakReference<EstateActivity> activityRef;
        EstateActivity activity;

        EstateHandler(EstateActivity activity) {
            activityRef = new WeakReference<>(activity);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
