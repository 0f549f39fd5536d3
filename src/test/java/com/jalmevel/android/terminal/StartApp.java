/*
 * Besides the start tool, holds settle, the time-based looper pump that AppStartTest and
 * TestServer reuse. The drawn decor view is saved as a PNG, then walked depth-first to print its
 * visible texts.
 */
package com.jalmevel.android.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host does (not a test, asserts nothing): Robolectric creates the manifest's
 * Application and the launcher activity from the launcher intent, the main looper runs until the first
 * screen settles, then the window is saved as target/start.png and the texts it shows are printed.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // The class is loaded from the launch intent's component name, so whichever activity the
        // manifest marks as launcher is the one started.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        controller.setup();
        // The wait comes from the start.settleMillis system property and is 5000 ms when that is
        // unset; for example -Dstart.settleMillis=2000 shortens it to two seconds.
        settle(Long.getLong("start.settleMillis", 5000));
        View root = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifier fixes and where one
        // dp is one pixel at mdpi; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist under the
        // working directory.
        File png = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + controller.get().getClass().getSimpleName() + " saved to " + png);
        printTexts(root);
    }

    /** Lets the main looper run, with the app's background work, until the time is up. */
    static void settle(long millis) throws InterruptedException {
        // Wall-clock loop: each pass runs every main-looper message due now, then sleeps 50 ms so
        // background threads can post more; the final idle picks up work posted during the last
        // sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Prints the text when it is non-empty, otherwise the hint in brackets; an empty
            // TextView with no hint prints nothing.
            if (text.length() > 0 || hint != null) {
                System.out.println("  " + (text.length() > 0 ? text : "[" + hint + "]"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
