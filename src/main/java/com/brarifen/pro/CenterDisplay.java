/*
 * Decides whether the center area shows the map for the current style and whether its switch
 * button appears, both forced off while FocusMode is active. The choice is stored per style as
 * center_map_<style> in the mycar_pro preferences; handle flips it on key code HIT, and migrate
 * moves an old "map" ready family into that per-style flag.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

final class CenterDisplay {
    private static final int HIT = 60;

    static boolean button(Context context) {
        if (FocusMode.active(context)) return false;
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("center_switch_visible", true);
    }

    /**
     * Writes the opposite of map(), which is false during focus mode, so a press then stores true;
     * it notifies HereBridge, redraws the view and returns true to consume the key.
     */
    static boolean handle(View view, int keyCode) {
        if (keyCode != HIT || !(view.getContext() instanceof Activity)) return false;
        Activity activity = (Activity) view.getContext();
        SharedPreferences prefs = prefs(activity);
        String theme = prefs.getString("style", "classic");
        prefs.edit().putBoolean("center_map_" + theme, !map(activity)).apply();
        HereBridge.onStyleChanged(activity);
        view.invalidate();
        return true;
    }

    static boolean map(Context context) {
        if (FocusMode.active(context)) return false;
        SharedPreferences prefs = prefs(context);
        String theme = prefs.getString("style", "classic");
        // Without a stored value, classic shows the map, ready shows it only when its family is
        // "map", and every other style shows no map.
        boolean fallback = "classic".equals(theme)
                || ("ready".equals(theme)
                && "map".equals(prefs.getString("ready_family", "driving")));
        return prefs.getBoolean("center_map_" + theme, fallback);
    }

    static void migrate(Context context) {
        SharedPreferences prefs = prefs(context);
        // Runs only while the ready family is "map": it resets the family to "driving" and sets
        // center_map_ready true unless one is already stored, so map() keeps answering true for
        // ready; a second run does nothing.
        if (!"map".equals(prefs.getString("ready_family", "driving"))) return;
        SharedPreferences.Editor editor = prefs.edit().putString("ready_family", "driving");
        if (!prefs.contains("center_map_ready")) editor.putBoolean("center_map_ready", true);
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE);
    }
}
