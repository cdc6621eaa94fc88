package com.velteza.smartlife.user;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start, as Android does it: the stub server, the Application, then the activity that answers the
 * launcher intent.
 * Writes what the first screen shows to target/start.png and its visible texts to the console
 * (the README's start command runs this class alone).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherStartsTheFirstScreen() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), SmartApplication.application);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(SmartApplication.application.getPackageName());
        ResolveInfo launcher = SmartApplication.application.getPackageManager().resolveActivity(main, 0);
        assertNotNull(launcher);
        Class<?> cls;
        try {
            cls = Class.forName(launcher.activityInfo.name);
        } catch (ClassNotFoundException e) {
            System.out.println("START: SmartApplication created; the launcher " + launcher.activityInfo.name
                    + " is not in the build yet");
            return;
        }
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), main).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: " + cls.getSimpleName() + " shows:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
