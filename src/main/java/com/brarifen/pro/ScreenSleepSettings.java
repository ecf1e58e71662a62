/*
 * Builds and runs a modal dialog that edits a ScreenSleep.Config loaded from the activity, with a
 * live SleepFace preview. Every control writes straight into the shared config object. Controls
 * that other views depend on then call refresh(), which recomputes visibility and enabled states
 * and redraws the preview. Nothing is persisted until save(), which first commits any imported
 * photo, then saves the config and dismisses. Photo picking goes through the activity's result
 * callback: pickPhoto parks this instance in a static weak reference, and photoResult finds it
 * there and imports the image asynchronously.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.function.IntConsumer;

/** Large settings dialog for the sleep clock style, color, note, and quick start. */
final class ScreenSleepSettings {
    /**
     * Request code shared by pickPhoto and photoResult; photoResult returns false for any other
     * code so the activity can route that result elsewhere.
     */
    private static final int PICK_PHOTO = 21281;
    /**
     * Holds the instance that is waiting on a picker result. It is weak so a pending result does
     * not keep a dismissed dialog alive. It is cleared when the result arrives, on dismiss, and
     * when no picker could be launched.
     */
    private static WeakReference<ScreenSleepSettings> picker = new WeakReference<>(null);

    // Small preview of one clock style drawn on a dark tile.
    private final class ClockSwatch extends View {
        /**
         * Each swatch owns its own SleepClock and re-tints it from config.clockTint on every draw,
         * so a tint change appears the next time the tile redraws.
         */
        private final SleepClock face = new SleepClock();
        private final Paint backdrop = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index 0 to 6, matching the tile's slot in clockStyles and the value written to
         * config.clockStyle.
         */
        private final int style;

        ClockSwatch(int style) {
            super(ScreenSleepSettings.this.activity);
            this.style = style;
        }

        @Override protected void onDraw(Canvas canvas) {
            // The tile fits the smaller of 85% of the width and the full height. For a 100x40 px
            // view, size is min(85, 40) = 40, so the backdrop is 44 px wide and about 38 px tall,
            // centred.
            float size = Math.min(getWidth() * .85f, getHeight());
            // The origin is moved to the tile centre for drawing and restored afterwards, so the
            // canvas is returned as it was received.
            int count = canvas.save();
            canvas.translate(getWidth() * .5f, getHeight() * .5f);
            backdrop.setColor(0xFF12252B);
            canvas.drawRoundRect(-size * .55f, -size * .48f, size * .55f, size * .48f,
                    dp(5), dp(5), backdrop);
            face.setTint(SleepClock.tint(activity, config.clockTint));
            // A fixed sample time is drawn, in Arabic digits when the UI is Arabic, so tiles
            // differ only by style and tint.
            face.draw(canvas, style, 608, 0xf0, arabic, arabic ? "١٠:٠٨" : "10:08",
                    "", null, 0f, 0f, size);
            canvas.restoreToCount(count);
        }
    }

    private final Activity activity;
    private final Dialog dialog;
    private final SleepFace preview;
    private final TextView start;
    private final TextView saveButton;
    /**
     * The one mutable config shared with the preview and every control; it reaches storage only
     * through save().
     */
    private final ScreenSleep.Config config;
    private final boolean arabic;
    /**
     * Filled by clockTiles; refresh walks all seven slots, so options() must have run before any
     * refresh.
     */
    private final View[] clockStyles = new View[7];
    private LinearLayout delay;
    private LinearLayout noteRow;
    private EditText note;
    private SeekBar dimmer;
    private Switch brandSwitch;
    private LinearLayout clockTints;
    private LinearLayout backgroundChoices;
    private TextView choosePhoto;
    /**
     * A photo that has been imported but not yet committed. This dialog owns it: it is discarded
     * when replaced or on dismiss, and is committed only in save.
     */
    private SleepImages.Import imported;
    /**
     * True while a photo import is running; refresh uses it to disable Sleep now, Save and Choose
     * a photo.
     */
    private boolean loading;

