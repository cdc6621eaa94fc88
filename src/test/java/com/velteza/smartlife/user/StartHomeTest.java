package com.velteza.smartlife.user;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.velteza.smartlife.user.utils.CacheManager;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.H5ResourceManager;
import com.velteza.smartlife.user.utils.UserPrefs;

import org.junit.Before;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared by the start and home job tests: drops the singletons that hold the previous test's Application
 * (prefs, cache, H5 folder, database), and small helpers to click and type in the visible fragments.
 */
abstract class StartHomeTest extends AppTest {

    @Before
    public void freshSingletons() throws Exception {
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

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(SmartApplication.application, LoginMainActivity.class);
    }

    static Fragment visible(Activity a, Class<?> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    static void click(Activity a, int id) {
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

    static void type(Activity a, int id, String text) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null && f.getView().findViewById(id) != null) {
                ((TextView) f.getView().findViewById(id)).setText(text);
                return;
            }
        }
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Lets the screens' double-tap guards (wall clock and uptime) pass the next tap. */
    static void pastDoubleTapGuards() throws Exception {
        Thread.sleep(550);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Like waitFor, also moving the clock on, for delayed posts. */
    static void waitWithClock(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Waits until the activity starts the given activity and returns that intent. */
    static Intent started(Activity a, Class<?> cls) throws Exception {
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
