/*
 * Keeps the launcher's ready-theme selection, made of a family and a theme index, in the
 * "mycar_pro" preferences, and works out from it the day or night look, ink colours and a display
 * label. Choosing a theme goes through choose, which waits for the theme's picture pack and then
 * calls apply. apply first snapshots the outgoing profile's visual settings into
 * "mycar_theme_profiles", then writes the new selection with default visuals, replaced by the
 * incoming profile's snapshot where one was saved. palette pushes the
 * resulting colours into Ui's static fields by reflection, and TideRing and other views call day
 * while drawing.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public final class ThemeProfiles {
    /**
     * Index-aligned with AR and EN, so label can look up a family's translated name by its
     * position here.
     */
    static final String[] FAMILIES = {"driving", "map", "calm"};
    static final String[] AR = {"القيادة", "الخريطة", "الهادئ"};
    static final String[] EN = {"Driving", "Map", "Calm"};
    /**
     * Preference keys that apply saves per profile and then clears before writing the new
     * defaults.
     */
    static final String[] VISUAL = {
            "ready_wallpaper", "ready_appearance", "ready_show_trip",
            "ready_show_player", "ready_show_prayer", "ready_side_card",
            "text_size", "card_frames"};
    /**
     * Cache for day's "auto" mode; the -1 start value never equals a real epoch minute, so the
     * first call always computes.
     */
    static long minute = -1L;
    static boolean scheduledDay;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    /**
     * An active focus mode forces "calm"; an unknown stored value falls back to "driving", so the
     * result is always one of FAMILIES.
     */
    static String family(Context context) {
        if (FocusMode.active(context)) return "calm";
        String family = prefs(context).getString("ready_family", "driving");
        return Arrays.asList(FAMILIES).contains(family) ? family : "driving";
    }

    static boolean map(Context context) {
        return ReadyThemes.active(context) && family(context).equals("map");
    }

    /**
     * family always returns a member of FAMILIES, so both indexOf calls are non-negative; the
     * result joins the family and theme names with " · ".
     */
    static String label(Context context) {
        return CarUi.tr(context, AR[Arrays.asList(FAMILIES).indexOf(family(context))],
                EN[Arrays.asList(FAMILIES).indexOf(family(context))]) + " · "
                + CarUi.tr(context, ReadyThemes.AR[ReadyThemes.index(context)],
                ReadyThemes.EN[ReadyThemes.index(context)]);
    }

    // "auto" treats 06:00-17:59 as day; the result is recomputed at most once a minute.
    static boolean day(Context context) {
        // Checked in priority order: an appearance preview overrides everything, then a stored
        // "app_appearance", then "ready_appearance", which defaults to night.
        int preview = AppearanceProfile.previewTheme();
        if (preview >= 0) return preview != 0;
        if (prefs(context).contains("app_appearance")) return AppAppearance.day(context);
        String mode = prefs(context).getString("ready_appearance", "night");
        if (mode.equals("day")) return true;
        if (!mode.equals("auto")) return false;
        // The minute is counted from the epoch, while the hour comes from the local calendar; for
        // example, 17:59 gives hour 17, which is day, and 18:00 gives night.
        long minute = System.currentTimeMillis() / 60_000L;
        if (minute != ThemeProfiles.minute) {
            ThemeProfiles.minute = minute;
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            scheduledDay = hour >= 6 && hour < 18;
        }
        return scheduledDay;
    }

    /**
     * In both modes the chosen base colour goes through AppearanceProfile.menuInk; only the day
     * colour is first passed through DayContrast.gaugeInk. sub follows the same pattern with
     * dimmer base colours.
     */
    static int ink(Context context) {
        return day(context) ? AppearanceProfile.menuInk(context, DayContrast.gaugeInk(0xFF17353E))
                : AppearanceProfile.menuInk(context, 0xFFF1F7F6);
    }

    static int sub(Context context) {
        return day(context) ? AppearanceProfile.menuInk(context, DayContrast.gaugeInk(0xFF39555E))
                : AppearanceProfile.menuInk(context, 0xFFB4C9C9);
    }

    // Makes sure the theme's picture pack is available before applying it.
    static void choose(Context context, String family, int theme) {
        // Non-Activity contexts and out-of-range theme indexes are ignored silently; apply is
        // handed over as the callback, so it runs only when ThemePacks.ensure invokes it.
        if (!(context instanceof Activity) || theme < 0
                || theme >= ReadyThemes.KEYS.length) return;
        ThemePacks.ensure((Activity) context, ReadyThemes.asset(theme),
                () -> apply(context, family, theme));
    }

    /**
     * Unlike choose, this writes the selection at once, without waiting for the picture pack.
     */
    static void apply(Context context, String family, int theme) {
        if (!Arrays.asList(FAMILIES).contains(family) || theme < 0
                || theme >= ReadyThemes.KEYS.length) {
            // Invalid choices change nothing but still refresh the glass theme below.
        } else {
            Customization.store(context);
            CustomModePreferences.leave(context);
            SharedPreferences prefs = prefs(context);
            SharedPreferences store = context.getSharedPreferences(
                    "mycar_theme_profiles", Context.MODE_PRIVATE);
            // The key of the outgoing profile is built before the new family and theme are
            // written; doing it later would save the old settings under the new profile's name.
            String current = family(context) + "_" + ReadyThemes.KEYS[ReadyThemes.index(context)];
            SharedPreferences.Editor copy = store.edit();
            Map<String, ?> all = prefs.getAll();
            for (String item : VISUAL) {
                String key = current + "_" + item;
                // Only String, Boolean and Integer values are copied; a missing key or a value of
                // another type removes any earlier saved copy, so the snapshot matches the live
                // settings.
                Object value = all.get(item);
                if (value instanceof String) copy.putString(key, (String) value);
                else if (value instanceof Boolean) copy.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) copy.putInt(key, (Integer) value);
                else copy.remove(key);
            }
            // The "_saved" flag marks this profile as having a stored snapshot.
            copy.putBoolean(current + "_saved", true).apply();
            String profile = family + "_" + ReadyThemes.KEYS[theme];
            SharedPreferences.Editor edit = prefs.edit()
                    .putString("style", "ready")
                    .putString("ready_family", family)
                    .putString("ready_theme", ReadyThemes.KEYS[theme]);
            Map<String, ?> saved = store.getAll();
            // Every visual key is cleared first, so settings left over from the old profile cannot
            // survive; the defaults below then set the ones the ready layout needs. For example,
            // asset "x.webp" is stored as wallpaper "x".
            for (String item : VISUAL) edit.remove(item);
            edit.putBoolean("custom_layout", false)
                    .putString("ready_wallpaper", ReadyThemes.asset(theme).replace(".webp", ""))
                    .putBoolean("ready_show_clock", true)
                    .putBoolean("ready_show_trip", true)
                    .putBoolean("ready_show_prayer", true)
                    .putBoolean("ready_show_player", true)
                    .putBoolean("ready_show_dock", true)
                    .putInt("wp_dim", 0)
                    .putInt("button_size", 0)
                    .putString("ready_clock_style", "digital");
            // A snapshot saved earlier for the incoming profile takes the place of the defaults.
            for (String item : VISUAL) {
                Object value = saved.get(profile + "_" + item);
                if (value instanceof String) edit.putString(item, (String) value);
                else if (value instanceof Boolean) edit.putBoolean(item, (Boolean) value);
                else if (value instanceof Integer) edit.putInt(item, (Integer) value);
            }
            edit.apply();
        }
        // Runs on both valid and invalid input.
        GlassThemes.selected(context);
    }

    // Overwrites the Ui colour fields by reflection when a themed appearance is in effect.
    static void palette(Context context) {
        // Returns without changes unless a ready theme, a stored app appearance, a contrast
        // preview or an appearance preview is in effect, so the default Ui colours stay untouched
        // otherwise.
        if (!ReadyThemes.active(context) && !prefs(context).contains("app_appearance")
                && !DayContrast.previewing() && AppearanceProfile.previewTheme() < 0) return;
        int text = ink(context);
        int subtitle = sub(context);
        try {
            Class<?> ui = Class.forName("com.brarifen.pro.Ui");
            // names, day and night are parallel by index; only the text and subtitle colours
            // depend on ink and sub, and the background and card colours are fixed per mode.
            String[] names = {"TEXT", "SUB", "BG_TOP", "BG_BOT", "CARD_TOP", "CARD_BOT", "CARD_BORDER"};
            int[] day = {text, subtitle, 0xFFEAF3F0, 0xFFDCEAE6,
                    0xFFF3F8F6, 0xFFE4EFEB, 0xFF8CAEA6};
            int[] night = {text, subtitle, 0xFF041519, 0xFF031013,
                    0xFF0B2429, 0xFF071B20, 0xFF31534F};
            int[] colors = day(context) ? day : night;
            for (int i = 0; i < names.length; i++) {
                // setInt(null, ...) writes static int fields; if any lookup fails, the exception
                // ends the loop, so fields earlier in the list keep their new values and the rest
                // keep their old ones.
                Field field = ui.getDeclaredField(names[i]);
                field.setAccessible(true);
                field.setInt(null, colors[i]);
            }
        } catch (Exception error) {
            Log.w("MyCarTheme", "palette", error);
        }
    }
}
