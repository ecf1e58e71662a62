/*
 * Builds a settings row that shows the current day, night or automatic appearance mode, and a
 * dialog editor that opens when the row is tapped. The editor reads one AppearanceSchedule when it
 * opens. Every change updates that schedule, saves it and reapplies the app appearance, then
 * rebuilds the whole dialog content through render, which keeps the scroll position and key focus
 * across rebuilds. Each control's content description is also stored as its tag, so render can
 * find the focused control again. Glyph draws the sun, crescent and clock icons by index, and
 * AdaptiveRow places tiles side by side or stacks them depending on whether their labels fit.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.BidiFormatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class AppearanceModePanel {
    /**
     * Mode keys, in an order whose index also picks the Glyph icon: 0 is the sun for day, 1 the
     * crescent for night, 2 the clock for auto.
     */
    private static final String[] MODES = {"day", "night", "auto"};

    /**
     * Adds the entry row to parent and opens the editor when it is tapped. The schedule is read
     * once here, so the value label shows the mode as it was when the row was built.
     */
    static void add(Activity activity, LinearLayout parent) {
        AppearanceSchedule schedule = AppearanceSchedule.read(activity);
        boolean rtl = arabic(activity);
        LinearLayout row = row(activity);
        row.setContentDescription("dashboard_appearance_mode");
        row.setBackground(InterfaceSettingsTabs.selectedSurface(activity));
        row.setMinimumHeight(dp(activity, 54));
        row.setPaddingRelative(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5));
        row.setFocusable(true);
        int accent = InterfaceSettingsTabs.accent(activity);
        TextView title = UnifiedSettings.text(activity, title(activity), 18, true);
        title.setTextColor(accent);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        Glyph icon = new Glyph(0, accent);
        icon.setBounds(0, 0, dp(activity, 23), dp(activity, 23));
        title.setCompoundDrawablesRelative(icon, null, null, null);
        title.setCompoundDrawablePadding(dp(activity, 8));
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = UnifiedSettings.text(activity, modeName(activity, schedule.mode), 15, true);
        value.setContentDescription("dashboard_appearance_current");
        value.setTextColor(accent);
        value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The chevron points to the trailing edge: ‹ when the interface is Arabic, › otherwise.
        // Forcing LTR text direction stops bidi mirroring from flipping the chosen character
        // again. It is hidden from accessibility because the title and value already describe the
        // row.
        TextView chevron = UnifiedSettings.text(activity, rtl ? "‹" : "›", 20, false);
        chevron.setTextDirection(View.TEXT_DIRECTION_LTR);
        chevron.setTextColor(ThemeProfiles.sub(activity));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chevronParams.setMarginStart(dp(activity, 8));
        row.addView(chevron, chevronParams);
        row.setOnClickListener(view -> show(activity));
        LinearLayout.LayoutParams params = fill();
        params.topMargin = dp(activity, 7);
        params.bottomMargin = dp(activity, 7);
        // When AppStyle is enabled the row also gets 8dp side margins, in addition to the 7dp
        // vertical ones.
        if (AppStyle.enabled(activity)) {
            params.setMarginStart(dp(activity, 8));
            params.setMarginEnd(dp(activity, 8));
        }
        parent.addView(row, params);
    }

    private static String title(Activity activity) {
        return tr(activity, "الوضع النهاري", "Day mode");
    }

    static void show(Activity activity) {
        new Editor(activity).show();
    }

    /**
     * Any value other than day or auto, including one it does not recognise, is labelled Night.
     */
    private static String modeName(Activity activity, String mode) {
        switch (mode) {
            case "day":
                return tr(activity, "نهاري", "Day");
            case "auto":
                return tr(activity, "تلقائي", "Automatic");
            default:
                return tr(activity, "ليلي", "Night");
        }
    }

    /**
     * Treats the interface as Arabic when tr returns its Arabic argument, using the marker strings
     * themselves as the probe.
     */
    private static boolean arabic(Activity activity) {
        return "ar".equals(tr(activity, "ar", "en"));
    }

    /**
     * One instance per opened dialog. It owns the schedule being edited, and every edit is saved
     * at once rather than on close.
     */
    private static final class Editor {
        private final Activity activity;
        private final AppearanceSchedule schedule;
        private final Dialog dialog;
        /**
         * Replaced on every render. The previous instance is read first so its scroll offset
         * carries into the new one.
         */
        private ScrollView scroll;
        /**
         * Non-null while the daylight panel is open. It makes the controls card show that panel
         * and the preview card show its preview.
         */
        private DaylightControls daylight;

        Editor(Activity activity) {
            this.activity = activity;
            schedule = AppearanceSchedule.read(activity);
            dialog = new Dialog(activity);
        }

        /**
         * Removes the layout-fullscreen and hide-navigation layout flags from the activity's
         * system UI flags before copying the rest, so the dialog content is laid out clear of the
         * system bars. The window is sized to fill the screen after it is shown.
         */
        void show() {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(flags & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
            render();
            dialog.show();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * Every edit goes through here: save, reapply the app appearance, refresh settings and the
         * dashboard snapshot, then re-render. The re-render makes the selected tile, the time rows
         * and the preview match the new schedule.
         */
        void save() {
            schedule.save(activity);
            AppAppearance.apply(activity);
            UnifiedSettings.refresh(activity);
            SettingsDashboardSnapshot.redraw();
            render();
        }

        /**
         * Rebuilds the whole dialog content from scratch. Focus is remembered only when the view
         * was focused outside touch mode. It is found again by content description, because
         * control() stores the same string as the view tag.
         */
        private void render() {
            int scrollY = scroll == null ? 0 : scroll.getScrollY();
            View currentFocus = dialog.getCurrentFocus();
            CharSequence focusedTag = currentFocus == null || currentFocus.isInTouchMode()
                    ? null : currentFocus.getContentDescription();
            LinearLayout root = surface(activity);
            root.setContentDescription("dashboard_appearance_editor");
            LinearLayout header = row(activity);
            TextView headerTitle = UnifiedSettings.text(activity, title(activity), 22, true);
            headerTitle.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            header.addView(headerTitle, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView done = control(activity, tr(activity, "رجوع", "Back"),
                    "dashboard_appearance_back", false, -1);
            done.setOnClickListener(view -> dialog.dismiss());
            header.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(header, fill());
            scroll = new ScrollView(activity);
            scroll.setFillViewport(false);
            scroll.setClipToPadding(false);
            LinearLayout controls = controls();
            LinearLayout preview = preview();
            // The side-by-side layout needs landscape and a width of at least 510dp times the font
            // scale, which is never taken below 1. For example, 800x480dp at font scale 1.3 needs
            // 663dp and splits, while 600dp wide at the same scale stacks.
            Configuration configuration = activity.getResources().getConfiguration();
            float fontScale = Math.max(1f, configuration.fontScale);
            boolean split = configuration.screenWidthDp > configuration.screenHeightDp
                    && configuration.screenWidthDp >= 510f * fontScale;
            LinearLayout body = CarUi.column(activity);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1);
            bodyParams.topMargin = dp(activity, 8);
            root.addView(body, bodyParams);
            scroll.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // When split, the controls scroll on the start side and the preview sits beside them,
            // slightly wider at weight 1.12 to 1. When stacked, the preview sits on top at its
            // natural height and the scroll view fills the height that remains.
            if (split) {
                body.setOrientation(LinearLayout.HORIZONTAL);
                body.setBaselineAligned(false);
                body.setGravity(android.view.Gravity.TOP);
                body.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.12f);
                previewParams.setMarginStart(dp(activity, 8));
                body.addView(preview, previewParams);
            } else {
                body.addView(preview, fill());
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                scrollParams.topMargin = dp(activity, 7);
                body.addView(scroll, scrollParams);
            }
            dialog.setContentView(root);
            // The new scroll view has not been laid out yet, so the restore is posted to run after
            // layout. An offset of 0 needs no restore.
            if (scrollY > 0) {
                scroll.post(() -> scroll.scrollTo(0, scrollY));
            }
            if (focusedTag != null) {
                View next = root.findViewWithTag(focusedTag.toString());
                if (next != null) {
                    next.requestFocus();
                }
            }
        }

        /**
         * Builds the controls card: one tile per mode, the two boundary times only in auto mode,
         * and the daylight panel toggle, with the panel itself below it when open.
         */
        private LinearLayout controls() {
            LinearLayout card = surface(activity);
            card.addView(UnifiedSettings.text(activity,
                    tr(activity, "مظهر الواجهة", "Dashboard appearance"), 18, true), fill());
            AdaptiveRow modes = new AdaptiveRow(activity, 5);
            for (int index = 0; index < MODES.length; index++) {
                String mode = MODES[index];
                boolean selected = mode.equals(schedule.mode);
                TextView tile = control(activity, modeName(activity, mode),
                        "dashboard_appearance_" + mode, selected, -1);
                Glyph icon = new Glyph(index, selected
                        ? InterfaceSettingsTabs.accent(activity) : ThemeProfiles.ink(activity));
                icon.setBounds(0, 0, dp(activity, 18), dp(activity, 18));
                tile.setCompoundDrawablesRelative(null, icon, null, null);
                tile.setCompoundDrawablePadding(dp(activity, 1));
                tile.setMinHeight(dp(activity, 58));
                // Tapping the mode that is already selected does nothing, which avoids a save and
                // a rebuild.
                tile.setOnClickListener(view -> {
                    if (mode.equals(schedule.mode)) {
                        return;
                    }
                    schedule.mode = mode;
                    save();
                });
                modes.addText(tile);
            }
            addBelow(activity, card, modes);
            if ("auto".equals(schedule.mode)) {
                addBelow(activity, card, UnifiedSettings.text(activity,
                        tr(activity, "وقت النهار", "Daylight hours"), 16, true));
                AdaptiveRow times = new AdaptiveRow(activity, 5);
                times.addText(timeControl(this, true));
                times.addText(timeControl(this, false));
                addBelow(activity, card, times);
            }
            TextView daylightButton = control(activity,
                    tr(activity, "ضبط النهاري", "Daylight settings"),
                    "dashboard_daylight_options", daylight != null, 0);
            // Toggles the panel. Opening creates it with render as its redraw callback and
            // finishDaylight as its close callback. Closing drops it without saving. The button
            // shows as active while the panel is open.
            daylightButton.setOnClickListener(view -> {
                daylight = daylight == null ? new DaylightControls(activity,
                        this::render, this::finishDaylight) : null;
                render();
            });
            addBelow(activity, card, daylightButton);
            if (daylight != null) {
                addBelow(activity, card, daylight.controls());
            }
            return card;
        }

        /**
         * Closes the daylight panel. Its settings are saved and the appearance reapplied only when
         * save is true. daylight must still be set when save is true, because it is used before
         * being cleared.
         */
        private void finishDaylight(boolean save) {
            if (save) {
                daylight.save();
                AppAppearance.apply(activity);
                UnifiedSettings.refresh(activity);
                SettingsDashboardSnapshot.redraw();
            }
            daylight = null;
            render();
        }

        private LinearLayout preview() {
            LinearLayout card = surface(activity);
            LinearLayout row = row(activity);
            row.addView(UnifiedSettings.text(activity,
                    tr(activity, "المعاينة المباشرة", "Live preview"), 18, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // While the daylight panel is open the label always reads Day, matching the daylight
            // preview. Otherwise it reads Night when schedule.dayNow() is false.
            TextView state = UnifiedSettings.text(activity,
                    modeName(activity, daylight == null && !schedule.dayNow() ? "night" : "day"), 14, false);
            state.setTextColor(ThemeProfiles.sub(activity));
            state.setContentDescription("dashboard_appearance_preview_tone");
            row.addView(state, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(row, fill());
            View miniDashboard = daylight == null
                    ? new SettingsLayout.DashboardPreview(activity) : daylight.preview();
            miniDashboard.setContentDescription("dashboard_appearance_preview");
            addBelow(activity, card, miniDashboard);
            return card;
        }
    }

    /**
     * Builds the From or Until button for dayStart or nightStart, values in minutes since
     * midnight; for example, 390 becomes hour 6, minute 30. Arabic uses an ar-SA formatter that
     * follows the system 24-hour setting, and other languages use the system time format. The time
     * is bidi-wrapped so it keeps its own direction next to the prefix.
     */
    private static TextView timeControl(Editor editor, boolean start) {
        Activity activity = editor.activity;
        AppearanceSchedule schedule = editor.schedule;
        int value = start ? schedule.dayStart : schedule.nightStart;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, value / 60);
        calendar.set(Calendar.MINUTE, value % 60);
        boolean arabic = "ar".equals(tr(activity, "ar", "en"));
        boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
        String time = arabic
                ? new SimpleDateFormat(is24 ? "HH:mm" : "h:mm a", Locale.forLanguageTag("ar-SA"))
                .format(calendar.getTime())
                : android.text.format.DateFormat.getTimeFormat(activity).format(calendar.getTime());
        String prefix = start ? tr(activity, "من", "From") : tr(activity, "إلى", "Until");
        TextView control = control(activity, prefix + "   "
                        + BidiFormatter.getInstance(arabic).unicodeWrap(time),
                start ? "dashboard_appearance_day_start" : "dashboard_appearance_night_start", false, 2);
        // The minute value is captured when the button is built. Every save re-renders and builds
        // new buttons, so the captured value stays current.
        control.setOnClickListener(view -> editTime(editor, start, value));
        return control;
    }

    /**
     * Opens a time picker set to current, with a light or dark theme to match ThemeProfiles.day. A
     * pick is stored as hour*60+minute, so 19:45 becomes 1185. It is refused with a toast when it
     * equals the other boundary; otherwise it goes through editor.save. Cancelling leaves the
     * schedule untouched.
     */
    private static void editTime(Editor editor, boolean start, int current) {
        Activity activity = editor.activity;
        AppearanceSchedule schedule = editor.schedule;
        int theme = ThemeProfiles.day(activity)
                ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert;
        TimePickerDialog picker = new TimePickerDialog(activity, theme, (p, h, m) -> {
            int picked = h * 60 + m;
            int opposite = start ? schedule.nightStart : schedule.dayStart;
            if (picked == opposite) {
                Toast.makeText(activity, tr(activity, "اختر وقتين مختلفين",
                        "Choose different start times"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (start) {
                schedule.dayStart = picked;
            } else {
                schedule.nightStart = picked;
            }
            editor.save();
        }, current / 60, current % 60, android.text.format.DateFormat.is24HourFormat(activity));
        // The buttons are relabelled only after show, because the dialog creates them when it is
        // shown.
        picker.show();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).setText(tr(activity, "حفظ", "Save"));
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).setText(tr(activity, "إلغاء", "Cancel"));
    }

    /**
     * Shared button factory. description becomes both the content description and the tag, so
     * render can restore focus. active picks the accent colour and the selected surface. glyph is
     * a Glyph index, or negative for no icon.
     */
    private static TextView control(Activity activity, String text, String description,
                                    boolean active, int glyph) {
        int accent = active ? InterfaceSettingsTabs.accent(activity) : ThemeProfiles.ink(activity);
        TextView control = UnifiedSettings.text(activity, text, 16, true);
        control.setContentDescription(description);
        control.setTag(description);
        control.setSelected(active);
        control.setFocusable(true);
        control.setGravity(Gravity.CENTER);
        control.setMinHeight(dp(activity, 48));
        control.setPaddingRelative(dp(activity, 8), dp(activity, 5), dp(activity, 8), dp(activity, 5));
        control.setBackground(active
                ? InterfaceSettingsTabs.selectedSurface(activity)
                : SettingsStyle.surface(activity, false));
        control.setTextColor(accent);
        Glyph icon = glyph < 0 ? null : new Glyph(glyph, accent);
        if (icon != null) {
            icon.setBounds(0, 0, dp(activity, 19), dp(activity, 19));
        }
        control.setCompoundDrawablePadding(dp(activity, 6));
        control.setCompoundDrawablesRelative(icon, null, null, null);
        return control;
    }

    /**
     * Stroked vector icon drawn in a 24-unit square scaled to its bounds, with a round-capped
     * 1.7-unit line in the given colour that scales with the icon. Index 0 draws a sun, 1 a
     * crescent, and any other value a clock face.
     */
    private static final class Glyph extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int icon;
        private final Path crescent;

        Glyph(int icon, int color) {
            this.icon = icon;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(1.7f);
            // Only the crescent needs a path, so it is built once here and left null for the other
            // icons.
            if (icon != 1) {
                crescent = null;
                return;
            }
            crescent = new Path();
            crescent.moveTo(16.0f, 3.5f);
            crescent.cubicTo(8.4f, 1.2f, 2.6f, 8.1f, 5.1f, 14.9f);
            crescent.cubicTo(7.7f, 21.8f, 17.0f, 22.6f, 20.5f, 16.6f);
            crescent.cubicTo(13.4f, 18.6f, 8.4f, 7.9f, 16.0f, 3.5f);
            crescent.close();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // After this scale every coordinate below is relative to 24 units. For 36px bounds,
            // each unit is 1.5px.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            if (icon == 0) {
                canvas.drawCircle(12, 12, 4.4f, paint);
                // Each pass draws the same short ray above the centre, then rotates the canvas 45
                // degrees about the centre. Eight passes complete a full circle, and restore
                // undoes the rotations.
                for (int i = 0; i < 8; i++) {
                    canvas.drawLine(12, 2, 12, 4.4f, paint);
                    canvas.rotate(45, 12, 12);
                }
            } else if (icon == 1) {
                canvas.drawPath(crescent, paint);
            } else {
                canvas.drawCircle(12, 12, 8.5f, paint);
                canvas.drawLine(12, 12, 12, 7, paint);
                canvas.drawLine(12, 12, 16.5f, 12, paint);
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reports translucent because only the strokes are painted and the rest of the bounds
            // stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Horizontal row of equally weighted text tiles that switches to a vertical stack when any
     * label would not fit its share of the width.
     */
    private static final class AdaptiveRow extends LinearLayout {
        private final int gap;

        /**
         * sidePadding is in dp and becomes the gap between tiles in both orientations.
         */
        AdaptiveRow(Context context, int sidePadding) {
            super(context);
            gap = dp(context, sidePadding);
            setBaselineAligned(false);
            setOrientation(HORIZONTAL);
        }

        void addText(TextView child) {
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (getChildCount() > 0) {
                params.setMarginStart(gap);
            }
            addView(child, params);
        }

        // Stacks the children vertically when any label no longer fits its share of the width.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int childCount = getChildCount();
            // Each child's share is the width minus the gaps between children, divided evenly. For
            // example, 600px with three tiles and a 10px gap gives (600 - 20) / 3 = 193px each.
            // The counts are clamped so an empty row divides by 1.
            int perChild = (width - gap * Math.max(0, childCount - 1))
                    / Math.max(1, childCount);
            boolean horizontal = true;
            for (int i = 0; i < childCount; i++) {
                TextView child = (TextView) getChildAt(i);
                // The width a tile needs is its text's single-line width plus its compound
                // padding, which includes any side drawable and its padding. If any one tile
                // exceeds its share, the whole row stacks.
                float measured = child.getPaint().measureText(child.getText().toString())
                        + child.getCompoundPaddingLeft() + child.getCompoundPaddingRight();
                horizontal &= measured <= perChild;
            }
            int wanted = horizontal ? HORIZONTAL : VERTICAL;
            // Params are rewritten only when the orientation changes. Horizontal uses zero width,
            // weight 1 and a start gap; vertical uses full width and a top gap.
            if (wanted != getOrientation()) {
                setOrientation(wanted);
                for (int i = 0; i < childCount; i++) {
                    LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                    params.width = horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                    params.weight = horizontal ? 1 : 0;
                    params.setMarginStart(horizontal && i > 0 ? gap : 0);
                    params.topMargin = !horizontal && i > 0 ? gap : 0;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Returns the requested value unchanged when it is false or the content is scrolled. Otherwise
     * it confirms the split only if the narrower of the configured width and the display width in
     * dp reaches 740 times the font scale (at least 1). For example, 760dp passes at scale 1.0 but
     * fails at 1.1, which needs 814.
     */
    static boolean useSplit(Activity activity, boolean requested, int scrollY) {
        if (scrollY != 0 || !requested) {
            return requested;
        }
        Configuration configuration = activity.getResources().getConfiguration();
        float density = activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density;
        float fontScale = Math.max(1f, configuration.fontScale);
        return Math.min(configuration.screenWidthDp, density) >= 740f * fontScale;
    }

    /**
     * Appends the preview below the scroll view's first child, only when that child is a
     * LinearLayout and the scroll offset is 0. Returns whether it did.
     */
    static boolean stackPreview(ScrollView scroll, View preview, int scrollY) {
        if (scrollY != 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) {
            return false;
        }
        addBelow(scroll.getContext(), (LinearLayout) scroll.getChildAt(0), preview);
        return true;
    }

    /**
     * Shared vertical spacing: the child is added at full width with 7dp above it.
     */
    private static void addBelow(Context context, LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = fill();
        params.topMargin = dp(context, 7);
        parent.addView(child, params);
    }

    private static String tr(Context context, String arabic, String english) {
        return CarUi.tr(context, arabic, english);
    }

    private static int dp(Context context, int value) {
        return CarUi.dp(context, value);
    }

    /**
     * Horizontal row with children centred vertically. Baseline alignment is off, so texts of
     * different sizes are not shifted to line up.
     */
    private static LinearLayout row(Activity activity) {
        LinearLayout row = CarUi.column(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Card with the unselected settings surface and 10dp padding on every side.
     */
    private static LinearLayout surface(Activity activity) {
        LinearLayout card = CarUi.column(activity);
        card.setBackground(SettingsStyle.surface(activity, false));
        int padding = dp(activity, 10);
        card.setPadding(padding, padding, padding, padding);
        return card;
    }

    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
