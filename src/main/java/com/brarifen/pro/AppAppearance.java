/*
 * Applies an opt-in day or night look to the app's activities. apply rebuilds the palette,
 * toughens a few accent colours in day mode, stores the day state in lastDay and keeps the
 * activity in a weak set. Its first call also registers one clock receiver, which re-themes every
 * live kept activity only when day state flips. backdrop and textColor read that same state while
 * views draw.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import java.util.WeakHashMap;

/** Opt-in day/night app palettes. */
public final class AppAppearance {
    public static final String KEY = "app_appearance";
    /**
     * Weak keys let finished activities be collected without removal; the value is always true, so
     * the map acts as a set.
     */
    static final WeakHashMap<Activity, Boolean> owners = new WeakHashMap<>();
    static boolean registered;
    static final Paint overlay = new Paint();
    /**
     * Null until apply first runs.
     */
    static Boolean lastDay;

    /**
     * For example, "auto" at hour 6 is day and at hour 18 is night; any mode other than "day" or
     * "auto" is night.
     */
    public static boolean dayAt(String mode, int h) {
        return "day".equals(mode) || ("auto".equals(mode) && h >= 6 && h < 18);
    }

    /**
     * Falls back to "night" when no choice was saved.
     */
    static String choice(Context c) {
        return c.getSharedPreferences("mycar_pro", 0).getString(KEY, "night");
    }

    /**
     * A profile preview wins (0 means night, any positive value day), then the contrast preview,
     * then the schedule.
     */
    static boolean day(Context c) {
        /* While the contrast preview is up, always paint day. */
        int profiled = AppearanceProfile.previewTheme();
        if (profiled >= 0) return profiled != 0;
        if (DayContrast.previewing()) return true;
        return AppearanceSchedule.day(c);
    }

    public static void apply(Context c) {
        // Apps that never saved a choice keep their default colours unless a preview is up.
        if (!c.getSharedPreferences("mycar_pro", 0).contains(KEY)
                && !DayContrast.previewing()
                && AppearanceProfile.previewTheme() < 0) return;
        ThemeProfiles.palette(c);
        if (day(c) && !ReadyThemes.active(c)) try {
            Class<?> u = Class.forName("com.brarifen.pro.Ui");
            for (String n : new String[]{"BLUE", "BLUE_LIGHT", "SEL_BORDER"}) {
                java.lang.reflect.Field f = u.getDeclaredField(n);
                f.setAccessible(true);
                int col = f.getInt(null); float[] hsv = new float[3]; Color.colorToHSV(col, hsv);
                // For example, value 0.9 with saturation 0.4 becomes value 0.55 with saturation
                // 0.65, so accents stay readable on a light backdrop.
                hsv[2] = Math.min(.55f, hsv[2]); hsv[1] = Math.max(.65f, hsv[1]);
                f.setInt(null, Color.HSVToColor(hsv));
            }
        } catch (Exception ignored) {}
        DayContrast.applyAccent(c);
        lastDay = day(c);
        if (c instanceof Activity) owners.put((Activity) c, true);
        if (!registered) {
            IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
            f.addAction(Intent.ACTION_TIME_CHANGED);
            f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            BroadcastReceiver r = new BroadcastReceiver() { public void onReceive(Context x, Intent i) {
                AppearanceSchedule.clockChanged();
                boolean now = day(x);
                // Skips the refresh while day state is unchanged since the last apply or tick.
                if (lastDay != null && lastDay == now) return; lastDay = now;
                ThemeProfiles.palette(x);
                // Iterates a copy, so entries dropped by the weak map or added by apply do not
                // disturb the loop.
                for (Activity a : new java.util.ArrayList<>(owners.keySet())) {
                    if (a != null && !a.isDestroyed() && !a.isFinishing()) {
                        try { Class<?> u = Class.forName("com.brarifen.pro.Ui");
                            java.lang.reflect.Method m = u.getDeclaredMethod("applyTheme", Context.class); m.setAccessible(true); m.invoke(null, a); } catch (Exception ignore) {}
                        HereBridge mapBridge = HereBridge.getInstance(a);
                        if (mapBridge != null) mapBridge.applyMapScheme();
                        String n = a.getClass().getSimpleName();
                        if (n.equals("SettingsActivity")) UnifiedSettings.refresh(a);
                        else if (a instanceof OnboardingActivity) ((OnboardingActivity)a).appearanceChanged();
                        a.getWindow().getDecorView().invalidate();
                    }
                }
            }};
            // On API 33 and later the receiver must be registered with an explicit export flag.
            if (Build.VERSION.SDK_INT >= 33) c.getApplicationContext().registerReceiver(r, f, Context.RECEIVER_EXPORTED);
            else c.getApplicationContext().registerReceiver(r, f);
            registered = true;
        }
    }

    public static void backdrop(android.view.View v, Canvas canvas) {
        if (!day(v.getContext())) return;
        overlay.setColor(DaylightBackdrop.earlyColor(v.getContext(), 0xE8EDF6F1));
        canvas.drawRect(0, 0, v.getWidth(), v.getHeight(), overlay);
    }

    /**
     * For example, 0xFFC8C8C8 has every channel at 200, so in day mode it is swapped; 0xFF808080
     * is kept.
     */
    public static int textColor(int normal) {
        /* In day mode, near-white text is swapped for the palette's text colour. */
        if (Boolean.TRUE.equals(lastDay) && Color.red(normal) > 170
                && Color.green(normal) > 170 && Color.blue(normal) > 170) {
            return CarUi.color("TEXT", 0xFF102C35);
        }
        return normal;
    }

    /**
     * box holds the dialog so it can be closed after saving.
     */
    private static void saveChoice(Activity a, String mode, Dialog[] box) {
        a.getSharedPreferences("mycar_pro", 0).edit().putString(KEY, mode).apply();
        box[0].dismiss(); UnifiedSettings.refresh(a);
        HereBridge mapBridge = HereBridge.getInstance(a); if (mapBridge != null) mapBridge.applyMapScheme();
    }

    /**
     * Any saved value other than day or auto gets the night label.
     */
    static String label(Context a) { return CarUi.tr(a, choice(a).equals("day") ? "نهاري" : choice(a).equals("auto") ? "تلقائي" : "ليلي", choice(a).equals("day") ? "Day" : choice(a).equals("auto") ? "Automatic" : "Night"); }

    static void settings(Activity a) {
        AppearanceModePanel.show(a);
    }
}
