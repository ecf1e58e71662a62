/*
 * The media player as the theme layouts show it. Ready and focus layouts hand their audio
 * rectangle to draw, which paints the chosen player design there, and the dashboard passes touches
 * to touch, so a drag on the design's seek rail seeks. style reports the player's surface look.
 * settings adds the audio-page switch for showing the player in the active ready or focus theme;
 * classic and sport screens follow the general player switch alone.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

final class ThemePlayer {
    private ThemePlayer() {
    }

    static void draw(View view, Canvas canvas, RectF area) {
        if (area == null || area.isEmpty()) return;
        PlayerDesigns.draw(view, canvas, area);
    }

    static boolean touch(View view, MotionEvent event) {
        return PlayerDesigns.touch(view, event);
    }

    /**
     * "glass", "clear" or "compact".
     */
    static String style(Context context) {
        return PlayerDesigns.mode(context);
    }

    static void settings(Activity activity, LinearLayout parent) {
        String key = FocusMode.active(activity) ? "focus_show_player"
                : ReadyThemes.active(activity) ? "ready_show_player" : null;
        if (key == null) return;
        UnifiedSettings.toggle(activity, parent, key, CarUi.tr(activity, "المشغّل في الثيم",
                "Player in the theme"), "music", UnifiedSettings.prefs(activity), key, true,
                () -> SettingsLayout.requestPreview(activity));
    }
}
