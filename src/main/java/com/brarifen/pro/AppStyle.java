/*
 * Switches the launcher's controls between a classic look and a rounded "iphone" look using one
 * stored preference, and supplies the backgrounds, tints, corner radii and dock fill for that
 * look. The preference is read once into a volatile flag on first use and kept current by a change
 * listener, so enabled and every styling helper answer from memory. Most helpers check enabled
 * first and leave views untouched otherwise. addSelector builds the settings card that writes the
 * preference, and the listener then updates the flag.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class AppStyle {
    private static final String KEY = "app_control_style";
    private static final String CLASSIC = "classic";
    private static final String IPHONE = "iphone";
    /**
     * Set last inside initialize, so a non-null value means the listener is registered and iphone
     * is already loaded.
     */
    private static volatile SharedPreferences preferences;
    private static volatile boolean iphone;
    /**
     * Held in a static final field because SharedPreferences keeps only weak references to
     * listeners. A null key, which is delivered when the preferences are cleared, also triggers a
     * re-read.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (source, key) -> {
                if (key == null || KEY.equals(key)) {
                    iphone = IPHONE.equals(source.getString(KEY, CLASSIC));
                }
            };

    private AppStyle() {
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity or the chain ends, so a wrapped
     * context is judged by its activity. PlateActivity always gets false, even when the iphone
     * style is chosen. The loop stops on a null or self-referencing base so it cannot spin
     * forever.
     */
    static boolean enabled(Context context) {
        initialize(context);
        if (!iphone) {
            return false;
        }
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context outer = ((ContextWrapper) current).getBaseContext();
            if (outer == null || outer == current) break;
            current = outer;
        }
        return !(current instanceof PlateActivity);
    }

    /**
     * Index 0 is classic and index 1 is iphone, and a check mark is appended to the current one.
     * The callback writes only when the tapped index differs from the current one. It does not
     * restyle the page itself; the listener only refreshes the flag.
     */
    static void addSelector(Activity activity, LinearLayout host) {
        initialize(activity);
        boolean selected = enabled(activity);
        LinearLayout card = CarUi.column(activity);
        card.setContentDescription(KEY);
        card.setBackground(SettingsStyle.surface(activity, false));
        int pad = CarUi.dp(activity, 12f);
        card.setPadding(pad, CarUi.dp(activity, 6f), pad, CarUi.dp(activity, 7f));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = CarUi.dp(activity, 10f);
        host.addView(card, params);
        TextView label = UnifiedSettings.text(activity,
                CarUi.tr(activity, "شكل التطبيق", "App style"), 18, true);
        label.setPadding(0, 0, 0, CarUi.dp(activity, 6f));
        card.addView(label);
        String classicLabel = CarUi.tr(activity, "كلاسيك", "Classic");
        String iphoneLabel = CarUi.tr(activity, "آيفون", "iPhone");
        LinearLayout choices = ServiceSettingsUi.choices(activity, KEY,
                new String[]{
                        classicLabel + (selected ? "" : "  ✓"),
                        iphoneLabel + (selected ? "  ✓" : "")},
                selected ? 1 : 0, index -> {
                    if (index != (selected ? 1 : 0)) {
                        InlineSettings.set(activity, KEY, index == 1 ? IPHONE : CLASSIC);
                    }
                });
        // With classic selected, the container background is removed and the iphone choice gets
        // the icon background instead.
        if (!selected) {
            choices.setBackground(null);
            choices.getChildAt(1).setBackground(SettingsStyle.icon(activity));
        }
        card.addView(choices);
    }

    /**
     * Restyles only the row's last child. StateListDrawable uses the first matching entry, so
     * pressed wins over focused, and the empty state set must come last as the fallback.
     */
    static void inlineAction(LinearLayout row) {
        View action = row.getChildAt(row.getChildCount() - 1);
        Context context = action.getContext();
        StateListDrawable pill = new StateListDrawable();
        pill.addState(new int[]{android.R.attr.state_pressed},
                segment(context, true, false));
        pill.addState(new int[]{android.R.attr.state_focused},
                segment(context, true, true));
        pill.addState(new int[0], segment(context, false, false));
        action.setBackground(pill);
        if (action instanceof LinearLayout) {
            ((LinearLayout) action).getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Choices 0 and 1 fall through to a colour that depends on the style and the day theme. Any
     * other choice uses that profile's own accent.
     */
    static int accent(Context context) {
        int choice = AppearanceProfile.accentChoice(context);
        if (choice != 0 && choice != 1) {
            return AppearanceProfile.accent(context, choice);
        }
        return enabled(context)
                ? (ThemeProfiles.day(context) ? -14390952 : -6233133)
                : UnifiedSettings.accent();
    }

    static GradientDrawable track(Context context) {
        return SettingsStyle.fixedShape(context, 28,
                ThemeProfiles.day(context) ? -2298136 : -15718353, false, 0);
    }

    static GradientDrawable segment(Context context, boolean selected,
            boolean keyboardFocus) {
        boolean day = ThemeProfiles.day(context);
        // An unselected segment gets fill 0, which is fully transparent. The focus flag is passed
        // only when the segment is both selected and keyboard-focused.
        return SettingsStyle.fixedShape(context, 26,
                selected ? (day ? -4200999 : -14333885) : 0,
                selected && keyboardFocus, accent(context));
    }

    static void segmentBar(Activity activity, LinearLayout bar) {
        if (!enabled(activity)) return;
        bar.setBackground(track(activity));
        int pad = CarUi.dp(activity, 3f);
        bar.setPadding(pad, pad, pad, pad);
    }

    static SeekBar slider(Activity activity) {
        SeekBar bar = new SeekBar(activity);
        if (enabled(activity)) tintSlider(bar, accent(activity));
        return bar;
    }

    static void tintSlider(SeekBar bar, int color) {
        boolean day = ThemeProfiles.day(bar.getContext());
        // The first matching row wins: the negative attribute matches a disabled bar, and the
        // empty set covers every other state.
        ColorStateList picked = new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{day ? -5587271 : -10519429, color});
        bar.setProgressTintList(picked);
        bar.setThumbTintList(picked);
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(day ? -4270897 : -13346978));
    }

    static float boxRadius(Context context, float radius) {
        // A positive radius is raised to at least 18, so 8 becomes 18 while 24 stays 24. A radius
        // of 0 stays 0, so square corners remain square.
        return enabled(context) && radius > 0f ? Math.max(18f, radius) : radius;
    }

    static int radius(Context context, int radius) {
        return enabled(context) && radius > 0 ? Math.max(18, radius) : radius;
    }

    static void divider(LinearLayout card) {
        View line = new View(card.getContext());
        line.setBackgroundColor(SettingsStyle.border(card.getContext()));
        int side = CarUi.dp(card.getContext(), 12f);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1,
                        CarUi.dp(card.getContext(), 1f));
        params.setMargins(side, 0, side, 0);
        card.addView(line, params);
    }

    static void drawDock(Canvas canvas, RectF dock, Paint paint,
            Context context) {
        // The caller's paint is left with FILL style and this colour after the call.
        if (!enabled(context)) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeProfiles.day(context)
                ? -1428164117 : -1425003468);
        // Half the height gives a capsule shape; a dock 60 tall gets radius 30.
        float radius = dock.height() / 2f;
        canvas.drawRoundRect(dock, radius, radius, paint);
    }

    /**
     * Double-checked locking: the second null test stops two threads from both registering the
     * listener.
     */
    private static void initialize(Context context) {
        if (preferences != null) return;
        synchronized (AppStyle.class) {
            if (preferences != null) return;
            SharedPreferences current = UnifiedSettings.prefs(context);
            current.registerOnSharedPreferenceChangeListener(listener);
            iphone = IPHONE.equals(current.getString(KEY, CLASSIC));
            preferences = current;
        }
    }
}
