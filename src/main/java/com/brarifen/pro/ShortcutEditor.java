/*
 * Provides dialogs for customizing one dock shortcut slot. show lists the slot's app, three icon
 * options, move controls and, for slots 5 and up, removal. The "another icon" option opens
 * alternatives, a second dialog whose Color/Symbols toggle refills a grid of ShortcutIcons.GLYPHS.
 * Each pick is stored through ShortcutIcons.select as "inherit", "app", "tile:<glyph>" or
 * "variant:<glyph>", then action runs so the caller can redraw. Each dialog is kept in a
 * one-element array, so callbacks built before the dialog exists can still dismiss it later.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ShortcutEditor {
    private ShortcutEditor() {}

    /**
     * Builds one equal-width, focusable tile: an icon above a centered label of at most two lines,
     * highlighted when selected, that runs action on tap.
     */
    private static void addChoice(Activity a, int slot, LinearLayout row,
                                  String id, String label, String glyph,
                                  Drawable image, boolean selected, Runnable action) {
        LinearLayout row2 = CarUi.column(a);
        row2.setGravity(Gravity.CENTER);
        row2.setContentDescription(id);
        row2.setFocusable(true);
        ShortcutOptions.quiet(row2);
        row2.setBackground(UnifiedSettings.clickable(a, selected));
        ActionInk.bind(row2);
        row2.setOnClickListener(v -> action.run());
        int pad = CarUi.dp(a, 8);
        row2.setPadding(pad, pad, pad, pad);
        View icon = new View(a) {
            @Override protected void onDraw(Canvas canvas) {
                // Drawing priority: an explicit Drawable first, then dock artwork for the inherit
                // option when the shortcut style is 1, then artwork for a "tile:" glyph, and
                // finally the styled symbol.
                if (image != null) {
                    // The Drawable is stretched to this view only while drawing, and its previous
                    // bounds are restored in finally, even if draw throws.
                    Rect old = new Rect(image.getBounds());
                    image.setBounds(0, 0, getWidth(), getHeight());
                    try { image.draw(canvas); } finally { image.setBounds(old); }
                } else if (id.equals("shortcut_icon_inherit")
                        && ShortcutIcons.style(a) == 1) {
                    AppDock.artwork(a, canvas,
                            glyph, getWidth() / 2f, getHeight() / 2f,
                            getWidth() * 0.94f);
                } else if (glyph.startsWith("tile:")) {
                    // The five-character prefix is stripped, so "tile:map" draws the artwork for
                    // "map" at 94% of the view width.
                    AppDock.artwork(a, canvas,
                            glyph.substring(5), getWidth() / 2f, getHeight() / 2f,
                            getWidth() * 0.94f);
                } else {
                    // Bare glyphs are drawn at 85% of the width in the theme ink, using the
                    // current shortcut icon style.
                    ShortcutIcons.drawStyled(a, canvas, glyph,
                            getWidth() / 2f, getHeight() / 2f,
                            getWidth() * 0.85f, ThemeProfiles.ink(a),
                            ShortcutIcons.style(a));
                }
            }
        };
        int size = CarUi.dp(a, 42);
        row2.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView name = UnifiedSettings.text(a, label, 14, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        row2.addView(name, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        params.setMargins(CarUi.dp(a, 3), 0, CarUi.dp(a, 3), 0);
        row.addView(row2, params);
    }

    private static void alternatives(Activity a, int slot, String target, Runnable action) {
        LinearLayout panel = ServiceSettingsUi.panel(a,
                "اختر أيقونة", "Choose an icon", "grid");
        panel.setContentDescription("shortcut_alternatives");
        // Holds the dialog created at the end of this method; the button and grid callbacks read
        // it only when tapped, after it has been assigned.
        Dialog[] ref = new Dialog[1];
        // Uses four columns on screens at least 560dp wide, otherwise two.
        int columns = a.getResources().getConfiguration().screenWidthDp >= 560 ? 4 : 2;
        String selected = ShortcutIcons.choice(a, slot, target);
        LinearLayout grid = CarUi.column(a);
        String[] family = {tr(a, "ملوّنة", "Color"), tr(a, "رموز", "Symbols")};
        // The Symbols tab starts selected only for a stored "variant:" choice; "tile:", "inherit",
        // "app" and an empty choice all start on Color.
        int familySelected = selected.startsWith("variant:") ? 1 : 0;
        // Switching tabs refills the same grid in place; kind 0 means color tiles. The highlight
        // still compares against the choice stored when the dialog opened.
        CarUi.add(panel, ServiceSettingsUi.choices(a, "icon_family", family,
                familySelected, kind -> fillGrid(a, grid, columns, slot, target,
                        selected, kind == 0, ref, action)));
        CarUi.add(panel, grid);
        fillGrid(a, grid, columns, slot, target, selected,
                familySelected == 0, ref, action);
        CarUi.add(panel, ServiceSettingsUi.button(a,
                tr(a, "رجوع", "Back"), "shortcut_variants_close", false, () -> {
                    // Back closes this dialog and reopens the main editor for the same slot.
                    ref[0].dismiss();
                    show(a, slot, action);
                }));
        ref[0] = MaintenancePanel.dialog(a, panel, 660);
    }

    private static void fillGrid(Activity a, LinearLayout grid, int columns, int slot,
                                 String target, String selected, boolean tiles,
                                 Dialog[] ref, Runnable action) {
        grid.removeAllViews();
        // Rows hold columns glyphs each, and the last row may be short; with 9 glyphs and 4
        // columns, the rows hold indices 0–3, 4–7 and 8.
        for (int r = 0; r < ShortcutIcons.GLYPHS.length; r += columns) {
            LinearLayout row = row(a);
            for (int c = 0; c < columns && r + c < ShortcutIcons.GLYPHS.length; c++) {
                int index = r + c;
                String glyph = ShortcutIcons.GLYPHS[index];
                // The stored value carries the family prefix; comparing it with selected
                // highlights only the matching glyph in the matching family.
                String choice = (tiles ? "tile:" : "variant:") + glyph;
                // Tiles pass the prefixed choice as the glyph so addChoice draws artwork, while
                // symbols pass the bare glyph so it is drawn styled.
                addChoice(a, slot, row, "shortcut_variant_" + glyph,
                        tr(a, ShortcutIcons.AR[index], ShortcutIcons.EN[index]),
                        tiles ? choice : glyph, null,
                        choice.equals(selected), () -> {
                    // Save, let the caller redraw, close the grid, and reopen the editor so it
                    // shows the new choice.
                    ShortcutIcons.select(a, slot, target, choice);
                    action.run();
                    ref[0].dismiss();
                    show(a, slot, action);
                });
            }
            CarUi.add(grid, row);
        }
    }

    private static LinearLayout row(Activity a) {
        LinearLayout row = CarUi.column(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Without baseline alignment, tiles whose labels wrap to different line counts are not
        // shifted vertically to line up their text.
        row.setBaselineAligned(false);
        return row;
    }

    static void show(Activity a, int slot, Runnable action) {
        // A negative slot or a finishing or destroyed activity opens nothing.
        if (slot < 0 || a.isFinishing() || a.isDestroyed()) return;
        String target = AppDock.target(a, slot);
        Drawable original = ShortcutIcons.original(a, target);
        String name = AppDock.label(a, slot, target);
        // When the target has its own icon, the app's installed label replaces the dock label; if
        // the lookup fails, the dock label is kept.
        if (original != null) {
            try {
                PackageManager pm = a.getPackageManager();
                name = pm.getApplicationLabel(pm.getApplicationInfo(target, 0)).toString();
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        String current = ShortcutIcons.choice(a, slot, target);
        // An empty stored choice is shown as "app" when an app icon exists, otherwise as
        // "inherit".
        if (current.isEmpty()) current = original != null ? "app" : "inherit";

        LinearLayout panel = ServiceSettingsUi.panel(a,
                "تخصيص اختصار", "Customize shortcut", "grid");
        panel.setContentDescription("shortcut_editor");
        Dialog[] ref = new Dialog[1];

        ServiceSettingsUi.row(a, panel, "shortcut_pick_app",
                tr(a, "التطبيق", "App"), null,
                ServiceSettingsUi.value(a, name + "  ‹"), () -> {
                    // The editor closes before the app picker opens; after a pick, the caller
                    // redraws and the editor reopens for the same slot.
                    ref[0].dismiss();
                    DashboardGestures.pickDock(a, slot, () -> {
                        action.run();
                        show(a, slot, action);
                    });
                });

        CarUi.add(panel, UnifiedSettings.text(a,
                tr(a, "أيقونة الاختصار", "Shortcut icon"), 18, true));
        LinearLayout options = row(a);
        addChoice(a, slot, options, "shortcut_icon_inherit",
                tr(a, "حسب النمط", "Use style"), AppDock.glyph(slot), null,
                current.equals("inherit"), () -> {
                    ShortcutIcons.select(a, slot, target, "inherit");
                    action.run();
                    ref[0].dismiss();
                });
        if (original != null) {
            addChoice(a, slot, options, "shortcut_icon_original",
                    tr(a, "أيقونة التطبيق", "App icon"), null, original,
                    current.equals("app"), () -> {
                        ShortcutIcons.select(a, slot, target, "app");
                        action.run();
                        ref[0].dismiss();
                    });
        }
        // Preview glyph for the third option: a "tile:" choice is used as is, a "variant:" choice
        // loses its eight-character prefix ("variant:home" becomes "home"), and anything else
        // previews "tile:map".
        String other = current.startsWith("tile:")
                ? current : current.startsWith("variant:")
                ? current.substring(8) : "tile:map";
        addChoice(a, slot, options, "shortcut_icon_other",
                tr(a, "أيقونة أخرى", "Another icon"), other, null,
                current.startsWith("variant:") || current.startsWith("tile:"),
                () -> {
                    ref[0].dismiss();
                    alternatives(a, slot, target, action);
                });
        CarUi.add(panel, options);

        LinearLayout moves = row(a);
        // The move buttons let the caller redraw and then close the editor.
        AppDock.moveControls(a, moves, slot, () -> {
            action.run();
            ref[0].dismiss();
        });
        CarUi.add(panel, moves);

        // Only slots 5 and above offer removal; lower slots are never removed from here.
        if (slot >= 5) {
            CarUi.add(panel, ServiceSettingsUi.button(a,
                    tr(a, "إزالة من الشريط", "Remove from bar"), "dock_remove", false,
                    () -> {
                        // The slot is removed before action runs, so the caller's redraw already
                        // reflects the removal.
                        AppDock.remove(a, slot);
                        ref[0].dismiss();
                        action.run();
                    }));
        }
        CarUi.add(panel, ServiceSettingsUi.button(a, tr(a, "رجوع", "Back"),
                "shortcut_editor_close", false, () -> ref[0].dismiss()));
        // The dialog is created last, once the panel is complete, and stored for the callbacks
        // above.
        ref[0] = MaintenancePanel.dialog(a, panel, 660);
    }

    private static void saveShortcutStyle(Activity a, int style) {
        ServiceSettingsUi.save(a, () -> UnifiedSettings.prefs(a).edit()
                .putInt("shortcut_icon_style", style).apply());
        SettingsDashboardSnapshot.redraw();
    }

    /**
     * Shortcut style options are built entirely by ShortcutOptions.settings.
     */
    static void styleSetting(Activity a, LinearLayout root) {
        ShortcutOptions.settings(a, root);
    }

    private static String tr(Activity a, String ar, String en) {
        return CarUi.tr(a, ar, en);
    }
}
