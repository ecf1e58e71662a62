/*
 * Builds a color editor inside a settings column for three targets (accent, player buttons, speed
 * line), and provides static readers the rest of the app calls to get those colors. One instance
 * keeps a four-slot drafts array shared by its tabs, a saturation/brightness surface, a hue bar, a
 * hex field and a preview. Every edit writes drafts[slot], syncs the hsv array and redraws through
 * updateViews. While the gradient surface is attached, drafts is published in PREVIEWS, and
 * renderers wrap drawing in pushPreview and popPreview so accent, buttons and line return unsaved
 * drafts instead of stored preferences. Saving and resetting write SharedPreferences and then
 * reapply the theme.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;

final class FullColorSettings {

    /**
     * Maps each activity to its editor's drafts array. Weak keys let a finished activity be
     * collected even if its entry is never removed.
     */
    private static final WeakHashMap<Activity, int[]> PREVIEWS = new WeakHashMap<>();
    /**
     * Colors for the current render pass on this thread, set by pushPreview. Indices 0 to 2 are
     * accent, buttons and line, and index 3 is the selected target.
     */
    private static final ThreadLocal<int[]> RENDER_COLORS = new ThreadLocal<>();

    private static final String BUTTON_RGB = "controls_custom_rgb";
    /**
     * Gradient stops for the hue bar, spread evenly from left to right. The first and last stops
     * are equal, so the bar ends on the color it starts with.
     */
    private static final int[] HUES = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private static final String LINE_RGB = "speed_line_custom_rgb";
    /**
     * Preset colors. Each gets one tappable swatch labelled with its hex text.
     */
    private static final int[] SWATCHES = {
            0xFFFFFFFF, 0xFF97A3AA, 0xFF62E4CF, 0xFF79BAF9,
            0xFFAC93FA, 0xFFF374A1, 0xFFFF766D, 0xFFFFBC57, 0xFF73D284};

    /**
     * Precedence: a thread-local draft during a preview pass, then a nonzero synced color, then
     * the saved custom accent. 0 means no custom accent.
     */
    static int accent(Context ctx) {
        int[] draft = RENDER_COLORS.get();
        if (draft != null) return RENDER_COLORS.get()[0];
        int synced = RemoteLibrary.color(ctx, 0);
        if (synced != 0) return synced;
        SharedPreferences p = ThemeProfiles.prefs(ctx);
        // -2 in custom_color_index is the marker save writes for a user-chosen accent. Any other
        // index gives 0 even if custom_accent is stored.
        return Customization.active(ctx)
                && p.getInt("custom_color_index", -1) == -2
                ? p.getInt("custom_accent", 0) : 0;
    }

    /**
     * The constructor appends every view to column, and its listeners hold the instance, so no
     * reference is kept here.
     */
    static void add(Activity activity, LinearLayout column) {
        new FullColorSettings(activity, column);
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final EditText hex;

    /**
     * Hue, saturation and value of the color being edited. Both surfaces use it for their markers,
     * and touches, the hex field and setColor update it.
     */
    private final float[] hsv = new float[3];
    /**
     * True while the code itself sets the hex text, so the TextWatcher does not parse it again and
     * write it back.
     */
    private boolean writing;
    /**
     * Selected target, 0 to 2. It picks which drafts entry every edit goes to.
     */
    private int slot;

    private FullColorSettings(Activity activity, LinearLayout column) {
        this.activity = activity;
        prefs = ThemeProfiles.prefs(activity);
        // tabs and drafts are field initializers, which run before this body even though they are
        // declared later, so tabs.length is already 3. Each draft starts at its target's effective
        // color.
        for (int i = 0; i < tabs.length; i++) {
            drafts[i] = current(i);
        }

        LinearLayout targets = row();
        String[] labels = {
                tr("لون التمييز", "Accent color"),
                tr("أزرار المشغّل", "Player buttons"),
                tr("خط السرعة", "Speed line")};
        for (int i = 0; i < tabs.length; i++) {
            final int n = i;
            // The accent tab does not edit here: it opens AppearanceSettings. Only tabs 1 and 2
            // change the slot.
            tabs[i] = button(labels[i], "color_target_" + i, () ->
                    { if (n == 0) AppearanceSettings.open(
                            FullColorSettings.this.activity);
                      else select(n); });
            weighted(targets, tabs[i]);
        }
        add(column, targets, ViewGroup.LayoutParams.WRAP_CONTENT);

        gradient = new Surface(false);
        gradient.setContentDescription(tr("التشبع والسطوع",
                "Saturation and brightness"));
        gradient.setTag("live_color_surface");
        gradient.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                        // Publish the drafts so the preview renders them.
                        PREVIEWS.put(activity, drafts);
                        // Asks the preview to redraw now that it can read the drafts.
                        SettingsLayout.requestPreview(activity);
                    }

                    @Override public void onViewDetachedFromWindow(View view) {
                        // Removes the entry only if it is still this editor's array, so a newer
                        // editor for the same activity keeps its published drafts.
                        if (PREVIEWS.get(activity) == drafts) {
                            PREVIEWS.remove(activity);
                        }
                    }
                });
        // The height is 30% of the screen height in dp, clamped to 88 to 196. For example, 480 dp
        // gives 144, and 800 dp gives 240, which is capped at 196.
        add(column, gradient, dp(Math.max(88, Math.min(196,
                Math.round(activity.getResources().getConfiguration()
                        .screenHeightDp * 0.30f)))));

        hue = new Surface(true);
        hue.setContentDescription(tr("شريط تدرّج اللون", "Hue slider"));
        hue.setTag("live_color_hue");
        add(column, hue, dp(42));

        LinearLayout chosen = row();
        chosen.addView(UnifiedSettings.text(activity,
                tr("اللون المختار", "Selected color"), 15, false),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        swatch = new Swatch(activity, 0);
        LinearLayout.LayoutParams swatchBox = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        swatchBox.setMargins(dp(8), 0, dp(10), 0);
        chosen.addView(swatch, swatchBox);
        hex = InputBehavior.editor(activity);
        hex.setSingleLine(true);
        hex.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Seven characters fit a '#' plus six hex digits.
        hex.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        hex.setTextDirection(View.TEXT_DIRECTION_LTR);
        hex.setGravity(Gravity.CENTER);
        hex.setTextSize(17);
        hex.setTextColor(ThemeProfiles.ink(activity));
        hex.setContentDescription("custom_color_hex");
        hex.setBackground(UnifiedSettings.surface(activity, false));
        chosen.addView(hex, new LinearLayout.LayoutParams(dp(134), dp(48)));
        add(column, chosen, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout swatches = row();
        for (int i = 0; i < SWATCHES.length; i++) {
            final int value = SWATCHES[i];
            Swatch v = new Swatch(activity, value);
            v.setMinimumHeight(dp(48));
            v.setContentDescription(format(value));
            v.setFocusable(true);
            ActionInk.bind(v);
            // A preset only changes the draft for the current slot. Nothing is stored until Save.
            v.setOnClickListener(clicked -> setColor(value));
            weighted(swatches, v);
        }
        add(column, swatches, ViewGroup.LayoutParams.WRAP_CONTENT);

        preview = new Preview();
        preview.setContentDescription(tr("معاينة اللون", "Color preview"));
        add(column, preview, dp(compact() ? 44 : 52));

        LinearLayout actions = row();
        TextView save = button(tr("حفظ اللون", "Save color"),
                "custom_color_save", this::save);
        save.setBackground(UnifiedSettings.clickable(activity, true));
        weighted(actions, save);
        weighted(actions, button(
                tr("استعادة لون الثيم", "Restore theme color"),
                "custom_color_restore", this::reset));
        add(column, actions, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Typed hex values update the draft live.
        hex.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text,
                                                    int start, int count, int after) { }

            @Override public void afterTextChanged(Editable text) { }

            @Override public void onTextChanged(CharSequence text, int start,
                                                int before, int count) {
                // Skips text that setColor or a touch wrote.
                if (writing) return;
                int parsed = parse(text);
                // Incomplete or invalid input parses to 0 and is ignored without an error, so the
                // draft keeps its last valid color while the user types.
                if (parsed != 0) {
                    hex.setError(null);
                    drafts[slot] = parsed;
                    // Resyncs hsv so the surface markers follow the typed color.
                    Color.colorToHSV(parsed, hsv);
                    updateViews();
                }
            }
        });
        // Keep the editable field from taking focus when the page opens.
        column.setFocusableInTouchMode(true);
        column.requestFocus();
        // Starts on the player buttons target. This also loads drafts[1] into the swatch, hex
        // field and surfaces.
        select(1);

        // Both surfaces are built and wired but start hidden. ColorEditor.hex receives the hex
        // field and the gradient's position in column.
        gradient.setVisibility(View.GONE);
        int gradientIndex = column.indexOfChild(gradient);
        hue.setVisibility(View.GONE);
        ColorEditor.hex(column, hex, gradientIndex);
    }

    /**
     * Adds a full-width child of fixed height with 8 dp side margins and 2 or 4 dp vertical
     * margins, depending on compact.
     */
    private void add(LinearLayout column, View view, int height) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        int margin = dp(compact() ? 2 : 4);
        p.setMargins(dp(8), margin, dp(8), margin);
        column.addView(view, p);
    }

    /**
     * Builds a centered label with a 48 dp minimum height that runs action on click.
     */
    private TextView button(String label, String description, Runnable action) {
        TextView v = UnifiedSettings.text(activity, label, 15, true);
        v.setContentDescription(description);
        v.setMinHeight(dp(48));
        v.setGravity(Gravity.CENTER);
        v.setBackground(UnifiedSettings.clickable(activity, false));
        v.setFocusable(true);
        ActionInk.bind(v);
        v.setOnClickListener(clicked -> action.run());
        return v;
    }

    /**
     * Same precedence as accent for index 1, but the stored value needs only an active
     * customization, with no index marker.
     */
    static int buttons(Context ctx) {
        if (RENDER_COLORS.get() != null) return RENDER_COLORS.get()[1];
        int synced = RemoteLibrary.color(ctx, 1);
        if (synced != 0) return synced;
        return Customization.active(ctx)
                ? ThemeProfiles.prefs(ctx).getInt(BUTTON_RGB, 0) : 0;
    }

    private boolean compact() {
        // Compact below 450 dp of screen height. This tightens margins and the preview height.
        return activity.getResources().getConfiguration().screenHeightDp < 450;
    }

    /**
     * Reads each target's effective color from the module that owns it. Any target other than 1 or
     * 2 is treated as the accent.
     */
    private int current(int target) {
        return switch (target) {
            case 1 -> ControlColors.buttons(activity);
            case 2 -> SpeedLine.color(activity);
            default -> ReadyThemes.accent(activity);
        };
    }

    private int dp(float value) { return CarUi.dp(activity, value); }
    private static String format(int color) {
        // Drops alpha and pads to six uppercase digits, so 0xFF4CE0C2 becomes "#4CE0C2".
        // Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color);
    }

    /**
     * VipInstruments is checked first, so a nonzero value there wins even over a draft preview.
     */
    static int line(Context ctx) {
        int mode = VipInstruments.color(ctx, 2, 0);
        if (mode != 0) return mode;
        if (RENDER_COLORS.get() != null) return RENDER_COLORS.get()[2];
        int synced = RemoteLibrary.color(ctx, 2);
        if (synced != 0) return synced;
        return Customization.active(ctx)
                ? ThemeProfiles.prefs(ctx).getInt(LINE_RGB, 0) : 0;
    }

    /**
     * Returns the custom speed-line color, or the fallback when none is set.
     */
    static int lineForView(View view, int fallback) {
        // A line color of 0 means none is set.
        int custom = line(view.getContext());
        return custom != 0 ? custom : fallback;
    }

    /**
     * Accepts surrounding whitespace and an optional '#', then exactly six hex digits, and returns
     * an opaque color. Because alpha is forced on, a valid result is never 0, so 0 can signal
     * failure: "#000000" gives 0xFF000000, while "#ABC" or "12345G" give 0.
     */
    private static int parse(CharSequence value) {
        String text = value.toString().trim();
        if (text.startsWith("#")) text = text.substring(1);
        if (text.length() != 6) return 0;
        int out = 0;
        for (int i = 0; i < text.length(); i++) {
            int digit = Character.digit(text.charAt(i), 16);
            if (digit < 0) return 0;
            // Shifts in one four-bit digit at a time, so "4CE0C2" builds 0x4CE0C2.
            out = (out << 4) | digit;
        }
        return 0xFF000000 | out;
    }

    /**
     * Restores the value pushPreview returned. null means nothing was set before, so the slot is
     * cleared.
     */
    static void popPreview(int[] previous) {
        if (previous == null) RENDER_COLORS.remove();
        else RENDER_COLORS.set(previous);
    }

    /**
     * True only inside a preview pass while the speed line target is selected in the editor
     * (drafts[3] == 2).
     */
    static boolean previewSpeedLine() {
        int[] colors = RENDER_COLORS.get();
        return colors != null && colors[3] == 2;
    }

    /**
     * Installs the activity's published drafts as this thread's render colors, or clears them when
     * there are none or ctx is not an Activity. Each call must be paired with popPreview using the
     * returned value, or the thread keeps this state.
     */
    static int[] pushPreview(Context ctx) {
        int[] previous = RENDER_COLORS.get();
        int[] draft = ctx instanceof Activity
                ? PREVIEWS.get((Activity) ctx) : null;
        if (draft == null) RENDER_COLORS.remove();
        else RENDER_COLORS.set(draft);
        return previous;
    }

    /**
     * Removes the stored keys for the current slot so readers fall back to theme colors. Accent
     * keys are removed only while Customization is active.
     */
    private void reset() {
        SettingsChanges.locally(activity, () -> {
            SharedPreferences.Editor e = prefs.edit();
            if (slot == 0 && Customization.active(activity))
                e.remove("custom_accent").remove("custom_color_index");
            if (slot == 1) e.remove("controls_custom_rgb")
                    .remove("controls_color");
            if (slot == 2) e.remove("speed_line_custom_rgb")
                    .remove("speed_line_color");
            e.apply();
            if (slot == 0) Customization.store(activity);
        });
        UnifiedSettings.applyTheme(activity);
        // current(slot) runs after the removal and theme reapply, so the draft shows the color now
        // in effect.
        setColor(current(slot));
    }

    /**
     * A horizontal row that follows the main column's layout direction, so right-to-left pages lay
     * out correctly.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutDirection(CarUi.column(activity).getLayoutDirection());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Saves what the hex field holds, not drafts directly. Invalid text shows an error and writes
     * nothing.
     */
    private void save() {
        int color = parse(hex.getText());
        if (color == 0) {
            hex.setError(tr("أدخل ست خانات مثل #4CE0C2", "Enter six digits, for example #4CE0C2"));
            return;
        }
        SettingsChanges.locally(activity, () -> {
            if (slot == 0) {
                // The dashboard key is read before Customization.enter runs.
                String dashboardImage = RoadScenes.dashboardKey(activity);
                Customization.enter(activity);
                prefs.edit()
                        .putString("ready_wallpaper", dashboardImage)
                        .putInt("custom_color_index", -2)
                        .putInt("custom_accent", color).apply();
                Customization.store(activity);
            } else {
                prefs.edit().putInt(slot == 1
                        ? BUTTON_RGB : LINE_RGB, color).apply();
            }
        });
        // Normalizes the hex text and draft to the saved value before the theme is reapplied.
        setColor(color);
        UnifiedSettings.applyTheme(activity);
    }

    /**
     * Switches the edited target, highlights its tab and loads its draft into every view.
     */
    private void select(int target) {
        slot = target;
        // Exposes the selected target through the published array to previewSpeedLine.
        drafts[3] = target;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == slot);
            tabs[i].setBackground(UnifiedSettings.clickable(activity, i == slot));
        }
        setColor(drafts[slot]);
    }

    // Draft colors for the three targets; index 3 holds the selected target.
    private final int[] drafts = new int[4];

    /**
     * Applies a color to the current draft, the markers and the hex field.
     */
    private void setColor(int color) {
        drafts[slot] = color;
        Color.colorToHSV(color, hsv);
        updateViews();
        // The writing flag brackets setText so the watcher ignores this change.
        writing = true;
        hex.setError(null);
        hex.setText(format(color));
        // Puts the caret at the end of the new text.
        hex.setSelection(hex.length());
        writing = false;
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    /**
     * Redraws every view that reads drafts or hsv.
     */
    private void updateViews() {
        swatch.color = drafts[slot];
        swatch.invalidate();
        preview.invalidate();
        gradient.invalidate();
        hue.invalidate();
        // Requests an app preview only while this instance's array is the published one.
        if (PREVIEWS.get(activity) == drafts) SettingsLayout.requestPreview(activity);
    }

    /**
     * Gives the view an equal share of the row's width with 2 dp gaps.
     */
    private void weighted(LinearLayout row, View view) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(dp(2), 0, dp(2), 0);
        row.addView(view, p);
    }

    private final TextView[] tabs = new TextView[3];
    private final Surface gradient;
    private final Surface hue;
    private final Swatch swatch;
    private final Preview preview;

    /**
     * With hueBar set, a horizontal hue strip. Otherwise, a square where x is saturation and y is
     * brightness for the current hue.
     */
    private final class Surface extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float[] saturated = {0, 1, 1};
        Shader horizontal, dark;
        int cachedWidth;
        /**
         * -1 never equals a hue in 0 to 360, so the first draw always builds the shader.
         */
        float cachedHue = -1;
        final boolean hueBar;

        Surface(boolean hueBar) {
            super(activity);
            this.hueBar = hueBar;
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            // Forces the horizontal shader to rebuild and makes a vertical overlay from
            // transparent at the top to black at the bottom.
            cachedWidth = 0;
            dark = h > 0
                ? new LinearGradient(0, 0, 0, h, 0x00000000,
                    0xFF000000, Shader.TileMode.CLAMP) : null;
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            // The hue strip depends only on width. The square also rebuilds when the hue changes.
            if (cachedWidth != w
                    || (!hueBar && cachedHue != hsv[0])) {
                saturated[0] = hsv[0];
                horizontal = hueBar
                    ? new LinearGradient(0, 0, w, 0, HUES, null,
                        Shader.TileMode.CLAMP)
                    : new LinearGradient(0, 0, w, 0, 0xFFFFFFFF,
                        Color.HSVToColor(saturated), Shader.TileMode.CLAMP);
                cachedWidth = w;
                cachedHue = hsv[0];
            }
            // The hue strip is inset 9 dp at the top and bottom, while its marker stays centered
            // over the full height.
            float y = hueBar ? dp(9) : 0;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(horizontal);
            canvas.drawRoundRect(0, y, w, h - y, dp(7), dp(7), paint);
            // The black overlay over the white-to-hue gradient darkens the square toward the
            // bottom.
            if (!hueBar) {
                paint.setShader(dark);
                canvas.drawRoundRect(0, 0, w, h, dp(7), dp(7), paint);
            }
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // For example, hue 180 puts the hue marker mid-bar, and saturation 0.25 with value
            // 0.75 puts the square's marker a quarter across and a quarter down.
            float x = hueBar ? (w * hsv[0] / 360f) : w * hsv[1];
            float cy = hueBar ? h * .5f : h * (1 - hsv[2]);
            int r = dp(7);
            // Clamps by the radius so the ring always lies fully inside the view.
            x = Math.max(r, Math.min(w - r, x));
            cy = Math.max(r, Math.min(h - r, cy));
            // A wide black ring under a thin white ring stays visible on both light and dark
            // colors.
            paint.setColor(0xFF000000);
            paint.setStrokeWidth(dp(3));
            canvas.drawCircle(x, cy, r, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(dp(1));
            canvas.drawCircle(x, cy, r, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Stops a scrolling parent from taking the drag once a touch starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            // CANCEL is not applied, so the last DOWN or MOVE value stands.
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
                if (hueBar) {
                    // Scaling by 359.99 keeps the hue below 360.
                    hsv[0] = x * 359.99f;
                } else {
                    hsv[1] = x;
                    hsv[2] = 1 - Math.max(0, Math.min(1,
                            event.getY() / getHeight()));
                }
                // Builds the draft from hsv. Unlike setColor, this leaves the caret alone.
                drafts[slot] = Color.HSVToColor(hsv);
                updateViews();
                writing = true;
                hex.setError(null);
                hex.setText(format(drafts[slot]));
                writing = false;
            }
            // Reports a click on release for accessibility services.
            if (action == MotionEvent.ACTION_UP) performClick();
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    /**
     * A filled circle in color with a thin outline, used for the selected color and the presets.
     */
    private static final class Swatch extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color;
        Swatch(Context c, int color) { super(c); this.color = color; }
        @Override protected void onDraw(Canvas canvas) {
            // The radius is 34% of the shorter side, leaving a margin around the circle.
            float r = Math.min(getWidth(), getHeight()) * .34f;
            paint.setStyle(Paint.Style.FILL); paint.setColor(color);
            canvas.drawCircle(getWidth() * .5f, getHeight() * .5f, r, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF88A2A4);
            paint.setStrokeWidth(1);
            canvas.drawCircle(getWidth() * .5f, getHeight() * .5f, r, paint);
        }
    }

    /**
     * Shows all three drafts together: an accent border, a speed line arc, a button dot and a
     * symbol tinted with the accent.
     */
    private final class Preview extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Preview() { super(activity); }
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float cy = h * .5f;
            float arcR = h * .30f, iconR = h * .30f;
            paint.setColor(ThemeProfiles.day(activity)
                    ? 0xFFEDF5F3 : 0xFF0C2228);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(1, 1, w - 1, h - 1, dp(10), dp(10), paint);
            paint.setColor(drafts[0]);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            canvas.drawRoundRect(1, 1, w - 1, h - 1, dp(10), dp(10), paint);
            paint.setColor(drafts[2]);
            // The arc starts at 195 degrees and sweeps 150 degrees to 345, tracing the upper part
            // of the circle.
            canvas.drawArc(w * .5f - arcR, cy - arcR, w * .5f + arcR,
                    cy + arcR, 195, 150, false, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(drafts[1]);
            canvas.drawCircle(w * .13f, cy, iconR, paint);
            UiSymbols.draw(activity, canvas, "screen", w * .86f, cy, iconR, drafts[0]);
        }
    }

}
