/*
 * Restyles the vehicle-service screen: the maintenance reminder panel and the top chrome of back
 * button, title and tab row. Each public entry point builds a fresh ServiceOverview, whose
 * constructor reads the current theme once into fields. The helpers dp, mix and surface then turn
 * those colours into the drawables applied to the views. The reminder panel is changed in place:
 * its title and add button are moved into a new header, and rows whose content description starts
 * with "maintenance_entry_" are restyled and given a chevron.
 */
package com.brarifen.pro;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ServiceOverview {
    private final Activity activity;
    private final boolean ios;
    private final int base;
    private final int ink;
    private final int mint;
    private final int blue;
    private final int edge;

    /**
     * Theme values are read once here, so an instance reflects the theme at the moment it was
     * created; style and chrome build a new one on every call.
     */
    ServiceOverview(Activity activity) {
        this.activity = activity;
        ios = AppStyle.enabled(activity);
        base = SettingsStyle.base(activity);
        ink = ThemeProfiles.ink(activity);
        boolean dayTheme = ThemeProfiles.day(activity);
        mint = dayTheme ? 0xFF186455 : 0xFFA2E7D4;
        blue = dayTheme ? 0xFF166294 : 0xFF9CDBFF;
        // edge is the shared stroke colour for the panel, back button and tab outlines, derived
        // through the same mix as every other tint.
        edge = mix(ink, .22f);
    }

    /**
     * Expects reminders in its unstyled form, with the title TextView as child 0 and add already
     * inside it. Each call appends another chevron to every matching row, so it should run once
     * per built panel.
     */
    private void apply(LinearLayout reminders, TextView add) {
        TextView title = (TextView) reminders.getChildAt(0);
        reminders.removeView(title);
        reminders.removeView(add);
        // ios picks a rounder, higher-contrast gradient (radius 24 dp, top 0.14, bottom 0.065);
        // otherwise top and bottom use the same 0.07, giving a flat fill with a 12 dp radius.
        reminders.setBackground(surface(
                mix(ink, ios ? .14f : .07f),
                mix(ink, ios ? .065f : .07f),
                edge,
                ios ? 24 : 12));
        reminders.setPadding(dp(16), dp(10), dp(16), dp(8));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextColor(ink);
        title.setTextSize(22);
        // Width 0 with weight 1 lets the title take all leftover space, which pushes the add
        // button to the row's end.
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        add.setText(CarUi.tr(activity, "＋  إضافة تذكير", "＋  Add reminder"));
        add.setTextSize(16);
        add.setMinHeight(dp(46));
        add.setMinimumHeight(dp(46));
        add.setTextColor(ios ? 0xFF123E35 : mint);
        // With ios the button is solid mint with no outline, because surface skips a stroke of 0.
        // Otherwise it gets a faint mint tint with a 0.40 mint outline.
        add.setBackground(surface(ios ? mint : mix(mint, .08f),
                ios ? mint : mix(mint, .08f), ios ? 0 : mix(mint, .40f), ios ? 26 : 9));
        add.setPadding(dp(16), dp(4), dp(16), dp(4));
        head.addView(add, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headParams.bottomMargin = dp(8);
        // The header goes in at index 0, so the loop below starts at 1 to skip it.
        reminders.addView(head, 0, headParams);

        // Each matching row must hold a glyph view at 0 and TextViews at 1 and 2; a row with
        // another child type there throws ClassCastException.
        for (int i = 1; i < reminders.getChildCount(); i++) {
            View child = reminders.getChildAt(i);
            CharSequence identity = child.getContentDescription();
            if (!(child instanceof LinearLayout) || identity == null
                    || !identity.toString().startsWith("maintenance_entry_")) continue;
            LinearLayout row = (LinearLayout) child;
            row.setMinimumHeight(dp(76));
            View glyph = row.getChildAt(0);
            glyph.setBackground(surface(mix(blue, .15f), mix(blue, .15f), 0, ios ? 16 : 10));
            glyph.setLayoutParams(new LinearLayout.LayoutParams(
                    dp(46), dp(46)));
            TextView text = (TextView) row.getChildAt(1);
            text.setTextSize(19);
            text.setTextColor(ink);
            TextView due = (TextView) row.getChildAt(2);
            due.setTextSize(16);
            due.setGravity(Gravity.CENTER);
            due.setMaxLines(3);
            due.setEllipsize(TextUtils.TruncateAt.END);
            if (ios) {
                // The pill tint comes from the due label's current text colour, so whatever status
                // colour was set before styling also tints its background.
                due.setBackground(surface(mix(due.getCurrentTextColor(), .13f),
                        mix(due.getCurrentTextColor(), .13f), 0, 18));
                due.setPadding(dp(12), dp(4), dp(12), dp(4));
            }
            TextView chevron = new TextView(activity);
            // Text direction is forced LTR so the chosen glyph is not mirrored. An RTL row
            // therefore gets "‹" and an LTR row "›", both pointing toward the row's end.
            chevron.setTextDirection(View.TEXT_DIRECTION_LTR);
            chevron.setText(row.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? "‹" : "›");
            chevron.setTextSize(25);
            chevron.setTextColor(ThemeProfiles.sub(activity));
            chevron.setGravity(Gravity.CENTER);
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(chevron, new LinearLayout.LayoutParams(dp(26), WRAP_CONTENT));
        }
    }

    public static void style(Activity activity, LinearLayout reminders, TextView add) {
        new ServiceOverview(activity).apply(reminders, add);
    }

    /**
     * selected is the index of the active tab; a value matching no child leaves every tab
     * inactive. Every child of tabsRow must be a TextView.
     */
    public static void chrome(Activity activity, TextView back, TextView title,
                       LinearLayout tabsRow, int selected) {
        ServiceOverview style = new ServiceOverview(activity);
        title.setTextColor(style.ink);
        title.setTextSize(32);
        back.setText(CarUi.tr(activity, "رجوع  ‹", "‹  Back"));
        back.setTextSize(16);
        back.setTextColor(style.ink);
        back.setBackground(style.surface(style.mix(style.ink, .04f),
                style.mix(style.ink, .04f),
                style.edge, style.ios ? 24 : 10));
        back.setLayoutParams(new LinearLayout.LayoutParams(style.dp(88), style.dp(44)));

        if (style.ios) {
            tabsRow.setPadding(style.dp(4), style.dp(3), style.dp(4), style.dp(3));
            tabsRow.setBackground(style.surface(
                    style.base, style.base, style.edge, 32));
        }
        for (int i = 0; i < tabsRow.getChildCount(); i++) {
            TextView tab = (TextView) tabsRow.getChildAt(i);
            boolean active = selected == i;
            // The active accent is mint in ios mode and blue otherwise.
            int accent = style.ios ? style.mint : style.blue;
            int fill = active
                    ? style.mix(accent, style.ios ? .24f : .18f)
                    : style.ios ? style.base : style.mix(style.ink, .045f);
            // In ios mode no tab has an outline (stroke 0). Otherwise the active tab's outline is
            // 0.7 of the accent and the rest use edge.
            tab.setBackground(style.surface(fill, fill, style.ios ? 0 : active
                    ? style.mix(accent, .7f) : style.edge, style.ios ? 28 : 10));
            tab.setTextColor(active ? accent : style.ink);
            String[] labels = {"القيادة والحساسات", "الصيانة", "الوثائق"};
            String[] english = {"Driving & sensors", "Maintenance", "Documents"};
            String[] icons = {"gauge", "calendar", "shield"};
            // Only the first three tabs get a label and icon; any further tab keeps its background
            // and colours but no label.
            if (i < labels.length) InterfaceSettingsTabs.iconLabel(activity, tab,
                    CarUi.tr(activity, labels[i], english[i]), icons[i],
                    active ? accent : style.ink);
        }
    }

    int dp(int value) {
        return CarUi.dp(activity, value);
    }

    /** The short name the reminder and download screens use for dp. */
    int d(int value) { return dp(value); }

    /**
     * Every derived colour passes base first, so tints are computed against the settings base
     * colour and follow it when the theme changes.
     */
    int mix(int other, float amount) {
        return UnifiedSettings.blend(base, other, amount);
    }

    /**
     * The gradient runs from top at the top-right corner to bottom at the bottom-left, and radius
     * is given in dp. A stroke of 0 means no outline, so a fully transparent colour can never be
     * drawn as a stroke.
     */
    GradientDrawable surface(int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TR_BL, new int[] {top, bottom});
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }
}
