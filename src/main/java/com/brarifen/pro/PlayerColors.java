/*
 * Works out the accent color the music player uses and builds the settings row that chooses where
 * that color comes from. The stored mode (theme, design or custom) decides in accent whether the
 * color follows ControlColors.theme, the design family's own tone or the saved custom value.
 * readable then darkens or lightens it for the day or night profile before applyDesign writes it
 * into a frame. The mode row and the custom-color dialog both write preferences through save,
 * which also has PlayerSurface reload its settings so the player repaints.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class PlayerColors {
    /**
     * Preference keys: MODE holds the chosen mode index, CUSTOM holds the user's color as an int.
     */
    static final String MODE = "player_color_mode";
    static final String CUSTOM = "player_custom_color";
    /**
     * Mode indices in the same order as the three labels offered in add, so a tapped choice index
     * can be stored directly as the mode.
     */
    private static final int THEME = 0;
    private static final int DESIGN = 1;
    private static final int FREE = 2;
    /**
     * Fallback for a missing custom color and the tone for families without their own case.
     */
    private static final int DEFAULT = 0xFF9BDCCA;

    /**
     * In design mode the design tone is returned as is. Otherwise it returns the theme color or
     * the stored custom color with the alpha byte forced to opaque, so a value saved without alpha
     * still draws.
     */
    static int accent(Context context, int design) {
        int mode = mode(context);
        if (mode == DESIGN) return design;
        int color = mode == THEME ? ControlColors.theme(context)
                : UnifiedSettings.prefs(context).getInt(CUSTOM, DEFAULT);
        return 0xFF000000 | color;
    }

    static void add(Activity context, LinearLayout target) {
        View preview = new View(context);
        preview.setLayoutParams(new LinearLayout.LayoutParams(
                CarUi.dp(context, 35), CarUi.dp(context, 21)));
        previewChip(context, preview);
        LinearLayout choices = ServiceSettingsUi.choices(context, MODE,
                new String[]{tr(context, "مع الثيم", "Theme"),
                        tr(context, "لون التصميم", "Design"),
                        tr(context, "مخصص", "Custom")}, mode(context), value -> {
                    save(context, UnifiedSettings.prefs(context).edit().putInt(MODE, value));
                    // Picking the custom mode opens the hex editor at once; the other modes only
                    // store the index.
                    if (value == FREE) edit(context, new View(context));
                });
        ServiceSettingsUi.row(context, target, "player_colors",
                tr(context, "لون المشغّل", "Player color"),
                null, choices, null);
    }

    static void apply(PlayerDesigns.Frame frame) { applyDesign(frame, "wave"); }

    /**
     * Both accent and control get the same color, derived from the family's tone and passed
     * through readable.
     */
    static void applyDesign(PlayerDesigns.Frame frame, String family) {
        frame.accent = frame.control = readable(frame.ctx, accent(frame.ctx, designTone(family)));
    }

    /**
     * Any family name without a case here falls back to DEFAULT.
     */
    private static int designTone(String family) {
        switch (family) {
            case "ring": return 0xFF95CFFB; case "bars": return 0xFF9BDCCA;
            case "disc": return 0xFFF8D397; case "trail": return 0xFF97AAFB;
            case "capsule": return 0xFF86CEB7; case "glow": return 0xFFE4B7FB;
            case "timeline": return 0xFF85CCDF;
            default: return DEFAULT;
        }
    }

    /**
     * Shows a dialog with a hex field and preset swatches. Nothing is written until the save
     * button passes validation.
     */
    private static void edit(Activity context, View preview) {
        LinearLayout body = CarUi.column(context);
        EditText input = new EditText(context);
        input.setTag("player_color_hex");
        input.setSingleLine(true);
        input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setGravity(Gravity.CENTER);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Seven characters leaves room for a leading hash plus six digits.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(7)});
        // Prefills the field with the current custom color as six uppercase hex digits. The mask
        // drops the alpha byte, so 0xFF9BDCCA shows as "#9BDCCA".
        input.setText(String.format(Locale.US, "#%06X", UnifiedSettings.prefs(context)
                .getInt(CUSTOM, DEFAULT) & 0xFFFFFF));
        input.setTextColor(ThemeProfiles.ink(context));
        input.setBackground(SettingsStyle.surface(context, false));
        body.addView(input);
        LinearLayout presets = new LinearLayout(context);
        presets.setOrientation(LinearLayout.HORIZONTAL);
        String[] defaults = {"#E7EFF2", "#95CFFB", "#9BDCCA", "#F8D397", "#F4A48E", "#E4B7FB"};
        String[] ar = {"فضي", "أزرق", "نعناعي", "ذهبي", "مرجاني", "بنفسجي"};
        String[] en = {"Silver", "Blue", "Mint", "Gold", "Coral", "Violet"};
        for (int i = 0; i < defaults.length; i++) {
            final String value = defaults[i];
            View swatch = new View(context);
            swatch.setContentDescription(tr(context, ar[i], en[i]));
            swatch.setFocusable(true);
            // Tapping a swatch only fills the field; the color is still saved through the button
            // below.
            swatch.setOnClickListener(v -> input.setText(value));
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(defaults[i]));
            drawable.setCornerRadius(CarUi.dp(context, 8));
            swatch.setBackground(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, CarUi.dp(context, 44), 1);
            int margin = CarUi.dp(context, 4);
            params.setMargins(margin, margin, margin, margin);
            presets.addView(swatch, params);
        }
        body.addView(presets);
        TextView done = UnifiedSettings.text(context, tr(context, "حفظ اللون", "Save color"), 16, true);
        done.setContentDescription("player_color_save");
        done.setGravity(Gravity.CENTER);
        done.setMinimumHeight(CarUi.dp(context, 46));
        done.setBackground(SettingsStyle.surface(context, true));
        body.addView(done);
        Dialog dialog = UnifiedSettings.dialog(context, tr(context, "اللون المخصص", "Custom color"), body);
        done.setOnClickListener(v -> {
            String value = input.getText().toString().trim();
            // Accepts exactly six hex digits with an optional leading hash. Anything else shows an
            // error and keeps the dialog open.
            if (!value.matches("#?[0-9a-fA-F]{6}")) {
                input.setError(tr(context, "أدخل ست خانات مثل #9BDCCA", "Enter six digits, such as #9BDCCA"));
                return;
            }
            // Color.parseColor needs the hash, and six digits parse as a fully opaque color.
            if (value.charAt(0) != '#') value = "#" + value;
            save(context, UnifiedSettings.prefs(context).edit()
                    .putInt(CUSTOM, Color.parseColor(value)));
            previewChip(context, preview);
            dialog.dismiss();
        });
    }

    /**
     * Clamps the stored index into THEME..FREE, so a stored 5 reads as FREE and -1 reads as THEME.
     */
    private static int mode(Context context) {
        return Math.max(0, Math.min(FREE,
                UnifiedSettings.prefs(context).getInt(MODE, THEME)));
    }

    /**
     * Lightens a color whose weighted brightness is under 0.65 by mixing each channel toward white
     * by lift, chosen so the result lands near 0.65. For black, brightness is 0, lift is 0.65, and
     * each channel becomes round(255 × 0.65) = 166.
     */
    static int onDark(int color) {
        float luminance = (Color.red(color) * 0.2126f
                + Color.green(color) * 0.7152f + Color.blue(color) * 0.0722f) / 255f;
        if (luminance >= 0.65f) return color;
        float lift = (0.65f - luminance) / (1 - luminance);
        return Color.rgb(pale(Color.red(color), lift),
                pale(Color.green(color), lift), pale(Color.blue(color), lift));
    }

    private static int pale(int value, float amount) {
        return Math.round(value + (255 - value) * amount);
    }

    /**
     * Fills the given view with the stored custom color as a rounded rectangle.
     */
    private static void previewChip(Activity context, View preview) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(UnifiedSettings.prefs(context).getInt(CUSTOM, DEFAULT));
        drawable.setCornerRadius(CarUi.dp(context, 6));
        preview.setBackground(drawable);
    }

    /**
     * In the day profile, a color brighter than 0.22 is mixed toward a fixed dark color in 10%
     * steps up to 70%, and the first mix at or below 0.22 is returned. If no step gets there, the
     * original color comes back unchanged. At night, colors below 0.32 go through onDark.
     */
    static int readable(Context context, int color) {
        boolean day = ThemeProfiles.day(context);
        float luminance = Color.luminance(color);
        if (day && luminance > 0.22f) {
            for (int amount = 10; amount <= 70; amount += 10) {
                int shaded = tint(color, 0xFF101F25, amount);
                if (Color.luminance(shaded) <= 0.22f) return shaded;
            }
        } else if (!day && luminance < 0.32f) {
            return onDark(color);
        }
        return color;
    }

    /**
     * Passes the editor's apply to ServiceSettingsUi.save, then has PlayerSurface reload its
     * settings so the player picks up the change.
     */
    private static void save(Activity context, SharedPreferences.Editor editor) {
        ServiceSettingsUi.save(context, editor::apply);
        PlayerSurface.refreshSettings(context);
    }

    /**
     * Mixes each channel toward another color by percent and keeps the first color's alpha.
     * Integer division truncates, so red 200 toward 16 at 30% gives (200×70 + 16×30)/100 = 144.
     */
    static int tint(int color, int toward, int percent) {
        int keep = 100 - percent;
        return Color.argb(Color.alpha(color),
                (Color.red(color) * keep + Color.red(toward) * percent) / 100,
                (Color.green(color) * keep + Color.green(toward) * percent) / 100,
                (Color.blue(color) * keep + Color.blue(toward) * percent) / 100);
    }

    /**
     * Chooses between the Arabic and the English label through CarUi.tr.
     */
    private static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }
}
