/*
 * Colours of the app drawer's own controls: ink for its text and surface for the buttons of its
 * search bar. Both follow the settings palette, by day and by night.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

final class AppsAppearance {
    private AppsAppearance() {}

    /**
     * The palette's text colour, which day mode darkens; the fallback matches the mode when the
     * palette has no entry.
     */
    static int ink(Context context) {
        return CarUi.color("TEXT", ThemeProfiles.day(context) ? 0xff102c35 : 0xffedf5f5);
    }

    /**
     * A new drawable each call, so a caller may tint it, as AppsOrder does while editing.
     */
    static GradientDrawable surface(Context context) {
        return SettingsStyle.surface(context, false);
    }
}
