/*
 * Helpers for the settings activity. They cover reflective field access by name, its preferences
 * file, localisation and dp passthroughs, and translation of old tab numbers. prepare runs before
 * the activity reads its intent. It migrates the saved last_tab once (recording layout version 2)
 * and rewrites the intent's tab once, flagging it with settings_mapped so later calls leave it
 * alone. sidebar, show and refresh delegate to UnifiedSettings, and dump saves a screenshot only
 * in debuggable builds.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.lang.reflect.Field;

public final class SettingsHub {
    static Object get(Activity activity, String name) throws Exception {
        // getDeclaredField sees only fields declared on the exact runtime class, not inherited
        // ones, and throws if the name is absent.
        Field field = activity.getClass().getDeclaredField(name); field.setAccessible(true);
        return field.get(activity);
    }

    static void set(Activity activity, String name, Object value) throws Exception {
        Field field = activity.getClass().getDeclaredField(name); field.setAccessible(true);
        field.set(activity, value);
    }

    static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("mycar_pro", android.content.Context.MODE_PRIVATE);
    }
    static String tr(Activity activity, String ar, String en) { return CarUi.tr(activity, ar, en); }

    static int dp(Activity activity, float value) {
        return CarUi.dp(activity, value);
    }
    static int mapped(int section) {
        // Out-of-range input is clamped before the lookup. For example, 2 maps to 4, 3 maps to 1,
        // 9 clamps to 5 and maps to 3, and -1 clamps to 0.
        int clamped = Math.max(0, Math.min(5, section));
        return new int[] {0,0,4,1,3,3}[clamped];
    }
    public static void prepare(Activity activity, Intent intent) {
        SharedPreferences prefs = prefs(activity);
        if (prefs.getInt("settings_layout_version", 0) < 2) {
            prefs.edit().putInt("last_tab", mapped(prefs.getInt("last_tab", 0)))
                    .putInt("settings_layout_version", 2).apply();
        }
        if (intent == null || intent.getBooleanExtra("settings_mapped", false)) return;
        // If neither extra is present, tab -1 opens settings with no tab selected.
        if (!intent.hasExtra("tab") && !intent.hasExtra("settings_section")) intent.putExtra("tab", -1);
        // Only non-negative tabs are remapped, so -1 passes through unchanged.
        if (intent.hasExtra("tab") && intent.getIntExtra("tab", 0) >= 0) intent.putExtra("tab", mapped(intent.getIntExtra("tab", 0)));
        // settings_section wins over tab; it is clamped to 0..5 but not mapped, so a section of 7
        // becomes tab 5.
        if (intent.hasExtra("settings_section")) intent.putExtra("tab", Math.max(0, Math.min(5, intent.getIntExtra("settings_section", 0))));
        intent.putExtra("settings_mapped", true);
    }


    public static void sidebar(Activity activity) { UnifiedSettings.sidebar(activity); }

    public static void show(Activity activity, int category) { UnifiedSettings.show(activity, category); }


    public static void refresh(Activity activity) { UnifiedSettings.refresh(activity); }


    static void dump(Activity activity) {
        if ((activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        View root = activity.getWindow().getDecorView();
        // The 250ms delay lets layout finish first; if the root still has no width, nothing is
        // written.
        root.postDelayed(() -> {
            try {
                if (root.getWidth() <= 0) return;
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                // Mode 0 is MODE_PRIVATE, so each dump overwrites the previous file in the app's
                // private files directory.
                try (java.io.FileOutputStream out = activity.openFileOutput("settings-render.png", 0)) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
                bitmap.recycle();
            } catch (Exception error) { android.util.Log.e("MyCarSettings", "dump", error); }
        }, 250);
    }
}
