/*
 * Stores map preferences in a private SharedPreferences file and builds a settings panel that
 * edits them. The readers return stored values with defaults: scheme "auto", toggles true. The
 * panel reads the "lang" key from the "mycar_pro" file to pick Arabic or English text and the
 * layout direction, and takes colours from the Ui class by reflection, with built-in fallbacks.
 * Each tap is written straight back to the preferences and then runs the caller's onChange, so the
 * caller can redraw the map.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class MapSettingsSupport {
    public static final String PREF_NAME = "mycar_map_settings";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Callers get "day" or "night" instead of "auto" only when the "mycar_pro" file holds an
     * app_appearance key; an explicit saved scheme such as "satellite" is always returned as
     * stored.
     */
    public static String getMapScheme(Context context) {
        String saved = prefs(context).getString("map_scheme", "auto");
        SharedPreferences ui = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        // While the map scheme is "auto", follow the global day/night appearance once one has been set.
        if (ui.contains("app_appearance") && "auto".equals(saved)) {
            return AppAppearance.day(context) ? "day" : "night";
        }
        return saved;
    }

    public static boolean isAutoZoomEnabled(Context context) {
        return prefs(context).getBoolean("auto_zoom", true);
    }

    public static boolean isRotateEnabled(Context context) {
        return prefs(context).getBoolean("rotate_follow", true);
    }

    public static boolean isTiltEnabled(Context context) {
        return prefs(context).getBoolean("tilt_follow", true);
    }

    /**
     * Only an exact "en" selects English; a missing key or any other value gives the Arabic text.
     */
    private static String tr(Context ctx, String arabic, String english) {
        SharedPreferences p = ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        return "en".equals(p.getString("lang", "ar")) ? english : arabic;
    }

    /**
     * Reads a static int field of Ui by name. Any failure falls back to the given colour, so the
     * panel still renders: a missing class or field, or a non-int field.
     */
    private static int color(String name, int fallback) {
        try {
            Class<?> ui = Class.forName("com.brarifen.pro.Ui");
            Field field = ui.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The border width is at least one pixel: at density 0.75, (int) 0.75 is 0, and Math.max
     * raises it to 1. A selected card gets the blue border instead of the normal card border.
     */
    private static GradientDrawable surface(float density, boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(12f * density);
        background.setColor(color("CARD_TOP", 0xff142430));
        background.setStroke(Math.max(1, (int) density),
                color(selected ? "BLUE" : "CARD_BORDER", selected ? 0xff438bff : 0xff294757));
        return background;
    }

    /**
     * context must be an Activity, because it is cast for MapAppSupport.addSettings. onChange may
     * be null.
     */
    public static View buildMapSettingsPanel(Context context, Runnable onChange) {
        final float density = context.getResources().getDisplayMetrics().density;
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutDirection("en".equals(context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getString("lang", "ar")) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        page.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (12 * density));
        // Runs before the heading is added, so anything it places on the page appears above this
        // panel's own rows.
        MapAppSupport.addSettings((Activity) context, page);

        TextView heading = new TextView(context);
        heading.setText(tr(context, "الخريطة والتتبع", "Map and following"));
        heading.setTextSize(18);
        heading.setTextColor(color("TEXT", 0xffe8f3ff));
        page.addView(heading);

        LinearLayout schemes = new LinearLayout(context);
        schemes.setOrientation(LinearLayout.VERTICAL);
        // values and labels are parallel arrays: index i links a stored scheme string to its
        // button text.
        final String[] values = new String[] {"auto", "day", "night", "satellite"};
        final String[] labels = new String[] {
                tr(context, "تلقائي", "Automatic"),
                tr(context, "نهاري", "Day"),
                tr(context, "ليلي", "Night"),
                tr(context, "قمر صناعي", "Satellite")
        };
        // Shared with every click listener, so any button can repaint all four.
        final Button[] buttons = new Button[values.length];
        for (int i = 0; i < values.length; i++) {
            final int index = i;
            Button b = new Button(context);
            buttons[index] = b;
            b.setAllCaps(false);
            b.setText(labels[index]);
            b.setTextSize(14);
            b.setTextColor(color("TEXT", 0xffe8f3ff));
            // Compares against the resolved scheme. With app_appearance set and "auto" saved, the
            // Day or Night button is outlined here, not Automatic.
            b.setBackground(surface(density, values[index].equals(getMapScheme(context))));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, (int) (44 * density));
            p.topMargin = (int) (6 * density);
            schemes.addView(b, p);
            ActionInk.bind(b);
            b.setOnClickListener(v -> {
                // apply() updates the in-memory preferences at once, so getMapScheme sees the new
                // value before the disk write finishes.
                prefs(context).edit().putString("map_scheme", values[index]).apply();
                for (int j = 0; j < values.length; j++) {
                    // Compares against the clicked value, so exactly one button ends up outlined.
                    buttons[j].setBackground(surface(density, values[j].equals(values[index])));
                }
                if (onChange != null) onChange.run();
            });
        }
        page.addView(schemes);
        addToggle(context, page, density,
                tr(context, "تكبير تلقائي حسب السرعة", "Zoom automatically with speed"),
                "auto_zoom", onChange);
        return page;
    }

    /**
     * Adds a card row that holds a label and a switch bound to a boolean preference key. The key's
     * default is true, matching the readers above.
     */
    private static void addToggle(Context context, LinearLayout page, final float density,
                                  String label, final String key, final Runnable onChange) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
        row.setBackground(surface(density, false));
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextSize(14);
        text.setTextColor(color("TEXT", 0xffe8f3ff));
        // Zero width with weight 1 lets the label take the leftover space and pushes the switch to
        // the row's end.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        Switch toggle = new LabelInkSwitch(context);
        toggle.setContentDescription(label);
        // The state is set before the listener is attached, so the initial value is neither
        // written back nor reported through onChange.
        toggle.setChecked(prefs(context).getBoolean(key, true));
        row.addView(toggle);
        toggle.setOnCheckedChangeListener((b, checked) -> {
            prefs(context).edit().putBoolean(key, checked).apply();
            if (onChange != null) onChange.run();
        });
        ActionInk.bind(row);
        // Tapping anywhere on the row flips the switch. This fires the same listener, so saving
        // and onChange follow one path.
        row.setOnClickListener(v -> toggle.setChecked(!toggle.isChecked()));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = (int) (8 * density);
        page.addView(row, p);
    }
}
