/*
 * Builds an editor for the card layout: a show-cards switch, a 2x2 grid of slot tiles, a card
 * chooser for the selected slot and the sensor controls. Every interaction updates the selected,
 * prayer or pending fields and then calls render. render clears root and rebuilds it from
 * CardPlacement.current, so the view always reflects the stored layout plus those fields. Layout
 * changes go through save, which persists the change, notifies HereBridge and the changed
 * callback, and then re-renders. add embeds the editor with a no-op callback; show opens it in a
 * dialog with a slot already selected.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Card visibility and position editor used by both entry points. */
final class CardPlacementSettings {
    private final Activity activity;
    private final Runnable changed;
    private final LinearLayout root;
    /**
     * Index of the slot whose chooser is open, or -1 when none is.
     */
    private int selected = -1;
    private boolean sensors;
    /**
     * When set, the chooser lists PRAYERS instead of KINDS.
     */
    private boolean prayer;
    /**
     * A card kind owned by another slot, kept here until the user confirms or cancels the swap.
     */
    private String pending;

    /**
     * Renders right away. show renders a second time after it sets selected.
     */
    private CardPlacementSettings(Activity activity, Runnable changed) {
        this.activity = activity; this.changed = changed;
        root = CarUi.column(activity);
        root.setContentDescription("card_placement_editor");
        render();
    }

    /**
     * Inserted at the top of parent, at full width and wrap height.
     */
    static void add(Activity activity, LinearLayout parent) {
        parent.addView(new CardPlacementSettings(activity, () -> {}).root, 0,
                new LinearLayout.LayoutParams(-1, -2));
    }

    private void render() {
        SlotPresentation.edit(root, selected);
        root.removeAllViews();
        CardCustomize.catalogueEntry(activity, root);
        CardPlacement.Layout layout = CardPlacement.current(activity);
        // Toggling clears the selection and any pending swap before saving, so the re-render does
        // not show a stale chooser.
        Switch enabled = ServiceSettingsUi.toggle(activity, layout.enabled, tr("عرض البطاقات", "Show cards"));
        enabled.setContentDescription("cards_layout_enabled");
        enabled.setOnCheckedChangeListener((button, checked) -> { selected = -1; pending = null;
            save(() -> CardPlacement.setEnabled(activity, checked)); });
        CardCustomize.catalogueVisibility(activity, root, tr("عرض البطاقات", "Show cards"), enabled);
        // With the layout disabled, only the catalogue entry and the switch are built.
        if (!layout.enabled) return;

        CarUi.add(root, UnifiedSettings.text(activity, tr("توزيع البطاقات", "Card placement"), 18, true));
        boolean english = "en".equals(UnifiedSettings.prefs(activity).getString("lang", "ar"));
        for (int row = 0; row < 2; row++) {
            LinearLayout line = CarUi.column(activity); line.setOrientation(LinearLayout.HORIZONTAL);
            line.setBaselineAligned(false);
            for (int column = 0; column < 2; column++) {
                // In English the columns are swapped, so row 0 adds slot 1 and then slot 0.
                // Otherwise row 0 adds slot 0 and then slot 1.
                int display = row * 2 + (english ? 1 - column : column);
                line.addView(tile(layout, display), weight());
            }
            CarUi.add(root, line);
        }
        if (selected >= 0) {
            String placed = CardPlacement.visible(activity, layout, selected);
            CardCustomize.placementEntry(activity, root, placed); choices();
        }
        sensorSection(layout);
        if (sensors) sensorChoices(layout);
    }

    private void sensorSection(CardPlacement.Layout layout) {
        ObdCardPanel.entry(activity, root, changed);
    }

    private void sensorChoices(CardPlacement.Layout layout) {
        String[] labels = {tr("إيقاف", "Off"), CardPlacement.position(activity, 0), CardPlacement.position(activity, 1),
                CardPlacement.position(activity, 2), CardPlacement.position(activity, 3)};
        // value runs from -1 to 3. labels[value + 1] maps -1 to Off and 0 to 3 to the positions.
        // The button matching layout.sensors is highlighted.
        for (int value = -1; value < labels.length - 1; value++) {
            int captured = value;
            CarUi.add(root, ServiceSettingsUi.button(activity, labels[value + 1], "card_layout_sensor_" + captured,
                    layout.sensors == captured, () -> save(() -> CardPlacement.configureSensors(activity, captured))));
        }
        CarUi.add(root, ServiceSettingsUi.button(activity, tr("قراءات الحساسات", "Sensor readings"),
                "card_layout_sensor_readings", false, () -> SensorCard.settings(activity)));
    }

