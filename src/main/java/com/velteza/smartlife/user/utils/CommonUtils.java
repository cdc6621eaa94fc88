/*
 * Gathers static helpers used across the app, most of which read the signed-in user's values
 * through UserPrefs (pref) and use the application context (app). Date texts go through toMillis,
 * which takes epoch digits or three text patterns, and through daysAgo, which sorts a time into
 * today, yesterday or other before the display formats are chosen. Contacts and the cart are local
 * database queries scoped to the stored mobile, and the cart also to the current communityId.
 * Joining a home and paying send params with a methodName through HttpClient and report back by
 * toast or broadcast. Pictures to send are reduced by power-of-two sampling and stepwise JPEG
 * quality.
 */
package com.velteza.smartlife.user.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.Product;
import com.velteza.smartlife.user.bean.Shop;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.photoselect.Photo;
import com.velteza.smartlife.user.photoselect.PhotoFloder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.functions.Action1;

/**
 * The app's shared helpers: text checks and formats, dates, contacts and the cart in the local
 * database, pictures, the sign-in store, join-home links and payments.
 */
public class CommonUtils {

    /** The contact found by the last isInContact / getIsFriend, or null. */
    public static ContactBean contactBean;

    /**
     * Key and name of the folder that getPhotos fills with every picture; the other folders are
     * keyed by their parent paths.
     */
    private static final String ALL_PHOTOS = "所有图片";
    /**
     * Time of the last isFastClick call, 0 until the first one.
     */
    private static long lastClickTime;
    /**
     * One shared listener object, so abandonAudioFocus hands back the same listener that
     * requestAudioFocus registered; it ignores focus changes.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private static Context app() {
        return SmartApplication.application;
    }

    private static String pref(String key) {
        return UserPrefs.getInstance().get(key);
    }

    // ---- text ----

    public static boolean isMobileNo(String mobile) {
        // Must be eleven digits, the first being 1 and the second 3 to 9. A leading country code,
        // a space or a dash makes it fail.
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    /** The password with everything but letters and digits removed. */
    public static String stringPass(String text) {
        // For example, "ab_1-2" becomes "ab12", and null becomes an empty text.
        return text == null ? "" : text.replaceAll("[^a-zA-Z0-9]", "");
    }

    /** The text with special characters removed. */
    public static String stringFilter(String text) {
        return text == null ? "" : SpecialCharFilter.SPECIAL.matcher(text).replaceAll("");
    }

    /** Letters and digits only (an empty text passes). */
    public static boolean check(String text) {
        // Matches the whole text, so a single space makes it false; null is false.
        return text != null && text.matches("[a-zA-Z0-9]*");
    }

    /** Whether the text holds Chinese characters. */
    public static boolean isChinese(String text) {
        // Uses find rather than matches, so one character in U+4E00 to U+9FA5 anywhere in the text
        // is enough.
        return text != null && Pattern.compile("[\\u4E00-\\u9FA5]").matcher(text).find();
    }

