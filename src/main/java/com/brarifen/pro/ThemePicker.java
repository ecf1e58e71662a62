/*
 * Adds a theme gallery action row to a settings column; tapping it opens ThemeGallery and passes
 * on the caller's preview callback.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.widget.LinearLayout;

final class ThemePicker {
    static LinearLayout inline(Activity ui, Runnable preview) {
        LinearLayout body = CarUi.column(ui);
        body.setContentDescription("settings_theme_gallery");
        // The row's action calls show, so inline and direct callers open the gallery the same way.
        UnifiedSettings.action(ui, body, "theme_gallery_open",
            CarUi.tr(ui, "معرض الثيمات والخلفيات", "Themes & backgrounds"), "frames",
            CarUi.tr(ui, "فتح", "Open"), () -> show(ui, preview));
        return body;
    }

    static void show(Activity ui, Runnable preview) {
        ThemeGallery.open(ui, false, preview);
    }
}
