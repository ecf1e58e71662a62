/*
 * Styles the tiles in a settings mode grid. finish gives a tile a rounded, tinted background based
 * on its selected state and the expressive style, and adds a check badge when it is selected; grid
 * clears the grid's own background and pads its bottom.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ModeTiles {
    /**
     * A selected tile's fill blends the surface toward the accent (22% expressive, 15% otherwise)
     * and uses an accent stroke; other tiles blend 4% toward ink with a softer stroke. Every call
     * on a selected tile appends a new badge, so run it once per tile.
     */
    public static void finish(LinearLayout mode) {
        Context context = mode.getContext();
        boolean expressive = AppStyle.enabled(context);
        boolean selected = mode.isSelected();
        int primary = InterfaceSettingsTabs.accent(context);
        int ink = ThemeProfiles.ink(context);
        int surface = SettingsStyle.base(context);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(CarUi.dp(context, expressive ? 23 : 10));
        background.setColor(UnifiedSettings.blend(surface, selected ? primary : ink,
                selected ? (expressive ? .22f : .15f) : .04f));
        background.setStroke(CarUi.dp(context, 1), selected ? primary
                : UnifiedSettings.blend(surface, ink, expressive ? .16f : .30f));
        mode.setBackground(background);

        mode.setMinimumHeight(CarUi.dp(context, 58));
        if (!selected) return;

        // Selected tiles get a checkmark badge.
        TextView check = new TextView(context);
        check.setText("✓");
        check.setTextSize(16);
        check.setGravity(Gravity.CENTER);
        // In the expressive style the check is surface-colored on an accent oval; otherwise it is
        // accent-colored with no background. It is hidden from accessibility services.
        check.setTextColor(expressive ? surface : primary);
        check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (expressive) {
            GradientDrawable active = new GradientDrawable();
            active.setShape(GradientDrawable.OVAL);
            active.setColor(primary);
            check.setBackground(active);
        }
        int size = CarUi.dp(context, 22);
        mode.addView(check, new LinearLayout.LayoutParams(size, size));
    }

    public static void grid(GridLayout grid) {
        grid.setBackground(null);
        grid.setPadding(0, 0, 0, CarUi.dp(grid.getContext(), 18));
    }
}
