package com.velteza.smartlife.user;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.litesuits.orm.LiteOrm;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.litesuits.orm.db.DataBaseConfig;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.utils.CacheManager;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import rx.functions.Action1;
import stubserver.StubServer;

/**
 * Base of the job tests: the stub server at the app's own server_url setting, fresh from its seed for every
 * test, and a wait that runs the main looper while answers come in from the network threads; the activities a
 * test starts, destroyed after it; small helpers to tap, type and find the screens' parts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() {
        // a device with its shared storage mounted, as the app's camera, chat and download paths expect
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start(Uri.parse(SmartApplication.application.getString(R.string.server_url)).getPort());
    }

    /** Drops the singletons that hold the previous test's Application (prefs, cache, H5 folder, database, shared request map). */
    @Before
    public void freshSingletons() throws Exception {
        SmartApplication.params.clear();
        reset(UserPrefs.class, "instance", null);
        reset(CacheManager.class, "instance", null);
        reset(H5ResourceManager.class, "htmlDir", SmartApplication.application.getFilesDir().getAbsolutePath() + "/htmls/");
        H5ResourceManager.HTML_ROOT_DIR = "file://" + SmartApplication.application.getFilesDir().getAbsolutePath() + "/htmls/";
        H5ResourceManager.isUpdata = false;
        reset(DatabaseHolder.class, "liteOrm",
                LiteOrm.newCascadeInstance(new DataBaseConfig(SmartApplication.application, "app", true, 1, null)));
    }

    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void stopServer() {
        closeActivities();
        StubServer.stop();
    }

    /** Destroys the started activities, newest first (those already finished and destroyed are skipped). */
    protected void closeActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed
            }
        }
        controllers.clear();
    }

    /** Starts (sets up) an activity with the intent; it is destroyed after the test. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Signs in and opens the home screen with its families loaded. */
    protected HomeActivity home(String mobile) throws Exception {
        signIn(mobile, "123456");
        final HomeActivity ha = start(HomeActivity.class, new Intent());
        waitFor(() -> !ha.familyList.isEmpty());
        return ha;
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until a view under root matches (laying out lists as the looper runs). */
    protected static View find(final View root, final Predicate<View> p) throws Exception {
        final View[] hit = new View[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return (hit[0] = search(root, p)) != null;
        });
        return hit[0];
    }

    protected static View search(View v, Predicate<View> p) {
        if (v.getVisibility() == View.VISIBLE && p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = search(((ViewGroup) v).getChildAt(i), p);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** A call-signalling callback that ignores the answer (the tests watch the screens instead). */
    protected static <T> AVChatCallback<T> done() {
        return new AVChatCallback<T>() {
            @Override
            public void onSuccess(T t) {
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable e) {
            }
        };
    }

    /** Signs in through the server's login as the login screen does on success (prefs, isLogin). */
    protected static JSONObject signIn(String mobile, String password) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/familyMemberRest/login");
        par.put("mobile", mobile);
        par.put("password", password);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                answer[0] = response;
            }
        });
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].toJSONString(), answer[0].getBooleanValue("result"));
        CommonUtils.saveJsontoSp(answer[0].getJSONObject("content"));
        UserPrefs.getInstance().put("family", "false");
        UserPrefs.getInstance().put("isLogin", "isLogin");
        return answer[0].getJSONObject("content");
    }

    /** Like waitFor, also moving the looper clock on, for the screens' delayed steps. */
    protected static void waitWithClock(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** A backend call made by the test itself (as the app makes it); the answer. */
    protected static JSONObject post(String method, String... kv) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("methodName", method);
        for (int i = 0; i < kv.length; i += 2) {
            par.put(kv[i], kv[i + 1]);
        }
        HttpClient.http(par, r -> answer[0] = r);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Lets the screens' double-tap guards pass the next tap: 500 ms of wall clock since CommonUtils.isFastClick's
     * last click, 600 ms of looper clock on the home screen.
     */
    protected static void pastDoubleTapGuards() throws Exception {
        Field last = CommonUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        Thread.sleep(Math.max(0, last.getLong(null) + 520 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Taps a view as a user would, past the double-tap guards, then lets the main looper run. */
    protected static void tap(View v) throws Exception {
        pastDoubleTapGuards();
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last fragment of the class that the activity holds, or null. */
    protected static <F> F fragment(FragmentActivity a, Class<F> cls) {
        F found = null;
        for (Object f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                found = cls.cast(f);
            }
        }
        return found;
    }

    /** The first visible fragment of the class, or null. */
    protected static Fragment visible(Activity a, Class<?> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /** Clicks the view with the id in a visible fragment (else in the activity), with no wait for the guards. */
    protected static void click(Activity a, int id) {
        View v = null;
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null && f.getView().findViewById(id) != null) {
                v = f.getView().findViewById(id);
            }
        }
        if (v == null) {
            v = a.findViewById(id);
        }
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity a, int id, String text) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null && f.getView().findViewById(id) != null) {
                ((TextView) f.getView().findViewById(id)).setText(text);
                return;
            }
        }
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(SmartApplication.application, LoginMainActivity.class);
    }

    /** Waits until the activity starts the given activity and returns that intent. */
    protected static Intent started(Activity a, Class<?> cls) throws Exception {
        final Intent[] next = new Intent[1];
        waitWithClock(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }
}
