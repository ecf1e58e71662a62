/*
 * Builds a settings card for choosing the app that receives Bluetooth audio: auto detect, a
 * factory app, or any installed app. The choice is stored in the mycar_pro preferences as a
 * flattened component. A second key holds the same value when the choice came from the factory
 * list. refresh derives the selected tile by comparing the two keys, and every path ends in
 * refresh so the tiles, label and Open button match what is stored. save is static so other code
 * can change the selection and notify ExternalAudio.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/** Settings panel for choosing the app that receives Bluetooth audio. */
final class BluetoothSourcePanel {
    /**
     * These values double as indexes into tiles and as the modes refresh compares against.
     */
    private static final int AUTO = 0;
    private static final int FACTORY = 1;
    private static final int MANUAL = 2;

    private final Activity activity;
    private final LinearLayout panel;
    private final LinearLayout[] tiles = new LinearLayout[3];
    private final TextView current;
    private final Button open;

    private BluetoothSourcePanel(Activity activity, LinearLayout target) {
        this.activity = activity;
        panel = CarUi.column(activity);
        panel.setContentDescription("bluetooth_source_panel");
        panel.setBackground(SettingsStyle.surface(activity, false));
        int padding = dp(12);
        panel.setPadding(padding, padding, padding, padding);
        panel.addView(text("تطبيق صوت البلوتوث",
                "Bluetooth audio app", 19, true));
        panel.addView(text("اختر التطبيق الذي يستقبل صوت هاتفك.",
                "Choose the app that receives phone audio.", 14, false));

        LinearLayout choices = CarUi.column(activity);
        // Wide screens lay the three tiles side by side; narrower ones stack them.
        boolean wide = activity.getResources().getConfiguration()
                .screenWidthDp >= 570;
        choices.setOrientation(wide ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
        choices.setBaselineAligned(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        panel.addView(choices, -1, -2);
        tile(choices, wide, AUTO, "اكتشاف تلقائي", "Auto detect",
                "يبحث عن تطبيق متوافق مع المسجل.",
                "Find the head unit’s compatible app.");
        tile(choices, wide, FACTORY, "تطبيق المصنع", "Factory app",
                "يحفظ تطبيق البلوتوث الأصلي.",
                "Keep the factory Bluetooth app.");
        tile(choices, wide, MANUAL, "اختيار تطبيق", "Choose app",
                "اختر من التطبيقات المثبّتة.",
                "Choose an installed app.");

        LinearLayout result = CarUi.column(activity);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setGravity(Gravity.CENTER_VERTICAL);
        current = text("", "", 14, true);
        current.setContentDescription("bluetooth_source_result");
        // Zero width with weight 1 gives the label the space left beside the Open button.
        result.addView(current, new LinearLayout.LayoutParams(
                0, -2, 1));
        open = CarUi.button(activity, tr("فتح التطبيق", "Open app"),
                this::open);
        open.setContentDescription("bluetooth_source_open");
        result.addView(open, -2, -2);
        panel.addView(result, -1, -2);
        // Inserted as the second child, or as the first when target is empty: count 0 gives index
        // 0, and any larger count gives index 1.
        target.addView(panel, Math.min(1, target.getChildCount()),
                new LinearLayout.LayoutParams(-1, -2));
        // Must run after current and open exist, because refresh writes to both.
        refresh();
    }

    static void add(Activity activity, LinearLayout target) {
        new BluetoothSourcePanel(activity, target);
    }

    private void choose(int mode) {
        if (mode == AUTO) {
            // Auto clears both the stored component and the factory marker.
            save(activity, null, false);
        } else if (mode == FACTORY) {
            Map<ComponentName, String> options =
                    FactoryBluetooth.candidates(activity, true);
            // A single factory candidate is saved directly. None or several go to the picker,
            // which shows a toast for an empty list.
            if (options.size() == 1)
                save(activity, options.keySet().iterator().next(), true);
            else picker(options, true);
        } else {
            // Manual picks are saved with factory false, so no factory marker is written.
            picker(FactoryBluetooth.manual(activity), false);
        }
        // Also runs when a dialog was just opened; each dialog button refreshes again after
        // saving.
        refresh();
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }

    private void open() {
        ComponentName selected = BluetoothAudio.configured(activity);
        // An invalid stored selection is not launched; refresh redraws the label and button
        // instead.
        if (!FactoryBluetooth.validSelection(activity, selected)) {
            refresh();
            return;
        }
        try {
            activity.startActivity(Intent.makeMainActivity(selected));
        } catch (ActivityNotFoundException | SecurityException blocked) {
            Toast.makeText(activity, tr("تعذّر فتح التطبيق",
                    "Could not open the app"), Toast.LENGTH_SHORT).show();
            refresh();
        }
    }

    private void picker(Map<ComponentName, String> options, boolean factory) {
        if (options.isEmpty()) {
            Toast.makeText(activity, factory
                    ? tr("لم يظهر تطبيق مصنع متوافق.",
                    "No compatible factory app found.")
                    : tr("لم يظهر تطبيق مثبّت.",
                    "No installed app found."),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = CarUi.column(activity);
        scroll.addView(list);
        list.addView(text("اختر التطبيق الذي يستقبل صوت الهاتف على هذا المسجل.",
                "Pick the app that receives phone audio on this head unit.",
                14, false));
        // The array lets the button lambdas reach the dialog, which is created only after all
        // buttons exist.
        Dialog[] holder = new Dialog[1];
        for (Map.Entry<ComponentName, String> option : options.entrySet()) {
            Button item = CarUi.button(activity, option.getValue(), () -> {
                save(activity, option.getKey(), factory);
                holder[0].dismiss();
                refresh();
            });
            item.setContentDescription("bluetooth_source_app_"
                    + option.getKey().getPackageName());
            list.addView(item, -1, -2);
        }
        holder[0] = CarUi.dialog(activity,
                tr("اختيار تطبيق صوت البلوتوث",
                        "Choose Bluetooth audio app"), scroll);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    private void refresh() {
        String configured = prefs(activity)
                .getString("vehicle_bluetooth_component", "");
        // An empty component selects AUTO, a component equal to the factory value selects FACTORY,
        // and anything else selects MANUAL. For example, component "a/.B" with factory "a/.B"
        // picks index 1, while the same component with factory "" picks index 2.
        int mode = configured.isEmpty() ? AUTO
                : configured.equals(prefs(activity)
                        .getString("vehicle_bluetooth_factory", ""))
                        ? FACTORY : MANUAL;
        for (int index = 0; index < tiles.length; index++) {
            tiles[index].setSelected(mode == index);
            tiles[index].setBackground(SettingsStyle.surface(activity,
                    mode == index));
        }

        ComponentName component = BluetoothAudio.configured(activity);
        if (component == null) {
            current.setText(tr("\u0644\u0645 \u064a\u064f\u062d\u062f\u0651\u062f \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0628\u0639\u062f",
                    "No app selected yet"));
            open.setEnabled(false);
            return;
        }
        PackageManager pm = activity.getPackageManager();
        try {
            // Shows the app's label. A package that is no longer installed shows the unavailable
            // text and disables Open.
            CharSequence name = pm.getApplicationInfo(
                    component.getPackageName(), 0).loadLabel(pm);
            current.setText(tr("التطبيق الحالي", "Current app")
                    + "\n" + name);
            open.setEnabled(true);
        } catch (PackageManager.NameNotFoundException missing) {
            current.setText(tr("التطبيق غير متاح", "App unavailable"));
            open.setEnabled(false);
        }
    }

    /** Saves the selected component, or clears it for auto detection. */
    static void save(Context context, ComponentName chosen, boolean factory) {
        // An invalid component leaves the preferences untouched; null is always accepted as the
        // auto choice.
        if (chosen != null
                && !FactoryBluetooth.validSelection(context, chosen)) return;
        // The factory marker is always removed first and written back only for a factory pick. A
        // manual or auto choice therefore never stays marked as factory.
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove("vehicle_bluetooth_factory");
        if (chosen == null) {
            editor.remove("vehicle_bluetooth_component");
        } else {
            String value = chosen.flattenToString();
            editor.putString("vehicle_bluetooth_component", value);
            if (factory) editor.putString("vehicle_bluetooth_factory", value);
        }
        editor.apply();
        // Let the audio routing pick up the new selection.
        ExternalAudio.bluetoothSourceChanged();
    }

    private TextView text(String arabic, String english, int size,
                          boolean strong) {
        TextView view = UnifiedSettings.text(activity,
                tr(arabic, english), size, strong);
        if (!strong) view.setTextColor(ThemeProfiles.sub(activity));
        return view;
    }

    private void tile(LinearLayout parent, boolean wide, int mode,
                      String arabicTitle, String englishTitle,
                      String arabicHelp, String englishHelp) {
        LinearLayout tile = CarUi.column(activity);
        tile.setContentDescription("bluetooth_source_mode_" + mode);
        tile.setFocusable(true);
        tile.setPadding(dp(8), dp(7), dp(8), dp(7));
        tile.setMinimumHeight(dp(59));
        tile.addView(text(arabicTitle, englishTitle, 15, true));
        tile.addView(text(arabicHelp, englishHelp, 13, false));
        tile.setOnClickListener(v -> choose(mode));
        // Wide: zero width with weight 1 and full height, so the tiles share the row evenly.
        // Narrow: full width, content height.
        LinearLayout.LayoutParams params = wide
                ? new LinearLayout.LayoutParams(0, -1, 1)
                : new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(2), dp(7), dp(2), dp(4));
        parent.addView(tile, params);
        // Stored at its mode index so refresh can highlight it.
        tiles[mode] = tile;
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }
}
