/*
 * Builds and runs a modal dialog for editing appearance sizes, colors, contrast and the day/night
 * schedule, with a live preview beside the options. Edits go only into draft objects read when the
 * dialog is created, and nothing is stored until Save. Every control writes into the draft and
 * then calls refreshPreview, which either asks the Preview view for a new dashboard snapshot or
 * restyles a sample settings menu. Both paths wrap their work in AppearanceProfile.beginPreview
 * and endPreview so the draft and the chosen day/night palette apply while rendering.
 * renderOptions rebuilds the whole options column whenever a choice changes which controls should
 * be shown.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.function.IntConsumer;

/**
 * One instance serves one dialog session; its fields hold the draft edits and the preview state,
 * so a new instance is created each time the dialog opens.
 */
final class AppearanceSettings {
    /**
     * Row id of the main entry; it is passed to UnifiedSettings.action as the row identifier.
     */
    static final String MAIN_ENTRY = "unified_appearance_open";

    private final Activity activity;
    private final Dialog dialog;
    /**
     * Editable copies read from storage in the constructor; controls change these fields directly
     * and save writes them back.
     */
    private final AppearanceProfile.Draft draft;
    private final DayContrast.Draft daylight;
    private final AppearanceSchedule schedule;

    private final ScrollView scroll;
    private final LinearLayout options;
    private final LinearLayout sample;
    private final LinearLayout previewTabs;
    private final LinearLayout themeTabs;
    private final Preview preview;
    private final ScrollView menuViewport;
    private final LinearLayout menuSample;

    private final TextView exampleHeading;
    private final Switch exampleToggle;
    private final TextView exampleValue;
    private final TextView[] exampleRows = new TextView[3];
    private final View[] exampleIcons = new View[3];

    /**
     * Only save and the Preview capture read surfaceChanged; when it is true, daylight is
     * previewed and saved as well.
     */
    private boolean surfaceChanged;
    private boolean scheduleChanged;
    /**
     * True while the preview is expanded and the options column is hidden.
     */
    private boolean expanded;
    /**
     * Selects which preview is shown: true for the sample settings menu, false for the dashboard
     * snapshot.
     */
    private boolean menus;
    /**
     * Whether the advanced contrast and reset group is shown beneath the colors.
     */
    private boolean extra;
    /**
     * Preview zoom in percent, from 100 to 160, driven by the zoom slider's 0 to 60 progress.
     */
    private int zoomPercent = 100;

    private static final int NONE = 0;
    private static final int PREVIEW_GAUGE = 1;
    private static final int PREVIEW_ARC = 2;
    /**
     * Records which gauge element the last edit touched, so refreshPreview can warn when that
     * element is hidden in the current mode; other edits reset it to NONE.
     */
    private int gaugeEffect;

    private static final int DASHBOARD = -1;
    /**
     * DASHBOARD (-1) means follow the dashboard's current day/night state; otherwise 1 previews
     * the day palette and 0 the night palette.
     */
    private int paletteTheme = DASHBOARD;
    private LinearLayout presetChoices;
    private TextView presetTitle;

    /**
     * Kind of the color whose editor is expanded (1 text, 2 accent), or NONE when none is open.
     */
    private int colorEditor;
    private final TextView previewNotice;

