/*
 * Styles a settings column after it is built: theme() walks the view tree tinting every switch and
 * seek bar with CarUi colors, then arrange() normalizes spacing and heights of the column's
 * children and narrows wide controls in horizontal rows.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

public final class SettingsAppearance {

    /**
     * Recurses into groups, so nested switches and seek bars anywhere below the given view are
     * tinted.
     */
    private static void theme(View view) {
        int accent = CarUi.color("BLUE", 0xFF438BFF);
        int text = CarUi.color("TEXT", 0xFFEEF6FF);
        // Switch tracks use the accent color when checked and the card border color otherwise; the
        // empty state set matches everything else.
        ColorStateList track = new ColorStateList(
            new int[][]{{android.R.attr.state_checked}, {}},
            new int[]{accent, CarUi.color("CARD_BORDER", 0xFF294757)});
        if (view instanceof Switch) {
            Switch toggle = (Switch) view;
            toggle.setTrackTintList(track);
            toggle.setThumbTintList(ColorStateList.valueOf(text));
        }
        if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            bar.setProgressTintList(ColorStateList.valueOf(accent));
            bar.setThumbTintList(ColorStateList.valueOf(text));
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                theme(group.getChildAt(i));
            }
        }
    }

    public static void arrange(LinearLayout content) {
        Context context = content.getContext();
        theme(content);

        // The first two children are left untouched; only later direct children are respaced, and
        // children without LinearLayout params are skipped.
        for (int index = 2; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (!(child.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                continue;
            }

            LinearLayout.LayoutParams layout =
                (LinearLayout.LayoutParams) child.getLayoutParams();
            layout.topMargin = 0;
            layout.bottomMargin = CarUi.dp(context, 10);

            if (child instanceof Button) {
                Button button = (Button) child;
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                button.setTextSize(16f);
                button.setMinHeight(CarUi.dp(context, 56));
                button.setPadding(CarUi.dp(context, 16), CarUi.dp(context, 10),
                    CarUi.dp(context, 16), CarUi.dp(context, 10));
                // Wrap-content height lets the 56dp minimum and padding define the row size.
                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (child instanceof LinearLayout
                    && ((LinearLayout) child).getOrientation() == LinearLayout.HORIZONTAL) {
                LinearLayout row = (LinearLayout) child;
                row.setMinimumHeight(CarUi.dp(context, 56));
                row.setPadding(CarUi.dp(context, 16), CarUi.dp(context, 8),
                    CarUi.dp(context, 16), CarUi.dp(context, 8));
                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                // The cap assumes a side rail and margins: for a 1280 px screen where dp(230) is
                // 460, dp(80) is 160 and dp(64) is 128, rail is 384, content width 736 and the cap
                // 309 px.
                int rail = Math.min(CarUi.dp(context, 230), Math.round(screenWidth * 0.3f));
                int contentWidth = screenWidth - rail - CarUi.dp(context, 80);
                int maxControlWidth = Math.max(CarUi.dp(context, 64),
                    Math.round(contentWidth * 0.42f));
                for (int i = 0; i < row.getChildCount(); i++) {
                    View part = row.getChildAt(i);
                    ViewGroup.LayoutParams partLayout = part.getLayoutParams();
                    // Only explicit widths above the cap are shrunk; match-parent and wrap-content
                    // widths are negative and never exceed it.
                    if (partLayout != null && partLayout.width > maxControlWidth) {
                        partLayout.width = maxControlWidth;
                        part.setLayoutParams(partLayout);
                    }
                }
            }

            child.setLayoutParams(layout);
        }
    }
}