    /**
     * Creates the dialog, the preview and the two main buttons but no layout; show() builds the
     * rest. The Arabic flag is derived by passing the language codes themselves through tr and
     * checking which one comes back.
     */
    private ScreenSleepSettings(Activity activity) {
        this.activity = activity;
        String language = tr("ar", "en");
        arabic = "ar".equals(language);
        config = ScreenSleep.Config.load(activity);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The preview gets the same config object, so edits show after preview.refresh() without
        // being copied over.
        preview = new SleepFace(activity, config, true);
        preview.setTag("screen_sleep_preview");
        // Sleep now saves and then requests sleep; its enabled state and alpha are managed by
        // refresh.
        start = button("السبات الآن", "Sleep now", "screen_sleep_now", true, () -> save(true));
        saveButton = button("حفظ", "Save", "screen_sleep_save", false, () -> save(false));
    }

    /**
     * Adds the settings-row entry. Each tap builds a fresh instance, so the config is reloaded
     * from storage every time the dialog opens and unsaved edits from an earlier opening are
     * dropped.
     */
    static void add(Activity activity, LinearLayout section) {
        UnifiedSettings.action(activity, section, "screen_sleep", CarUi.tr(activity,
                "سبات الشاشة", "Screen sleep"), "clock", CarUi.tr(activity, "ضبط", "Settings"),
                () -> new ScreenSleepSettings(activity).show());
    }

    /**
     * Sizes buttons by weight in a shared row and adds a start margin only after the first child.
     * With the weights used in show (1.35, 1, 1), Sleep now gets about 40% of the width.
     */
    private void action(LinearLayout view, TextView child, float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        if (view.getChildCount() != 0) params.setMarginStart(dp(6));
        view.addView(child, params);
    }

