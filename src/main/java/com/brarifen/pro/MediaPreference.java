/*
 * Stores the player on/off switch in the app's private preferences, defaulting to on. It combines
 * that switch with ModeDisplay.player and device availability to decide whether the player shows.
 * Turning the switch off from the settings row also stops playback.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

/**
 * User switch for showing the MyCar player.
 */
final class MediaPreference {
    private static final String KEY = "mycar_player_enabled";

    static boolean enabled(Context context) {
        return prefs(context).getBoolean(KEY, true);
    }

    static boolean enabled(View root) {
        // A null root counts as disabled.
        return root != null && ModeDisplay.player(root.getContext())
                && enabled(root.getContext());
    }

    static boolean show(Context context, boolean deviceAvailable) {
        return ModeDisplay.player(context) && deviceAvailable && enabled(context);
    }

    static boolean show(View root, boolean deviceAvailable) {
        return deviceAvailable && enabled(root);
    }

    static void settings(Activity a, LinearLayout body) {
        UnifiedSettings.toggle(a, body, KEY,
                CarUi.tr(a, "إظهار مشغّل MyCar", "Show MyCar player"),
                "music", prefs(a), KEY, true, () -> {
                    // Runs after the toggle changes; only a switch to off stops playback.
                    if (!enabled(a)) stop(a);
                });
    }

    private static void stop(Context a) {
        // Turning the player off also stops playback.
        AudioSourcePolicy.cancelReturn();
        UsbAudioSwitch.cancelAutomaticSwitch();
        AudioCenter.pendingLocal = false;
        AudioCenter.command(AudioCenter.radio(a), "stop");
        MediaControls.update(0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }
}
