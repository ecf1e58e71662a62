/*
 * The launcher's settings store: one SharedPreferences file, "mycar_pro", read and written by key
 * with a default for each read. Writes use apply(), so they reach memory at once and the disk
 * later. MapSupport reaches i and put by reflection, so their names and parameter lists stay.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

/** Typed access to the mycar_pro preferences */
final class Prefs {
    /**
     * Only static members; the class is never instantiated.
     */
    private Prefs() {}

    /**
     * The preference file every screen shares; many classes also open it by the same name directly.
     */
    static SharedPreferences sp(Context c) { return c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE); }

    static String s(Context c, String key, String def) { return sp(c).getString(key, def); }

    static int i(Context c, String key, int def) { return sp(c).getInt(key, def); }

    static boolean b(Context c, String key, boolean def) { return sp(c).getBoolean(key, def); }

    static float f(Context c, String key, float def) { return sp(c).getFloat(key, def); }

    static void put(Context c, String key, String value) { sp(c).edit().putString(key, value).apply(); }

    static void put(Context c, String key, int value) { sp(c).edit().putInt(key, value).apply(); }

    static void put(Context c, String key, boolean value) { sp(c).edit().putBoolean(key, value).apply(); }
}
