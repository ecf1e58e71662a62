/*
 * Builds and shows a dialog for editing the daylight appearance: contrast preset, text size and
 * color, and optionally card opacity, gauge shading and accent. Edits go into a DayContrast.Draft
 * and a DayReadability.Appearance held in fields, and nothing is stored until Save writes both
 * through DayContrast.save and DayReadability.save. Each structural change calls render(), which
 * rebuilds the whole option column from the current draft, while slider and color edits only call
 * preview.request(). The inner Preview installs the draft as a thread-local preview around each
 * snapshot or sample drawing, so the dashboard renders with unsaved values, and removes it
 * afterwards.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.IntConsumer;

final class DayAppearanceSettings {
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout options;
    private final Preview preview;
    /**
     * Working copy of the contrast settings; render() lambdas replace or modify it in place, and
     * Save persists whatever it holds at that moment.
     */
    private DayContrast.Draft draft;
    /**
     * Working copy of the text appearance, edited in place the same way and saved alongside draft.
     */
    private DayReadability.Appearance text;
    /**
     * Whether the section built by surfaces() is shown; its button toggles it and the value
     * survives every render() rebuild.
     */
    private boolean advanced;

    private DayAppearanceSettings(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        options = CarUi.column(activity);
        preview = new Preview(activity);
        // Both working copies start from stored values, and the text appearance is loaded for the
        // stored contrast preset.
        draft = DayContrast.saved(activity);
        text = DayReadability.saved(activity, draft.high);
    }

    static void add(Activity activity, LinearLayout list) {
        AppearanceSettings.add(activity, list);
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }

    private void heading(String ar, String en) {
        TextView title = UnifiedSettings.text(activity, tr(ar, en), 17, true);
        title.setPadding(0, dp(10), 0, dp(4));
        options.addView(title);
    }

    private LinearLayout panel() {
        LinearLayout panel = CarUi.column(activity);
        int pad = dp(12);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(SettingsStyle.surface(activity, false));
        return panel;
    }

    private void render() {
        // Everything is cleared and rebuilt, so choice highlights, the color editor and the
        // surfaces section always match the current draft after any change.
        options.removeAllViews();
        heading("الكتابة والألوان", "Text and colors");
        heading("التباين", "Contrast");
        options.addView(ServiceSettingsUi.choices(activity,
                "day_contrast_preset",
                new String[] {tr("تلقائي", "Automatic"), tr("عالٍ", "High")},
                draft.high ? 1 : 0,
                selected -> {
                    // Switching presets resets opacity and shade to that preset's defaults but
                    // keeps the chosen accent; picking the already active preset leaves the draft
                    // untouched.
                    if (draft.high != (selected == 1)) draft = DayContrast.defaults(selected == 1, draft.accent);
                    // Either way fixed is cleared, and text.high follows the preset so the text
                    // appearance uses the same contrast.
                    draft.fixed = false;
                    text.high = draft.high;
                    render();
                }));
        ServiceSettingsUi.note(activity, options,
                "يتكيّف لون الكتابة مع الخلفية.",
                "Text color adapts to the background.");
        // Text size runs from 90 to 115 percent; a stored 100 shows as 100% with the bar at
        // progress 10 of 25.
        slider("text_size", "حجم الكتابة", "Text size",
                90,
                115,
                text.size,
                size -> {
                    // Only the preview is refreshed, with no rebuild, so the slider being dragged
                    // stays in place.
                    text.size = size;
                    preview.request();
                });
        heading("لون الكتابة", "Text color");
        options.addView(ServiceSettingsUi.choices(activity,
                "day_text_color",
                new String[] {tr("تلقائي", "Automatic"), tr("اختيار اللون", "Choose color")},
                text.color == 0 ? 0 : 1,
                selected -> {
                    // A color of 0 means automatic; switching to manual seeds the same value as
                    // DayContrast.INK, and a manual color already chosen is kept.
                    if (selected == 0) text.color = 0;
                    else if (text.color == 0) text.color = 0xff17353e;
                    render();
                }));
        // The editor appears only for a manual color, and its edits refresh the preview without
        // rebuilding the list.
        if (text.color != 0) options.addView(new ColorEditor(activity, text.color, false, color -> {
            text.color = color;
            preview.request();
        }));
        CarUi.add(options, ServiceSettingsUi.button(activity,
                tr("إعادة الافتراضي", "Restore defaults"),
                "day_contrast_reset",
                false,
                () -> {
                    // Reset replaces both working objects with normal-contrast defaults and the
                    // first accent, but nothing is stored until Save.
                    draft = DayContrast.defaults(false, 0);
                    text = new DayReadability.Appearance(100, 0, false);
                    render();
                }));
        CarUi.add(options, ServiceSettingsUi.button(activity,
                tr("سطوع الخلفية ولون التمييز", "Backdrop and accent"),
                "day_contrast_surface",
                false,
                () -> {
                    advanced = !advanced;
                    render();
                }));
        if (advanced) surfaces();
        // Requested after the rebuild so the preview reflects any preset, accent or color change
        // just made.
        preview.request();
    }

    private void show() {
        // Android accepts window features only before content is set, so this must precede
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = panel();
        // Arabic is detected by which argument tr returns, and both root and content take their
        // layout direction from it.
        boolean ar = "ar".equals(tr("ar", "en"));
        root.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setContentDescription("day_contrast_dialog");
        root.addView(UnifiedSettings.text(activity, tr("تخصيص المظهر النهاري", "Customize daylight"), 23, true));
        LinearLayout content = CarUi.column(activity);
        Configuration configuration = activity.getResources().getConfiguration();
        // Screens at least 730dp wide put options and preview side by side, with the preview
        // taking 1.75 of 2.75 weight; narrower screens stack the preview above the scrolling
        // options.
        boolean wide = configuration.screenWidthDp >= 730;
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        content.setBaselineAligned(false);
        LinearLayout previewCard = panel();
        previewCard.addView(UnifiedSettings.text(activity, tr("المعاينة المباشرة", "Live preview"), 19, true));
        previewCard.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1f));
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.addView(options);
        if (wide) {
            content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.75f);
            params.setMarginStart(dp(12));
            content.addView(previewCard, params);
        } else {
            // The stacked preview is a third of the screen height, capped at 215dp; a 600dp tall
            // screen gives 200dp.
            content.addView(previewCard, new LinearLayout.LayoutParams(-1,
                    dp(Math.min(215, configuration.screenHeightDp / 3))));
            content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout actions = CarUi.column(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(ServiceSettingsUi.button(activity,
                        tr("حفظ", "Save"),
                        "day_contrast_save",
                        true,
                        () -> {
                            // Both drafts are persisted first, then the settings screen is
                            // refreshed and the activity's decor view invalidated so the dashboard
                            // redraws with the saved values.
                            DayContrast.save(activity, draft);
                            DayReadability.save(activity, text);
                            dialog.dismiss();
                            UnifiedSettings.refresh(activity);
                            activity.getWindow().getDecorView().invalidate();
                        }),
                new LinearLayout.LayoutParams(0, -2, 2f));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -2, 1f);
        cancelParams.setMarginStart(dp(8));
        // Cancel only dismisses; the working copies are dropped and the stored preferences stay as
        // they were.
        actions.addView(ServiceSettingsUi.button(activity,
                tr("إلغاء", "Cancel"),
                "day_contrast_cancel",
                false,
                dialog::dismiss), cancelParams);
        CarUi.add(root, actions);
        // render() fills the options before the content is set, so the dialog opens already
        // populated.
        render();
        dialog.setContentView(root);
        dialog.show();
        // The size is set after show(): width is the smaller of 1320dp and the screen width less
        // 16dp, and height the smaller of 730dp and the screen height less 16dp.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int width = Math.min(dp(1320), metrics.widthPixels - dp(16));
            int height = Math.min(dp(730), metrics.heightPixels - dp(16));
            window.setLayout(width, height);
        }
        preview.request();
    }

    /**
     * Adds a labeled SeekBar that maps min..max onto 0..max-min and shows the value as a
     * locale-formatted percent tinted with the current accent.
     */
    private void slider(String name, String ar, String en, int min, int max,
                        int value, IntConsumer apply) {
        LinearLayout head = CarUi.column(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        TextView label = UnifiedSettings.text(activity, tr(ar, en), 15, true);
        head.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        NumberFormat percent = NumberFormat.getPercentInstance(
                "ar".equals(tr("ar", "en")) ? new Locale("ar", "SA") : Locale.US);
        TextView amount = UnifiedSettings.text(activity, percent.format(value / 100.0), 15, true);
        amount.setTextColor(DayContrast.ACCENTS[draft.accent]);
        head.addView(amount);
        options.addView(head);
        SeekBar bar = AppStyle.slider(activity);
        bar.setContentDescription("day_contrast_" + name);
        // For opacity, 82..100 becomes a bar of 0..18, and a value of 90 sits at progress 8.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setProgressTintList(ColorStateList.valueOf(DayContrast.ACCENTS[draft.accent]));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff819c9d));
        bar.setThumbTintList(ColorStateList.valueOf(DayContrast.ACCENTS[draft.accent]));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // setProgress calls are ignored, so only user drags change the draft.
                if (!user) return;
                amount.setText(percent.format((min + progress) / 100.0));
                apply.accept(min + progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // When a drag ends, the preview's refresh helper is told that the gesture has
                // finished.
                preview.refresh.finishGesture();
            }
        });
        options.addView(bar, new LinearLayout.LayoutParams(-1, dp(44)));
    }

    private void surfaces() {
        // Opacity is limited to 82–100 and shade to 0–65, the same ranges DayContrast clamps
        // stored values to.
        slider("opacity", "عتامة البطاقات والمشغّل", "Card and player opacity",
                82, 100, draft.opacity,
                (int value) -> {
                    draft.opacity = value;
                    preview.request();
                });
        slider("shade", "تظليل خلف العداد", "Gauge backdrop shading", 0, 65,
                draft.shade, (int value) -> {
                    draft.shade = value;
                    preview.request();
                });
        heading("لون التمييز", "Accent color");
        LinearLayout grid = CarUi.column(activity);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        String[] arabic = {"أزرق", "فيروزي", "بنفسجي", "عنبر"};
        String[] english = {"Blue", "Teal", "Purple", "Amber"};
        // The four choices index DayContrast.ACCENTS, which holds exactly four colors.
        for (int i = 0; i < 4; i++) {
            LinearLayout colorChoice = CarUi.column(activity);
            colorChoice.setGravity(android.view.Gravity.CENTER);
            colorChoice.setMinimumHeight(dp(58));
            int accent = DayContrast.ACCENTS[i];
            // The selected choice gets a fill with 13% of the accent blended in and an accent
            // border; the others use the base fill and the normal border.
            colorChoice.setBackground(SettingsStyle.shape(activity, 10,
                    i == draft.accent ? UnifiedSettings.blend(SettingsStyle.base(activity), accent, .13f) : SettingsStyle.base(activity),
                    true,
                    i == draft.accent ? accent : SettingsStyle.border(activity)));
            TextView name = UnifiedSettings.text(activity, tr(arabic[i], english[i]), 14, true);
            name.setGravity(android.view.Gravity.CENTER);
            name.setTextColor(accent);
            View dot = new View(activity);
            dot.setBackground(SettingsStyle.shape(activity, 20, accent, false, accent));
            colorChoice.addView(dot, new LinearLayout.LayoutParams(dp(14), dp(14)));
            colorChoice.addView(name);
            colorChoice.setFocusable(true);
            colorChoice.setSelected(i == draft.accent);
            colorChoice.setContentDescription("day_contrast_accent_" + i);
            int choice = i;
            // A click stores the index and rebuilds the list so the highlight moves to the new
            // choice.
            colorChoice.setOnClickListener(view -> {
                draft.accent = choice;
                render();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
            params.setMargins(dp(2), 0, dp(2), 0);
            grid.addView(colorChoice, params);
        }
        options.addView(grid);
    }

    private String tr(String ar, String en) {
        return tr(activity, ar, en);
    }

    private static String tr(Activity activity, String ar, String en) {
        return CarUi.tr(activity, ar, en);
    }

    /**
     * Shows a scaled dashboard snapshot taken with the unsaved settings, or a drawn sample when no
     * usable snapshot exists.
     */
    private final class Preview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF destination = new RectF();
        /**
         * capture runs through PreviewRefresh, which request() and the slider gestures drive.
         */
        private final PreviewRefresh refresh = new PreviewRefresh(this, this::capture);
        private Bitmap frame;
        private SettingsLayout.DashboardPreview sample;

        Preview(Activity activity) {
            super(activity);
            setContentDescription("day_contrast_preview");
        }

        private void capture() {
            // Both previews are set before the capture and removed in finally, so a failing
            // capture cannot leave unsaved values applied to later drawing on this thread.
            DayContrast.preview(draft);
            DayReadability.preview(text);
            try {
                Bitmap next = SettingsDashboardSnapshot.capture(activity,
                        SettingsDashboardSnapshot.fitWidth(this, 1100));
                // A blank snapshot is recycled and replaced by null, so onDraw falls back to the
                // sample.
                if (next != null && !hasContent(next)) {
                    next.recycle();
                    next = null;
                }
                // The old frame is recycled before it is replaced, so only one snapshot bitmap is
                // held at a time.
                if (frame != null) frame.recycle();
                frame = next;
            } finally {
                DayReadability.preview(null);
                DayContrast.preview(null);
            }
            invalidate();
        }

        // A snapshot whose sampled pixels are all transparent or equal to the center pixel counts as blank.
        private boolean hasContent(Bitmap image) {
            int backdrop = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
            // Samples sit at sixths of each side; a 600-pixel-wide image is probed at x = 100,
            // 200, 300, 400 and 500.
            for (int x = 1; x <= 5; x++) for (int y = 1; y <= 5; y++) {
                int color = image.getPixel(image.getWidth() * x / 6,
                        image.getHeight() * y / 6);
                // The first differing visible pixel ends the search, and a snapshot of one uniform
                // color returns false.
                if (Color.alpha(color) > 0 && color != backdrop) return true;
            }
            return false;
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Attaching to a window schedules a first capture.
            request();
        }

        @Override protected void onDetachedFromWindow() {
            // Pending refreshes are cancelled and the frame released, so nothing is captured or
            // held after detaching.
            refresh.cancel();
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            if (frame == null) {
                if (sample == null) sample = new SettingsLayout.DashboardPreview(activity);
                // The sample is drawn with only the contrast draft installed; the text appearance
                // is not applied here.
                DayContrast.preview(draft);
                try {
                    sample.drawSample(canvas, getWidth(), getHeight(), true);
                } finally {
                    DayContrast.preview(null);
                }
                return;
            }
            // The frame is fit inside the view and centered: a 1100x550 frame in a 900x300 view
            // scales by 0.545 to 600x300, so left is 150 and top is 0.
            float scale = Math.min(getWidth() / (float) frame.getWidth(),
                    getHeight() / (float) frame.getHeight());
            float scaledWidth = frame.getWidth() * scale;
            float scaledHeight = frame.getHeight() * scale;
            float left = (getWidth() - scaledWidth) / 2f;
            float top = (getHeight() - scaledHeight) / 2f;
            destination.set(left, top, left + scaledWidth, top + scaledHeight);
            canvas.drawBitmap(frame, null, destination, paint);
        }

        void request() {
            refresh.request();
        }
    }
}
