/*
 * Draws a trip summary card showing distance and driving time from TripSession, and builds a
 * two-tab dialog to customize or manage that card. draw reads the size and unit settings and wraps
 * the drawing in CardStyle.begin/end. The layout code places text at fractions of the bounds and
 * mirrors positions for English versus right-to-left text. show keeps at most one showing dialog
 * per Activity in OPEN. Its local Pages class rebuilds the body for whichever tab is chosen and
 * then resizes the window. The customize tab's preview redraws itself every second while attached,
 * so its values stay live.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;

public final class TripCardUi {
    /**
     * SIZE holds the content-size choice (0, 1 or 2) that the editor writes and size() reads back.
     */
    static final String MILES = "trip_distance_miles", SIZE = "trip_card_content_size";

    /**
     * A non-finite input counts as zero, and negative results clamp to 0, so the text is never NaN
     * or negative. For example, 2,500 m gives "2.5" in km and 2500 / 1609.344 = 1.55, shown as
     * "1.6" in miles. Locale.US keeps the decimal point as a dot on every device locale.
     */
    static String distance(double metres, boolean miles) {
        double value = 0d;
        if (Double.isFinite(metres)) value = metres;
        value /= miles ? 1_609.344d : 1_000d;
        return String.format(Locale.US, "%.1f", Math.max(0d, value));
    }

    /**
     * Negative input clamps to zero, and hours do not wrap at 24. For example, 90,061,000 ms is
     * 90,061 s, which gives "25:01:01".
     */
    static String duration(long millis) {
        long seconds = Math.max(0L, millis) / 1_000L;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3_600L, seconds / 60L % 60L, seconds % 60L);
    }

    private TripCardUi() {}

    /**
     * Reads the size and unit preferences fresh on every call, so a changed setting shows on the
     * next frame.
     */
    public static void draw(View owner, Canvas canvas, RectF bounds) {
        draw(owner, canvas, bounds, size(owner.getContext()), miles(owner.getContext()));
    }

    /**
     * CardStyle.end sits in finally so the state saved by begin is released even if drawing
     * throws.
     */
    static void draw(View owner, Canvas canvas, RectF bounds, int size, boolean miles) {
        int saved = CardStyle.begin(owner, canvas, bounds, "trip");
        try {
            CardStyle.tripSurface(owner, canvas, bounds, saved);
            drawOriginalStyle(owner, canvas, bounds, size, miles);
        } finally {
            CardStyle.end(saved);
        }
    }

    static void drawOriginalStyle(View owner, Canvas canvas, RectF bounds, int size, boolean miles) {
        Context context = owner.getContext();
        // Called before TripSession.metres and drivingMillis are read below.
        TripSession.init(context);
        // Size 0 shrinks text to 85%, size 2 grows it to 112%, and any other value keeps 100%.
        float scale = size == 0 ? 0.85f : size == 2 ? 1.12f : 1f;
        float w = bounds.width(), h = bounds.height();
        boolean wide = w >= dp(context, 130);
        // The base text size is the smaller of 7.5% of the width and a height fraction. For
        // example, with w=200 and h=100 on a wide card, it is min(15, 17) = 15 at the balanced
        // size.
        float base = Math.min(0.075f * w, (wide ? 0.17f : 0.125f) * h) * scale;
        int color = ThemeProfiles.ink(context);
        // The language defaults to "ar" when unset, and only an exact "en" switches the layout to
        // left-to-right positions.
        boolean english = "en".equals(UnifiedSettings.prefs(context).getString("lang", "ar"));
        // The clip keeps oversized text inside the card, and restoreToCount at the end removes it.
        int restore = canvas.save();
        canvas.clipRect(bounds);
        float pinX = bounds.left + w * (english ? 0.10f : 0.90f);
        UiSymbols.draw(context, canvas, "pin", pinX, bounds.top + h * 0.18f, base * 1.65f, color);
        ReadyLayout.text(context, canvas, tr(context, "ملخص الرحلة", "Trip summary"),
                bounds.left + w * (english ? 0.54f : 0.48f), bounds.top + h * 0.24f,
                base * 1.12f, w * 0.70f, color, true);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(ThemeProfiles.sub(context)); line.setAlpha(85); line.setStrokeWidth(1f);
        float margin = w * 0.05f;
        canvas.drawLine(bounds.left + margin, bounds.top + h * 0.35f, bounds.right - margin,
                bounds.top + h * 0.35f, line);
        String driving = duration(TripSession.drivingMillis);
        String distanceText = distance(TripSession.metres, miles) + tr(context, miles ? " ميل" : " كم",
                miles ? " mi" : " km");
        // A wide card shows two columns split by a vertical line, with labels above values. A
        // narrow card stacks two rows, each with its label and value side by side.
        if (wide) {
            // The two columns swap sides for right-to-left text, so Distance always sits at the
            // reading start.
            float metricLeft = bounds.left + w * (english ? 0.25f : 0.75f);
            float metricRight = bounds.left + w * (english ? 0.75f : 0.25f);
            canvas.drawLine(bounds.centerX(), bounds.top + h * 0.46f, bounds.centerX(), bounds.top + h * 0.90f, line);
            ReadyLayout.text(context, canvas, tr(context, "المسافة", "Distance"), metricLeft,
                    bounds.top + h * 0.57f, base * 0.80f, w * 0.42f, ThemeProfiles.sub(context), false);
            ReadyLayout.text(context, canvas, tr(context, "مدة القيادة", "Driving time"), metricRight,
                    bounds.top + h * 0.57f, base * 0.80f, w * 0.42f, ThemeProfiles.sub(context), false);
            ReadyLayout.text(context, canvas, distanceText, metricLeft, bounds.top + h * 0.86f,
                    base * 1.23f, w * 0.42f, color, true);
            ReadyLayout.text(context, canvas, driving, metricRight, bounds.top + h * 0.86f,
                    base * 1.23f, w * 0.42f, color, true);
        } else {
            canvas.drawLine(bounds.left + margin, bounds.top + h * 0.66f, bounds.right - margin,
                    bounds.top + h * 0.66f, line);
            float labels = bounds.left + w * (english ? 0.23f : 0.77f);
            float valuesX = bounds.left + w * (english ? 0.75f : 0.25f);
            ReadyLayout.text(context, canvas, tr(context, "المسافة", "Distance"), labels,
                    bounds.top + h * 0.55f, base, w * 0.40f, color, true);
            ReadyLayout.text(context, canvas, distanceText, valuesX, bounds.top + h * 0.55f,
                    base, w * 0.40f, color, false);
            ReadyLayout.text(context, canvas, tr(context, "مدة القيادة", "Driving time"), labels,
                    bounds.top + h * 0.86f, base, w * 0.40f, color, true);
            ReadyLayout.text(context, canvas, driving, valuesX, bounds.top + h * 0.86f,
                    base, w * 0.40f, color, false);
        }
        canvas.restoreToCount(restore);
    }

    static boolean miles(Context context) { return DistanceUnits.miles(context); }
    /**
     * Falls back to the shared "card_content_size" key and then to 1. The result is clamped to
     * 0..2, so a stored 5 becomes 2 and a stored -1 becomes 0.
     */
    static int size(Context context) {
        SharedPreferences p = UnifiedSettings.prefs(context);
        return Math.max(0, Math.min(2, p.getInt(SIZE, p.getInt("card_content_size", 1))));
    }
    static String tr(Context context, String ar, String en) { return CarUi.tr(context, ar, en); }
    static int dp(Context context, float value) { return CarUi.dp(context, value); }

    /**
     * An entry is removed once its dialog window is detached, so this map does not keep a
     * destroyed Activity. Each Activity maps to at most
     * one dialog.
     */
    static final WeakHashMap<Activity, Dialog> OPEN = new WeakHashMap<>();

    /**
     * Without the manage flag the dialog opens on the customize tab.
     */
    static void show(Activity activity, Runnable changed) { show(activity, changed, false); }

    static void show(Activity activity, Runnable changed, boolean manage) {
        Dialog current = OPEN.get(activity);
        // A second call while this Activity's dialog is still showing returns without building
        // another one.
        if (current != null && current.isShowing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = CarUi.column(activity);
        root.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        root.setBackground(SettingsStyle.surface(activity, false));
        root.setContentDescription("trip_card_editor");
        LinearLayout header = CarUi.column(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(UnifiedSettings.text(activity, tr(activity, "ملخص الرحلة", "Trip summary"), 22, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        View close = new Close(activity);
        close.setContentDescription("trip_editor_close");
        ActionInk.bind(close);
        close.setOnClickListener(v -> dialog.dismiss());
        close.setFocusable(true);
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // This is the dialog width: capped at 810dp and otherwise the screen width minus 24dp. It
        // also decides the wide preview layout at 560dp and above.
        int tabWidth = Math.min(dp(activity, 810), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24));
        LinearLayout tabs = new LinearLayout(activity);
        root.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout body = CarUi.column(activity);
        root.addView(body, new LinearLayout.LayoutParams(-1, -2));
        TextView customize = UnifiedSettings.text(activity, tr(activity, "تخصيص البطاقة", "Customize card"), 17, true);
        TextView operate = UnifiedSettings.text(activity, tr(activity, "إدارة الرحلة", "Manage trip"), 17, true);
        TextView[] tabButtons = { customize, operate };
        View[] underlines = { new View(activity), new View(activity) };
        // open(controls) clears and refills body each time a tab is chosen. Passing true shows the
        // manage page and false shows the customize page.
        class Pages { void open(boolean controls) {
            body.removeAllViews();
            for (int i = 0; i < 2; i++) {
                // Index 1 is the manage tab, so it is active exactly when controls is true.
                boolean active = (i == 1) == controls;
                underlines[i].setBackgroundColor(active ? 0xFF78DCC8 : 0);
                tabButtons[i].setSelected(active);
            }
            ScrollView scroll = new ScrollView(activity);
            AppsUi.hideIndicator(scroll);
            LinearLayout content = CarUi.column(activity);
            scroll.addView(content);
            if (controls) {
                body.addView(scroll);
                // The refresh callback reopens the manage page only while the dialog is still
                // showing. This rebuilds the page with current values after a reset or toggle.
                TripControls.populate(activity, content, changed, () -> { if (dialog.isShowing()) open(true); });
                CompactDialogLayout.tripFooter(activity, content, scroll, body);
            } else {
                body.setTag(null);
                CompactDialogLayout.wrapTripPage(body);
                boolean wide = tabWidth >= dp(activity, 560);
                View preview = new View(activity) {
                    @Override protected void onDraw(Canvas canvas) {
                        TripCardUi.draw(this, canvas, new RectF(0, 0, getWidth(), getHeight()));
                        // The redraw loop stops by itself once the preview is detached from its
                        // window.
                        if (isAttachedToWindow()) postInvalidateDelayed(1_000L);
                    }
                };
                preview.setContentDescription("trip_card_preview");
                preview.setBackground(SettingsStyle.surface(activity, false));
                // After a size change, this repaints the preview, notifies other parts of the app
                // and then runs the caller's changed callback.
                Runnable refresh = () -> {
                    preview.invalidate(); HereBridge.onStyleChanged(activity);
                    SettingsLayout.requestPreview(activity); changed.run();
                };
                label(activity, content, tr(activity, "حجم المحتوى", "Content size"));
                content.addView(ServiceSettingsUi.choices(activity, "trip_size", new String[]{
                        tr(activity, "صغير", "Small"), tr(activity, "متوازن", "Balanced"),
                        tr(activity, "كبير", "Large") }, size(activity), choice -> {
                    UnifiedSettings.prefs(activity).edit().putInt(SIZE, choice).apply(); refresh.run();
                }));
                LinearLayout row = CarUi.column(activity);
                body.addView(row, new LinearLayout.LayoutParams(-1, -2));
                row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                if (wide) {
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    // In the wide layout the settings column and the preview split the row width
                    // equally.
                    row.addView(scroll, new LinearLayout.LayoutParams(0, -2, 1));
                    LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(
                            0, dp(activity, 146), 1); left.setMarginStart(dp(activity, 16));
                    row.addView(preview, left);
                } else {
                    row.addView(preview, new LinearLayout.LayoutParams(-1, dp(activity, 110)));
                    row.addView(scroll);
                }
            }
            // root is measured at exactly tabWidth with unbounded height. The window height is
            // then capped at the screen height minus 28dp.
            int maxHeight = activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 28);
            root.measure(View.MeasureSpec.makeMeasureSpec(tabWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED);
            Window window = dialog.getWindow();
            CompactDialogLayout.fitTrip(activity, window, root, body, tabWidth,
                    Math.min(maxHeight, root.getMeasuredHeight()));
        }}
        Pages pages = new Pages();
        for (int index = 0; index < 2; index++) {
            final boolean controls = index == 1;
            LinearLayout tab = CarUi.column(activity);
            tabs.addView(tab, new LinearLayout.LayoutParams(-2, -2));
            TextView label = tabButtons[index];
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
            label.setMinHeight(dp(activity, 48));
            label.setFocusable(true);
            label.setContentDescription("trip_tab_" + index);
            tab.addView(label, new LinearLayout.LayoutParams(-2, -2));
            tab.addView(underlines[index], new LinearLayout.LayoutParams(-1, dp(activity, 2)));
            ActionInk.bind(label);
            label.setOnClickListener(v -> pages.open(controls));
        }
        body.setPadding(0, dp(activity, 10), 0, 0);
        dialog.setContentView(root);
        // The entry is removed only if the map still holds this same dialog, so a newer dialog for
        // the Activity is kept.
        dialog.setOnDismissListener(d -> { if (OPEN.get(activity) == dialog) OPEN.remove(activity); });
        CarUi.removeOnDetach(root, OPEN, activity, dialog);
        OPEN.put(activity, dialog);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The first page is built after show(), so fitTrip sizes a window that already exists.
        pages.open(manage);
    }

    static void label(Activity activity, LinearLayout layout, String value) {
        TextView text = UnifiedSettings.text(activity, value, 17, true);
        text.setPadding(0, dp(activity, 10), 0, dp(activity, 6));
        layout.addView(text);
    }

    /**
     * Draws an X from 32% to 68% of the view on each axis. The color is re-read from the theme on
     * every draw.
     */
    static final class Close extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Close(Activity activity) { super(activity); }
        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(ThemeProfiles.ink(getContext()));
            paint.setStrokeWidth(dp(getContext(), 1.5f)); paint.setStrokeCap(Paint.Cap.ROUND);
            float left = getWidth() * 0.32f, top = getHeight() * 0.32f;
            canvas.drawLine(left, top, getWidth() - left, getHeight() - top, paint);
            canvas.drawLine(getWidth() - left, top, left, getHeight() - top, paint);
        }
    }
}
