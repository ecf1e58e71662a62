/*
 * Builds the VIP player-design block of a settings screen. It draws a two-column grid of design
 * cards, and below it either an activation button or the progress-bar color, thickness and motion
 * controls. render rebuilds the whole section from the current VIP access state and re-runs itself
 * after a license prompt succeeds. Card taps and preference changes go through save, which checks
 * access again, writes to PlayerVip.prefs and asks PlayerSurface to refresh. repaint walks the
 * grid to mark the chosen design, and refreshChoices finds the grid by its tag so it can be
 * repainted from outside.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class PlayerVipSettings {
    /**
     * Tag on the design grid, so refreshChoices can find it anywhere in the window's view tree.
     */
    private static final String GROUP = "vip_player_designs";
    /**
     * Tag on the outer section, so moveAfterLine can find it again inside the parent.
     */
    private static final String SECTION = "vip_player_section";
    /**
     * Indexed in step with PlayerVip.COLORS; the palette loop runs over COLORS.length, so both
     * name arrays need at least that many entries.
     */
    private static final String[] COLOR_AR = new String[]{"افتراضي", "أزرق", "ذهبي", "أخضر", "بنفسجي", "أبيض", "تدرّج RGB"};
    private static final String[] COLOR_EN = new String[]{"Default", "Blue", "Gold", "Mint", "Violet", "White", "RGB gradient"};

    /**
     * The section is added to the parent before render fills it, so the isAttachedToWindow check
     * in the activation callback sees the live view.
     */
    static void add(Activity activity, LinearLayout parent, View[] rows, TextView[] settingsTexts) {
        LinearLayout section = CarUi.column(activity);
        section.setTag(SECTION);
        parent.addView(section, new LinearLayout.LayoutParams(-1, -2));
        render(activity, section, rows, settingsTexts);
    }

    /**
     * Removes the section first and only then searches, so the target index is counted without it.
     * The section is inserted at the index of the child described as "player_surface_modes", which
     * pushes that child one place down. If no child matches, the section goes at the end.
     */
    static void moveAfterLine(LinearLayout parent) {
        View section = parent.findViewWithTag(SECTION);
        // Does nothing if add was never called for this parent, or if the section's parent is not
        // a LinearLayout.
        if (section == null || !(section.getParent() instanceof LinearLayout)) return;
        ((LinearLayout) section.getParent()).removeView(section);
        int target = parent.getChildCount();
        for (int index = 0; index < parent.getChildCount(); index++) {
            if ("player_surface_modes".contentEquals(description(parent.getChildAt(index)))) {
                target = index;
                break;
            }
        }
        parent.addView(section, target, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Swaps a null content description for an empty string, so contentEquals can be called on
     * every child without a null check.
     */
    private static CharSequence description(View view) {
        CharSequence value = view.getContentDescription();
        return value == null ? "" : value;
    }

    /**
     * Rebuilds the whole section from scratch, because the locked and owned layouts differ: lock
     * badges and activation row versus the preference controls.
     */
    private static void render(Activity activity, LinearLayout section, View[] rows, TextView[] settingsTexts) {
        // Access is read once here; the cards and the layout below are built for this snapshot.
        boolean owned = VipFeatureAccess.existingFeature(activity);
        // Clearing first lets a re-render after licensing replace the old views instead of
        // stacking a second copy.
        section.removeAllViews();
        LinearLayout title = horizontal(activity, null);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(0, dp(activity, 12), 0, dp(activity, 5));
        title.addView(UnifiedSettings.text(activity, PlayerVip.tr(activity, "أشكال مشغّل VIP", "VIP player designs"), 18, true), new LinearLayout.LayoutParams(0, -2, 1));
        title.addView(badge(activity, "VIP"));
        section.addView(title);

        // Shared by every locked card and the activation row. Once the license prompt calls back,
        // the rebuild is posted to the UI thread, and the player surface is refreshed so it picks
        // up the new access state.
        Runnable activate = () -> CarLicense.prompt(activity, () -> activity.runOnUiThread(() -> {
            // The prompt may finish after the screen has closed or the section was detached;
            // rebuilding then would touch dead views.
            if (!section.isAttachedToWindow() || activity.isFinishing()) return;
            render(activity, section, rows, settingsTexts);
            PlayerSurface.refreshSettings(activity);
        }));

        LinearLayout grid = CarUi.column(activity);
        grid.setTag(GROUP);
        LinearLayout current = null;
        // Every even index opens a new horizontal row, so cards come in pairs. With an odd count,
        // the last row has a single card, and its weight of 1 stretches it across the full width.
        for (int index = 0; index < PlayerVip.IDS.length; index++) {
            if (index % 2 == 0) {
                current = horizontal(activity, null);
                grid.addView(current, new LinearLayout.LayoutParams(-1, -2));
            }
            String key = PlayerVip.IDS[index];
            String label = PlayerVip.tr(activity, PlayerVip.AR[index], PlayerVip.EN[index]);
            FrameLayout card = new FrameLayout(activity);
            card.setTag("player_design_" + key);
            // The spoken label says the card is locked, because the lock badge itself is hidden
            // from accessibility.
            card.setContentDescription(owned ? label : PlayerVip.tr(activity, label + "، مقفل", label + ", locked"));
            card.setFocusable(true);
            LinearLayout content = CarUi.column(activity);
            content.setGravity(Gravity.CENTER);
            content.setMinimumHeight(dp(activity, 68));
            content.setPadding(dp(activity, 25), dp(activity, 7), dp(activity, 25), dp(activity, 7));
            content.addView(new DesignIcon(activity, index), new LinearLayout.LayoutParams(-1, dp(activity, 22)));
            TextView text = UnifiedSettings.text(activity, label, 14, true);
            text.setGravity(Gravity.CENTER);
            text.setMaxLines(2);
            content.addView(text, new LinearLayout.LayoutParams(-1, -2));
            card.addView(content, new FrameLayout.LayoutParams(-1, -2));
            if (!owned) {
                LockBadge lock = new LockBadge(activity);
                lock.setTag("vip_player_lock_" + key);
                lock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.END | Gravity.TOP);
                params.topMargin = dp(activity, 5);
                params.setMarginEnd(dp(activity, 5));
                card.addView(lock, params);
            }
            // Captures the render-time state in an effectively final copy for the lambda. The
            // click checks access again, so a card built as owned still falls back to the prompt
            // if access has since gone.
            boolean unlocked = owned;
            card.setOnClickListener(view -> {
                if (unlocked && VipFeatureAccess.existingFeature(activity)) {
                    // Stores the design id, then repaints the design settings rows and this grid,
                    // so the selection highlight follows the tap at once.
                    save(activity, edit -> edit.putString("vip_player_design", key));
                    PlayerDesignSettings.paint(activity, rows, settingsTexts);
                    repaint(activity, grid);
                } else activate.run();
            });
            place(activity, current, card, -2);
        }
        section.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // Marks the stored design right after the grid is built; without it, no card would show as
        // selected until the first tap.
        repaint(activity, grid);

        // Locked users get one activation row. Owned users get the preferences instead, so those
        // controls are never built while locked.
        if (!owned) {
            LinearLayout activation = horizontal(activity, "vip_player_activate");
            activation.setGravity(Gravity.CENTER);
            activation.setMinimumHeight(dp(activity, 46));
            activation.setBackground(SettingsStyle.surface(activity, true));
            TextView actionText = UnifiedSettings.text(activity, PlayerVip.tr(activity, "تفعيل MyCar VIP", "Activate MyCar VIP"), 16, true);
            activation.setContentDescription(actionText.getText());
            activation.addView(badge(activity, "VIP"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(dp(activity, 7));
            activation.addView(actionText, params);
            activation.setFocusable(true);
            activation.setOnClickListener(view -> activate.run());
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2);
            params2.setMargins(dp(activity, 3), dp(activity, 6), dp(activity, 3), dp(activity, 4));
            section.addView(activation, params2);
        } else addPreferences(activity, section);
    }

    private static TextView badge(Activity activity, String value) {
        TextView badge = UnifiedSettings.text(activity, value, 12, true);
        badge.setGravity(Gravity.CENTER);
        // Same day and night colors as the LockBadge strokes, so the badges match the lock icons.
        badge.setTextColor(ThemeProfiles.day(activity) ? 0xFF764A17 : 0xFFFFD39B);
        badge.setPadding(dp(activity, 7), dp(activity, 3), dp(activity, 7), dp(activity, 3));
        badge.setBackground(badgeBackground(activity));
        // Hidden from accessibility, because the title text and the activation row's content
        // description already say what it means.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return badge;
    }

    private static GradientDrawable badgeBackground(Context context) {
        boolean day = ThemeProfiles.day(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(day ? 0xFFFFEFD8 : 0xFF463525);
        drawable.setStroke(dp(context, 1), day ? 0xFFC2A077 : 0xFF886E52);
        drawable.setCornerRadius(dp(context, 6));
        return drawable;
    }

    private static void addPreferences(Activity activity, LinearLayout section) {
        TextView colorTitle = UnifiedSettings.text(activity, PlayerVip.tr(activity, "لون شريط التقدّم", "Progress color"), 16, true);
        colorTitle.setPadding(0, dp(activity, 10), 0, dp(activity, 3));
        section.addView(colorTitle);
        LinearLayout palette = horizontal(activity, "vip_player_palette");
        // Holds the stored color value, not an index; 0 when unset. A swatch counts as selected
        // when its value equals it.
        int selected = PlayerVip.prefs(activity).getInt("vip_player_progress_color", 0);
        for (int index = 0; index < PlayerVip.COLORS.length; index++) {
            int value = PlayerVip.COLORS[index];
            String name = PlayerVip.tr(activity, COLOR_AR[index], COLOR_EN[index]);
            ColorSwatch swatch = new ColorSwatch(activity, value);
            swatch.setTag("vip_player_color_" + index);
            swatch.setContentDescription(name);
            swatch.setTooltipTextIfSupported(name);
            swatch.setFocusable(true);
            swatch.setSelected(selected == value);
            swatch.setOnClickListener(view -> {
                save(activity, edit -> edit.putInt("vip_player_progress_color", value));
                // Selection is kept by hand across all swatches: only the tapped one is selected.
                // invalidate is needed because ColorSwatch reads isSelected in onDraw to size its
                // outer ring.
                for (int item = 0; item < palette.getChildCount(); item++) {
                    View child = palette.getChildAt(item);
                    child.setSelected(child == view);
                    child.invalidate();
                }
            });
            palette.addView(swatch, cell(activity, dp(activity, 44)));
        }
        section.addView(palette);

        // PlayerVip.thickness gives the choice to preselect; the callback's value is stored as
        // "vip_player_progress_thickness".
        LinearLayout sizeChoices = ServiceSettingsUi.choices(activity, "vip_player_thickness", new String[]{
                PlayerVip.tr(activity, "رفيع", "Thin"), PlayerVip.tr(activity, "متوسط", "Medium"), PlayerVip.tr(activity, "عريض", "Thick")
        }, PlayerVip.thickness(activity), value -> save(activity, edit -> edit.putInt("vip_player_progress_thickness", value)));
        // Gives each choice a content description built from its position, which replaces whatever
        // description the choices helper may have set.
        for (int index = 0; index < sizeChoices.getChildCount(); index++) {
            sizeChoices.getChildAt(index).setContentDescription("vip_player_thickness_" + index);
        }
        ServiceSettingsUi.row(activity, section, "vip_player_widths", PlayerVip.tr(activity, "سماكة شريط التقدّم", "Progress thickness"), null, sizeChoices, null);

        // Motion defaults to on when no value has been stored.
        Switch motion = ServiceSettingsUi.toggle(activity, PlayerVip.prefs(activity).getBoolean(
                "vip_player_motion", true), "vip_player_motion");
        motion.setOnCheckedChangeListener((button, value) -> save(activity, edit -> edit.putBoolean("vip_player_motion", value)));
        ServiceSettingsUi.row(activity, section, "vip_player_effects", PlayerVip.tr(activity, "حركة مشغّل VIP", "VIP player motion"), null, motion, null);
    }

    /**
     * Lets code outside this class bring the highlight in line with the stored design. It does
     * nothing when the grid is not in the window.
     */
    static void refreshChoices(Activity activity) {
        View view = activity.getWindow().getDecorView().findViewWithTag(GROUP);
        if (view instanceof LinearLayout) repaint(activity, (LinearLayout) view);
    }

    /**
     * Walks rows and columns with one running id, so the nth card is matched to PlayerVip.IDS[n].
     * This depends on the grid being built in the same order by render.
     */
    private static void repaint(Activity activity, LinearLayout grid) {
        String choice = PlayerVip.choice(activity);
        // Cards are laid out row by row in the order of PlayerVip.IDS.
        int id = 0;
        for (int row = 0; row < grid.getChildCount(); row++) {
            LinearLayout line = (LinearLayout) grid.getChildAt(row);
            for (int column = 0; column < line.getChildCount(); column++, id++) {
                FrameLayout card = (FrameLayout) line.getChildAt(column);
                // In the card layout, child 0 of the content column is the DesignIcon and child 1
                // is the label TextView.
                LinearLayout content = (LinearLayout) card.getChildAt(0);
                boolean selected = PlayerVip.IDS[id].equals(choice);
                card.setSelected(selected);
                card.setBackground(SettingsStyle.surface(activity, selected));
                ((TextView) content.getChildAt(1)).setTextColor(selected ? InterfaceSettingsTabs.accent(activity) : ThemeProfiles.ink(activity));
                // The icon reads the theme ink in onDraw, so it is redrawn along with the label
                // color change.
                content.getChildAt(0).invalidate();
            }
        }
    }

    private interface Change {
        void apply(SharedPreferences.Editor editor);
    }

    /**
     * Every write is dropped while VIP access is missing, even if a control is still on screen.
     */
    private static void save(Activity activity, Change change) {
        if (!VipFeatureAccess.existingFeature(activity)) return;
        ServiceSettingsUi.save(activity, () -> {
            SharedPreferences.Editor editor = PlayerVip.prefs(activity).edit();
            change.apply(editor);
            editor.apply();
        });
        // Runs after the write is handed to ServiceSettingsUi.save, so the player surface reloads
        // the new preferences.
        PlayerSurface.refreshSettings(activity);
    }

    /**
     * Starts from a CarUi column and turns it horizontal. Baseline alignment is off so cells of
     * different content are not shifted to line up their text.
     */
    private static LinearLayout horizontal(Activity activity, String tag) {
        LinearLayout row = CarUi.column(activity);
        row.setTag(tag);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        return row;
    }

    private static void place(Activity activity, LinearLayout row, View child, int height) {
        row.addView(child, cell(activity, height));
    }

    /**
     * Width 0 with weight 1 shares the row equally among cells, with 3dp of margin on every side.
     */
    private static LinearLayout.LayoutParams cell(Activity activity, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1);
        int margin = dp(activity, 3);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    private static int dp(Context c, float dp) { return CarUi.dp(c, dp); }

    private static final class DesignIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int style;

        DesignIcon(Context context, int style) {
            super(context);
            this.style = style;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Icons are drawn on a 45 by 19 unit grid, scaled to fit and centered. For 90 by 22
            // px, scale = min(2, 1.158) = 1.158, and x is shifted by (90 - 52.1) / 2 ≈ 19 px.
            float scale = Math.min(getWidth() / 45f, getHeight() / 19f);
            int save = canvas.save();
            canvas.translate((getWidth() - 45f * scale) / 2f, (getHeight() - 19f * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(ThemeProfiles.ink(getContext()));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(1.5f);
            // Style 0 draws a rounded bar with a track and knob, style 1 a disc with a needle,
            // style 3 a panel with text lines, and every other index waveform bars.
            if (style == 0) {
                canvas.drawRoundRect(4, 3, 41, 16, 4, 4, paint);
                canvas.drawLine(9, 10, 35, 10, paint);
                canvas.drawCircle(26, 10, 2, paint);
            } else if (style == 1) {
                canvas.drawCircle(20, 9.5f, 7.6f, paint);
                canvas.drawCircle(20, 9.5f, 2.5f, paint);
                canvas.drawLine(35, 3, 29, 13, paint);
            } else if (style == 3) {
                canvas.drawRoundRect(4, 3, 41, 16, 4, 4, paint);
                canvas.drawRoundRect(28, 5, 38, 14, 1, 1, paint);
                canvas.drawLine(8, 8, 23, 8, paint);
                canvas.drawLine(8, 12, 19, 12, paint);
            } else {
                for (int i = 0; i < 7; i++) {
                    // Bar half-heights run from 2 to 7 units. For i = 0, half-height is 2 and the
                    // line spans y 7 to 11; for i = 1, |sin 1.15| ≈ 0.913, giving about 6.57.
                    float height = 2 + Math.abs((float) Math.sin(i * 1.15)) * 5;
                    canvas.drawLine(9 + i * 4.5f, 9 - height, 9 + i * 4.5f, 9 + height, paint);
                }
            }
            canvas.restoreToCount(save);
        }
    }

    private static final class LockBadge extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        LockBadge(Context context) {
            super(context);
            setBackground(badgeBackground(context));
            ink.setColor(ThemeProfiles.day(context) ? 0xFF764A17 : 0xFFFFD39B);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(1.4f);
            ink.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            // Scales a 24 by 24 unit grid to the view size, matching the 24dp size the badge gets
            // in render.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            canvas.drawArc(8.6f, 5.8f, 15.4f, 13.1f, 180, 180, false, ink);
            canvas.drawRoundRect(7.3f, 10, 16.7f, 17.7f, 1.5f, 1.5f, ink);
            canvas.drawLine(12, 13, 12, 14.7f, ink);
            canvas.restoreToCount(save);
        }
    }

    private static final class ColorSwatch extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private LinearGradient spectrum;

        ColorSwatch(Context context, int color) {
            super(context);
            this.color = color;
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A value of 1 gets a horizontal gradient shader running from 19% to 81% of the width.
            // It is rebuilt on each size change because its endpoints are in pixels.
            if (color == 1 && width > 0) {
                spectrum = new LinearGradient(width * .19f, 0, width * .81f, 0,
                        new int[]{0xFF79DEC9, 0xFF92B4FB, 0xFFCE9DE2, 0xFFFFB995},
                        null, Shader.TileMode.CLAMP);
            }
        }

        void setTooltipTextIfSupported(String label) {
            // View.setTooltipText only exists from API 26 on, so older devices skip the tooltip.
            if (Build.VERSION.SDK_INT >= 26) setTooltipText(label);
        }

        @Override protected void onDraw(Canvas canvas) {
            // The swatch radius is 61% of half the shorter side. For 100 by 100 px, the radius is
            // 30.5, the inner circle 28.5, and the outer ring grows by 3dp when selected.
            float x = getWidth() / 2f, y = getHeight() / 2f, radius = Math.min(x, y) * .61f;
            // Value 0 stands for the default color and is drawn in the theme ink as an outline,
            // not a filled disc.
            int drawable = color == 0 ? ThemeProfiles.ink(getContext()) : color;
            paint.setStrokeWidth(1.5f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ThemeProfiles.ink(getContext()));
            canvas.drawCircle(x, y, radius + (isSelected() ? dp(getContext(), 3) : 0), paint);
            paint.setColor(drawable);
            paint.setStyle(color == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setShader(spectrum);
            canvas.drawCircle(x, y, Math.max(1, radius - 2), paint);
            paint.setShader(null);
            // The default swatch also gets a diagonal stroke across it.
            if (color == 0) canvas.drawLine(x - radius * .45f, y + radius * .45f,
                    x + radius * .45f, y - radius * .45f, paint);
        }
    }
}
