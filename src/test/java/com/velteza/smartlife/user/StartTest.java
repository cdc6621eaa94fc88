/*
 * Starts the app the way the platform does and records what appears. One test resolves the
 * launcher intent to an activity class and builds it; the other logs in and builds the home screen
 * from the intent the login started. Both pass the screen to save, which lays out and draws the
 * decor view at a fixed 720x1280 into a PNG. They then pass it to printTexts, which prints every
 * visible non-empty text depth first.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The program's start, as Android does it: the stub server, the Application, then the activity that answers the
 * launcher intent.
 * Writes what the first screen shows to target/start.png and its visible texts to the console, then the home
 * screen after a login to target/home.png (the README's start command runs this class alone).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherStartsTheFirstScreen() throws Exception {
        // The Application Robolectric created must be the one the app stored in its static field,
        // which shows startup ran through SmartApplication.
        assertSame(RuntimeEnvironment.getApplication(), SmartApplication.application);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(SmartApplication.application.getPackageName());
        // Resolution goes through the manifest's launcher filter, so the test follows whichever
        // activity is declared there instead of naming one.
        ResolveInfo launcher = SmartApplication.application.getPackageManager().resolveActivity(main, 0);
        assertNotNull(launcher);
        Class<?> cls = Class.forName(launcher.activityInfo.name);
        // The launcher intent itself is passed in so the activity receives what it would on a real
        // launch.
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), main).setup().get();
        save(activity, "target/start.png");
        System.out.println("START: " + cls.getSimpleName() + " shows:");
        printTexts(activity.getWindow().getDecorView());
    }

    /** Signs in through the welcome screen's own login; the home screen goes to target/home.png. */
    @Test
    public void loginShowsTheHomeScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(SmartApplication.application, LoginMainActivity.class);
        Activity login = Robolectric.buildActivity(LoginMainActivity.class, main).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // Idling runs the pending fragment change so the login fields exist before text is set
        // into them.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) login.findViewById(R.id.input)).setText("13800000001");
        ((TextView) login.findViewById(R.id.input_password)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        // A one-element array lets the lambda keep the started intent for use after the wait.
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll advances the main looper by 100 ms so delayed callbacks from the login can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (next[0] = shadowOf(login).getNextStartedActivity()) != null;
        });
        // Home is built from the captured intent so any extras the login put on it reach it.
        Activity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        // Waiting for familySize to be filled means home's own data has arrived before the
        // screenshot is taken.
        waitFor(() -> !UserPrefs.getInstance().get("familySize").isEmpty());
        save(home, "target/home.png");
        System.out.println("HOME: " + home.getClass().getSimpleName() + " shows:");
        printTexts(home.getWindow().getDecorView());
    }

    private static void save(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap size and the EXACTLY measure specs match, so the whole window is measured,
        // laid out and drawn at 720x1280.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Real pixels are drawn only because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible skips its whole subtree, so children of a gone container are
        // not printed even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; EditText is a TextView, so typed input is printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
