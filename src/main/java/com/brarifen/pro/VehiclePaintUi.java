/*
 * Shows a dialog in which the user picks a paint colour for one vehicle model, previews it as
 * decoded artwork and saves the choice to shared preferences. The constructor builds the whole
 * view tree and ends by calling choose. From then on, preset taps, slider drags and hex typing all
 * set draft; syncEditor mirrors draft into the sliders and text field, updateButtons redraws the
 * presets, and preview schedules a background decode. A revision counter shared by the main thread
 * and the single preview worker lets only the newest decode reach the image. Apply stays disabled
 * until that image has arrived and the entered hex is valid.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehiclePaintUi {
    /**
     * One worker thread, so preview decodes run one at a time in submission order; it is static,
     * so every dialog shares it.
     */
    private static final ExecutorService PREVIEWS =
            Executors.newSingleThreadExecutor();
    /**
     * Parallel to SAMPLES: index i of both arrays describes the same default preset, and the
     * constructor copies the same prefix of each.
     */
    private static final String[] COLORS = {
            "white", "black", "#9D9B94", "#5B6269", "#1558A8"};
    private static final int[] SAMPLES = {
            0xffeeedea, 0xff27292c, 0xff9d9b94, 0xff5b6269, 0xff1558a8};
    /**
     * Latest dialog, held weakly so this static field does not keep a dismissed dialog or its
     * activity alive.
     */
    private static WeakReference<VehiclePaintUi> current =
            new WeakReference<>(null);
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout body;
    private final ImageView picture;
    private final ScrollView scroll;
    private final LinearLayout controls;
    private final LinearLayout customPanel;
    private final Button custom;
    private final Button[] presets;
    private final Button apply;
    private final EditText colorValue;
    private final SeekBar[] sliders = new SeekBar[3];
    private final TextView[] values = new TextView[3];
    private final SharedPreferences preferences;
    private final String[] model;
    private final String[] labels;
    private final String[] colors;
    private final int[] samples;
    /**
     * True when the screen is under 600 dp tall; it shrinks the preview, text sizes and button
     * heights.
     */
    private final boolean compact;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Current choice: "white", "black", "original" or a custom "#RRGGBB" string; only save
     * persists it.
     */
    private String draft;
    private boolean customOpen;
    /**
     * Raised while syncEditor writes into colorValue, so the text watcher ignores edits made by
     * the code itself.
     */
    private boolean syncing;
    private boolean validHex = true;
    private boolean imageReady;
    /**
     * volatile because the preview worker reads it to drop stale work while the main thread
     * increments it.
     */
    private volatile long revision;
    /**
     * Delayed task last posted by preview; kept so that a newer request or a dismissal can cancel
     * it before it runs.
     */
    private Runnable pending;

    /**
     * selected is read by position: [0] is saved as the brand, [3] is the model id for catalogue
     * lookup and preference keys, [6] selects the artwork, and [1]/[4] and [2]/[5] give the
     * English and Arabic title parts.
     */
    private VehiclePaintUi(Activity owner, String[] selected) {
        activity = owner;
        model = selected;
        boolean mg5 = "mg_mg5".equals(selected[3]);
        boolean malibu = "chevrolet_malibu_ltz_2013".equals(selected[3]);
        boolean tahoe = "chevrolet_tahoe_mocha_2013".equals(selected[3]);
        JSONArray catalogue = cataloguePalette(owner, selected[3]);
        // Palette size is the catalogue length when the remote palette passed validation;
        // otherwise all five defaults for the MG5 and the first four for every other model.
        int count = catalogue != null ? catalogue.length()
                : mg5 ? COLORS.length : COLORS.length - 1;
        colors = Arrays.copyOf(COLORS, count);
        samples = Arrays.copyOf(SAMPLES, count);
        labels = Arrays.copyOf(new String[]{
                tr("أبيض", "White"), tr("أسود", "Black"),
                tr("أسمنتي", "Cement gray"), tr("رصاصي", "Gunmetal"),
                tr("أزرق", "Blue")}, count);
        // Catalogue entries overwrite the copied defaults. Hex values are upper-cased to match
        // what the hex editor writes into draft, and named white and black reuse the default
        // sample colours.
        if (catalogue != null) {
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject item = catalogue.optJSONObject(i);
                String value = item.optString("value");
                colors[i] = value.startsWith("#")
                        ? value.toUpperCase(Locale.ROOT) : value;
                samples[i] = "white".equals(value) ? SAMPLES[0]
                        : "black".equals(value) ? SAMPLES[1]
                        : Color.parseColor(value);
                labels[i] = tr(item.optString("ar"), item.optString("en"));
            }
        } else if (tahoe) {
            colors[3] = "#69584E";
            samples[3] = 0xff69584e;
            labels[3] = tr("بني موكا", "Mocha brown");
        } else if (malibu) {
            colors[2] = "#C4A46B";
            samples[2] = 0xffc4a46b;
            labels[2] = tr("ذهبي", "Gold");
        }
        presets = new Button[count];
        preferences = VehiclePaint.prefs(owner);
        // If this model is the one currently saved, start from the saved colour; otherwise start
        // from the per-model memory that save writes, defaulting to white.
        if (selected[3].equals(preferences.getString(
                "vehicle_model", "taurus_2015"))) {
            draft = preferences.getString("vehicle_color", "white");
            if ("white".equals(draft) && !preferences.contains(
                    VehiclePaint.memoryKey(selected[3]))) {
                draft = "white";
            }
        } else {
            draft = preferences.getString(
                    VehiclePaint.memoryKey(selected[3]), "white");
        }
        // Only values accepted by VehiclePaint.isCustom and the three named values survive;
        // anything else falls back to white before the first preview.
        if (!VehiclePaint.isCustom(draft)
                && !"white".equals(draft)
                && !"black".equals(draft) && !"original".equals(draft))
            draft = "white";
        Configuration configuration =
                owner.getResources().getConfiguration();
        compact = configuration.screenHeightDp < 600;
        dialog = new Dialog(owner);
        dialog.requestWindowFeature(1);
        body = CarUi.column(owner);
        body.setPadding(dp(18), dp(12), dp(18), dp(12));
        body.setBackground(CarUi.bg(owner, false));
        LinearLayout top = row();
        top.addView(text(tr("اختر السيارة واللون", "Choose vehicle & color"),
                20, true), new LinearLayout.LayoutParams(
                        0, dp(36), 1));
        Button close = button("×", dialog::dismiss);
        close.setBackgroundColor(0);
        close.setContentDescription("vehicle_paint_close");
        top.addView(close, new LinearLayout.LayoutParams(
                dp(44), dp(36)));
        body.addView(top);
        picture = new ImageView(owner);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setContentDescription("vehicle_paint_preview");
        body.addView(picture, new LinearLayout.LayoutParams(
                -1, dp(compact ? 64 : 170)));
        // Keep year ranges left-to-right inside right-to-left text
        String period = model[5].replaceAll(
                "([0-9]{4}[–-][0-9]{4})", "\u2066$1\u2069");
        TextView selectedVehicle = text(tr(model[2] + " · " + period,
                model[1] + " · " + model[4]), compact ? 16 : 18, true);
        selectedVehicle.setGravity(Gravity.CENTER);
        body.addView(selectedVehicle,
                new LinearLayout.LayoutParams(-1, -2));
        scroll = new ScrollView(owner);
        AppsUi.hideIndicator(scroll);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        controls = CarUi.column(owner);
        scroll.addView(controls);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // Example: a five-colour palette at 520 dp gets three columns, giving rows of three and
        // two; at 700 dp it gets one row of five.
        int columns = configuration.screenWidthDp < 470 ? 2 : 4;
        if (count == 5 && configuration.screenWidthDp >= 470)
            columns = configuration.screenWidthDp < 600 ? 3 : 5;
        for (int start = 0; start < count; start += columns) {
            LinearLayout palette = row();
            for (int i = start; i < Math.min(start + columns, count); i++) {
                // Copied into a per-iteration local so each lambda captures its own preset index.
                int index = i;
                presets[i] = button(labels[i], () ->
                        choose(colors[index], false));
                presets[i].setContentDescription("vehicle_paint_preset_" + i);
                addWeighted(palette, presets[i]);
            }
            CarUi.add(controls, palette);
        }
        LinearLayout modes = row();
        // Toggles the custom panel without changing draft; updateButtons rewrites the arrow in its
        // label.
        custom = button(tr("لون مخصص  ﹀", "Custom paint  ﹀"), this::openCustom);
        custom.setContentDescription("vehicle_paint_custom");
        addWeighted(modes, custom);
        Button original = button(tr("اللون الأصلي", "Original paint"),
                () -> choose("original", false));
        original.setContentDescription("vehicle_paint_original");
        addWeighted(modes, original);
        CarUi.add(controls, modes);
        customPanel = CarUi.column(owner);
        customPanel.setPadding(dp(12), dp(8), dp(12), dp(8));
        customPanel.setBackground(CarUi.bg(owner, false));
        customPanel.setVisibility(View.GONE);
        LinearLayout snapshot = row();
        snapshot.addView(text(tr("تعديل اللون الحالي", "Adjust current paint"),
                15, false), new LinearLayout.LayoutParams(0, dp(40), 1));
        colorValue = InputBehavior.editor(owner);
        colorValue.setTextColor(CarUi.color("TEXT", 0xffe8f3ff));
        colorValue.setTextSize(15);
        colorValue.setBackground(CarUi.bg(owner, false));
        colorValue.setSingleLine(true);
        colorValue.setSelectAllOnFocus(true);
        colorValue.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        colorValue.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        colorValue.setContentDescription("vehicle_paint_hex");
        colorValue.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        colorValue.setGravity(Gravity.CENTER);
        snapshot.addView(colorValue, new LinearLayout.LayoutParams(
                dp(115), dp(40)));
        customPanel.addView(snapshot);
        // Typed text gets a leading "#"; for example "1558a8" becomes draft "#1558A8". Invalid
        // text leaves draft untouched but clears validHex, which disables Apply.
        colorValue.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                if (syncing) return;
                String value = s.toString().trim();
                if (!value.startsWith("#")) value = "#" + value;
                validHex = VehiclePaint.isCustom(value);
                if (validHex) {
                    draft = value.toUpperCase(Locale.ROOT);
                    // Passing false updates only the sliders; rewriting the text here would
                    // disturb the field while the user is typing.
                    syncEditor(false);
                    updateButtons();
                    preview(true);
                }
                applyState();
            }
        });
        // With invalid text, Done shows an error and keeps the keyboard open; otherwise it hides
        // the keyboard. Returning true consumes the action in both cases.
        colorValue.setOnEditorActionListener((v, action, event) -> {
            if (!validHex) {
                colorValue.setError(tr("أدخل كود لون من 6 خانات",
                        "Enter a six-digit color"));
                return true;
            }
            InputMethodManager input = (InputMethodManager)
                    owner.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (input != null)
                input.hideSoftInputFromWindow(colorValue.getWindowToken(), 0);
            colorValue.clearFocus();
            return true;
        });
        // Order matters: index 0 is hue in degrees, 1 and 2 are saturation and value in percent,
        // as both the slider listener and syncEditor assume.
        addSlider(tr("اللون", "Hue"), 359, 0);
        addSlider(tr("قوة اللون", "Color strength"), 100, 1);
        addSlider(tr("فاتح / غامق", "Light / dark"), 100, 2);
        CarUi.add(controls, customPanel);
        apply = button(tr("اعتماد السيارة واللون",
                "Apply vehicle & color"), this::save);
        apply.setContentDescription("vehicle_paint_apply");
        GradientDrawable applyBg = CarUi.bg(owner, false);
        applyBg.setColor(CarUi.color("BLUE", 0xff69b4ff));
        apply.setBackground(applyBg);
        apply.setTextColor(0xff09242b);
        CarUi.add(body, apply);
        Button cancel = button(tr("إلغاء", "Cancel"), dialog::dismiss);
        cancel.setBackgroundColor(0);
        cancel.setContentDescription("vehicle_paint_cancel");
        CarUi.add(body, cancel);
        dialog.setContentView(body);
        // Bumping the revision makes any queued or running decode discard its result, and removing
        // pending stops a delayed preview from starting.
        dialog.setOnDismissListener(left -> {
            revision++;
            if (pending != null) main.removeCallbacks(pending);
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams placement = window.getAttributes();
            placement.y = dp(12);
            window.setAttributes(placement);
        }
        // Focusing the body keeps the hex field from taking focus when the dialog opens, which
        // with the hidden soft-input state keeps the keyboard closed.
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        resize();
        // customOpen is still false, so this first call causes no relayout and fires the initial
        // preview with no delay.
        choose(draft, false);
    }

    /**
     * Builds one labelled slider row with a gradient track, a round thumb and a value label,
     * stores them at index, and appends the row to customPanel; all three must exist before
     * syncEditor first runs.
     */
    private void addSlider(String name, int max, int index) {
        LinearLayout row = row();
        row.addView(text(name, 14, false), new LinearLayout.LayoutParams(
                dp(110), dp(32)));
        SeekBar bar = new SeekBar(activity);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        bar.setMax(max);
        bar.setContentDescription(name);
        sliders[index] = bar;
        int[] stops = index == 0
                ? new int[]{0xffec6666, 0xffe4dd55, 0xff54c786,
                0xff50b4cf, 0xff8b85d7, 0xffec6666}
                : index == 1 ? new int[]{0xffdddddd, 0xffeeee55}
                : new int[]{0xff252729, 0xffeeedea};
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, stops);
        gradient.setCornerRadius(dp(6));
        gradient.setSize(dp(200), dp(6));
        // The vertical insets make the drawn track a thin strip inside the 32 dp row, so the thumb
        // stands taller than the track.
        InsetDrawable track = new InsetDrawable(gradient, 0,
                dp(13), 0, dp(13));
        bar.setProgressDrawable(track);
        bar.setBackground(null);
        // Clearing the tints lets the gradient and thumb colours show unchanged.
        bar.setThumbTintList(null);
        bar.setProgressTintList(null);
        bar.setProgressBackgroundTintList(null);
        bar.setTickMark(null);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(0xffeef4f6);
        thumb.setStroke(dp(2), CarUi.color("BLUE", 0xff69b4ff));
        thumb.setSize(dp(20), dp(20));
        bar.setThumb(thumb);
        row.addView(bar, new LinearLayout.LayoutParams(0, dp(32), 1));
        values[index] = text("", 13, false);
        values[index].setGravity(Gravity.CENTER);
        values[index].setTextDirection(
                android.view.View.TEXT_DIRECTION_LTR);
        row.addView(values[index], new LinearLayout.LayoutParams(
                dp(40), dp(32)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar changed, int left, boolean user) {
                // setProgress from syncEditor also fires this callback; ignoring non-user changes
                // keeps it from looping back into choose.
                if (!user) return;
                // Example: sliders at 210, 80 and 66 give hue 210°, saturation 0.80 and value
                // 0.66, which is turned into a hex string and chosen with the custom panel kept
                // open.
                float[] hsv = {sliders[0].getProgress(),
                        sliders[1].getProgress() / 100f,
                        sliders[2].getProgress() / 100f};
                choose(VehiclePaint.hex(Color.HSVToColor(hsv)), true);
            }

            public void onStartTrackingTouch(SeekBar changed) {
            }

            public void onStopTrackingTouch(SeekBar changed) {
            }
        });
        customPanel.addView(row);
    }

    private void addWeighted(LinearLayout row, android.view.View child) {
        LinearLayout.LayoutParams weighted =
                new LinearLayout.LayoutParams(0, -2, 1);
        weighted.setMargins(dp(3), 0, dp(3), 0);
        row.addView(child, weighted);
    }

    /**
     * Both conditions are needed: valid editor text and a finished preview for the current draft.
     */
    private void applyState() {
        apply.setEnabled(validHex && imageReady);
        apply.setAlpha(apply.isEnabled() ? 1 : 0.5f);
    }

    private Button button(String value, Runnable action) {
        Button result = CarUi.button(activity, value, action);
        result.setTextSize(compact ? 15 : 17);
        result.setMinHeight(dp(compact ? 44 : 48));
        result.setMinimumHeight(dp(compact ? 44 : 48));
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        // If the font asset cannot be loaded, the button keeps its default typeface.
        try {
            result.setTypeface(Typeface.createFromAsset(
                    activity.getAssets(), "Tajawal-Regular.ttf"));
        } catch (RuntimeException ignored) {
        }
        return result;
    }

    /**
     * getDeclaredMethod only finds methods declared on the activity's own class, not inherited
     * ones. A missing method and an exception thrown inside it are both swallowed, so the call may
     * do nothing.
     */
    private void callActivity(String name, Class<?>[] types, Object... values) {
        try {
            Method method = activity.getClass().getDeclaredMethod(
                    name, types);
            method.setAccessible(true);
            method.invoke(activity, values);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Accepts only the first vehicle row whose id matches, and only when its paint_presets list
     * has 1 to 16 entries. Each entry must have a value of white, black or a six-digit hex with no
     * case-insensitive duplicates, plus non-blank ar and en names of at most 40 characters. Any
     * bad entry rejects the whole list, and the constructor then falls back to the built-in
     * presets.
     */
    private static JSONArray cataloguePalette(Activity context,
            String vehicleId) {
        JSONArray vehicles = RemoteLibrary.rows(
                context, "vehicles");
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            if (vehicle == null || !vehicleId.equals(vehicle.optString("id")))
                continue;
            JSONArray palette = vehicle.optJSONArray("paint_presets");
            if (palette == null || palette.length() == 0
                    || palette.length() > 16) return null;
            HashSet<String> colours = new HashSet<>();
            for (int color = 0; color < palette.length(); color++) {
                JSONObject entry = palette.optJSONObject(color);
                if (entry == null) return null;
                String value = entry.optString("value");
                if ((!"white".equals(value) && !"black".equals(value)
                        && !value.matches("#[0-9a-fA-F]{6}"))
                        || !colours.add(value.toUpperCase(Locale.ROOT)))
                    return null;
                for (String key : new String[]{"ar", "en"}) {
                    Object name = entry.opt(key);
                    if (!(name instanceof String) || ((String) name).trim()
                            .isEmpty() || ((String) name).length() > 40)
                        return null;
                }
            }
            return palette;
        }
        return null;
    }

    /**
     * Shared selection path for presets, sliders and the initial value. custom says whether the
     * panel should be open, so preset taps close it. validHex is reset because the value came from
     * code, not typing, and a panel change triggers resize and a scroll.
     */
    private void choose(String color, boolean custom) {
        boolean changedLayout = customOpen != custom;
        draft = color;
        validHex = true;
        customOpen = custom;
        customPanel.setVisibility(custom ? View.VISIBLE : View.GONE);
        syncEditor(true);
        updateButtons();
        if (changedLayout) {
            resize();
            revealControls();
        }
        // Slider changes preview with a debounce; presets and the initial call preview at once.
        preview(custom);
    }

    private int dp(float value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Flips the panel while keeping draft, resetting the editor to the current colour, and re-runs
     * ColorEditor.vehicle on every toggle.
     */
    private void openCustom() {
        customOpen = !customOpen;
        validHex = true;
        syncEditor(true);
        ColorEditor.vehicle(customPanel, colorValue);
        customPanel.setVisibility(customOpen ? View.VISIBLE : View.GONE);
        updateButtons();
        applyState();
        resize();
        revealControls();
    }

    /**
     * Each call captures draft and a new revision, disables Apply and cancels a delayed task that
     * has not run yet. The worker checks the revision before decoding and the main thread checks
     * it again before showing the image, so only the latest request can set the image. A null
     * decode leaves Apply disabled.
     */
    private void preview(boolean live) {
        String target = draft;
        long current = ++revision;
        imageReady = false;
        applyState();
        if (pending != null) main.removeCallbacks(pending);
        // Newer requests bump the revision so stale decodes are dropped
        pending = () -> PREVIEWS.execute(() -> {
            if (current != revision) return;
            String asset = VehiclePaint.artworkKey(
                    model[6], target);
            Bitmap image = HereBridge.decodeDashboardAsset(
                    activity, asset);
            main.post(() -> {
                if (current == revision && dialog.isShowing()
                        && !activity.isDestroyed() && image != null) {
                    picture.setImageBitmap(image);
                    imageReady = true;
                    applyState();
                }
            });
        });
        // For live changes, slider events arriving within 65 ms cancel the earlier task, so only
        // the last one reaches the worker.
        main.postDelayed(pending, live ? 65 : 0);
    }

    /**
     * Width is 82% of the activity in landscape, or full width minus 24 dp in portrait. The body
     * is measured at that width with unbounded height; any excess over the screen height minus 24
     * dp is taken from the scroll area, which never drops below 65 dp. Example with 1 px per dp:
     * body 900, screen 800, allowance 776, excess 124, so a 400 px scroll becomes 276.
     */
    private void resize() {
        Window window = dialog.getWindow();
        if (window == null) return;
        android.view.View root =
                activity.getWindow().getDecorView();
        int screenWidth = root.getWidth() > 0 ? root.getWidth()
                : activity.getResources().getDisplayMetrics()
                .widthPixels;
        int screenHeight = root.getHeight() > 0 ? root.getHeight()
                : activity.getResources().getDisplayMetrics()
                .heightPixels;
        int width = screenWidth > screenHeight
                ? Math.round(screenWidth * 0.82f)
                : screenWidth - dp(24);
        LinearLayout.LayoutParams scrollParams =
                (LinearLayout.LayoutParams) scroll.getLayoutParams();
        // Reset to wrap-content first, so the measurement sees the full content rather than an
        // earlier cap.
        scrollParams.height = -2;
        scroll.setLayoutParams(scrollParams);
        body.measure(View.MeasureSpec.makeMeasureSpec(
                width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED));
        int mandatoryHeight = body.getMeasuredHeight()
                - (screenHeight - dp(24));
        if (mandatoryHeight > 0) {
            scrollParams.height = Math.max(dp(65),
                    scroll.getMeasuredHeight() - mandatoryHeight);
            scroll.setLayoutParams(scrollParams);
        }
        window.setLayout(width, -2);
    }

    /**
     * Posted so the scroll happens after layout has given customPanel its position.
     */
    private void revealControls() {
        scroll.post(() -> {
            if (dialog.isShowing()) scroll.scrollTo(
                    0, customOpen ? customPanel.getTop() : 0);
        });
    }

    /**
     * Rows follow the language preference: left-to-right only for "en", otherwise right-to-left.
     */
    private LinearLayout row() {
        LinearLayout result = new LinearLayout(activity);
        result.setLayoutDirection("en".equals(
                preferences.getString("lang", "ar"))
                ? View.LAYOUT_DIRECTION_LTR
                : View.LAYOUT_DIRECTION_RTL);
        return result;
    }

    private void save() {
        if (!apply.isEnabled()) return;
        // One apply writes the model, the colour, this model's colour memory and the brand
        // together, so the next opening of this dialog restores draft.
        preferences.edit().putString("vehicle_model", model[3])
                .putString("vehicle_color", draft)
                .putString(VehiclePaint.memoryKey(model[3]), draft)
                .putString("brand", model[0])
                .putBoolean("startup_brand_selected", true).apply();
        callActivity("loadPrefs", new Class[0]);
        VehicleSupport.refresh(activity);
        dialog.dismiss();
        // On settings screens the activity is switched to tab index 4 after saving.
        if (activity.getClass().getName().endsWith("SettingsActivity"))
            callActivity("showTab", new Class[]{int.class}, 4);
    }

    /**
     * Returns false and shows nothing when the artwork key is unsupported; otherwise any earlier
     * dialog is dismissed before the new one replaces it in current.
     */
    static boolean showIfSupported(Activity activity, String[] selected) {
        VehiclePaint.initialize(activity);
        if (!VehiclePaint.supports(selected[6])) return false;
        VehiclePaintUi existing = current.get();
        if (existing != null) existing.dialog.dismiss();
        current = new WeakReference<>(
                new VehiclePaintUi(activity, selected));
        return true;
    }

    /**
     * Named values map to fixed hex strings so the sliders always have a colour to show. move also
     * rewrites the text field, with syncing set so the watcher ignores that write.
     */
    private void syncEditor(boolean move) {
        syncing = true;
        String value = VehiclePaint.isCustom(draft) ? draft
                : "black".equals(draft) ? "#27292C"
                : "original".equals(draft) ? "#A8A8A8" : "#EEEDEA";
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(value), hsv);
        sliders[0].setProgress(Math.round(hsv[0]));
        sliders[1].setProgress(Math.round(hsv[1] * 100));
        sliders[2].setProgress(Math.round(hsv[2] * 100));
        for (int i = 0; i < 3; i++)
            values[i].setText(sliders[i].getProgress()
                    + (i == 0 ? "°" : "%"));
        if (move) colorValue.setText(value);
        syncing = false;
    }

    private TextView text(String value, int size, boolean bold) {
        TextView result = CarUi.text(activity, value, size, bold);
        try {
            result.setTypeface(Typeface.createFromAsset(
                    activity.getAssets(), bold
                            ? "Tajawal-Bold.ttf" : "Tajawal-Regular.ttf"));
        } catch (RuntimeException ignored) {
        }
        result.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return result;
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    /**
     * Each label starts with a placeholder character that an ImageSpan replaces with a 16 dp
     * swatch circle, then the name and, when selected, a check mark. Selection compares ignoring
     * case, so "#1558a8" matches "#1558A8".
     */
    private void updateButtons() {
        custom.setText(tr("لون مخصص", "Custom paint")
                + (customOpen ? "  ⌃" : "  ﹀"));
        custom.setBackground(CarUi.selectable(activity, customOpen));
        for (int i = 0; i < presets.length; i++) {
            boolean selected = draft.equalsIgnoreCase(colors[i]);
            presets[i].setSelected(selected);
            presets[i].setBackground(CarUi.selectable(activity, selected));
            SpannableString label = new SpannableString("￼  "
                    + labels[i] + (selected ? "  ✓" : ""));
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(samples[i]);
            swatch.setStroke(dp(1), 0xffaebfc1);
            swatch.setBounds(0, 0, dp(16), dp(16));
            label.setSpan(new ImageSpan(swatch,
                    DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            presets[i].setText(label);
        }
    }
}
