/*
 * Builds a modal dialog where the user picks which prayer or dhikr card style a dashboard slot
 * shows, sets the content size, opens the city and calculation-method pickers, and controls dua
 * rotation, all next to a live preview. Each style button saves the choice, repaints every style
 * button, shows or hides the dua controls, redraws the preview and then runs the caller's changed
 * callback. The content is placed side by side or stacked depending on the available width. After
 * show(), the window is sized by measuring the page at that width, capped at the screen height
 * minus a margin.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PrayerCardEditor {
    private PrayerCardEditor() {}

    /**
     * Adds a tappable row to page with a bold title, an empty one-line value line and an end
     * chevron, then returns the value TextView so the caller can fill it in later. The tag becomes
     * the row's content description. The chevron is "‹" for Arabic and "›" for English.
     */
    private static TextView link(Activity activity, LinearLayout page,
                                 String tag, String title, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setContentDescription(tag);
        row.setLayoutDirection(page.getLayoutDirection());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 11), dp(activity, 7), dp(activity, 11), dp(activity, 7));
        row.setMinimumHeight(dp(activity, 52));
        row.setBackground(SettingsStyle.surface(activity, false));
        row.setFocusable(true);
        View.OnClickListener picker = (View v) -> action.run();
        ActionInk.bind(row);
        row.setOnClickListener(picker);
        LinearLayout text = CarUi.column(activity);
        text.addView(UnifiedSettings.text(activity, title, 16, true));
        TextView value = UnifiedSettings.text(activity, "", 13, false);
        value.setTextColor(ThemeProfiles.sub(activity));
        value.setMaxLines(1);
        value.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(value);
        // A zero width with weight 1 lets the text column take all the leftover width, which
        // pushes the chevron to the end of the row.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(UnifiedSettings.text(activity,
                tr(activity, "‹", "›"), 18, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(activity, 8);
        page.addView(row, lp);
        return value;
    }

    /**
     * After paintChoice runs, inactive buttons also get the plain surface background, so only the
     * active style keeps the choice look.
     */
    private static void paintStyle(Activity activity, TextView button, boolean active) {
        ServiceSettingsUi.paintChoice(activity, button, active);
        if (!active) button.setBackground(ServiceSettingsUi.surface(activity, false));
    }

    /**
     * kind is the card kind shown at first, and editedSlot is the slot being edited, or negative
     * when there is none. changed runs after every change that affects the card, so the caller can
     * refresh it.
     */
    static Dialog show(Activity activity, String kind, int editedSlot,
                       Runnable changed) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page = CarUi.column(activity);
        page.setContentDescription("prayer_card_editor");
        page.setPadding(dp(activity, 16), dp(activity, 10),
                dp(activity, 16), dp(activity, 10));
        page.setBackground(SettingsStyle.surface(activity, false));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setLayoutDirection(page.getLayoutDirection());
        head.addView(UnifiedSettings.text(activity,
                tr(activity, "تخصيص بطاقة الصلاة", "Customize prayer card"), 22, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(ServiceSettingsUi.button(activity, "×",
                        tr(activity, "إغلاق", "Close"), false, dialog::dismiss),
                new LinearLayout.LayoutParams(dp(activity, 52), -2));
        page.addView(head, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(activity);
        AppsUi.hideIndicator(scroll);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("prayer_card_editor_content");
        content.setPadding(0, dp(activity, 6), 0, dp(activity, 8));
        scroll.addView(content);
        Preview preview = new Preview(activity, kind);
        LinearLayout previewColumn = CarUi.column(activity);
        TripCardUi.label(activity, previewColumn,
                tr(activity, "معاينة البطاقة", "Card preview"));
        previewColumn.addView(preview, new LinearLayout.LayoutParams(
                -1, dp(activity, 218)));
        LinearLayout controls = CarUi.column(activity);
        TripCardUi.label(activity, controls,
                tr(activity, "شكل البطاقة", "Card style"));
        TextView[] styleButtons = new TextView[CardPlacement.PRAYERS.length];
        LinearLayout duaControls = CarUi.column(activity);
        // Buttons go two per line. The inner loop reads PRAYERS[row + 1], so the array length is
        // expected to be even.
        for (int row = 0; row < CardPlacement.PRAYERS.length; row += 2) {
            LinearLayout line = CarUi.column(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setBaselineAligned(false);
            for (int col = row; col < row + 2; col++) {
                String item = CardPlacement.PRAYERS[col];
                TextView button = ServiceSettingsUi.button(activity,
                        CardPlacement.label(activity, item), "prayer_editor_" + item,
                        item.equals(kind),
                        () -> {
                            ServiceSettingsUi.save(activity, () -> {
                                // If a custom placement is saved and a slot is being edited, only
                                // that slot is reassigned. Otherwise, for example when editedSlot
                                // is -1, the quick switch selection changes instead.
                                boolean custom = CardPlacement.saved(activity) != null;
                                if (custom && editedSlot >= 0) {
                                    CardPlacement.select(activity, editedSlot, item, false);
                                } else {
                                    CardQuickSwitch.select(activity, item);
                                }
                            });
                            // The preview reads kind on its next draw. Dua controls show only for
                            // kinds that start with "dhikr", such as "dhikr" and "dhikr_next".
                            preview.kind = item;
                            duaControls.setVisibility(item.startsWith("dhikr")
                                    ? View.VISIBLE : View.GONE);
                            // Clicks only happen after every button is built, so styleButtons is
                            // full here. Exactly the clicked style ends up painted as active.
                            for (int j = 0; j < CardPlacement.PRAYERS.length; j++) {
                                paintStyle(activity, styleButtons[j], item.equals(CardPlacement.PRAYERS[j]));
                            }
                            preview.invalidate();
                            changed.run();
                        });
                styleButtons[col] = button;
                button.setMaxLines(2);
                button.setPadding(dp(activity, 8), dp(activity, 8),
                        dp(activity, 8), dp(activity, 8));
                paintStyle(activity, button, item.equals(kind));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, -1, 1);
                lp.setMargins(dp(activity, 2), dp(activity, 3),
                        dp(activity, 2), dp(activity, 3));
                line.addView(button, lp);
            }
            CarUi.add(controls, line);
        }
        CarUi.add(controls, ServiceSettingsUi.button(activity,
                tr(activity, "كل البطاقات", "All cards"), "prayer_editor_all", false, () -> {
                    // Closes this editor before opening the full placement settings, at the edited
                    // slot or at slot 0 when no slot was given.
                    dialog.dismiss();
                    CardPlacementSettings.show(activity, editedSlot < 0 ? 0 : editedSlot, changed);
                }));
        TripCardUi.label(activity, controls,
                tr(activity, "حجم المحتوى", "Content size"));
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        // Clamps the stored size to the three choices, 0..2, with 1 (Balanced) as the default. A
        // stored 5 becomes 2, and -1 becomes 0.
        int size = Math.max(0, Math.min(2,
                ModeContent.textSize(prefs, "card_content_size", 1)));
        controls.addView(ServiceSettingsUi.choices(activity, "card_size",
                new String[]{tr(activity, "صغير", "Small"),
                        tr(activity, "متوازن", "Balanced"),
                        tr(activity, "كبير", "Large")},
                size, value -> {
                    ServiceSettingsUi.save(activity, () -> ModeContent.setTextSize(prefs, value));
                    preview.invalidate();
                    changed.run();
                }));
        // The value lines of the location and method rows start empty. placeBrowserSelection fills
        // them in below.
        TextView location = link(activity, controls, "card_edit_city",
                tr(activity, "المدينة والموقع", "City & location"),
                () -> UnifiedSettings.cityPicker(activity));
        TextView method = link(activity, controls, "card_edit_prayer_method",
                tr(activity, "طريقة حساب المواقيت", "Prayer calculation"),
                () -> LocationSettingsUi.methods(activity));
        // The first visibility follows the initial kind, and the style buttons update it after
        // that.
        duaControls.setVisibility(kind.startsWith("dhikr")
                ? View.VISIBLE : View.GONE);
        controls.addView(duaControls);
        CarUi.add(duaControls, ServiceSettingsUi.button(activity,
                tr(activity, "تغيير الدعاء الآن", "Change dua now"),
                "card_edit_next_dua", false, () -> {
                    DashboardCardArt.nextDua(activity);
                    preview.invalidate();
                    changed.run();
                }));
        UnifiedSettings.toggle(activity, duaControls, "dua_auto",
                tr(activity, "تغيير الدعاء تلقائيًا", "Change dua automatically"),
                "clock", "dua_auto", true);
        // The pickers open their own UI, so when this dialog gets window focus back, the city
        // name, method name and preview are refreshed. It also runs once right away to fill the
        // labels before the first display.
        Runnable placeBrowserSelection = () -> {
            location.setText(CityOfflineSync.cityName(activity));
            method.setText(PrayerOptions.methodName(activity));
            preview.invalidate();
        };
        page.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            if (hasFocus) placeBrowserSelection.run();
        });
        placeBrowserSelection.run();
        // Dialog width is the smaller of 820dp and the screen width minus 24dp. For example, on a
        // 1280px screen at density 2, that is min(1640, 1232) = 1232px. This is at least 615dp
        // (1230px), so the layout is wide.
        int desired = Math.min(dp(activity, 820),
                activity.getResources().getDisplayMetrics().widthPixels
                        - dp(activity, 24));
        boolean wide = desired >= dp(activity, 615);
        if (wide) {
            // In the wide layout, the preview and the controls share the width equally, with the
            // controls at the end and a 16dp gap before them. In the narrow layout, the controls
            // sit above the preview.
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setBaselineAligned(false);
            content.addView(previewColumn, new LinearLayout.LayoutParams(
                    0, -2, 1));
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
                    0, -2, 1);
            right.setMarginStart(dp(activity, 16));
            content.addView(controls, right);
        } else {
            content.addView(controls, new LinearLayout.LayoutParams(-1, -2));
            content.addView(previewColumn, new LinearLayout.LayoutParams(
                    -1, -2));
        }
        // Called before the Done row is added, so the Done row stays last on the page.
        PrayerSound.settings(activity, page);
        LinearLayout actions = new LinearLayout(activity);
        actions.setLayoutDirection(page.getLayoutDirection());
        actions.setGravity(Gravity.END);
        actions.addView(ServiceSettingsUi.button(activity, tr(activity, "تم", "Done"),
                        "prayer_editor_done", true, dialog::dismiss),
                new LinearLayout.LayoutParams(dp(activity, 92), -2));
        page.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // The page is wrapped by PrayerSound.scrollEditor, and that wrapper, not page, becomes the
        // dialog content.
        dialog.setContentView(PrayerSound.scrollEditor(activity, page));
        dialog.show();
        Window window = dialog.getWindow();
        // A transparent window background lets the page's own surface drawable be the only visible
        // background.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        int maxHeight = activity.getResources().getDisplayMetrics().heightPixels
                - dp(activity, 24);
        // Measures the page at exactly the chosen width with no height limit to get its natural
        // height. The window then uses that height, but never more than the screen height minus
        // 24dp.
        page.measure(View.MeasureSpec.makeMeasureSpec(desired, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        window.setLayout(desired, Math.min(maxHeight, page.getMeasuredHeight()));
        return dialog;
    }

    private static int dp(Activity activity, float value) {
        // Converts dp to pixels using CarUi.
        return CarUi.dp(activity, value);
    }

    private static String tr(Activity activity, String ar, String en) {
        // Returns ar or en as CarUi.tr decides for this activity.
        return CarUi.tr(activity, ar, en);
    }

    /**
     * Draws the current wallpaper scaled to cover the view and clipped to a rounded rectangle,
     * then draws the card art for kind on top. kind is set directly by the style buttons, followed
     * by invalidate().
     */
    private static final class Preview extends View {
        private final Bitmap wallpaper;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private final RectF imageBounds = new RectF();
        private final Path clip = new Path();
        String kind;

        Preview(Activity activity, String selectedKind) {
            super(activity);
            kind = selectedKind;
            // Uses the focus-mode wallpaper while focus mode is active, and otherwise the
            // dashboard road scene, so the preview matches the background the card will appear on.
            wallpaper = WallpaperStore.bitmap(activity,
                    FocusMode.active(activity)
                            ? FocusSettings.wallpaper(activity)
                            : RoadScenes.dashboardKey(activity));
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The clip is saved and restored so the rounded clip does not stay on the canvas after
            // this draw.
            int restore = canvas.save();
            canvas.clipPath(clip);
            // A missing or recycled wallpaper is skipped, and the card is drawn over the empty
            // clip area instead.
            if (wallpaper != null && !wallpaper.isRecycled()) {
                canvas.drawBitmap(wallpaper, null, imageBounds, paint);
            }
            // Dispatches on kind. The two dhikr kinds use their own art, and every other kind
            // draws the prayer card, passing true only when kind is "next".
            if ("dhikr".equals(kind)) {
                DashboardCardArt.dhikr(this, canvas, bounds);
            } else if ("dhikr_next".equals(kind)) {
                DashboardCardArt.dhikrNext(this, canvas, bounds);
            } else {
                PrayerCard.drawPreview(this, canvas, bounds, "next".equals(kind));
            }
            canvas.restoreToCount(restore);
            // Schedules the next redraw at the next whole second of uptime. At 12345 ms, the delay
            // is 1000 - 345 = 655 ms. The loop stops once the view is detached.
            if (isAttachedToWindow()) {
                postInvalidateDelayed(1000 - SystemClock.uptimeMillis() % 1000);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            bounds.set(0, 0, w, h);
            clip.rewind();
            clip.addRoundRect(bounds, dp((Activity) getContext(), 14),
                    dp((Activity) getContext(), 14), Path.Direction.CW);
            // Without a usable bitmap, imageBounds is left unchanged. onDraw skips the bitmap in
            // that case anyway.
            if (wallpaper == null || wallpaper.isRecycled()) return;
            // Takes the larger ratio so the image covers both sides. For a 400x200 view and an
            // 800x800 bitmap, scale = max(0.5, 0.25) = 0.5, giving 400x400. Then left = 0 and top
            // = -100, so the bounds are (0, -100, 400, 300) and the overflow is clipped.
            float scale = Math.max((float) w / wallpaper.getWidth(),
                    (float) h / wallpaper.getHeight());
            float left = (w - wallpaper.getWidth() * scale) / 2f;
            float top = (h - wallpaper.getHeight() * scale) / 2f;
            imageBounds.set(left, top, w - left, h - top);
        }
    }
}
