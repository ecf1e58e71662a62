/*
 * Keeps two snapshots of the dashboard appearance keys in their own preference files: a rollback
 * copy of the standard look and the last custom look. enter saves the live values as the rollback
 * copy and then loads the custom snapshot. leave saves the live values as the custom snapshot,
 * marks it saved and restores the rollback copy. Both check Customization.active, so they must run
 * before the custom_layout flag changes.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Swaps the dashboard appearance keys between the live settings and separate
 * Standard and Custom snapshots when Customize mode is entered or left.
 */
final class CustomModePreferences {
    private static final String CUSTOM = "custom_dashboard_appearance";
    private static final String STANDARD = "standard_dashboard_appearance";

    private static final String[] KEYS = {
            "header_size", "header_show_wifi", "header_show_bluetooth",
            "header_show_location", "header_show_brand", "button_size",
            "text_size", "wp_dim", "card_frames",
            "dashboard_card_opacity", "dashboard_card_finish",
            "dashboard_card_outline", "dashboard_card_outline_width",
            "center_switch_visible"
    };

    /**
     * Only KEYS are copied. A key that is missing or holds an unsupported type, such as a float,
     * is removed from the target so the snapshot mirrors the source exactly.
     */
    private static void copy(SharedPreferences from, SharedPreferences to,
                             boolean markSaved) {
        Map<String, ?> values = from.getAll();
        SharedPreferences.Editor editor = to.edit();
        for (String key : KEYS) {
            Object value = values.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof String) editor.putString(key, (String) value);
            else editor.remove(key);
        }
        // The "saved" flag tells enter that a real custom snapshot exists, so a first entry keeps
        // the current look instead of blanking the keys.
        if (markSaved) editor.putBoolean("saved", true);
        editor.apply();
    }

    static void enter(Context context) {
        if (Customization.active(context)) return;
        SharedPreferences standard = UnifiedSettings.prefs(context);
        SharedPreferences rollback = context.getSharedPreferences(STANDARD, Context.MODE_PRIVATE);
        SharedPreferences custom = context.getSharedPreferences(CUSTOM, Context.MODE_PRIVATE);
        // Keep the current standard appearance as the rollback copy, then
        // restore the last saved custom appearance, if there is one.
        copy(standard, rollback, false);
        if (custom.getBoolean("saved", false)) {
            copy(custom, standard, false);
        }
    }

    static void leave(Context context) {
        if (!Customization.active(context)) return;
        SharedPreferences standard = UnifiedSettings.prefs(context);
        SharedPreferences rollback = context.getSharedPreferences(STANDARD, Context.MODE_PRIVATE);
        SharedPreferences custom = context.getSharedPreferences(CUSTOM, Context.MODE_PRIVATE);
        // The custom look is saved before the rollback overwrites the live keys; the reverse order
        // would save the standard look as custom.
        copy(standard, custom, true);
        copy(rollback, standard, false);
    }
}
