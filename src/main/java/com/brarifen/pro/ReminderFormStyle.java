/*
 * Restyles the buttons and input fields of the maintenance and reminder screens after they are
 * built, picking colours from the current theme. The constructor computes one palette per call,
 * form walks a view tree and styles the leaves that match, and panel only paints a single
 * container. Views are selected by their content description prefix, so the description doubles as
 * an identifier and must be set before form runs.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ReminderFormStyle {
    private final ServiceOverview ui;
    private final boolean ios;
    private final int text;
    private final int accent;
    private final int panel;
    private final int edge;

    private ReminderFormStyle(Activity activity) {
        ui = new ServiceOverview(activity);
        ios = AppStyle.enabled(activity);
        text = ThemeProfiles.ink(activity);
        boolean day = ThemeProfiles.day(activity);
        // One of four accent colours, chosen by app style and by day or night theme.
        accent = ios
                ? (day ? -15178667 : -6101036)
                : (day ? -15310188 : -6497281);
        // Panel and border colours are both derived from the text colour through ui.mix, so they
        // follow the theme's ink.
        panel = ui.mix(text, ios ? 0.13f : 0.06f);
        edge = ui.mix(text, 0.25f);
    }

    static void form(Activity activity, View view) {
        new ReminderFormStyle(activity).visit(view);
    }

    static void panel(Activity activity, View view) {
        ReminderFormStyle style = new ReminderFormStyle(activity);
        view.setBackground(style.ui.surface(style.panel,
                style.ui.mix(style.text, style.ios ? 0.075f : 0.06f),
                style.edge, style.ios ? 24 : 10));
    }

    /**
     * Depth-first recursion: groups are never styled themselves, only their leaf descendants.
     */
    private void visit(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visit(group.getChildAt(i));
            }
            return;
        }
        if (!(view instanceof TextView) || view.getContentDescription() == null) {
            return;
        }
        TextView button = (TextView) view;
        String id = button.getContentDescription().toString();
        if (!id.startsWith("maintenance_")
                && !id.startsWith("reminder_date_")
                && !id.startsWith("alert_help_")) {
            return;
        }
        if (id.equals("maintenance_close")
                || id.startsWith("maintenance_tab_")
                || id.equals("maintenance_title")) {
            return;
        }
        // EditText fields are styled even when not clickable; other TextViews must be clickable to
        // count as buttons.
        boolean field = button instanceof EditText;
        if (!field && !button.isClickable()) {
            return;
        }
        // Mode buttons may show their selection only through a check mark in their text instead of
        // the selected state.
        boolean active = button.isSelected()
                || (id.startsWith("maintenance_mode_")
                && button.getText().toString().contains("✓"));
        boolean primary = id.equals("maintenance_save")
                || id.equals("reminder_date_apply")
                || id.equals("alert_help_done");
        boolean filled = primary || active;
        // Example: in the iOS style a field gets 14 dp corners and a button 26 dp; the other style
        // uses 8 dp for both.
        int radius = ios ? (field ? 14 : 26) : 8;
        int fill = filled ? ui.mix(accent, ios ? 0.30f : 0.20f) : panel;
        int border = filled ? accent : edge;
        // StateListDrawable takes the first matching entry, so the focused entry must come before
        // the empty state set that matches everything; focus always shows the accent border.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused},
                ui.surface(fill, fill, accent, radius));
        states.addState(new int[0], ui.surface(fill, fill, border, radius));
        // Fields inside a framed row move their outline onto the row itself.
        if ((field || id.equals("maintenance_date")) && id.startsWith("maintenance_")
                && button.getParent() instanceof LinearLayout
                && ((LinearLayout) button.getParent()).getBackground() != null) {
            LinearLayout row = (LinearLayout) button.getParent();
            // The row now draws the field's focused state, so the focus outline appears around the
            // whole framed row.
            row.setAddStatesFromChildren(true);
            row.setBackground(states);
            button.setBackground(null);
        } else {
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(ui.mix(accent, 0.35f)), states, null));
        }
        button.setTextColor(filled ? accent : text);
        // Because && binds tighter than ||, this reads as (primary, or a mode button that is the
        // only child of a LinearLayout) and also has LinearLayout parameters; matching buttons
        // shrink to their content and align to the end.
        if ((primary || id.startsWith("maintenance_mode_")
                && button.getParent() instanceof LinearLayout
                && ((LinearLayout) button.getParent()).getChildCount() == 1)
                && button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 0f;
            params.gravity = Gravity.END;
            button.setPadding(ui.d(20), ui.d(4), ui.d(20), ui.d(4));
            button.setMinHeight(ui.d(48));
            button.setLayoutParams(params);
        }
    }
}