    private View tile(CardPlacement.Layout layout, int display) {
        LinearLayout slot = CarUi.column(activity); slot.setContentDescription("card_layout_slot_" + display);
        SlotPresentation.tile(activity, slot, layout.cards[display], display, selected);
        slot.setFocusable(true);
        // Tapping the selected tile again deselects it. Any tile tap closes the prayer submenu and
        // drops a pending swap.
        View.OnClickListener listener = value -> { selected = selected == display ? -1 : display;
            sensors = false; prayer = false; pending = null; render(); };
        ActionInk.bind(slot);
        slot.setOnClickListener(listener);
        return slot;
    }

    private void choices() {
        // Indexes the position arrays by selected, so selected must be a valid slot here.
        LinearLayout panel = ServiceSettingsUi.panel(activity,
                "اختر بطاقة " + CardPlacement.POSITION_AR[selected],
                "Choose a card · " + CardPlacement.POSITION_EN[selected], "frames");
        CarUi.add(root, panel);
        // While the pending kind still has an owner in the stored layout, a swap prompt replaces
        // the options. Once it has no owner, the normal list shows instead.
        if (pending != null && CardPlacement.current(activity).owner(pending) >= 0) {
            CarUi.add(panel, UnifiedSettings.text(activity, SlotPresentation.swap(activity, selected, pending), 17, true));
            CarUi.add(panel, ServiceSettingsUi.button(activity, tr("بدّل المكانين", "Swap positions"),
                    "card_layout_confirm_swap", true, () -> choose(pending, true)));
            CarUi.add(panel, ServiceSettingsUi.button(activity, tr("إلغاء", "Cancel"),
                    "card_layout_cancel_swap", false, () -> { pending = null; render(); }));
            return;
        }
        String[] options = prayer ? CardPlacement.PRAYERS : CardPlacement.KINDS;
        String active = CardPlacement.current(activity).cards[selected];
        for (int row = 0; row < options.length; row += 2) {
            LinearLayout line = CarUi.column(activity); line.setOrientation(LinearLayout.HORIZONTAL);
            line.setBaselineAligned(false);
            for (int column = row; column < Math.min(options.length, row + 2); column++) {
                String kind = options[column];
                // tpms is left out without paid access, which can leave a row holding a single
                // chip.
                if ("tpms".equals(kind) && !TpmsPaidAccess.allowed(activity)) continue;
                // In the main list the active card matches by family, so a variant highlights its
                // family chip. In the prayer list it must match exactly.
                boolean current = (prayer ? active : CardPlacement.family(active)).equals(kind);
                TextView chip = ServiceSettingsUi.button(activity, CardPlacement.label(activity, kind),
                        "card_layout_option_" + kind, current, () -> {
                    // The prayer chip opens the prayer submenu rather than choosing a card.
                    if ("prayer".equals(kind)) { prayer = true; render(); }
                    else choose(kind, false);
                });
                SlotPresentation.option(activity, chip);
                line.addView(chip, weight());
            }
            CarUi.add(panel, line);
        }
        if (prayer) CarUi.add(panel, ServiceSettingsUi.button(activity, tr("كل البطاقات", "All cards"),
                "card_layout_all", false, () -> { prayer = false; render(); }));
    }

    private void choose(String kind, boolean confirmed) {
        if ("tpms".equals(kind) && !TpmsPaidAccess.allowed(activity)) return;
        int owner = CardPlacement.current(activity).owner(kind);
        // An unconfirmed kind held by another slot becomes pending, and the re-render asks the
        // user to confirm the swap.
        if (!confirmed && owner >= 0 && owner != selected) { pending = kind; render(); return; }
        // The target is captured first because selected is reset before the save action runs.
        final int target = selected; selected = -1; prayer = false; pending = null;
        save(() -> CardPlacement.select(activity, target, kind, confirmed));
    }

    /**
     * The order is persist, notify HereBridge, run the callback, then rebuild the view.
     */
    private void save(Runnable action) {
        ServiceSettingsUi.save(activity, action); HereBridge.onStyleChanged(activity);
        changed.run(); render();
    }

    /**
     * selected is set before the second render, so the dialog opens with the chooser showing.
     * position must be 0 to 3, since choices indexes the position arrays with it.
     */
    static void show(Activity activity, int position, Runnable changed) {
        CardPlacementSettings editor = new CardPlacementSettings(activity, changed);
        editor.selected = position; editor.render();
        UnifiedSettings.dialog(activity, CardPlacement.position(activity, position), editor.root);
    }
    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }
    /**
     * Zero width with weight 1 gives equal-width cells, with 3dp margins on the left, right and
     * bottom.
     */
    private LinearLayout.LayoutParams weight() {
        int margin = CarUi.dp(activity, 3f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(margin, 0, margin, margin);
        return params;
    }

}