    public static boolean isJson(String text) {
        try {
            // Only an object or an array counts. A bare number or quoted string parses but gives
            // false, and text that fails to parse throws into false.
            Object value = JSON.parse(text);
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }

    /** Turns "\\uXXXX" escapes into their characters. */
    public static String unicode2String(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static CharSequence isStringEmpty(String text) {
        return TextUtils.isEmpty(text) ? "暂无" : text;
    }

    /** A substring that never throws: the bounds are clamped to the text. */
    public static String subString(String text, int start, int end) {
        if (text == null) {
            return "";
        }
        // Clamps end first, then clamps start into 0..end. With "abcdef", (4, 99) gives "ef", and
        // (5, 2) gives "" because start drops to 2.
        end = Math.min(end, text.length());
        start = Math.max(0, Math.min(start, end));
        return text.substring(start, end);
    }

    public static String twoDecimal(double value) {
        // Locale.US keeps a point as the decimal separator whatever the device language. For
        // example, 3.14159 gives "3.14" and 2 gives "2.00".
        return String.format(Locale.US, "%.2f", value);
    }

    public static String convertFileSize(long size) {
        // Uses binary steps of 1024. For example, 1536 gives "1.5 KB", 1048576 gives "1.0 MB" and
        // 1023 gives "1023 B".
        long kb = 1024, mb = kb * 1024, gb = mb * 1024;
        if (size >= gb) {
            return String.format(Locale.US, "%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            return String.format(Locale.US, "%.1f MB", (float) size / mb);
        } else if (size >= kb) {
            return String.format(Locale.US, "%.1f KB", (float) size / kb);
        }
        return size + " B";
    }

    public static SpannableString setDifTvColoc(Context context, int colorRes, String text, int start, int end) {
        return setDifTvColoc(context, colorRes, text, new int[][]{{start, end}});
    }

    /** The text with each [start, end) range in the colour. */
    public static SpannableString setDifTvColoc(Context context, int colorRes, String text, int[][] ranges) {
        SpannableString span = new SpannableString(text);
        int color = ContextCompat.getColor(context, colorRes);
        for (int[] r : ranges) {
            // Each range is clipped to the text and skipped when empty. On a five-character text,
            // {3, 10} colours characters 3 and 4, and {6, 8} colours nothing.
            int start = Math.max(0, r[0]), end = Math.min(text.length(), r[1]);
            if (start < end) {
                span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    /**
     * The text of a system message (the notification JSON). People's names are marked
     * "//#@1name//" for MultiStyleTextView (in the order of the accids in the row's tag) unless
     * plain is true.
     */
    public static CharSequence getSys(String systemMsg, boolean plain) {
        JSONObject json;
        try {
            // Text that is not JSON is shown as it is.
            json = JSON.parseObject(systemMsg);
        } catch (Exception e) {
            return systemMsg;
        }
        // A null parse result shows as empty text.
        if (json == null) {
            return "";
        }
        JSONObject initiator = json.getJSONObject("initiator");
        JSONObject family = json.getJSONObject("familyInfo");
        String who = name(initiator == null ? null : initiator.getString("nickName"), plain);
        // The home name comes from familyInfo.nickName, else the top-level homeName, else empty.
        String home = family != null && family.getString("nickName") != null ? family.getString("nickName")
                : json.getString("homeName") != null ? json.getString("homeName") : "";
        // me is true when the initiator is the signed-in account, which chooses the first-person
        // wording for type 1.
        boolean me = initiator != null && TextUtils.equals(initiator.getString("accid"), pref("accid"));
        // valueOf turns a missing type into "null", which goes to default; switching on a null
        // String would throw instead.
        switch (String.valueOf(json.getString("type"))) {
            case "1":
                return me ? "您已成功加入家庭 " + home : who + " 加入了家庭 " + home;
            case "2":
                String owner = family == null ? null : family.getString("ownerAccid");
                // Type 2 reads as leaving when the initiator is missing or is the owner, and as a
                // removal by the owner otherwise.
                if (initiator == null || TextUtils.equals(initiator.getString("accid"), owner)) {
                    return who + " 已离开家庭 " + home;
                }
                return who + " 已被 " + name(family == null ? null : family.getString("ownerName"), plain) + " 移出家庭 " + home;
            case "5":
                return who + " 请求添加您为好友";
            case "6":
                JSONObject agreed = json.getJSONObject("agreedToParty");
                return name(agreed == null ? null : agreed.getString("nickName"), plain) + " 已通过您的好友验证";
            default:
                // Other types show content, else msg, else a fixed text. The initiator's name goes
                // in front only when there is an initiator.
                String content = json.getString("content") != null ? json.getString("content") : json.getString("msg");
                if (TextUtils.isEmpty(content)) {
                    return "您有一条新的系统消息";
                }
                return initiator == null ? content : who + " " + content;
        }
    }

    private static String name(String name, boolean plain) {
        if (name == null) {
            name = "";
        }
        // In the marked form, "X" becomes "//#@1X//"; a missing name gives "//#@1//".
        return plain ? name : "//#@1" + name + "//";
    }

    // ---- dates ----

    private static String format(long ms, String pattern) {
        // Builds a new SimpleDateFormat on every call because its instances are not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    private static long toMillis(String date) {
        if (TextUtils.isEmpty(date)) {
            return -1;
        }
        // Text made only of digits is taken as epoch milliseconds as it stands.
        if (date.matches("\\d+")) {
            return Long.parseLong(date);
        }
        // parse reads only a prefix of the text, so the patterns go from longest to shortest.
        // Trying the date-only pattern first would drop the time from a full timestamp. -1 tells
        // callers that nothing matched.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
            } catch (ParseException ignored) {
            }
        }
        return -1;
    }

    /** 0 for today, 1 for yesterday, 2 for anything earlier (or later). */
    private static int daysAgo(long ms) {
        Calendar c = Calendar.getInstance();
        // Clears the time fields to get midnight today in the device's time zone.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis();
        if (ms >= today && ms < today + 24 * 3600 * 1000L) {
            return 0;
        }
        // One day back from midnight is yesterday's midnight, so yesterday runs from there up to
        // today.
        c.add(Calendar.DAY_OF_MONTH, -1);
        return ms >= c.getTimeInMillis() && ms < today ? 1 : 2;
    }

    public static String getFormatTime(String date) {
        long ms = toMillis(date);
        // An unparseable date is returned unchanged, and null becomes empty.
        return ms < 0 ? (date == null ? "" : date) : getFormatTime(ms);
    }

    /** "刚刚", "N分钟前", "今天 HH:mm", "昨天 HH:mm", "MM-dd HH:mm", or "yyyy-MM-dd". */
    public static String getFormatTime(long ms) {
        // ago is negative for a future time, which skips both relative texts and goes to the day
        // checks.
        long ago = System.currentTimeMillis() - ms;
        if (ago >= 0 && ago < 60 * 1000) {
            return "刚刚";
        }
        if (ago >= 0 && ago < 60 * 60 * 1000) {
            // Integer division rounds down; 150000 ms ago gives 2 minutes.
            return ago / 60000 + "分钟前";
        }
        int days = daysAgo(ms);
        if (days == 0) {
            return "今天 " + format(ms, "HH:mm");
        } else if (days == 1) {
            return "昨天 " + format(ms, "HH:mm");
        } else if (TextUtils.equals(format(ms, "yyyy"), format(System.currentTimeMillis(), "yyyy"))) {
            return format(ms, "MM-dd HH:mm");
        }
        return format(ms, "yyyy-MM-dd");
    }

    /** "今天", "昨天" or "MM月dd日". */
    public static String formatDateTimeUserInfo(String date) {
        long ms = toMillis(date);
        if (ms < 0) {
            return date == null ? "" : date;
        }
        int days = daysAgo(ms);
        return days == 0 ? "今天" : days == 1 ? "昨天" : format(ms, "MM月dd日");
    }

    /** "今天 HH:mm", "昨天 HH:mm" or "yyyy-MM-dd HH:mm". */
    public static String getDayTime(long ms) {
        int days = daysAgo(ms);
        return days == 0 ? "今天 " + format(ms, "HH:mm") : days == 1 ? "昨天 " + format(ms, "HH:mm") : format(ms, "yyyy-MM-dd HH:mm");
    }

    public static String getTimeDataToString(long ms, String pattern) {
        return format(ms, pattern);
    }

    /** The date text in pattern as milliseconds, 0 when it does not parse. */
    public static long getDataByString(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The day days after date, "yyyy-MM-dd". */
    public static String getDateAfter(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return format(c.getTimeInMillis(), "yyyy-MM-dd");
    }

    /** "mm:ss", or "HH:mm:ss" from an hour on. */
    public static String secToTime(int seconds) {
        // For example, 3725 gives h 1, m 2, s 5 and "01:02:05", and 125 gives "02:05".
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** This month and the eleven before it, newest first, as two-digit months ("07"). */
    public static String[] getLast12Months() {
        String[] months = new String[12];
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 12; i++) {
            // MONTH is zero-based, hence the +1. Stepping back past January wraps to the year
            // before, so in March the list starts 03, 02, 01, 12.
            months[i] = String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1);
            c.add(Calendar.MONTH, -1);
        }
        return months;
    }

    // ---- device and app ----

    /** True for a tap within half a second of the one before. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Every call moves lastClickTime, fast ones included, so taps every 400 ms all count as
        // fast.
        boolean fast = now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, getActiveNetworkInfo gives null, which reads as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True the first time it is asked for the signed-in account. */
    public static boolean isFirstRun() {
        SharedPreferences sp = app().getSharedPreferences("first_run", Context.MODE_PRIVATE);
        // The key includes the accid, so each account gets its own first run. The flag is written
        // on the first true, so a second call gives false.
        String key = "run_" + pref("accid");
        boolean first = sp.getBoolean(key, true);
        if (first) {
            sp.edit().putBoolean(key, false).apply();
        }
        return first;
    }

    private static PackageInfo packageInfo() {
        try {
            return app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionName() {
        PackageInfo info = packageInfo();
        // Gives empty text when the package info or its version name cannot be read.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo info = packageInfo();
        // Gives 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    /** Free space for recordings, in MB. */
    public static long getAvailaleSize() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null || !dir.exists()) {
            // Falls back to the app's internal files folder when external storage is missing.
            dir = app().getFilesDir();
        }
        // Dividing by 1024 * 1024 gives whole MB, rounded down.
        return dir.getUsableSpace() / (1024 * 1024);
    }

    /** Takes (true) or gives back (false) the audio focus, pausing other players while recording. */
    public static void muteAudioFocus(boolean mute) {
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        if (mute) {
            // AUDIOFOCUS_GAIN_TRANSIENT asks other players to pause only for a while, and
            // abandonAudioFocus later lets them resume.
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(focusListener);
        }
    }

    /** Drops the input method manager's references to views of a closing context. */
    public static void fixInputMethodManagerLeak(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Each field is tried on its own. A field that is missing or cannot be read is skipped,
        // and a field is cleared only when it holds a view of this context, so another screen's
        // view stays.
        for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field f = InputMethodManager.class.getDeclaredField(name);
                f.setAccessible(true);
                Object value = f.get(imm);
                if (value instanceof View && ((View) value).getContext() == context) {
                    f.set(imm, null);
                }
            } catch (Throwable ignored) {
                // not present on this platform
            }
        }
    }

    /** Tags the first three views with homeParams and the next three with the family; all get the listener. */
    public static void setOnClickListenerAndTag(View.OnClickListener listener, JSONObject homeParams, FamilyBean familyBean, View... views) {
        // Indexes 0 to 2 get homeParams and 3 to 5 get familyBean. Views from index 6 on get the
        // listener but no tag. A null view is skipped but still uses up its index.
        for (int i = 0; i < views.length; i++) {
            if (views[i] == null) {
                continue;
            }
            views[i].setOnClickListener(listener);
            if (i < 3) {
                views[i].setTag(homeParams);
            } else if (i < 6) {
                views[i].setTag(familyBean);
            }
        }
    }

    // ---- sign-in store ----

    /** Stores the login answer's content (every key) in UserPrefs. */
    public static void saveJsontoSp(JSONObject content) {
        if (content == null) {
            return;
        }
        UserPrefs prefs = UserPrefs.getInstance();
        // Nested objects and arrays are stored as JSON text, and other values through
        // String.valueOf, so true becomes "true". A null value leaves any older stored value in
        // place.
        for (Map.Entry<String, Object> e : content.entrySet()) {
            Object value = e.getValue();
            if (value == null) {
                continue;
            }
            prefs.put(e.getKey(), value instanceof JSONObject || value instanceof JSONArray ? JSON.toJSONString(value) : String.valueOf(value));
        }
        // myMobile is copied from mobile only when the answer has no myMobile of its own.
        if (!content.containsKey("myMobile") && content.containsKey("mobile")) {
            prefs.put("myMobile", content.getString("mobile"));
        }
    }

    /** A stored image path as a URL (paths of the server's files become server_url + "files/..."). */
    public static String getImg(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Full URLs pass unchanged. Otherwise leading slashes are dropped and "files/" is added
        // once, so "/a.png" and "files/a.png" both become server_url + "files/a.png".
        if (path.contains("://")) {
            return path;
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return app().getString(R.string.server_url) + (path.startsWith("files/") ? path : "files/" + path);
    }

    // ---- contacts ----

    public static List<ContactBean> getContact() {
        // Only rows saved under the signed-in mobile are returned.
        return DatabaseHolder.getDbUtil().query(new QueryBuilder<ContactBean>(ContactBean.class)
                .whereEquals("myMobile", pref("mobile")));
    }

    /** Whether accid is one of the user's contacts; contactBean becomes that contact (or null). */
    public static boolean isInContact(String accid) {
        ArrayList<ContactBean> list = DatabaseHolder.getDbUtil().query(new QueryBuilder<ContactBean>(ContactBean.class)
                .whereEquals("myMobile", pref("mobile"))
                .whereAppendAnd()
                .whereEquals("accid", accid));
        // If several rows match, the first one wins. The static field is overwritten on every
        // call, so read it right after the call.
        contactBean = list == null || list.isEmpty() ? null : list.get(0);
        return contactBean != null;
    }

    public static boolean getIsFriend(String accid) {
        return isInContact(accid);
    }

    // ---- cart ----

    private static QueryBuilder<Shop> shopQuery() {
        // Every cart query is scoped to the signed-in mobile and the current communityId, so each
        // community has its own cart.
        return new QueryBuilder<Shop>(Shop.class)
                .whereEquals("myMobile", pref("mobile"))
                .whereAppendAnd()
                .whereEquals("communityId", pref("communityId"));
    }

    /** The user's cart in the current community, newest shop first. */
    public static List<Shop> getShopList() {
        return DatabaseHolder.getDbUtil().query(shopQuery().appendOrderDescBy("time"));
    }

    /** The cart's row of one shop, or null. */
    public static Shop getShop(String shopManageId) {
        ArrayList<Shop> list = DatabaseHolder.getDbUtil().query(shopQuery().whereAppendAnd().whereEquals("shopManageId", shopManageId));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public static Shop getShopListBy(String shopManageId) {
        return getShop(shopManageId);
    }

    /** The cart for the shop pages: {"count": units in the cart, "content": [{shopManageId, shopProductId, shopProductSum}]}. */
    public static JSONObject getShopCount() {
        JSONObject json = new JSONObject();
        JSONArray content = new JSONArray();
        int count = 0;
        for (Shop shop : getShopList()) {
            if (shop.products == null) {
                continue;
            }
            for (Product p : shop.products) {
                JSONObject item = new JSONObject();
                item.put("shopManageId", shop.shopManageId);
                item.put("shopProductId", p.shopProductId);
                item.put("shopProductSum", p.shopProductSum);
                content.add(item);
                try {
                    // The count adds up the product sums. A sum that is not a number still appears
                    // in content but adds nothing; for example, "2", "x" and "3" give count 5.
                    count += Integer.parseInt(p.shopProductSum);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        json.put("count", count);
        json.put("content", content);
        return json;
    }

    // ---- join-home links ----

    /** Joins the family that a "type=joinHome&homeId=…" link (or its query) names. */
    public static void handleCode(String code) {
        if (TextUtils.isEmpty(code) || !code.contains("type=joinHome")) {
            return;
        }
        // Only the part after the first "?" is read, and a bare query is read whole. Pairs without
        // a name, and the type pair, are dropped, and values are URL-decoded. For example,
        // "x?type=joinHome&homeId=7" gives {homeId: "7"}.
        String query = code.contains("?") ? code.substring(code.indexOf('?') + 1) : code;
        ArrayMap<String, String> params = new ArrayMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && !pair.startsWith("type=")) {
                params.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
            }
        }
        // These are put after the link's params, so they replace any methodName, familyMemberId or
        // accId that the link carried.
        params.put("methodName", "/familyInfoRest/joinHome");
        params.put("familyMemberId", pref("memberId"));
        params.put("accId", pref("accid"));
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                if (json.getBooleanValue("result")) {
                    ToastUtils.showToast(TextUtils.isEmpty(json.getString("msg")) ? "已加入家庭" : json.getString("msg"));
                    // On success, the app-wide broadcast HomeActivityRefreshData carries
                    // permission addNewFamily.
                    Intent intent = new Intent("HomeActivityRefreshData");
                    intent.putExtra("permission", "addNewFamily");
                    app().sendBroadcast(intent);
                } else {
                    ToastUtils.showToast(json.getString("msg"));
                }
            }
        });
    }

    // ---- payments ----

    private static void payBroadcast(String action, String data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra("data", data);
        }
        // Every payment broadcast carries the stored point value, and carries data only when it is
        // given.
        intent.putExtra("point", pref("point"));
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
    }

    /** Pays the order with Alipay; the end is the local broadcast "paySuccess" with the result text. */
    public static void getPayExtraZFB(String orderNo) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("methodName", "/business/payRest/getPayExtra");
        params.put("orderNo", orderNo);
        params.put("payType", "aliPay");
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                final Activity activity = SmartApplication.application.getLastActivity();
                // PayTask needs an activity. When there is none, or the server refuses, the same
                // paySuccess broadcast goes out with resultStatus 4000 and the server's msg.
                if (!json.getBooleanValue("result") || activity == null) {
                    payBroadcast("paySuccess", "resultStatus={4000};memo={" + json.getString("msg") + "};result={}");
                    return;
                }
                final String orderInfo = json.getString("content");
                // payV2 blocks until the payment screen ends, so it runs on the executor and the
                // broadcast is posted back to the main thread.
                SmartApplication.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                        // Builds the result in the same resultStatus={…};memo={…};result={…} shape
                        // as the failure text above, so one receiver reads both.
                        final String raw = "resultStatus={" + result.get("resultStatus") + "};memo={" + result.get("memo")
                                + "};result={" + result.get("result") + "}";
                        MainThreadHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                payBroadcast("paySuccess", raw);
                            }
                        });
                    }
                });
            }
        });
    }

    /** Pays the order with WeChat; when the request cannot be made, the local broadcast "wxPay_error". */
    public static void getPayExtra(String orderNo) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("methodName", "/business/payRest/getPayExtra");
        params.put("orderNo", orderNo);
        params.put("payType", "wxPay");
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                // A refused request and a missing content both show msg and broadcast wxPay_error.
                JSONObject content = json.getBooleanValue("result") ? json.getJSONObject("content") : null;
                if (content == null) {
                    ToastUtils.showToast(json.getString("msg"));
                    payBroadcast("wxPay_error", null);
                    return;
                }
                PayReq req = new PayReq();
                req.appId = content.getString("appId");
                req.partnerId = content.getString("partnerId");
                req.prepayId = content.getString("prepayId");
                req.packageValue = content.getString("packageValue");
                req.nonceStr = content.getString("nonceStr");
                req.timeStamp = content.getString("timeStamp");
                req.sign = content.getString("sign");
                // The app id from the server's answer is registered before each request. A true
                // sendReq sends no broadcast here.
                SmartApplication.api.registerApp(req.appId);
                if (!SmartApplication.api.sendReq(req)) {
                    payBroadcast("wxPay_error", null);
                }
            }
        });
    }

    // ---- pictures ----

    /** The image decoded at most about maxSide pixels on its longer side, or null. */
    public static Bitmap getZoomBitmap(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size. The sample doubles while the long side divided by
        // twice the sample is still at least maxSide. A 4000 px side with maxSide 1280 stops at
        // sample 2, because 4000 / 4 = 1000, so it decodes at 2000 px.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getBitmapFromUri(Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(app().getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The rotation that the photo's EXIF orientation asks for, in degrees. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The matrix form of createBitmap returns a new rotated bitmap, and the input bitmap is
        // left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap turned by degree, as JPEG bytes of at most about maxKb KB. */
    public static byte[] compressBitmap(Bitmap bitmap, int maxKb, int degree) {
        Bitmap turned = rotate(bitmap, degree);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        turned.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality goes 90, 80 and on down to 10 while the output is over maxKb KB. The loop stops
        // at 10 even if the output is still larger.
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            turned.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    /** A reduced, upright JPEG copy of the photo to send, or the file itself if it cannot be read. */
    public static File getPhoto(String path) {
        // The EXIF rotation is applied to the pixels, so the new JPEG shows upright.
        Bitmap bitmap = getZoomBitmap(path, 1280);
        if (bitmap == null) {
            return new File(path);
        }
        // Uses the external cache when it is available, else the internal cache.
        File dir = app().getExternalCacheDir() != null ? app().getExternalCacheDir() : app().getCacheDir();
        // A timestamped name gives each send its own file.
        File file = new File(dir, "send_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(compressBitmap(bitmap, 500, readPictureDegree(path)));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return new File(path);
        }
    }

    /** What the view shows, as a bitmap. */
    public static Bitmap getBitmap(View view) {
        // Width and height are at least 1 because createBitmap rejects 0, so a view that has not
        // been laid out gives a 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the bitmap as a JPEG in the pictures folder and tells the gallery. */
    public static void saveImageToGallery(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "smartlife");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The scan broadcast makes the new file show up in the gallery.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /** The gallery's pictures by folder, with every picture under "所有图片", newest first. */
    public static Map<String, PhotoFloder> getPhotos(Context context) {
        // LinkedHashMap keeps insertion order. The all-pictures entry comes first, and the other
        // folders follow in the order of their newest picture, since the cursor is sorted newest
        // first.
        Map<String, PhotoFloder> folders = new LinkedHashMap<>();
        PhotoFloder all = new PhotoFloder();
        all.setName(ALL_PHOTOS);
        all.setDirPath("");
        all.setPhotoList(new ArrayList<Photo>());
        folders.put(ALL_PHOTOS, all);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File parent = new File(path).getParentFile();
                // Folders are keyed by the parent's absolute path, and a path with no parent uses
                // "".
                String dirPath = parent == null ? "" : parent.getAbsolutePath();
                PhotoFloder folder = folders.get(dirPath);
                if (folder == null) {
                    folder = new PhotoFloder();
                    folder.setName(parent == null ? dirPath : parent.getName());
                    folder.setDirPath(dirPath);
                    folder.setPhotoList(new ArrayList<Photo>());
                    folders.put(dirPath, folder);
                }
                Photo photo = new Photo(path);
                folder.getPhotoList().add(photo);
                // The same Photo object goes into its own folder and into the all-pictures list.
                all.getPhotoList().add(photo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return folders;
    }

    /** A QR code of the text, 400 x 400, or null. */
    public static Bitmap createQRImage(String text) {
        int size = 400;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Margin 1 keeps a thin quiet zone. Each module becomes a black or white pixel at index y
        // * size + x.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- chat ----

    /** The one-line summary of a chat message (a tip's text is kept in its fromAccount). */
    public static String getMsgType(IMMessage message) {
        // Switches on the enum constant's name, so any type not listed falls to the generic label.
        switch (message.getMsgType().name()) {
            case "text":
                return message.getContent();
            case "image":
                return "[图片]";
            case "audio":
                return "[语音]";
            case "video":
                return "[视频]";
            case "location":
                return "[位置]";
            case "file":
                return "[文件]";
            case "avchat":
                return "[音视频通话]";
            case "tip":
                return message.getFromAccount();
            case "notification":
                return "[通知]";
            case "custom":
                MsgAttachment attachment = message.getAttachment();
                String type = "";
                try {
                    // The attachment JSON's type chooses the label; "300" and "301" have their own
                    // labels. A missing or unreadable type leaves "" and gives the generic label.
                    type = JSON.parseObject(attachment.toJson(false)).getString("type");
                } catch (Exception ignored) {
                }
                return "300".equals(type) ? "[名片]" : "301".equals(type) ? "[物业通知]" : "[消息]";
            default:
                return "[消息]";
        }
    }
}
