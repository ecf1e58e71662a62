/*
 * Switches between the custom layout and other styles, using the "custom_layout" flag in
 * "mycar_pro" as the switch. enter first lets CustomModePreferences swap dashboard keys, then
 * copies the custom_layout_saved snapshot over the live keys and sets the flag. mode saves the
 * custom values while the flag is still true, lets CustomModePreferences restore the standard
 * look, and only then clears the flag and sets the target style.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Saves and restores the custom layout's appearance values between the live
 * preferences and the saved custom layout.
 */
final class Customization {
    /** Appearance keys copied for the custom layout. */
    static final String[] KEYS = {
            "ready_wallpaper", "ready_side_card", "show_weather", "ready_show_trip",
            "ready_show_player", "ready_show_prayer", "ready_show_clock",
            "ready_show_dock", "text_size", "card_frames", "wp_dim",
            "button_size", "ready_clock_style", "custom_accent",
            "custom_color_index"
    };

    static boolean active(Context c) {
        return c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getBoolean("custom_layout", false);
    }

    /**
     * Copies only KEYS, and removes a target key when the source lacks it or holds another type.
     */
    static void copy(SharedPreferences from, SharedPreferences to) {
        Map<String, ?> values = from.getAll();
        SharedPreferences.Editor editor = to.edit();
        for (String key : KEYS) {
            Object value = values.get(key);
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.remove(key);
        }
        editor.apply();
    }

    /**
     * This does nothing outside the custom layout, so the standard values are never saved as
     * custom.
     */
    static void store(Context c) {
        if (active(c)) copy(c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE),
                c.getSharedPreferences("custom_layout_saved", Context.MODE_PRIVATE));
    }

    static void enter(Context c) {
        // This runs before the flag is set, because CustomModePreferences.enter returns early once
        // the layout is active. Keys in both lists, such as text_size, end up with the
        // custom_layout_saved value because that copy runs later.
        CustomModePreferences.enter(c);
        SharedPreferences live = c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        SharedPreferences saved = c.getSharedPreferences("custom_layout_saved",
                Context.MODE_PRIVATE);
        if (active(c)) return;
        // Restore the last saved custom layout, if any.
        if (saved.getAll().size() > 0) copy(saved, live);
        live.edit().putBoolean("custom_layout", true)
                .putString("style", "ready").apply();
    }

    static void mode(Context c, String target) {
        store(c);
        // The flag is cleared only after this call, because leave does nothing when the layout is
        // inactive.
        CustomModePreferences.leave(c);
        c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit()
                .putBoolean("custom_layout", false).putString("style", target).apply();
    }
}
