/*
 * The look shared by all dashboard cards, on the cards tab of the interface settings: surface
 * finish, opacity, outline and its width (all read by CardSurfaces), and which card kinds show a
 * background at all (CardBackground). Every row saves on change and asks the settings preview and
 * the dashboard snapshot to redraw.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Builds the card appearance rows on a settings page: choice rows and a switch bound to
 * CardSurfaces keys, plus an Edit action that opens a dialog of background switches. Each choice
 * row keeps its stored values in an array parallel to its labels, so an index maps both ways:
 * indexOf of the stored value picks the starting row, and the picked index picks the value to
 * store. Reordering one array without the other would store the wrong value. Every callback goes
 * through save, so switches and choices refresh the same way.
 */
final class CardAppearanceSettings {
    /** The kinds a background choice applies to; prayer covers all its variants. */
    private static final String[] KINDS = {"clock", "weather", "trip", "prayer", "driving", "team", "qibla", "tpms", "sensors"};

    private CardAppearanceSettings() {
    }

    /**
     * prefs supplies every starting value and is captured by each write lambda, so reads and
     * writes use the same store.
     */
    static void add(Activity activity, LinearLayout parent) {
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        CarUi.add(parent, UnifiedSettings.text(activity, tr(activity, "مظهر البطاقات", "Card appearance"), 18, true));
        String[] finishes = {"normal", "glass", CardSurfaces.IPHONE};
        choices(activity, parent, CardSurfaces.FINISH, tr(activity, "سطح البطاقة", "Card surface"),
                new String[]{tr(activity, "عادي", "Solid"), tr(activity, "زجاجي", "Glass"), tr(activity, "شفاف ناعم", "Soft glass")},
                Arrays.asList(finishes).indexOf(CardSurfaces.finish(prefs)),
                index -> prefs.edit().putString(CardSurfaces.FINISH, finishes[index]).apply());
        // A missing opacity reads as balanced, which selects index 1.
        String[] opacities = {"light", "balanced", "dark"};
        choices(activity, parent, CardSurfaces.OPACITY, tr(activity, "كثافة الخلفية", "Background opacity"),
                new String[]{tr(activity, "خفيفة", "Light"), tr(activity, "متوازنة", "Balanced"), tr(activity, "داكنة", "Dark")},
                Arrays.asList(opacities).indexOf(prefs.getString(CardSurfaces.OPACITY, "balanced")),
                index -> prefs.edit().putString(CardSurfaces.OPACITY, opacities[index]).apply());
        toggle(activity, parent, CardSurfaces.OUTLINE, tr(activity, "إطار البطاقة", "Card outline"),
                CardSurfaces.outline(prefs), checked -> prefs.edit().putBoolean(CardSurfaces.OUTLINE, checked).apply());
        // Widths 1 to 3 sit at indexes 0 to 2, so a stored width of 2 selects the middle label,
        // and picking index 2 stores 3.
        choices(activity, parent, CardSurfaces.STROKE, tr(activity, "سماكة الإطار", "Outline width"),
                new String[]{"1", "2", "3"}, CardSurfaces.thickness(prefs) - 1,
                index -> prefs.edit().putInt(CardSurfaces.STROKE, index + 1).apply());
        // The backgrounds dialog is built only when Edit is tapped, so each opening reads the
        // flags as they are then.
        UnifiedSettings.action(activity, parent, "card_backgrounds", tr(activity, "خلفيات البطاقات", "Card backgrounds"),
                "frames", tr(activity, "ضبط", "Edit"), () -> backgrounds(activity));
    }

    /**
     * One switch per kind; the clock keeps its own key in the main preferences.
     */
    private static void backgrounds(Activity activity) {
        LinearLayout list = CarUi.column(activity);
        list.setContentDescription("card_backgrounds");
        SharedPreferences store = activity.getSharedPreferences(CardBackground.STORE, Context.MODE_PRIVATE);
        for (String kind : KINDS) {
            // Each switch starts from CardBackground.shown, which reads the clock from the main
            // preferences and every other kind from the store opened above.
            toggle(activity, list, "card_background_" + kind, CardPlacement.label(activity, kind),
                    CardBackground.shown(activity, kind), checked -> {
                        if ("clock".equals(kind)) UnifiedSettings.prefs(activity).edit()
                                .putBoolean(StyledCards.CLOCK_BACKGROUND, checked).apply();
                        else CardBackground.saveVisibility(store, kind, checked);
                    });
        }
        UnifiedSettings.dialog(activity, tr(activity, "خلفيات البطاقات", "Card backgrounds"), list);
    }

    private static void toggle(Activity activity, LinearLayout parent, String identity, String title,
                               boolean checked, Consumer<Boolean> write) {
        Switch control = ServiceSettingsUi.toggle(activity, checked, identity);
        // Tapping the row calls control::toggle, which flips the switch and so fires the same
        // listener as tapping the switch itself.
        ServiceSettingsUi.row(activity, parent, identity, title, "", control, control::toggle);
        // The listener is attached only after the switch exists with its starting state, so
        // building the row triggers no save.
        control.setOnCheckedChangeListener((button, on) -> save(activity, () -> write.accept(on)));
    }

    private static void choices(Activity activity, LinearLayout parent, String identity, String title,
                                String[] labels, int selected, IntConsumer write) {
        // The row gets no tap action of its own; only a selection in the choice control saves.
        ServiceSettingsUi.row(activity, parent, identity, title, "", ServiceSettingsUi.choices(activity,
                identity, labels, selected, index -> save(activity, () -> write.accept(index))), null);
    }

    private static void save(Activity activity, Runnable write) {
        ServiceSettingsUi.save(activity, write);
        // Both refresh requests come after the write is handed to ServiceSettingsUi.save, for
        // switch and choice changes alike.
        SettingsLayout.requestPreview(activity);
        SettingsDashboardSnapshot.redraw();
    }

    private static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }
}
