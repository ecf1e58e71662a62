/*
 * Runs one chosen activity in a Robolectric JVM as a visual smoke check rather than a test with
 * assertions. Preferences come from system properties, the Online server is started, and the
 * activity is driven to visible before its window is drawn to a PNG. The output is the printed
 * summary line plus any error-level log entries.
 */
package com.brarifen.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: builds the activity named by -Dactivity (default MainActivity) through
 * create, start and resume, lets the main looper run, renders its window into
 * target/start-NAME.png and prints what happened, with the errors the app logged. -Dprefs=key=value,... sets mycar_pro
 * preferences first (true/false as booleans, whole numbers as ints, the rest as strings). The app runs
 * online through the web stand-in (Online).
 * Not part of the default test run: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = app.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit();
        // Each comma-separated pair splits at its first '=', so a=b=c stores key a with value b=c;
        // an empty property yields one empty pair, which is skipped.
        for (String pair : System.getProperty("prefs", "").split(",")) {
            int eq = pair.indexOf('=');
            // eq < 1 drops pairs with no '=' (-1) and pairs with an empty key (0).
            if (eq < 1) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // Only exact lowercase true and false become booleans; -12 matches the integer
            // pattern, but a number beyond int range makes parseInt throw.
            if (value.equals("true") || value.equals("false")) prefs.putBoolean(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) prefs.putInt(key, Integer.parseInt(value));
            else prefs.putString(key, value);
        }
        prefs.commit();
        int port = Online.start();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.brarifen.pro." + name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, new Intent(app, type)).create().start().resume().visible();
        // Idles the main looper for -Dseconds seconds, 3 by default, so posted and delayed work
        // has run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("seconds", 3)));
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        int width = 1280, height = 720;
        // Measuring and laying out at exactly 1280x720 fixes the picture's size, whatever size the
        // window reported.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Only the first recorded intent is reported.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started " + type.getName() + (activity.isFinishing() ? " (finishing)" : "")
                + "; it started " + (next == null || next.getComponent() == null ? "no other activity"
                : next.getComponent().getClassName()) + "; window rendered " + width + "x" + height
                + " into " + out.getPath() + "; online through the web stand-in on 127.0.0.1:" + port);
        // Only entries at ERROR level or above are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type >= android.util.Log.ERROR)
                System.out.println("Logged error " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
    }
}
