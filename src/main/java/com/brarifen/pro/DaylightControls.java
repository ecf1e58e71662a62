/*
 * Builds the daylight-mode settings panel: a live preview View, sliders, a backdrop-style chooser,
 * optional text and accent color editors, and Save/Cancel buttons. The constructor loads three
 * editable drafts (appearance, gauge contrast, backdrop). The controls change those drafts in
 * place, and nothing is stored until save() writes them back. Changes to the panel's structure
 * call the supplied render callback so the caller can rebuild the panel from controls(); changes
 * to a value only ask the current preview to capture a new frame. The finish callback receives
 * true from Save and false from Cancel.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class DaylightControls {
    private final Activity activity;
    private final Runnable render;
    private final Consumer<Boolean> finish;
    private final AppearanceProfile.Draft appearance;
    private final DayContrast.Draft contrast;
    private final DaylightBackdrop.State backdrop;
    /**
     * Most recently created preview. refresh() and the slider release handler do nothing while it
     * is null, so without preview() changes only update the drafts.
     */
    private Preview activePreview;
    /**
     * Index of the color editor that is open: 1 for text, 2 for accent, 0 when none is open.
     */
    private int editingColor;
    /**
     * Set by the shade slider so save() writes contrast only after the user has actually moved it.
     */
    private boolean changedShade;

    DaylightControls(Activity activity, Runnable render,
                     Consumer<Boolean> finish) {
        this.activity = activity;
        this.render = render;
        this.finish = finish;
        appearance = AppearanceProfile.read(activity);
        contrast = DayContrast.saved(activity);
        backdrop = DaylightBackdrop.read(activity);
    }

    /**
     * Each call replaces the tracked preview, so only the newest one receives refresh requests.
     */
    View preview() {
        activePreview = new Preview(activity);
        return activePreview;
    }

    void save() {
        AppearanceProfile.save(activity, appearance);
        // Contrast is stored only when the shade changed, so an earlier stored value stays
        // untouched otherwise.
        if (changedShade) DayContrast.save(activity, contrast);
        DaylightBackdrop.save(activity, backdrop);
    }

    LinearLayout controls() {
        LinearLayout layout = CarUi.column(activity);
        layout.addView(UnifiedSettings.text(activity,
                tr("خلفية النهار", "Daylight background"), 16, true));

        // Selecting a style writes it into the draft and calls render, which rebuilds the panel so
        // the lightness slider below appears only for style 0.
        layout.addView(ServiceSettingsUi.choices(activity, "daylight_backdrop",
                new String[]{tr("من الثيم", "Theme"), tr("عاجية", "Ivory"),
                        tr("رمادية", "Gray")}, backdrop.style, style -> {
                    backdrop.style = style;
                    render.run();
                }));

        if (backdrop.style == 0) {
            slider(layout, "daylight_strength",
                    "تفتيح خلفية الثيم", "Theme background lightness",
                    65, 100, backdrop.strength,
                    strength -> backdrop.strength = strength);
        }
        slider(layout, "daylight_opacity",
                "عتامة البطاقات والمشغّل",
                "Card and player opacity",
                82, 100, appearance.dayOpacity,
                dayOpacity -> appearance.dayOpacity = dayOpacity);

        // Moving the shade also marks it as manual in the appearance draft and flags the contrast
        // for saving.
        slider(layout, "daylight_shade",
                "تظليل خلف العداد",
                "Gauge backdrop shading",
                0, 65, contrast.shade,
                shade -> {
                    contrast.shade = shade;
                    appearance.manualShade = true;
                    changedShade = true;
                });

        // Color editors appear only when the appearance keeps separate day colors.
        if (appearance.separate) {
            color(layout, 1, "لون الكتابة والأرقام",
                    "Text and number color", appearance.dayText,
                    appearance.sharedText);
            color(layout, 2, "لون التمييز", "Accent color",
                    appearance.dayAccent, appearance.sharedAccent);
        }

        LinearLayout buttons = CarUi.column(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Save and Cancel share one row with weights 2:1, so Save takes two thirds of the width; a
        // width of 0 lets the weights decide.
        buttons.addView(ServiceSettingsUi.button(activity,
                tr("حفظ", "Save"), "daylight_save", true,
                () -> finish.accept(true)), new LinearLayout.LayoutParams(
                0, -2, 2));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        cancelParams.setMarginStart(dp(7));
        buttons.addView(ServiceSettingsUi.button(activity,
                tr("إلغاء", "Cancel"), "daylight_cancel", false,
                () -> finish.accept(false)), cancelParams);
        layout.addView(buttons);
        return layout;
    }

    private void color(LinearLayout layout, int index, String ar, String en,
                       int value, int shared) {
        // Prefix for the content descriptions of this color's buttons: the toggle uses it as is,
        // and the other two add "_shared" or "_automatic".
        String base = "daylight_color_" + index;
        layout.addView(ServiceSettingsUi.button(activity, tr(ar, en),
                base, editingColor == index, () -> {
                    // Tapping toggles this editor. It closes if it is already open, otherwise it
                    // replaces whichever editor was open, and then render rebuilds the panel.
                    editingColor = editingColor == index ? 0 : index;
                    render.run();
                }));
        // Only the open editor shows its extra widgets; a closed one adds just its toggle button.
        if (editingColor != index) return;
        // A value of 0 means "use the shared color" and 1 means "automatic", as the buttons below
        // store them. Opaque ARGB colors have the top bit set and are negative ints, so 0 and 1
        // never collide with a real color.
        int active = value == 0 ? shared : value;
        // When neither the day value nor the shared value is a real color, the editor starts from
        // a fixed default for text, or from the theme accent for index 2.
        if (active <= 1 && active >= 0) {
            active = index == 1 ? 0xFF17353E
                    : InterfaceSettingsTabs.accent(activity);
        }
        // Picking a color updates the draft and refreshes only the preview, without rebuilding the
        // panel, so the editor stays open.
        layout.addView(new ColorEditor(activity, active, false, selected -> {
            setColor(index, selected);
            refresh();
        }));
        layout.addView(ServiceSettingsUi.button(activity,
                tr("من الألوان العامة", "Use shared color"),
                base + "_shared", false, () -> {
                    setColor(index, 0);
                    editingColor = 0;
                    render.run();
                }));
        layout.addView(ServiceSettingsUi.button(activity,
                index == 1 ? tr("تلقائي", "Automatic")
                        : tr("من الثيم", "From theme"),
                base + "_automatic", false, () -> {
                    setColor(index, 1);
                    editingColor = 0;
                    render.run();
                }));
    }

    /**
     * Any index other than 1 writes the accent.
     */
    private void setColor(int index, int color) {
        if (index == 1) appearance.dayText = color;
        else appearance.dayAccent = color;
    }

    private void slider(LinearLayout layout, String base, String ar, String en,
                        int minimum, int maximum, int value,
                        IntConsumer update) {
        LinearLayout label = CarUi.column(activity);
        label.setOrientation(LinearLayout.HORIZONTAL);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.addView(UnifiedSettings.text(activity, tr(ar, en), 15, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Percent formatting follows the UI language: tr returns "ar" only in Arabic mode, which
        // selects the ar-SA locale; otherwise US formatting is used.
        NumberFormat format = NumberFormat.getPercentInstance(
                "ar".equals(tr("ar", "en")) ? Locale.forLanguageTag("ar-SA")
                        : Locale.US);
        // Clamps the value into range, because the SeekBar only works in 0..(maximum - minimum).
        // Example: minimum 82, maximum 100 and value 90 give max 18 and progress 8, shown as 90%.
        int safe = Math.max(minimum, Math.min(maximum, value));
        TextView number = UnifiedSettings.text(activity,
                format.format(safe / 100d), 15, true);
        number.setTextColor(InterfaceSettingsTabs.accent(activity));
        label.addView(number);
        layout.addView(label);

        SeekBar bar = AppStyle.slider(activity);
        bar.setContentDescription(base);
        bar.setMax(maximum - minimum);
        bar.setProgress(safe - minimum);
        bar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Progress changes made in code, such as the initial setProgress, are
                        // ignored so they neither write drafts nor start a preview capture.
                        if (!fromUser) return;
                        // Maps progress back to the real value. In the example above, progress 10
                        // becomes 92, which is shown as 92% and passed to update.
                        int next = minimum + progress;
                        number.setText(format.format(next / 100d));
                        update.accept(next);
                        refresh();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release the preview is told the gesture ended; during the drag each
                        // change only requested a refresh.
                        if (activePreview != null) {
                            activePreview.refresh.finishGesture();
                        }
                    }
                });
        layout.addView(bar, new LinearLayout.LayoutParams(-1, dp(44)));
    }

    private void refresh() {
        if (activePreview != null) activePreview.refresh.request();
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    private final class Preview extends View {
        /**
         * Refresh scheduling is handed to PreviewRefresh, which calls capture to produce a new
         * frame.
         */
        private final PreviewRefresh refresh = new PreviewRefresh(this,
                this::capture);
        private final Paint paint = new Paint(
                Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private Bitmap frame;

        Preview(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Height follows a 16:9 ratio capped at 310 dp. A 1000 px width gives 563 px unless
            // 310 dp is smaller, and resolveSize still lets the parent's height spec decide.
            setMeasuredDimension(width, resolveSize(Math.min(dp(310),
                    Math.round(width * 9f / 16f)), heightSpec));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth,
                                     int oldHeight) {
            // A new size needs a new snapshot at the new width.
            refresh.request();
        }

        private void capture() {
            // Skips the capture when the view is detached or not yet laid out, because the
            // snapshot is sized from this view's width.
            if (!isAttachedToWindow() || getWidth() <= 0) return;
            // Installs the drafts as temporary overrides so the snapshot renders with unsaved
            // values.
            AppearanceProfile.beginPreview(appearance, 1);
            DayContrast.preview(contrast);
            DaylightBackdrop.preview(backdrop);
            try {
                Bitmap next = SettingsDashboardSnapshot.capture(activity,
                        SettingsDashboardSnapshot.fitWidth(this, 1000));
                // The previous frame is recycled only when a different bitmap replaces it; a null
                // result keeps the old frame on screen.
                if (next != null && next != frame) {
                    if (frame != null) frame.recycle();
                    frame = next;
                }
            } finally {
                // The overrides are cleared in finally, in the reverse order they were installed,
                // so a failing capture never leaves the app rendering with draft values.
                DaylightBackdrop.preview(null);
                DayContrast.preview(null);
                AppearanceProfile.endPreview();
            }
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Pending refreshes are cancelled and the bitmap is freed, since nothing draws it once
            // the view is detached.
            refresh.cancel();
            if (frame != null) frame.recycle();
            frame = null;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (frame == null) return;
            // Fits the frame inside the view, keeping its aspect ratio, and centers it. A 1000x500
            // frame in a 500x400 view scales by 0.5 to 500x250, with 75 px above and below.
            float scale = Math.min((float) getWidth() / frame.getWidth(),
                    (float) getHeight() / frame.getHeight());
            float width = frame.getWidth() * scale;
            float height = frame.getHeight() * scale;
            float left = (getWidth() - width) / 2f;
            float top = (getHeight() - height) / 2f;
            bounds.set(left, top, left + width, top + height);
            canvas.drawBitmap(frame, null, bounds, paint);
        }
    }
}
