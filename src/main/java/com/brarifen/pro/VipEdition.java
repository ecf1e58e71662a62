/*
 * Builds the VIP card at the top of a settings page and fills it according to whether the VIP
 * licence is active. addSettings creates and inserts the empty card once, then render draws its
 * contents. render is also the callback the licence prompt runs, so it clears and rebuilds the
 * same card each time. The day or night theme picks the colours, and screen width with font scale
 * decides whether the status and action sit beside the text or stack below it.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class VipEdition {
    /**
     * Inserts at child index 0 so the card is the page's first child, with 5dp margins on the
     * left, top and right and none at the bottom.
     */
    static void addSettings(Activity activity, LinearLayout page) {
        LinearLayout card = CarUi.column(activity);
        card.setContentDescription("vip_edition");
        int padding = CarUi.dp(activity, 18);
        int paddingY = CarUi.dp(activity, 14);
        card.setPadding(padding, paddingY, padding, paddingY);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        int margin = CarUi.dp(activity, 5);
        cardParams.setMargins(margin, margin, margin, 0);
        page.addView(card, 0, cardParams);
        render(activity, card);
    }

    /**
     * Can be called again on the same card: it removes every child and clears the settings link
     * first, so a re-render after activation replaces the free layout instead of adding to it.
     */
    private static void render(Activity activity, LinearLayout card) {
        card.removeAllViews();
        VipSettingsLink.bind(card, null);
        boolean active = VipFeatureAccess.existingFeature(activity);
        boolean day = ThemeProfiles.day(activity);
        // The side layout needs both a width of at least 625dp and a font scale under 1.3. A 720dp
        // screen at scale 1.0 goes side by side, while the same screen at scale 1.3 stacks.
        boolean side = activity.getResources().getConfiguration().screenWidthDp >= 625
                && activity.getResources().getConfiguration().fontScale < 1.3f;
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{
                day ? 0xFFF6F2E5 : 0xFF223633,
                day ? 0xFFF4FAF7 : 0xFF0C272E,
                day ? 0xFFF4FAF7 : 0xFF0C272E});
        bg.setCornerRadius(CarUi.dp(activity, 15));
        // The stroke is at least one pixel wide even if CarUi.dp returns 0 for 1dp.
        bg.setStroke(Math.max(1, CarUi.dp(activity, 1)), day ? 0xFFB6A371 : 0xFF56614C);
        card.setBackground(bg);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));

        TextView badge = UnifiedSettings.text(activity, "VIP", 17, true);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(day ? 0xFF57451E : 0xFFF2D79A);
        badge.setBackground(SettingsStyle.fixedShape(activity, 12,
                day ? 0xFFF1E3BD : 0xFF302F25,
                true,
                day ? 0xFFB7A273 : 0xFF6A5C3B));
        // The badge is decoration only, so accessibility services skip it and the heading carries
        // the name.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int badgeSize = CarUi.dp(activity, 48);
        header.addView(badge, new LinearLayout.LayoutParams(badgeSize, badgeSize));

        LinearLayout copy = CarUi.column(activity);
        // Zero width with weight 1 lets the text column take whatever header width is left by the
        // 48dp badge and, in the side layout, the action button.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1f);
        copyParams.setMarginStart(CarUi.dp(activity, 13));
        copyParams.setMarginEnd(CarUi.dp(activity, 12));
        header.addView(copy, copyParams);

        LinearLayout title = CarUi.column(activity);
        // Orientation follows side: the status pill sits after the heading in one row, or below it
        // in a column.
        title.setOrientation(side ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBaselineAligned(false);
        copy.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView heading = UnifiedSettings.text(activity, "MyCar VIP", 19, true);
        // Keeps the Latin title in left-to-right order even when the layout around it runs right
        // to left.
        heading.setTextDirection(View.TEXT_DIRECTION_LTR);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView status = UnifiedSettings.text(activity,
                CarUi.tr(activity,
                        active ? "●  VIP مفعّل" : "●  النسخة المجانية",
                        active ? "●  VIP active" : "●  Free edition"),
                12, false);
        // Fixed description tokens tell the two states apart independently of the translated
        // visible text.
        status.setContentDescription(active ? "vip_status_active" : "vip_status_free");
        status.setPadding(CarUi.dp(activity, 9), CarUi.dp(activity, 2),
                CarUi.dp(activity, 9), CarUi.dp(activity, 2));
        status.setTextColor(active ? (day ? 0xFF195B47 : 0xFFA4EBD6)
                : ThemeProfiles.sub(activity));
        status.setBackground(SettingsStyle.fixedShape(activity, 24,
                active ? (day ? 0xFFDBF2E8 : 0xFF183C38)
                        : (day ? 0xFFEDF4F2 : 0xFF0C272E),
                true,
                active ? 0xFF447E70 : SettingsStyle.classicBorder(activity)));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin faces the heading the pill follows: a start margin when beside it, a top
        // margin when below it.
        if (side) {
            statusParams.setMarginStart(CarUi.dp(activity, 8));
        } else {
            statusParams.topMargin = CarUi.dp(activity, 3);
        }
        title.addView(status, statusParams);

        TextView body = UnifiedSettings.text(activity,
                CarUi.tr(activity,
                        active ? "مزايا VIP مفعّلة على هذا المسجّل."
                                : "التطبيق مجاني. فعّل VIP مرة واحدة للاستفادة من جميع مزايا VIP الحالية والمستقبلية مدى الحياة على هذا المسجل.",
                        active ? "VIP features are active on this head unit."
                                : "MyCar is free. Activate VIP once to unlock all current and future VIP features for the lifetime of this head unit."),
                13, false);
        body.setTextColor(ThemeProfiles.sub(activity));
        copy.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // Help and the activate button appear only in the free state. An active licence leaves
        // just the badge, title and body.
        if (!active) {
            EquipmentHelp.add(activity, header, "vip_edition_obd_help",
                    () -> ObdPrecheck.show(activity));
            // Pressing the button opens the licence prompt, whose completion callback re-renders
            // this card so it switches to the active state without rebuilding the page.
            TextView action = ServiceSettingsUi.button(activity,
                    CarUi.tr(activity, "تفعيل VIP", "Activate VIP"),
                    "vip_edition_activate", true,
                    () -> CarLicense.prompt(activity, () -> render(activity, card)));
            // The settings link is bound to this button only in the free state, because render
            // cleared it at the start.
            VipSettingsLink.bind(card, action);
            action.setTextSize(15f);
            action.setMinHeight(CarUi.dp(activity, 44));
            action.setMinWidth(CarUi.dp(activity, 108));
            action.setTextColor(0xFF231E12);
            action.setBackground(SettingsStyle.fixedShape(activity, 9,
                    0xFFF2D79A, false,
                    0xFFF2D79A));
            // In the side layout the button keeps its own width and joins the header row.
            // Otherwise it fills the card width on its own row under the header, 12dp below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    side ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (side) {
                header.addView(action, params);
            } else {
                params.topMargin = CarUi.dp(activity, 12);
                card.addView(action, params);
            }
        }
    }
}
