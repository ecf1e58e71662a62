package com.brarifen.pro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: views found, tapped and read as a user meets them, and the main looper run. */
final class Views {
    private Views() { }

    /** The app's settings in English, past first-run setup when setupDone. */
    static SharedPreferences english(boolean setupDone) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit().putString("lang", "en");
        if (setupDone) edit.putBoolean("setup_done", true);
        edit.commit();
        return prefs;
    }

    /** The first view, depth first from view itself, that passes the test. */
    static View first(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T first(View view, Class<T> type) { return type.cast(first(view, type::isInstance)); }

    /** The view whose content description, or tag, is key. */
    static View find(View view, String key) {
        return first(view, v -> key.contentEquals(String.valueOf(v.getContentDescription())) || key.equals(v.getTag()));
    }

    /** The text view that shows just this text. */
    static TextView labelled(View view, String text) {
        return (TextView) first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static String text(View view) { return ((TextView) view).getText().toString(); }

    /** Every text the view shows, one per line. */
    static String shown(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(shown(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper through ms of its time. */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void await(Callable<Boolean> done) throws Exception { await(done, 0); }

    /** Runs the main looper, ms of its time a round, until done holds (work on other threads posts back to it). */
    static void await(Callable<Boolean> done, long ms) throws Exception {
        for (int i = 0; i < 750 && !done.call(); i++) {
            Thread.sleep(20);
            idle(ms);
        }
        assertTrue(done.call());
    }

    /** The window of the dialog that opened last, once the main looper has run. */
    static View dialog() {
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The view with this key in the dialog, once the main looper has run. */
    static View in(Dialog dialog, String key) {
        idle();
        View found = find(dialog.getWindow().getDecorView(), key);
        assertNotNull(key, found);
        return found;
    }

    /** Taps the view with this key under root, then runs the main looper through ms; returns the view. */
    static View tap(View root, String key, long ms) {
        View view = find(root, key);
        assertNotNull(key, view);
        view.performClick();
        idle(ms);
        return view;
    }

    static View tap(Activity activity, String key, long ms) { return tap(activity.getWindow().getDecorView(), key, ms); }

    /** Taps in the dialog that opened last, as tap does; returns that dialog. */
    static Dialog tap(String key, long ms) {
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        tap(latest.getWindow().getDecorView(), key, ms);
        return latest;
    }

    /** Taps the dashboard's touch target with this id, as drawn in the last frame. */
    static void tap(MainActivity dashboard, int id) throws Exception {
        screen(dashboard);
        Field hits = DashView.class.getDeclaredField("hits");
        hits.setAccessible(true);
        RectF target = null;
        for (Object hit : (List<?>) hits.get(dashboard.dash))
            if (AudioCenter.number(hit, "id") == id) target = (RectF) AudioCenter.get(hit, "r");
        long t = SystemClock.uptimeMillis();
        dashboard.dash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, target.centerX(), target.centerY(), 0));
        dashboard.dash.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, target.centerX(), target.centerY(), 0));
        idle();
    }

    /** The dashboard's window as drawn at the head unit's 1280x720. */
    static Bitmap screen(MainActivity dashboard) {
        View root = dashboard.getWindow().getDecorView();
        dashboard.dash.invalidate();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    /** An installed app whose activity pkg.Main answers action in category (a dial action takes tel: numbers). */
    static ComponentName launcher(String pkg, String label, String action, String category) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = info.applicationInfo.nonLocalizedLabel = label;
        info.exported = true;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Intent.ACTION_DIAL.equals(action)) filter.addDataScheme("tel");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Clears a static that outlives a test's application (a shared player, a watch installed once). */
    static void forget(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