    /**
     * Appends a full-width child with a top margin in dp.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    private TextView button(String ar, String en, String tag, boolean subtle, Runnable click) {
        TextView child = ServiceSettingsUi.button(activity, tr(ar, en), tag, subtle, click);
        child.setTag(tag);
        return child;
    }

    /**
     * Lays the seven style tiles out in two rows: styles 0 to 3 go in the first row, and 4 to 6 in
     * a second row started at i == 4. Every tile has weight 1, so the three second-row tiles come
     * out wider than the four above them. A click stores the style and refreshes, which moves the
     * highlight.
     */
    private LinearLayout clockTiles() {
        LinearLayout grid = column();
        LinearLayout first = row();
        add(grid, first, 0);
        String[] names = {tr("دائرية", "Round"), tr("عريضة", "Wide"), tr("ملوّنة", "Color"),
                tr("رقمية", "Digital"), tr("معدنية", "Metal"), tr("عقارب هادئة", "Quiet dial"),
                tr("رقمية متدرّجة", "Stacked digital")};
        LinearLayout container = first;
        for (int i = 0; i < clockStyles.length; i++) {
            if (i == 4) {
                container = row();
                add(grid, container, 4);
            }
            LinearLayout tile = column();
            tile.setGravity(Gravity.CENTER);
            tile.setFocusable(true);
            tile.setTag("screen_sleep_clock_style_" + i);
            tile.setContentDescription(names[i]);
            tile.addView(new ClockSwatch(i), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
            TextView label = UnifiedSettings.text(activity, names[i], 14, true);
            label.setGravity(Gravity.CENTER);
            tile.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tile.setPadding(0, dp(3), 0, dp(4));
            // Copies the loop index so the click lambda captures this tile's own style.
            int style = i;
            tile.setOnClickListener(view -> {
                config.clockStyle = style;
                refresh();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (container.getChildCount() != 0) params.setMarginStart(dp(4));
            container.addView(tile, params);
            clockStyles[i] = tile;
        }
        return grid;
    }

    /**
     * Sets the layout direction from the UI language so start and end mirror for Arabic; row()
     * inherits this.
     */
    private LinearLayout column() { LinearLayout layout = CarUi.column(activity); layout.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); return layout; }

    private int dp(int value) { return CarUi.dp(activity, value); }

    // Hides the keyboard and moves focus from the note back to the settings card.
    private void finishNote() {
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(note.getWindowToken(), 0);
        note.clearFocus();
        // Looks the card up by tag from the content root. If the card is not found, focus is only
        // cleared.
        View root = dialog.findViewById(android.R.id.content);
        View anchor = root == null ? null : root.findViewWithTag("screen_sleep_settings");
        if (anchor != null) anchor.requestFocus();
    }

    private TextView label(LinearLayout parent, String value, int sp, boolean bold, int top) {
        TextView view = UnifiedSettings.text(activity, value, sp, bold);
        view.setGravity(Gravity.START);
        add(parent, view, top);
        return view;
    }

    /**
     * Builds the note row: a field of 1 to 3 lines and a check button. Every change is written to
     * config.note and redrawn in the preview.
     */
    private LinearLayout noteEditor() {
        LinearLayout root = row();
        note = new EditText(activity) {
            @Override public InputConnection onCreateInputConnection(EditorInfo info) {
                InputConnection connection = super.onCreateInputConnection(info);
                // Multi-line fields suppress the enter action; clear that so the keyboard shows Done.
                info.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
                return connection;
            }
        };
        note.setTag("screen_sleep_note");
        note.setHint(tr("اكتب ملاحظتك", "Write a note"));
        note.setText(config.note);
        note.setTypeface(Typeface.DEFAULT);
        note.setTextColor(ThemeProfiles.ink(activity));
        note.setHintTextColor(ThemeProfiles.sub(activity));
        note.setTextSize(16f);
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Done is requested together with no fullscreen or extract UI, so the dialog stays visible
        // while typing.
        note.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // Only Done is consumed; returning false for other actions leaves them to default
        // handling.
        note.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            finishNote();
            return true;
        });
        note.setGravity(Gravity.TOP | Gravity.START);
        note.setMinLines(1); note.setMaxLines(3);
        note.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(110) });
        note.setBackground(SettingsStyle.surface(activity, false));
        note.setPaddingRelative(dp(10), dp(7), dp(10), dp(7));
        // Added after setText, so loading the stored note does not fire it; only later edits write
        // back to config.
        note.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Only the preview is refreshed here, not refresh(), because a note change affects
                // nothing else in the dialog.
                config.note = value.toString(); preview.refresh(); }
            @Override public void afterTextChanged(Editable value) {}
        });
        root.addView(note, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The check button does the same as the keyboard's Done: it hides the keyboard and hands
        // focus back to the card.
        TextView close = button("✓", "✓", "screen_sleep_note_done", true, this::finishNote);
        close.setContentDescription(tr("تم، إخفاء لوحة المفاتيح", "Done, hide keyboard"));
        close.setMinimumWidth(dp(48)); close.setMinimumHeight(dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(6));
        root.addView(close, params);
        return root;
    }

    private void notice(String ar, String en) {
        Toast.makeText(activity, tr(ar, en), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds every control in the settings pane and stores the views that refresh toggles in
     * fields. The activation group is built first but appended near the end, so it appears below
     * the card choice. Choices that affect other controls call refresh; sliders and the delay or
     * gesture toggles only store their value.
     */
    private LinearLayout options() {
        LinearLayout section = panel(false);
        LinearLayout behavior = column();
        label(behavior, tr("التشغيل", "Activation"), 17, true, 0);
        String[] modes = {tr("إيقاف", "Off"), tr("يدوي", "Manual"), tr("تلقائي عند التوقف", "Auto when stopped")};
        // The index goes straight into config.mode. Refresh treats 0 as off, which disables Sleep
        // now, and 2 as automatic, which shows the delay row.
        add(behavior, ServiceSettingsUi.choices(activity, "screen_sleep_mode", modes, config.mode, value -> {
            config.mode = value; refresh();
        }), 5);
        delay = column();
        label(delay, tr("يبدأ بعد", "Starts after"), 17, true, 0);
        String[] delays = {tr("٣٠ ثانية", "30 seconds"), tr("دقيقة", "1 minute"),
                tr("٣ دقائق", "3 minutes"), tr("٥ دقائق", "5 minutes")};
        add(delay, ServiceSettingsUi.choices(activity, "screen_sleep_delay", delays, config.delay,
                value -> config.delay = value), 5);
        add(behavior, delay, 8);
        toggle(behavior, tr("ضغطتان على فراغ الرئيسية للدخول", "Double-tap an empty area to enter"),
                "screen_sleep_gesture", config.doubleTap, value -> config.doubleTap = value != 0);
        toggle(section, tr("الساعة على اليسار", "Clock on the left"), "screen_sleep_clock", config.clock, value -> {
            config.clock = value != 0; refresh(); });
        add(section, clockTiles(), 3);
        clockTints = column();
        label(clockTints, tr("لون الساعة", "Clock color"), 17, true, 0);
        String[] tints = {tr("من الثيم", "Theme"), tr("فضي", "Silver"), tr("نعناعي", "Mint"), tr("ذهبي", "Gold")};
        add(clockTints, ServiceSettingsUi.choices(activity, "screen_sleep_clock_tint", tints,
                config.clockTint, value -> { config.clockTint = value; refresh(); }), 5);
        add(section, clockTints, 5);
        // Stored as 75 to 115 and shown with a percent sign.
        range(section, tr("حجم الساعة", "Clock size"), "screen_sleep_clock_size", 75, 115,
                config.clockSize, value -> config.clockSize = value);
        toggle(section, tr("إظهار التاريخ", "Show date"), "screen_sleep_date", config.showDate,
                value -> { config.showDate = value != 0; refresh(); });
        brandSwitch = toggle(section, tr("شعار السيارة داخل الساعة", "Car logo on clock face"),
                "screen_sleep_brand", config.showBrand, value -> { config.showBrand = value != 0; refresh(); });

        label(section, tr("خلفية السبات", "Sleep background"), 17, true, 9);
        backgroundChoices = column();
        // Called here and again after a photo import, so the background row shows the current
        // selection.
        updateBackgroundChoices();
        add(section, backgroundChoices, 4);
        choosePhoto = button("اختيار صورة", "Choose a photo", "screen_sleep_photo", false, this::pickPhoto);
        add(section, choosePhoto, 5);
        // Kept so refresh can disable dimming while the background is 0.
        dimmer = range(section, tr("تعتيم الصورة", "Image dimming"), "screen_sleep_dimming", 30, 85, config.dim,
                value -> config.dim = value);
        label(section, tr("البطاقة على اليمين", "Card on the right"), 17, true, 8);
        String[] faces = {tr("أدعية", "Supplications"), tr("ملاحظة", "Note"), tr("مواقيت الصلاة", "Prayer times")};
        add(section, ServiceSettingsUi.choices(activity, "screen_sleep_face", faces, config.face, value -> {
            config.face = value; refresh();
        }), 5);
        add(section, behavior, 10);
        // Brightness is limited to 8 to 35 and shown as a percent.
        range(section, tr("سطوع شاشة السبات", "Sleep-screen brightness"), "screen_sleep_brightness", 8, 35,
                config.brightness, value -> config.brightness = value);
        return section;
    }

    /**
     * Both variants share the settings surface; pad picks 12 dp or 9 dp on every side.
     */
    private LinearLayout panel(boolean pad) { LinearLayout view = column(); view.setBackground(SettingsStyle.surface(activity, false));
        int p = dp(pad ? 12 : 9); view.setPadding(p, p, p, p); return view; }

    /**
     * Formats slider values, converting digits through StyledCards.digits and using the Arabic
     * percent sign when the UI is Arabic.
     */
    private String percent(int value) { return StyledCards.digits(Integer.toString(value), arabic) + (arabic ? "٪" : "%"); }

    // The picker result can return after the dialog is gone.
    static boolean photoResult(Activity activity, int request, int result, Intent data) {
        // Returns true for every result with this code, whether it is used or dropped, so the
        // caller stops looking for another handler.
        if (request != PICK_PHOTO) return false;
        ScreenSleepSettings dialog = picker.get();
        // Cleared before any checks, so a result is used at most once. It is dropped if the
        // instance is gone, belongs to another activity, was cancelled, carries no URI, or the
        // dialog is no longer showing.
        picker.clear();
        if (dialog == null || dialog.activity != activity || result != Activity.RESULT_OK || data == null
                || data.getData() == null || !dialog.dialog.isShowing()) return true;
        // Marking loading and refreshing disables save, sleep and the picker button while the
        // import runs.
        dialog.loading = true; dialog.refresh();
        SleepImages.importPhoto(activity, data.getData(), imported -> {
            // The import can finish after dismiss. The dismiss listener only discards the previous
            // import, so this new one is discarded here.
            if (!dialog.dialog.isShowing()) {
                if (imported != null) imported.discard();
                return;
            }
            dialog.loading = false;
            if (imported == null) {
                dialog.notice("تعذّر فتح الصورة", "Unable to open the image");
            } else {
                // Any earlier uncommitted import is released first, so at most one pending import
                // is ever held.
                if (dialog.imported != null) dialog.imported.discard();
                dialog.imported = imported;
                // Selecting background 2 and rebuilding the choice row is needed because that row
                // was built with the old selection.
                dialog.config.background = 2;
                dialog.updateBackgroundChoices(); dialog.preview.usePhoto(imported.bitmap);
            }
            dialog.refresh();
        });
        return true;
    }

    private void pickPhoto() {
        // Registered before launching, because the result arrives through the activity's callback
        // and not through this object.
        picker = new WeakReference<>(this);
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*");
        open.addCategory(Intent.CATEGORY_OPENABLE);
        // Tries the document picker first; if no activity handles it, the same intent is retried
        // as GET_CONTENT.
        try { activity.startActivityForResult(open, PICK_PHOTO); }
        catch (ActivityNotFoundException ignored) {
            open.setAction(Intent.ACTION_GET_CONTENT);
            // Fall back to the older content picker.
            try { activity.startActivityForResult(open, PICK_PHOTO); }
            catch (ActivityNotFoundException stillIgnored) {
                // No picker was launched, so the reference is released at once.
                picker.clear();
                notice("تعذّر فتح منتقي الصور", "Photo picker unavailable");
            }
        }
    }

    /**
     * A SeekBar runs from 0, so values are offset by min. For example, with min 30 and max 85 the
     * bar max is 55; a stored value of 50 sets progress 20, and progress 20 stores 50 again. The
     * listener is attached after setProgress, so building the slider does not write to config.
     */
    private SeekBar range(LinearLayout parent, String title, String tag, int min, int max, int value, IntConsumer store) {
        LinearLayout line = row();
        line.addView(UnifiedSettings.text(activity, title, 16, true), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView number = UnifiedSettings.text(activity, percent(value), 15, true);
        number.setTag(tag + "_value");
        line.addView(number);
        add(parent, line, 6);
        SeekBar seek = new SeekBar(activity);
        seek.setTag(tag);
        seek.setContentDescription(title);
        seek.setMax(max - min); seek.setProgress(value - min);
        ColorStateList tint = ColorStateList.valueOf(ReadyThemes.accent(activity));
        seek.setProgressTintList(tint); seek.setThumbTintList(tint);
        // Forced left to right so dragging right always raises the value, even in Arabic.
        seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                store.accept(min + progress); number.setText(percent(min + progress)); preview.refresh(); }
            @Override public void onStartTrackingTouch(SeekBar view) {}
            @Override public void onStopTrackingTouch(SeekBar view) {}
        });
        add(parent, seek, 0);
        return seek;
    }

    /**
     * Recomputes dependent view states from config and loading, then redraws the preview. It must
     * run only after show() has built options() and noteEditor(), because it uses the views they
     * assign.
     */
    private void refresh() {
        delay.setVisibility(config.mode == 2 ? View.VISIBLE : View.GONE);
        boolean quote = config.face == 1;
        // Focus is moved out of the note before hiding it, so the keyboard does not stay up for a
        // field that is gone.
        if (!quote && note.hasFocus()) finishNote();
        noteRow.setVisibility(quote ? View.VISIBLE : View.GONE);
        // Sleep now needs a mode other than off and no import in progress; while disabled it is
        // dimmed to 48% alpha.
        boolean enabled = config.mode != 0 && !loading;
        start.setEnabled(enabled); start.setAlpha(enabled ? 1f : .48f);
        saveButton.setEnabled(!loading);
        choosePhoto.setEnabled(!loading); dimmer.setEnabled(config.background != 0);
        brandSwitch.setEnabled(config.canShowBrand());
        // Tint choices are shown only when the clock is on and the style is 5 or 6.
        clockTints.setVisibility(config.clock && config.clockStyle >= 5 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < clockStyles.length; i++) {
            clockStyles[i].setSelected(i == config.clockStyle);
            // The selected tile gets the highlighted surface; all other tiles get the plain one.
            clockStyles[i].setBackground(SettingsStyle.surface(activity,
                    i == config.clockStyle));
        }
        preview.refresh();
    }

    /**
     * Built from column(), so rows keep the language's layout direction.
     */
    private LinearLayout row() {
        LinearLayout view = column();
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Steps, in order: refuse while an import runs; require a photo when background 2 is chosen;
     * commit any pending import. Any failure shows a notice and leaves the dialog open with
     * nothing saved.
     */
    private void save(boolean sleepNow) {
        if (loading) return;
        if (config.background == 2 && imported == null && !SleepImages.hasPhoto(activity)) {
            notice("اختر صورة للسبات أولًا", "Choose a sleep photo first"); return;
        }
        if (imported != null && !SleepImages.commit(activity, imported)) {
            notice("تعذّر حفظ الصورة", "Unable to save the image"); return;
        }
        // Cleared after a successful commit so the dismiss listener does not discard a photo that
        // is now stored.
        imported = null;
        config.save(activity); dialog.dismiss();
        // Sleep is requested only after the config is saved and the dialog is closed.
        if (sleepNow) ScreenSleep.request(activity);
    }

    private ScrollView scroller(View child) {
        ScrollView view = new ScrollView(activity); view.setVerticalScrollBarEnabled(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER); view.addView(child); return view;
    }

    /**
     * Uses two panes when the screen is at least 740 dp wide and the font scale is at most 1.22.
     * Width is capped at 1120 dp and at the screen width minus 22 dp. Height is the screen height
     * (at least 240 dp) minus 12 dp, capped at 540 dp: a 400 dp screen gives 388 dp, and an 800 dp
     * screen gives 540 dp.
     */
    private void show() {
        Configuration configuration = activity.getResources().getConfiguration();
        boolean landscape = configuration.screenWidthDp >= 740 && configuration.fontScale <= 1.22f;
        int width = Math.min(dp(1120), activity.getResources().getDisplayMetrics().widthPixels - dp(22));
        int height = Math.min(dp(Math.max(240, configuration.screenHeightDp) - 12), dp(540));
        LinearLayout card = panel(true);
        card.setTag("screen_sleep_settings"); card.setContentDescription("screen_sleep_settings");
        // Lets the card itself hold focus instead of the note field.
        card.setFocusableInTouchMode(true);
        label(card, tr("تخصيص سبات الشاشة", "Customize screen sleep"), 24, true, 0);
        noteRow = noteEditor();
        add(card, noteRow, 7);
        LinearLayout controls = options();

        LinearLayout previewPanel = panel(false);
        label(previewPanel, tr("المعاينة", "Preview"), 17, true, 0);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xFF344B50);
        frame.setCornerRadius(dp(12));
        frame.setStroke(dp(1), 0xFF50686B);
        LinearLayout mount = column();
        mount.setBackground(frame); mount.setPadding(dp(5), dp(5), dp(5), dp(5));
        // In landscape the preview is 29% of the width less 74 dp, capped at 292 dp. For a 1120 dp
        // width, that is about 303 dp, which is capped to 292 dp. In portrait it is fixed at 149
        // dp.
        int previewHeight = landscape ? Math.min(dp(292), Math.round((width - dp(74)) * .29f)) : dp(149);
        mount.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, previewHeight));
        add(previewPanel, mount, 8);
        label(previewPanel, tr("اضغط مرتين على شاشة السبات للرجوع.", "Double-tap the sleep screen to return."),
                14, false, 9).setTextColor(ThemeProfiles.sub(activity));

        LinearLayout contentColumn = column();
        ViewGroup content = contentColumn;
        if (landscape) {
            // Forced left to right so the preview stays on the left in both languages.
            contentColumn.setOrientation(LinearLayout.HORIZONTAL); contentColumn.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); contentColumn.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.08f);
            previewParams.rightMargin = dp(10);
            contentColumn.addView(previewPanel, previewParams);
            // In landscape only the controls scroll; in portrait the whole content is wrapped in a
            // scroller instead.
            contentColumn.addView(scroller(controls), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        } else { add(contentColumn, previewPanel, 0); add(contentColumn, controls, 8); }
        // Zero height with weight 1 makes the content fill the space between the title and note
        // above and the action row below.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1); contentParams.topMargin = dp(9);
        card.addView(landscape ? content : scroller(content), contentParams);

        LinearLayout actions = row(); action(actions, start, 1.35f); action(actions, saveButton, 1f);
        action(actions, button("إلغاء", "Cancel", "screen_sleep_cancel", false, dialog::dismiss), 1f);
        add(card, actions, 8);
        // Run once everything is built and before showing, so the first frame matches the loaded
        // config.
        refresh();
        dialog.setContentView(card);
        // Runs on every dismissal, including Save, Cancel and back. It releases the picker slot
        // only if this instance still owns it, and discards any uncommitted import.
        dialog.setOnDismissListener(active -> {
            if (picker.get() == this) picker.clear();
            if (imported != null) imported.discard();
            imported = null;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background so only the card's own surface is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The keyboard stays hidden when the dialog opens, and the window resizes when the
            // keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The size is applied after show(), once the window exists.
            window.setLayout(width, height);
        }
        // Focus starts on the card, which accepts focus in touch mode, so the note field does not
        // claim it.
        card.requestFocus();
    }

    /**
     * Reports the switch state as 1 or 0 through the same IntConsumer type that range uses.
     */
    private Switch toggle(LinearLayout parent, String title, String tag, boolean checked,
                          IntConsumer store) {
        LinearLayout line = row();
        line.addView(UnifiedSettings.text(activity, title, 16, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch value = ServiceSettingsUi.toggle(activity, checked, tag);
        // The listener is attached after the switch is created with its initial state, so building
        // the row does not write to config.
        value.setOnCheckedChangeListener((view, on) -> store.accept(on ? 1 : 0));
        line.addView(value);
        add(parent, line, 5);
        return value;
    }

    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }

    /**
     * Rebuilds the background choice row with the current config.background as its selection. It
     * is needed whenever that value changes from outside the row.
     */
    private void updateBackgroundChoices() {
        backgroundChoices.removeAllViews();
        String[] bases = {tr("أسود", "Black"), tr("من الثيم", "Theme"), tr("صورة خاصة", "My photo")};
        add(backgroundChoices, ServiceSettingsUi.choices(activity, "screen_sleep_background", bases,
                config.background, value -> {
                    config.background = value; refresh();
                }), 0);
    }
}