    /**
     * Builds the views that survive option rebuilds: the preview panel, the sample menu, and the
     * scroll view that hosts the options column. The dialog layout itself is assembled later in
     * show.
     */
    private AppearanceSettings(Activity source, boolean preferMenus) {
        activity = source;
        menus = preferMenus;
        dialog = new Dialog(source);
        draft = AppearanceProfile.read(source);
        daylight = DayContrast.saved(source);
        schedule = AppearanceSchedule.read(source);
        options = CarUi.column(source);
        sample = panel(12);
        previewTabs = CarUi.column(source);
        themeTabs = CarUi.column(source);
        preview = new Preview(source);
        // Stays hidden until refreshPreview finds that an edited gauge element is not visible in
        // the active mode.
        previewNotice = label("أظهر العداد في النمط الحالي لمعاينة هذا التعديل",
                "Show the gauge in this mode to preview this change", 13, false);
        previewNotice.setVisibility(View.GONE);
        menuViewport = new MenuViewport();
        menuViewport.setFillViewport(true);
        menuViewport.setVerticalScrollBarEnabled(false);
        menuSample = panel(8);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the sample fills the viewport width and
        // takes its natural height.
        menuViewport.addView(menuSample,
                new FrameLayout.LayoutParams(-1, -2));
        exampleHeading = label(
                "النظام والصلاحيات",
                "System and permissions", 20, true);
        menuSample.addView(exampleHeading);
        exampleToggle = ServiceSettingsUi.toggle(source, true,
                tr("إبقاء الشاشة مضاءة", "Keep screen on"));
        // The sample toggle is for display only, so it must not react to clicks or take focus.
        exampleToggle.setClickable(false);
        exampleToggle.setFocusable(false);
        exampleValue = label("العربية", "English", 14, true);
        String[] exampleTexts = {"إبقاء الشاشة مضاءة أثناء القيادة",
                "لغة التطبيق", "الواجهة الرئيسية"};
        String[] englishTexts = {"Keep screen on while driving",
                "App language", "Home screen"};
        String[] symbols = {"sun", "text", "grid"};
        // Builds three sample rows with an icon and a label. Row 0 also gets the toggle and row 1
        // the value text, so refreshPreview can restyle them through the exampleRows and
        // exampleIcons arrays.
        for (int index = 0; index < 3; index++) {
            LinearLayout row = panel(8);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ServiceSettingsUi.Symbol icon = new ServiceSettingsUi.Symbol(
                    source, symbols[index]);
            row.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));
            TextView text = label(exampleTexts[index], englishTexts[index], 18, false);
            text.setPadding(dp(8), 0, dp(8), 0);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            if (index == 0) row.addView(exampleToggle);
            if (index == 1) row.addView(exampleValue);
            exampleRows[index] = text;
            exampleIcons[index] = icon;
            CarUi.add(menuSample, row);
        }

        scroll = new ScrollView(source);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.addView(options);
    }

    /**
     * Adds the entry row that opens the dialog with the dashboard preview selected.
     */
    static void add(Activity activity, LinearLayout parent) {
        link(activity, parent, MAIN_ENTRY, false);
    }

    /**
     * Clears the parent first, then adds an entry that opens the dialog with the settings menu
     * preview selected.
     */
    static void addMenus(Activity activity, LinearLayout parent) {
        parent.removeAllViews();
        link(activity, parent, "unified_appearance_menus", true);
    }

    static void open(Activity activity) {
        new AppearanceSettings(activity, false).show();
    }

    /**
     * Each tap builds a fresh instance, so a dialog always starts from the saved values rather
     * than from an earlier, cancelled session.
     */
    private static void link(Activity activity, LinearLayout parent,
            String rowId, boolean openMenus) {
        UnifiedSettings.action(activity, parent, rowId,
                CarUi.tr(activity, "المظهر والأحجام", "Appearance and sizes"),
                "palette", CarUi.tr(activity, "ضبط", "Adjust"), () ->
                        new AppearanceSettings(activity, openMenus).show());
    }

    /**
     * The dialog size is the visible frame minus 14dp, capped at 1320x720dp and never below 1px.
     * For example, a 1000dp-wide frame gives a 986dp width.
     */
    private void show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        int width = Math.min(dp(1320), Math.max(1,
                visible.width() - dp(14)));
        int height = Math.min(dp(720), Math.max(1,
                visible.height() - dp(14)));
        LinearLayout root = panel(12);
        root.setContentDescription("unified_appearance_dialog");
        root.addView(label("المظهر والأحجام", "Appearance and sizes", 24, true));
        // tr returns its first argument when the UI language is Arabic, so comparing it with "ar"
        // detects right-to-left layout.
        boolean arabic = "ar".equals(tr("ar", "en"));
        root.setLayoutDirection(arabic ? LinearLayout.LAYOUT_DIRECTION_RTL
                : LinearLayout.LAYOUT_DIRECTION_LTR);

        LinearLayout split = CarUi.column(activity);
        // At 470dp or wider the preview and options sit side by side; below that they stack. The
        // split is forced left-to-right so the preview stays on the left in both languages.
        boolean horizontal = width >= dp(470);
        split.setOrientation(horizontal ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
        split.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        split.setBaselineAligned(false);
        sample.setLayoutDirection(arabic ? LinearLayout.LAYOUT_DIRECTION_RTL
                : LinearLayout.LAYOUT_DIRECTION_LTR);
        scroll.setLayoutDirection(arabic ? LinearLayout.LAYOUT_DIRECTION_RTL
                : LinearLayout.LAYOUT_DIRECTION_LTR);
        LinearLayout previewHeader = CarUi.column(activity);
        previewHeader.setOrientation(LinearLayout.HORIZONTAL);
        previewHeader.addView(label("المعاينة الحية", "Live preview", 20, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        previewHeader.addView(button("تكبير", "Expand", "unified_preview_zoom",
                false, () -> {
                    expanded = !expanded;
                    scroll.setVisibility(expanded ? View.GONE : View.VISIBLE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                            sample.getLayoutParams();
                    if (horizontal) params.rightMargin = expanded ? 0 : dp(10);
                    sample.setLayoutParams(params);
                    // Child 1 of the header is the button added in this call, right after the
                    // heading label at index 0.
                    TextView label = (TextView) previewHeader.getChildAt(1);
                    label.setText(expanded ? tr("تصغير", "Collapse")
                            : tr("تكبير", "Expand"));
                    refreshPreview();
                }), new LinearLayout.LayoutParams(-2, -2));
        sample.addView(previewHeader);
        // Between 470dp and 730dp wide, both tab rows share one line with weights 1.6 to 1;
        // otherwise each tab row gets its own line.
        if (horizontal && width < dp(730)) {
            LinearLayout tabs = CarUi.column(activity);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.addView(previewTabs, new LinearLayout.LayoutParams(
                    0, -2, 1.6f));
            LinearLayout.LayoutParams theme = new LinearLayout.LayoutParams(
                    0, -2, 1f);
            theme.setMarginStart(dp(6));
            tabs.addView(themeTabs, theme);
            CarUi.add(sample, tabs);
        } else {
            CarUi.add(sample, previewTabs);
            CarUi.add(sample, themeTabs);
        }
        addPreviewZoom();
        sample.addView(previewNotice);
        // The dashboard preview and the menu viewport both take the remaining height with weight
        // 1; refreshPreview keeps exactly one of them visible.
        sample.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1f));
        sample.addView(menuViewport, new LinearLayout.LayoutParams(-1, 0, 1f));
        if (horizontal) {
            // Side by side, the preview gets weight 1.3 against 1 for the options, so about 57% of
            // the width.
            LinearLayout.LayoutParams sampleParams =
                    new LinearLayout.LayoutParams(0, -1, 1.3f);
            sampleParams.rightMargin = dp(10);
            split.addView(sample, sampleParams);
            split.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1f));
        } else {
            split.addView(sample, new LinearLayout.LayoutParams(-1, 0, 1.15f));
            split.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        root.addView(split, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout actions = CarUi.column(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(button("حفظ", "Save", "unified_appearance_save", true,
                this::save), new LinearLayout.LayoutParams(0, -2, 2f));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0, -2, 1f);
        cancelParams.setMarginStart(dp(8));
        actions.addView(button("إلغاء", "Cancel", "unified_appearance_cancel",
                false, dialog::dismiss), cancelParams);
        CarUi.add(root, actions);

        // Tabs and options must exist before the dialog is shown; the final refreshPreview runs
        // after show so the preview has a window to size against.
        updateTabs();
        renderOptions();
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The window size can only be set after show, once getWindow has a decor to lay out.
            window.setLayout(width, height);
        }
        refreshPreview();
    }

    /**
     * Clears and rebuilds every options group from the draft's current state. This is called after
     * any change that adds or removes controls. The scroll offset is saved first and restored
     * after layout so the list does not jump back to the top.
     */
    private void renderOptions() {
        int restoreY = scroll.getScrollY();
        options.removeAllViews();
        LinearLayout interfaceSize = group(
                "حجم الواجهة",
                "Interface size");
        // Child 0 of the group is its heading label, kept so updatePresets can add a "Custom"
        // suffix to it.
        presetTitle = (TextView) interfaceSize.getChildAt(0);
        presetChoices = CarUi.column(activity);
        interfaceSize.addView(presetChoices);
        updatePresets();

        LinearLayout sizes = group(
                "تخصيص الحجم",
                "Size controls");
        // With no stored text size (0), the slider starts at the saved day readability size when
        // the dashboard is in day mode, and at 100% otherwise.
        int defaultText = ThemeProfiles.day(activity)
                ? DayReadability.saved(activity, daylight.high).size : 100;
        slider(sizes, "unified_size_text", "حجم الكتابة", "Text size", 85, 115,
                draft.text != 0 ? draft.text : defaultText, value -> {
                    draft.text = value;
                    gaugeEffect = NONE;
                    manualSizes();
                });
        slider(sizes, "unified_size_icons", "حجم الأيقونات", "Icon size",
                80, 115, draft.icons != 0 ? draft.icons : 100, value -> {
                    draft.icons = value;
                    gaugeEffect = NONE;
                    manualSizes();
                });
        slider(sizes, "unified_size_gauge", "حجم العداد", "Gauge size", 60, 100,
                draft.gauge != 0 ? draft.gauge : 100, value -> {
                    draft.gauge = value;
                    manualSizes();
                    showGaugeChange(false);
                });

        // With separate palettes only the night colors are editable here.
        LinearLayout colors = sizes;
        // Shared palette: one color group. Separate palettes: the group appears only while the
        // night palette is being edited, so with the day palette selected no color rows are shown
        // here.
        if (!draft.separate) {
            colors = group("الألوان", "Colors");
            addColor(colors, 1, "لون الكتابة والأرقام",
                    "Text and number color");
            addColor(colors, 2, "لون التمييز", "Accent color");
        } else if (!editingDay()) {
            colors = group("ألوان الليل", "Night colors");
            addColor(colors, 1, "لون الكتابة والأرقام",
                    "Text and number color");
            addColor(colors, 2, "لون التمييز", "Accent color");
        }
        // Copied to an effectively final local so the lambda can scroll to the bottom of the last
        // color group after the rebuild.
        LinearLayout moreTarget = colors;
        CarUi.add(options, button("خيارات إضافية", "More options",
                "unified_appearance_more", extra, () -> {
                    extra = !extra;
                    renderOptions();
                    // Posted so the scroll happens after the rebuilt layout has measured the new
                    // views; getBottom would read 0 before that.
                    if (extra) scroll.post(() -> scroll.smoothScrollTo(
                            0, moreTarget.getBottom()));
                }));
        if (extra) advanced();

        // Posted for the same reason: the options were just rebuilt and have no height until the
        // next layout pass.
        scroll.post(() -> scroll.scrollTo(0, restoreY));
        refreshPreview();
    }

    /**
     * The zoom slider's progress 0 to 60 maps to 100% to 160%. The dashboard preview only redraws
     * its cached frame at the new scale, while the menu sample has to be restyled.
     */
    private void addPreviewZoom() {
        LinearLayout control = CarUi.column(activity);
        control.setOrientation(LinearLayout.HORIZONTAL);
        control.setGravity(Gravity.CENTER_VERTICAL);
        control.addView(label("تكبير المعاينة", "Preview zoom", 14, true));
        SeekBar zoom = AppStyle.slider(activity);
        zoom.setTag("unified_preview_scale");
        zoom.setContentDescription(tr("تكبير المعاينة", "Preview zoom"));
        zoom.setMax(60);
        zoom.setProgress(0);
        control.addView(zoom, new LinearLayout.LayoutParams(
                0, dp(38), 1f));
        TextView label = label("100%", "100%", 13, false);
        control.addView(label);
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value,
                    boolean user) {
                // For example, progress 25 gives zoomPercent 125 and the label "125%".
                zoomPercent = value + 100;
                label.setText(zoomPercent + "%");
                if (menus) refreshPreview(); else preview.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        sample.addView(control);
    }

    private void advanced() {
        LinearLayout advanced = group(
                "التباين والتخصيص",
                "Contrast and customization");
        advanced.addView(label("تباين الكتابة", "Text contrast", 17, true));
        // draft.contrast is 0 when unset, 1 for automatic and 2 for high. When unset, the shown
        // choice follows the saved daylight high-contrast flag.
        boolean high = draft.contrast == 2
                || draft.contrast == 0 && daylight.high;
        advanced.addView(ServiceSettingsUi.choices(activity, "unified_contrast",
                new String[]{tr("تلقائي", "Automatic"),
                        tr("عالٍ", "High")},
                high ? 1 : 0, value -> {
                    // Choice index 0 or 1 is stored as 1 or 2, so the unset value 0 is never
                    // written back by this control.
                    draft.contrast = value + 1;
                    gaugeEffect = NONE;
                    refreshPreview();
                }));

        Switch separate = ServiceSettingsUi.toggle(activity, draft.separate,
                tr("ألوان مستقلة للنهار والليل",
                        "Separate day and night colors"));
        ServiceSettingsUi.row(activity, advanced, "unified_separate_colors",
                tr("ألوان مستقلة للنهار والليل", "Separate day and night colors"),
                null, separate, () -> separate.setChecked(!separate.isChecked()));
        separate.setOnCheckedChangeListener((view, checked) -> {
            draft.separate = checked;
            renderOptions();
        });
        CarUi.add(advanced, button("استعادة الأحجام", "Restore sizes",
                "unified_reset_sizes", false, () -> {
                    AppearanceProfile.resetSizes(draft);
                    gaugeEffect = NONE;
                    renderOptions();
                }));
        CarUi.add(advanced, button("استعادة الألوان", "Restore colors",
                "unified_reset_colors", false, () -> {
                    AppearanceProfile.resetColors(draft);
                    gaugeEffect = NONE;
                    // The color editor is closed because the colors it showed were just reset.
                    colorEditor = NONE;
                    renderOptions();
                }));
    }

    /**
     * Reads the stored text size and preset before saving, so the refresh path can depend on
     * whether either one changed.
     */
    private void save() {
        int oldSize = AppearanceProfile.textSize(activity);
        int oldPreset = AppearanceProfile.preset(activity);
        AppearanceProfile.save(activity, draft);
        if (surfaceChanged) DayContrast.save(activity, daylight);
        // A schedule change is applied at once, so the app switches day/night mode to match the
        // new schedule.
        if (scheduleChanged) {
            schedule.save(activity);
            AppAppearance.apply(activity);
        }
        dialog.dismiss();
        // A change in text size or preset needs the heavier SettingsScale refresh; any other
        // change only refreshes the settings rows. The dashboard snapshot is redrawn either way.
        if (oldSize != draft.text || oldPreset != draft.preset) {
            SettingsScale.refreshAppearance(activity);
        } else {
            UnifiedSettings.refresh(activity);
        }
        SettingsDashboardSnapshot.redraw();
    }

    private void scheduleControls() {
        LinearLayout group = group("موعد المظهر", "Appearance schedule");
        int selected;
        // Maps the stored mode to choice indexes Day 0, Night 1 and Scheduled 2. Any mode other
        // than "auto" or "day" shows as Night.
        if ("auto".equals(schedule.mode)) {
            selected = 2;
        } else if ("day".equals(schedule.mode)) {
            selected = 0;
        } else {
            selected = 1;
        }
        group.addView(ServiceSettingsUi.choices(activity, "unified_appearance_schedule",
                new String[]{tr("نهاري", "Day"), tr("ليلي", "Night"),
                        tr("حسب الوقت", "Scheduled")}, selected, value -> {
                    schedule.mode = value == 2 ? "auto" : value == 0 ? "day" : "night";
                    scheduleChanged = true;
                    // After a mode change, the preview palette switches to whatever the new
                    // schedule says applies now.
                    paletteTheme = schedule.dayNow() ? 1 : 0;
                    updateTabs();
                    renderOptions();
                }));
        // Start-time rows are shown only for the scheduled mode.
        if (selected == 2) {
            timeRow(group, true);
            timeRow(group, false);
        }
    }

    private void timeRow(LinearLayout group, boolean day) {
        // Start times are stored as minutes after midnight. For example, 390 splits into hour 6
        // and minute 30 and is shown in the device's 12- or 24-hour format.
        int minutes = day ? schedule.dayStart : schedule.nightStart;
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        String shown = DateFormat.getTimeFormat(activity).format(time.getTime());
        String title = tr(day ? "بداية النهار" : "بداية الليل",
                day ? "Day starts" : "Night starts");
        UnifiedSettings.action(activity, group,
                day ? "unified_day_start" : "unified_night_start", title,
                day ? "sun" : "clock", shown,
                () -> new TimePickerDialog(activity, (picker, hour, minute) -> {
                    // A time equal to the other start time is rejected with a toast, and neither
                    // start time changes.
                    int chosen = hour * 60 + minute;
                    // Day and night must not start at the same time.
                    if (chosen == (day ? schedule.nightStart : schedule.dayStart)) {
                        Toast.makeText(activity, tr("اختر وقتين مختلفين",
                                "Choose different start times"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (day) schedule.dayStart = chosen;
                    else schedule.nightStart = chosen;
                    scheduleChanged = true;
                    // After picking a start time, the preview switches to the palette of the
                    // period just edited: 1 for day, 0 for night.
                    paletteTheme = day ? 1 : 0;
                    updateTabs();
                    renderOptions();
                }, minutes / 60, minutes % 60, DateFormat.is24HourFormat(activity)).show());
    }

    /**
     * Creates a padded panel with a bold heading and appends it to the options column immediately,
     * so groups appear in the order they are created.
     */
    private LinearLayout group(String arabic, String english) {
        LinearLayout group = panel(9);
        group.addView(label(arabic, english, 18, true));
        CarUi.add(options, group);
        return group;
    }

    private TextView label(String arabic, String english, int size, boolean bold) {
        return UnifiedSettings.text(activity, tr(arabic, english), size, bold);
    }

    private LinearLayout panel(int paddingDp) {
        LinearLayout panel = CarUi.column(activity);
        int padding = dp(paddingDp);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(SettingsStyle.surface(activity, false));
        return panel;
    }

    private TextView button(String arabic, String english, String tag,
            boolean primary, Runnable click) {
        return ServiceSettingsUi.button(activity, tr(arabic, english), tag,
                primary, click);
    }

    /**
     * Colors 0 (NONE) and 1 mean no explicit choice. For these the swatch shows a fixed text color
     * for the day or night palette, or the current theme accent. Tapping the header toggles the
     * inline editor and rebuilds the options.
     */
    private void addColor(LinearLayout group, int kind, String arabic, String english) {
        int color = editingColor(kind);
        if (color == NONE || color == 1) {
            if (kind == 1) {
                color = editingDay()
                        ? 0xFF17353E
                        : 0xFFF1F7F6;
            } else {
                color = AppStyle.accent(activity);
            }
        }
        View swatch = new View(activity);
        swatch.setMinimumWidth(dp(23));
        swatch.setMinimumHeight(dp(23));
        swatch.setBackground(SettingsStyle.shape(activity, 40,
                color, true, SettingsStyle.border(activity)));
        LinearLayout header = CarUi.column(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setContentDescription("unified_color_" + kind);
        header.setMinimumHeight(dp(44));
        header.setFocusable(true);
        header.addView(label(arabic, english, 16, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(swatch, new LinearLayout.LayoutParams(dp(23), dp(23)));
        header.setOnClickListener(view -> {
            colorEditor = colorEditor == kind ? NONE : kind;
            renderOptions();
        });
        group.addView(header);
        AppStyle.divider(group);
        if (colorEditor == kind) {
            // Picking a color updates the draft and the swatch in place, with no rebuild, so the
            // editor stays open while the user drags through colors.
            group.addView(new ColorEditor(activity, color, false, selected -> {
                gaugeEffect = NONE;
                chooseColor(kind, selected);
                swatch.setBackground(SettingsStyle.shape(activity, 40,
                        selected, true, SettingsStyle.border(activity)));
                refreshPreview();
            }));
            CarUi.add(group, button(
                    kind == 1 ? "تلقائي" : "من الثيم",
                    kind == 1 ? "Automatic" : "From theme",
                    "unified_color_auto_" + kind, false, () -> {
                        // Stores 1, the automatic marker that addColor treats as no explicit
                        // color, then closes the editor.
                        chooseColor(kind, 1);
                        colorEditor = NONE;
                        renderOptions();
                    }));
        }
    }

    /**
     * Writes to the day, night or shared field, following the same selection rule as editingColor,
     * so a color reads back from the field it was written to.
     */
    private void chooseColor(int kind, int color) {
        if (draft.separate && editingDay()) {
            if (kind == 1) draft.dayText = color;
            else draft.dayAccent = color;
        } else if (draft.separate) {
            if (kind == 1) draft.nightText = color;
            else draft.nightAccent = color;
        } else if (kind == 1) draft.sharedText = color;
        else draft.sharedAccent = color;
    }

    /**
     * With separate palettes, an unset (0) day or night color falls back to the shared color of
     * the same kind.
     */
    private int editingColor(int kind) {
        if (!draft.separate) return kind == 1 ? draft.sharedText : draft.sharedAccent;
        boolean day = editingDay();
        int value = kind == 1 ? day ? draft.dayText : draft.nightText
                : day ? draft.dayAccent : draft.nightAccent;
        return value != NONE ? value : kind == 1 ? draft.sharedText : draft.sharedAccent;
    }

    /**
     * Until a tab or schedule choice sets paletteTheme, the day/night palette follows the
     * dashboard's current theme.
     */
    private boolean editingDay() {
        return paletteTheme == DASHBOARD
                ? ThemeProfiles.day(activity) : paletteTheme == 1;
    }

    /**
     * The bar runs from 0 to max minus min, and its progress is offset by min. For example, text
     * size 85 to 115 with a stored 120 is clamped to 115 and gets progress 30.
     */
    private void slider(LinearLayout group, String id, String arabic, String english,
            int min, int max, int current, IntConsumer set) {
        LinearLayout row = CarUi.column(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(label(arabic, english, 16, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView value = label("", "", 14, true);
        row.addView(value, new LinearLayout.LayoutParams(-2, -2));
        group.addView(row);
        SeekBar bar = AppStyle.slider(activity);
        bar.setContentDescription(tr(arabic, english));
        bar.setTag(id);
        bar.setMax(max - min);
        int start = Math.max(min, Math.min(max, current));
        bar.setProgress(start - min);
        value.setText(start + "%");
        group.addView(bar, new LinearLayout.LayoutParams(-1, dp(34)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean user) {
                // Changes made by code, such as the initial setProgress, are ignored so they
                // neither write to the draft nor refresh the preview.
                if (!user) return;
                int selected = min + progress;
                value.setText(selected + "%");
                set.accept(selected);
                refreshPreview();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the surrounding scroll view from taking a vertical drag while the thumb is
                // moving. The flag is released when tracking stops.
                seekBar.getParent().requestDisallowInterceptTouchEvent(true);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.getParent().requestDisallowInterceptTouchEvent(false);
                // Lets the preview refresher know the drag has ended, after the per-step requests
                // sent from onProgressChanged.
                preview.refresh.finishGesture();
            }
        });
    }

    /**
     * Rebuilds the preset choices only when the preset matching the draft sizes differs from the
     * one cached in the tag, so slider drags do not recreate the choice row on every step.
     */
    private void manualSizes() {
        int shown = AppearanceProfile.displayedPreset(draft);
        if (presetChoices.getTag() == null
                || (Integer) presetChoices.getTag() != shown) {
            updatePresets();
        }
    }

    private void updatePresets() {
        int selected = AppearanceProfile.displayedPreset(draft);
        // A negative displayed preset with at least one explicit size means the sizes match no
        // preset, and the title then gets a "Custom" suffix.
        boolean custom = selected < 0 && (draft.text != 0
                || draft.icons != 0 || draft.gauge != 0);
        presetTitle.setText(custom
                ? tr("حجم الواجهة · مخصص",
                "Interface size · Custom")
                : tr("حجم الواجهة", "Interface size"));
        // Caches the shown preset for manualSizes to compare against.
        presetChoices.setTag(selected);
        presetChoices.removeAllViews();
        presetChoices.addView(ServiceSettingsUi.choices(activity, "unified_size_preset",
                new String[]{tr("صغير", "Small"),
                        tr("متوازن", "Balanced"),
                        tr("كبير", "Large")}, selected, value -> {
                    AppearanceProfile.applyPreset(draft, value);
                    gaugeEffect = NONE;
                    renderOptions();
                }));
    }

    /**
     * Also switches the preview to the dashboard so the gauge change can be seen. For an arc
     * change it further switches to the day palette. The tabs are rebuilt to show these
     * selections.
     */
    private void showGaugeChange(boolean arc) {
        gaugeEffect = arc ? PREVIEW_ARC : PREVIEW_GAUGE;
        if (menus || (arc && paletteTheme != 1)) {
            menus = false;
            if (arc) paletteTheme = 1;
            updateTabs();
        }
    }

    /**
     * Reports whether the edited gauge element is visible in the active dashboard mode. The map on
     * the center display hides it, and focus, sport and theme modes each have their own visibility
     * settings. In sport and theme modes a number component also counts as visible when the speed
     * number or theme number is shown.
     */
    private boolean gaugeVisible(boolean arcComponent) {
        if (CenterDisplay.map(activity)) return false;
        if (FocusMode.active(activity)) return arcComponent
                ? DashboardReadability.showFocusArc(activity)
                : DashboardReadability.showFocusGauge(activity);
        if (SportGauge.active(activity)) return ModeContent.speedBar(activity)
                || !arcComponent && ModeContent.speedNumber(activity);
        if (ReadyThemes.active(activity) || Customization.active(activity)) {
            return DashboardReadability.showThemeArc(activity)
                    || !arcComponent && DashboardReadability.showThemeNumber(activity);
        }
        return true;
    }

    private void refreshPreview() {
        // The notice appears only with the dashboard preview, after a gauge edit, and when that
        // element is hidden in the current mode.
        previewNotice.setVisibility(!menus && gaugeEffect > NONE
                && !gaugeVisible(gaugeEffect == PREVIEW_ARC)
                ? View.VISIBLE : View.GONE);
        menuViewport.setVisibility(menus ? View.VISIBLE : View.GONE);
        preview.setVisibility(menus ? View.GONE : View.VISIBLE);
        // The dashboard path only requests a new snapshot, and the capture is done later by
        // Preview. The menu path cancels any pending capture and restyles the sample at once.
        if (!menus) {
            preview.refresh.request();
            return;
        }
        preview.refresh.cancel();
        AppearanceProfile.beginPreview(draft, paletteTheme);
        try {
            int color = ThemeProfiles.ink(activity);
            // Text scale is the draft text size times the zoom. For example, text 110 at zoom 120%
            // gives 1.32, so the heading is 20 times 1.32, or 26.4sp.
            float zoom = zoomPercent / 100f;
            int size = draft.text != 0 ? draft.text : 100;
            float scale = size / 100f * zoom;
            exampleHeading.setTextSize(20 * scale);
            exampleHeading.setTextColor(color);
            int accent = AppStyle.accent(activity);
            exampleValue.setTextSize(14 * scale);
            exampleValue.setTextColor(accent);
            exampleToggle.setTrackTintList(ColorStateList.valueOf(accent));
            menuSample.setBackground(SettingsStyle.surface(activity, false));
            for (int index = 0; index < exampleRows.length; index++) {
                exampleRows[index].setTextSize(17 * scale);
                exampleRows[index].setTextColor(color);
                View icon = exampleIcons[index];
                // Icon size in pixels is iconScale times 34dp times the zoom. New layout params
                // are set only when the width changed, to avoid extra layout passes.
                int px = dp(Math.round(AppearanceProfile.iconScale(activity) * 34
                        * zoom));
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                if (params.width != px) {
                    icon.setLayoutParams(new LinearLayout.LayoutParams(px, px));
                }
                View host = (View) icon.getParent();
                host.setBackground(SettingsStyle.surface(activity, false));
                icon.invalidate();
            }
        } finally {
            // Runs in finally so the preview state always ends, even if a styling call throws.
            AppearanceProfile.endPreview();
        }
    }

    /**
     * Rebuilds both tab rows from the current menus and palette state. It is called after code
     * changes either one, so the selected tab stays in sync.
     */
    private void updateTabs() {
        previewTabs.removeAllViews();
        previewTabs.addView(ServiceSettingsUi.choices(activity, "unified_preview_target",
                new String[]{tr("الرئيسية", "Dashboard"),
                        tr("قوائم الضبط", "Settings menus")}, menus ? 1 : 0, value -> {
                    menus = value == 1;
                    refreshPreview();
                }));
        themeTabs.removeAllViews();
        themeTabs.addView(ServiceSettingsUi.choices(activity, "unified_preview_theme",
                new String[]{tr("نهاري", "Day"),
                        tr("ليلي", "Night")},
                editingDay() ? 0 : 1, value -> {
                    // Tab 0 (Day) maps to paletteTheme 1 and tab 1 (Night) to 0. Options are
                    // rebuilt only when separate palettes change which color group is shown.
                    paletteTheme = value == 0 ? 1 : 0;
                    if (draft.separate) renderOptions();
                    refreshPreview();
                }));
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    private int dp(float value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Shows a bitmap snapshot of the dashboard rendered with the draft applied. It fits and
     * centers the bitmap and scales it by the preview zoom.
     */
    private final class Preview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF destination = new RectF();
        private final PreviewRefresh refresh;
        private Bitmap frame;

        Preview(Activity activity) {
            super(activity);
            refresh = new PreviewRefresh(this, this::capture);
            setContentDescription("unified_dashboard_preview");
        }

        /**
         * Skips the capture while the view is hidden or not yet laid out. The snapshot width is
         * 720 when SystemHealth.light reports true and 1100 otherwise, limited by fitWidth for
         * this view.
         */
        private void capture() {
            if (!isShown() || getWidth() <= 0 || getHeight() <= 0) return;
            AppearanceProfile.beginPreview(draft, paletteTheme);
            if (surfaceChanged) DayContrast.preview(daylight);
            try {
                int width = SettingsDashboardSnapshot.fitWidth(this,
                        SystemHealth.light(activity) ? 720 : 1100);
                Bitmap image = SettingsDashboardSnapshot.capture(activity, width);
                if (image != null) {
                    // The old frame is recycled only when a new bitmap arrives, so a failed
                    // capture leaves the last good frame on screen.
                    if (frame != null) frame.recycle();
                    frame = image;
                    invalidate();
                }
            } finally {
                // The daylight preview is cleared in the same finally block as endPreview, so both
                // states end together.
                if (surfaceChanged) DayContrast.preview(null);
                AppearanceProfile.endPreview();
            }
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth,
                int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A new size needs a new snapshot, since fitWidth depends on the view's size.
            refresh.request();
        }

        @Override protected void onDetachedFromWindow() {
            // Pending captures are cancelled and the bitmap is released when the dialog closes.
            refresh.cancel();
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            if (frame == null) return;
            // The fit is the smaller of the width and height ratios, times the zoom. For example,
            // a 600x400 view and a 1100x620 frame at 100% give 0.545, a 600x338 image and a top of
            // 31. Above 100% the image grows past the view and stays centered.
            float fit = Math.min((float) getWidth() / frame.getWidth(),
                    (float) getHeight() / frame.getHeight())
                    * (zoomPercent / 100f);
            float width = frame.getWidth() * fit;
            float height = frame.getHeight() * fit;
            float left = (getWidth() - width) * 0.5f;
            float top = (getHeight() - height) * 0.5f;
            destination.set(left, top, width + left, height + top);
            canvas.drawBitmap(frame, null, destination, paint);
        }
    }

    /**
     * A scroll view that draws its children inside a begin/end preview pair, so any colors they
     * look up while drawing come from the draft palette.
     */
    private final class MenuViewport extends ScrollView {
        MenuViewport() {
            super(AppearanceSettings.this.activity);
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            AppearanceProfile.beginPreview(draft, paletteTheme);
            try {
                super.dispatchDraw(canvas);
            } finally {
                AppearanceProfile.endPreview();
            }
        }
    }
}
