// Part of the NetEase NIM SDK stand-in (no registry serves the SDK): one IM client (one signed-in
// account). It implements AuthService, AuthServiceObserver, MsgService and MsgServiceObserve, signs in
// through the stub server's relay, runs a long-poll thread while signed in and hands what arrives to
// the observers on the main thread. The app uses the default client (NIMClient, AVChatManager); a
// test may sign a second account in with create() and drive it through getService()/getAVChat().
package com.netease.nimlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.avchat.h;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SdkClient implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve {
    static final int POLL_WAIT_MS = 20000;
    static final int NOTICE_ID = 0x4e494d;

    private static Context context;
    private static SDKOptions options;
    private static SdkClient defaultClient;
    private static MsgAttachmentParser attachmentParser;
    /** Local history per account, kept for the life of the process. */
    private static final Map<String, Store> stores = new HashMap<>();

    private volatile String account;
    private volatile String token;
    private volatile String session;
    private volatile StatusCode status = StatusCode.UNLOGIN;
    private volatile String chattingAccount;
    private final h avChat = new h(this);

    private final List<Observer<StatusCode>> statusObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<IMMessage>>> receiveObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<MessageReceipt>>> receiptObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<IMMessage>> statusMsgObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<CustomNotification>> notificationObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AttachmentProgress>> progressObservers = new CopyOnWriteArrayList<>();

    private static class Store {
        final Map<String, List<IMMessage>> sessions = new HashMap<>();
        final Map<String, Integer> unread = new HashMap<>();
    }

    /** A second init (a new Application in the same process, as in tests) signs the app's client out first. */
    public static synchronized void init(Context ctx, SDKOptions opts) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (defaultClient != null && context != app) {
            defaultClient.logout();
            defaultClient.chattingAccount = null;
            defaultClient.avChat.reset();
        }
        context = app;
        options = opts;
    }

    public static Context getContext() {
        return context;
    }

    public static SDKOptions getOptions() {
        return options;
    }

    /** The app's client. */
    public static synchronized SdkClient getDefault() {
        if (defaultClient == null) {
            defaultClient = new SdkClient();
        }
        return defaultClient;
    }

    /** Another client in the same process (a test's second account). */
    public static SdkClient create() {
        return new SdkClient();
    }

    public static String storageDir(String sub) {
        File dir = new File(context.getCacheDir(), "nim/" + sub);
        dir.mkdirs();
        return dir.getPath();
    }

    private static Handler mainHandler;

    private static synchronized Handler main() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void post(Runnable r) {
        main().post(r);
    }

    public static void postDelayed(Runnable r, long ms) {
        main().postDelayed(r, ms);
    }

    public static void removeCallbacks(Runnable r) {
        main().removeCallbacks(r);
    }

    private static void background(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> cls) {
        return cls.isInstance(this) ? (T) this : null;
    }

    /** This client's AVChatManager. */
    public h getAVChat() {
        return avChat;
    }

    public String getAccount() {
        return account;
    }

    public StatusCode getStatus() {
        return status;
    }

    public boolean isLoggedIn() {
        return session != null && status == StatusCode.LOGINED;
    }

    private void setStatus(final StatusCode code) {
        if (status == code) {
            return;
        }
        status = code;
        post(new Runnable() {
            @Override
            public void run() {
                for (Observer<StatusCode> o : statusObservers) {
                    o.onEvent(code);
                }
            }
        });
    }

    /** Adds (once) or removes an observer; the call-signalling side (avchat.h) shares it. */
    public static <T> void observe(List<T> list, T observer, boolean register) {
        if (register) {
            if (!list.contains(observer)) {
                list.add(observer);
            }
        } else {
            list.remove(observer);
        }
    }

    // ---------------------------------------------------------------- auth

    @Override
    public InvocationFuture<LoginInfo> login(final LoginInfo info) {
        final NimFuture<LoginInfo> future = new NimFuture<>();
        final String acc = info.getAccount();
        final String tok = info.getToken();
        account = acc;
        token = tok;
        session = null;
        setStatus(StatusCode.LOGINING);
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject r = Relay.post(context, "nim/login", 15000, "accid", acc, "token", tok);
                    if (!sameLogin(acc, tok)) {
                        future.finish(1000, null, null);
                    } else if (r.getBooleanValue("result")) {
                        String s = r.getString("session");
                        session = s;
                        setStatus(StatusCode.LOGINED);
                        startPolling(acc, s);
                        future.finish(200, info, null);
                    } else {
                        int code = r.getIntValue("code");
                        setStatus(code == 302 ? StatusCode.PWD_ERROR : StatusCode.UNLOGIN);
                        future.finish(code == 0 ? 302 : code, null, null);
                    }
                } catch (IOException e) {
                    if (sameLogin(acc, tok)) {
                        setStatus(StatusCode.NET_BROKEN);
                    }
                    future.finish(415, null, null);
                } catch (RuntimeException e) {
                    future.finish(1000, null, e);
                }
            }
        }, "nim-login-" + acc);
        return future;
    }

    private boolean sameLogin(String acc, String tok) {
        return eq(acc, account) && eq(tok, token);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void logout() {
        final String acc = account;
        final String s = session;
        session = null;
        status = StatusCode.UNLOGIN;
        if (s != null) {
            background(new Runnable() {
                @Override
                public void run() {
                    try {
                        Relay.post(context, "nim/logout", 10000, "accid", acc, "session", s);
                    } catch (IOException ignored) {
                        // the server drops the session on its own
                    }
                }
            }, "nim-logout");
        }
    }

    @Override
    public boolean openLocalCache(String acc) {
        if (acc == null || acc.isEmpty()) {
            return false;
        }
        if (session == null) {
            account = acc;
        }
        return true;
    }

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        observe(statusObservers, observer, register);
    }

    private void startPolling(final String acc, final String s) {
        background(new Runnable() {
            @Override
            public void run() {
                boolean broken = false;
                while (s.equals(session)) {
                    try {
                        JSONObject r = Relay.post(context, "nim/poll", POLL_WAIT_MS + 15000,
                                "accid", acc, "session", s, "wait", String.valueOf(POLL_WAIT_MS));
                        if (!s.equals(session)) {
                            break;
                        }
                        if (broken) {
                            broken = false;
                            setStatus(StatusCode.LOGINED);
                        }
                        if (r.getBooleanValue("result")) {
                            JSONArray items = r.getJSONArray("items");
                            if (items != null && !items.isEmpty()) {
                                dispatch(items);
                            }
                        } else {
                            session = null;
                            setStatus(r.getBooleanValue("kickout") ? StatusCode.KICKOUT : StatusCode.UNLOGIN);
                            break;
                        }
                    } catch (IOException e) {
                        if (!s.equals(session)) {
                            break;
                        }
                        if (!broken) {
                            broken = true;
                            setStatus(StatusCode.NET_BROKEN);
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "nim-poll-" + acc);
    }

    /** Turns polled relay items into events; runs them on the main thread in arrival order. */
    private void dispatch(final JSONArray items) {
        post(new Runnable() {
            @Override
            public void run() {
                List<IMMessage> received = new ArrayList<>();
                List<MessageReceipt> receipts = new ArrayList<>();
                List<Object[]> signals = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String from = item.getString("from");
                    String kind = item.getString("kind");
                    long time = item.getLongValue("time");
                    JSONObject body;
                    try {
                        body = JSON.parseObject(item.getString("body"));
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (body == null) {
                        continue;
                    }
                    if ("msg".equals(kind)) {
                        if ("receipt".equals(body.getString("op"))) {
                            receipts.add(applyReceipt(from, body.getLongValue("time")));
                        } else {
                            IMMessage m = decode(from, body);
                            if (m != null && add(m)) {
                                if (!(MSG_CHATTING_ACCOUNT_ALL.equals(chattingAccount) || from.equals(chattingAccount))) {
                                    Store st = store();
                                    Integer n = st.unread.get(from);
                                    st.unread.put(from, n == null ? 1 : n + 1);
                                }
                                received.add(m);
                            }
                        }
                    } else if ("notify".equals(kind)) {
                        CustomNotification n = new CustomNotification();
                        n.setSessionId(from);
                        n.setFromAccount(from);
                        n.setSessionType(SessionTypeEnum.P2P);
                        n.setContent(body.getString("content"));
                        n.setTime(time);
                        for (Observer<CustomNotification> o : notificationObservers) {
                            o.onEvent(n);
                        }
                    } else if ("avchat".equals(kind)) {
                        signals.add(new Object[]{from, body, time});
                    }
                }
                if (!received.isEmpty()) {
                    for (Observer<List<IMMessage>> o : receiveObservers) {
                        o.onEvent(received);
                    }
                    notice(received);
                }
                if (!receipts.isEmpty()) {
                    for (Observer<List<MessageReceipt>> o : receiptObservers) {
                        o.onEvent(receipts);
                    }
                }
                if (!signals.isEmpty()) {
                    avChat.onSignals(signals);
                }
            }
        });
    }

    /**
     * A status-bar notice for messages of sessions other than the chatting account ("all": none). A tap
     * opens the configured entrance with EXTRA_NOTIFY_CONTENT (the senders' accounts).
     */
    private void notice(List<IMMessage> messages) {
        StatusBarNotificationConfig config = options == null ? null : options.statusBarNotificationConfig;
        if (config == null || config.notificationEntrance == null || this != defaultClient
                || MSG_CHATTING_ACCOUNT_ALL.equals(chattingAccount)) {
            return;
        }
        ArrayList<String> senders = new ArrayList<>();
        IMMessage last = null;
        for (IMMessage m : messages) {
            if (!m.getSessionId().equals(chattingAccount)) {
                senders.add(m.getSessionId());
                last = m;
            }
        }
        if (last == null) {
            return;
        }
        Intent intent = new Intent(context, config.notificationEntrance);
        intent.putExtra(StatusBarNotificationConfig.EXTRA_NOTIFY_CONTENT, senders);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = last.getMsgType() == MsgTypeEnum.text ? last.getContent()
                : last.getPushContent() != null ? last.getPushContent()
                : last.getContent() != null ? last.getContent() : "[消息]";
        int defaults = (config.ring ? Notification.DEFAULT_SOUND : 0) | (config.vibrate ? Notification.DEFAULT_VIBRATE : 0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setSmallIcon(config.notificationSmallIconId != 0 ? config.notificationSmallIconId : context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(last.getFromNick() + ": " + text)
                .setTicker(text)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentIntent(pi);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTICE_ID, b.build());
    }

    /** Sends one relay item (kind msg, notify or avchat) in the background; done gets {ok, online} on the main thread. */
    public void send(final String to, final String kind, final JSONObject body, final SendDone done) {
        final String from = account;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false, online = false;
                try {
                    JSONObject r = Relay.post(context, "nim/send", 15000, "from", from, "to", to, "kind", kind,
                            "body", body.toJSONString());
                    ok = r.getBooleanValue("result");
                    online = r.getBooleanValue("online");
                } catch (IOException | RuntimeException e) {
                    ok = false;
                }
                if (done != null) {
                    final boolean fOk = ok, fOnline = online;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            done.onDone(fOk, fOnline);
                        }
                    });
                }
            }
        });
    }

    /** One sender thread a client, so that items reach the relay in the order they were made. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "nim-send");
            t.setDaemon(true);
            return t;
        }
    });

    public interface SendDone {
        void onDone(boolean ok, boolean online);
    }

    // ---------------------------------------------------------------- local history

    private synchronized Store store() {
        String key = account == null ? "" : account;
        Store st = stores.get(key);
        if (st == null) {
            st = new Store();
            stores.put(key, st);
        }
        return st;
    }

    /** Adds in time order; false if a message with the same uuid is stored already. */
    private synchronized boolean add(IMMessage m) {
        Store st = store();
        List<IMMessage> list = st.sessions.get(m.getSessionId());
        if (list == null) {
            list = new ArrayList<>();
            st.sessions.put(m.getSessionId(), list);
        }
        for (IMMessage x : list) {
            if (x == m || x.getUuid().equals(m.getUuid())) {
                return false;
            }
        }
        int i = list.size();
        while (i > 0 && list.get(i - 1).getTime() > m.getTime()) {
            i--;
        }
        list.add(i, m);
        return true;
    }

    private synchronized MessageReceipt applyReceipt(String from, long time) {
        List<IMMessage> list = store().sessions.get(from);
        if (list != null) {
            for (IMMessage m : list) {
                if (m.getDirect() == MsgDirectionEnum.Out && m.getTime() <= time) {
                    m.setRemoteRead(true);
                }
            }
        }
        return new MessageReceipt(from, time);
    }

    @Override
    public synchronized List<IMMessage> queryMessageListExBlock(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        List<IMMessage> list = store().sessions.get(anchor.getSessionId());
        List<IMMessage> sel = new ArrayList<>();
        if (list != null) {
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getUuid().equals(anchor.getUuid())) {
                    at = i;
                }
            }
            for (int i = 0; i < list.size(); i++) {
                IMMessage m = list.get(i);
                boolean older = at >= 0 ? i < at : m.getTime() <= anchor.getTime();
                boolean newer = at >= 0 ? i > at : m.getTime() >= anchor.getTime();
                if (direction == QueryDirectionEnum.QUERY_OLD ? older : newer) {
                    sel.add(m);
                }
            }
        }
        if (sel.size() > limit) {
            sel = direction == QueryDirectionEnum.QUERY_OLD ? sel.subList(sel.size() - limit, sel.size())
                    : sel.subList(0, limit);
        }
        List<IMMessage> out = new ArrayList<>(sel);
        if (!asc) {
            Collections.reverse(out);
        }
        return out;
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        NimFuture<List<IMMessage>> f = new NimFuture<>();
        f.finish(200, queryMessageListExBlock(anchor, direction, limit, asc), null);
        return f;
    }

    @Override
    public void clearUnreadCount(String acc, SessionTypeEnum sessionType) {
        synchronized (this) {
            store().unread.remove(acc);
        }
    }

    @Override
    public void setChattingAccount(String acc, SessionTypeEnum sessionType) {
        chattingAccount = acc;
        if (acc != null && !MSG_CHATTING_ACCOUNT_ALL.equals(acc)) {
            clearUnreadCount(acc, sessionType);
        }
    }

    @Override
    public InvocationFuture<Void> saveMessageToLocal(final IMMessage message, boolean notify) {
        NimFuture<Void> f = new NimFuture<>();
        boolean added = add(message);
        if (notify && added) {
            post(new Runnable() {
                @Override
                public void run() {
                    List<IMMessage> one = Collections.singletonList(message);
                    for (Observer<List<IMMessage>> o : receiveObservers) {
                        o.onEvent(one);
                    }
                }
            });
        }
        f.finish(200, null, null);
        return f;
    }

    @Override
    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        attachmentParser = parser;
    }

    // ---------------------------------------------------------------- sending

    @Override
    public InvocationFuture<Void> sendMessage(final IMMessage message, boolean resend) {
        final NimFuture<Void> future = new NimFuture<>();
        message.setFromAccount(account);
        message.setDirect(MsgDirectionEnum.Out);
        message.setStatus(MsgStatusEnum.sending);
        if (message.getRemoteExtension() != null) { // taken at send time: callers reuse their map
            message.setRemoteExtension(new HashMap<>(message.getRemoteExtension()));
        }
        add(message);
        if (!isLoggedIn()) {
            post(new Runnable() {
                @Override
                public void run() {
                    setMsgStatus(message, MsgStatusEnum.fail);
                }
            });
            future.finish(415, null, null);
            return future;
        }
        final String from = account;
        background(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    MsgAttachment a = message.getAttachment();
                    if (a instanceof FileAttachment && ((FileAttachment) a).getUrl() == null) {
                        String path = ((FileAttachment) a).getPath();
                        if (path == null) {
                            throw new IOException("attachment file is gone");
                        }
                        ((FileAttachment) a).setUrl(Relay.upload(context, new File(path)));
                    }
                    JSONObject r = Relay.post(context, "nim/send", 15000, "from", from, "to", message.getSessionId(),
                            "kind", "msg", "body", encode(message).toJSONString());
                    ok = r.getBooleanValue("result");
                } catch (IOException | RuntimeException e) {
                    ok = false;
                }
                final boolean fOk = ok;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setMsgStatus(message, fOk ? MsgStatusEnum.success : MsgStatusEnum.fail);
                    }
                });
                future.finish(ok ? 200 : 415, null, null);
            }
        }, "nim-send-msg");
        return future;
    }

    private void setMsgStatus(IMMessage message, MsgStatusEnum s) {
        message.setStatus(s);
        for (Observer<IMMessage> o : statusMsgObservers) {
            o.onEvent(message);
        }
    }

    @Override
    public InvocationFuture<Void> sendCustomNotification(CustomNotification notification) {
        final NimFuture<Void> future = new NimFuture<>();
        if (!isLoggedIn()) {
            future.finish(415, null, null);
            return future;
        }
        JSONObject body = new JSONObject();
        body.put("content", notification.getContent());
        send(notification.getSessionId(), "notify", body, new SendDone() {
            @Override
            public void onDone(boolean ok, boolean online) {
                future.finish(ok ? 200 : 415, null, null);
            }
        });
        return future;
    }

    @Override
    public InvocationFuture<Void> sendMessageReceipt(String sessionId, IMMessage message) {
        final NimFuture<Void> future = new NimFuture<>();
        if (!isLoggedIn() || message == null) {
            future.finish(415, null, null);
            return future;
        }
        JSONObject body = new JSONObject();
        body.put("op", "receipt");
        body.put("time", message.getTime());
        send(sessionId, "msg", body, new SendDone() {
            @Override
            public void onDone(boolean ok, boolean online) {
                future.finish(ok ? 200 : 415, null, null);
            }
        });
        return future;
    }

    private static JSONObject encode(IMMessage m) {
        JSONObject o = new JSONObject();
        o.put("uuid", m.getUuid());
        o.put("type", m.getMsgType().name());
        o.put("content", m.getContent());
        o.put("time", m.getTime());
        o.put("push", m.getPushContent());
        if (m.getRemoteExtension() != null) {
            o.put("ext", new JSONObject(m.getRemoteExtension()));
        }
        if (m.getAttachment() != null) {
            o.put("attach", m.getAttachment().toJson(true));
        }
        return o;
    }

    private static IMMessage decode(String from, JSONObject o) {
        MsgTypeEnum type;
        try {
            type = MsgTypeEnum.valueOf(o.getString("type"));
        } catch (RuntimeException e) {
            return null;
        }
        IMMessage m = new IMMessage(from, SessionTypeEnum.P2P, type);
        m.setUuid(o.getString("uuid"));
        m.setFromAccount(from);
        m.setDirect(MsgDirectionEnum.In);
        m.setStatus(MsgStatusEnum.success);
        m.setContent(o.getString("content"));
        m.setTime(o.getLongValue("time"));
        m.setPushContent(o.getString("push"));
        JSONObject ext = o.getJSONObject("ext");
        if (ext != null) {
            m.setRemoteExtension(ext);
        }
        String attach = o.getString("attach");
        if (attach != null) {
            JSONObject a = type == MsgTypeEnum.custom ? null : JSON.parseObject(attach);
            switch (type) {
                case image:
                    m.setAttachment(FileAttachment.fromJson(new ImageAttachment(), a));
                    break;
                case audio:
                    m.setAttachment(FileAttachment.fromJson(new AudioAttachment(), a));
                    break;
                case video:
                    m.setAttachment(FileAttachment.fromJson(new VideoAttachment(), a));
                    break;
                case file:
                    m.setAttachment(FileAttachment.fromJson(new FileAttachment(), a));
                    break;
                case location:
                    m.setAttachment(new LocationAttachment(a.getDoubleValue("lat"), a.getDoubleValue("lng"), a.getString("title")));
                    break;
                case custom:
                    m.setAttachment(attachmentParser == null ? null : attachmentParser.parse(attach));
                    break;
                default:
                    break;
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- attachments

    @Override
    public InvocationFuture<Void> downloadAttachment(final IMMessage message, boolean thumb) {
        final NimFuture<Void> future = new NimFuture<>();
        if (!(message.getAttachment() instanceof FileAttachment) || ((FileAttachment) message.getAttachment()).getUrl() == null) {
            future.finish(414, null, null);
            return future;
        }
        final FileAttachment a = (FileAttachment) message.getAttachment();
        message.setAttachStatus(AttachStatusEnum.transferring);
        post(new Runnable() {
            @Override
            public void run() {
                setMsgStatus(message, message.getStatus());
            }
        });
        background(new Runnable() {
            int lastPercent = -1;

            @Override
            public void run() {
                final File to = new File(a.getPathForSave());
                boolean ok = true;
                try {
                    Relay.download(a.getUrl(), to, new Relay.Progress() {
                        @Override
                        public void onProgress(final long done, final long total) {
                            int percent = total > 0 ? (int) (done * 100 / total) : -1;
                            if (percent == lastPercent) {
                                return;
                            }
                            lastPercent = percent;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    AttachmentProgress p = new AttachmentProgress(message.getUuid(), done, total);
                                    for (Observer<AttachmentProgress> o : progressObservers) {
                                        o.onEvent(p);
                                    }
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    ok = false;
                }
                final boolean fOk = ok;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (fOk) {
                            a.setPath(to.getPath());
                        }
                        message.setAttachStatus(fOk ? AttachStatusEnum.transferred : AttachStatusEnum.fail);
                        setMsgStatus(message, message.getStatus());
                    }
                });
                future.finish(ok ? 200 : 415, null, null);
            }
        }, "nim-download");
        return future;
    }

    // ---------------------------------------------------------------- observers

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        observe(receiveObservers, observer, register);
    }

    @Override
    public void observeMessageReceipt(Observer<List<MessageReceipt>> observer, boolean register) {
        observe(receiptObservers, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        observe(statusMsgObservers, observer, register);
    }

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        observe(notificationObservers, observer, register);
    }

    @Override
    public void observeAttachmentProgress(Observer<AttachmentProgress> observer, boolean register) {
        observe(progressObservers, observer, register);
    }
}
