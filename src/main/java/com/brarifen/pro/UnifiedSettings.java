/*
 * Builds and updates the launcher's settings screen. install lays out a header, a hidden sidebar
 * and a main panel inside the root frame stored in SettingsHub. show then fills the main panel
 * with one scrolling page for a tab index. Pages are made of rows from row, action and toggle,
 * which either write the "mycar_pro" preferences directly or open choice dialogs through choose
 * and dialog. The code shares state through the SettingsHub entries "root", "main", "sidebar" and
 * "tab", and through three weak maps that track preference watchers, pending refreshes and open
 * dialogs. install must run before show or sidebar, because both read panels that install stores.
 */
package com.brarifen.pro;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnifiedSettings {
    /**
     * One preference listener per activity, registered in install. Weak keys let a destroyed
     * activity's entry be dropped. The map also keeps a strong reference to the listener, because
     * the preferences object does not itself keep registered listeners alive.
     */
    static final WeakHashMap<Activity, SharedPreferences.OnSharedPreferenceChangeListener> watchers = new WeakHashMap<>();
    /**
     * Holds the refresh runnable each activity currently has posted. The watcher and show look it
     * up here so they can cancel it before posting or drawing again, which collapses bursts of
     * changes into one redraw.
     */
    static final WeakHashMap<Activity, Runnable> queuedRefresh = new WeakHashMap<>();
    /**
     * Maps a dialog's content column to its dialog, so closeParent can dismiss the dialog given
     * only the column a row was added to. dialog fills it, and the dialog's dismiss listener
     * removes the entry.
     */
    static final WeakHashMap<LinearLayout, Dialog> dialogs = new WeakHashMap<>();

    /**
     * Tab titles indexed by tab number, 0 to 5, in the same slots as EN and as the icon names used
     * in sidebar.
     */
    static final String[] AR = {
            "الواجهة والمظهر",
            "الساعة والطقس",
            "الصوت والوسائط",
            "الخرائط والقيادة",
            "السيارة والتطبيقات",
            "النظام والتحديثات"
    };
    static final String[] EN = {
            "Interface & appearance",
            "Clock & weather",
            "Audio & media",
            "Maps & driving",
            "Vehicle & apps",
            "System & updates"
    };
    /**
     * Order in which the sidebar lists tabs. The values are tab indexes, not positions, so tab 4
     * is shown second and tab 5 last.
     */
    static final int[] ORDER = {0, 4, 1, 2, 3, 5};
    /**
     * Accent tokens stored under the "accent" preference. Each one pairs by index with the swatch
     * color at the same slot in COLORS.
     */
    static final String[] ACCENTS = {"blue", "cyan", "lime", "amber", "rose", "purple"};
    static final int[] COLORS = {0xff2196ef, 0xff08b7d1, 0xff00c59b, 0xffffaa40, 0xffef6889, 0xff9749ef};

    static int dp(Context context, float value) {
        return CarUi.dp(context, value);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }

    static int color(String name, int fallback) {
        return CarUi.color(name, fallback);
    }

    static int accent() {
        // Reads the palette entry named "BLUE", whatever color the current theme gives it, and
        // falls back to the constant if that entry is missing.
        return color("BLUE", 0xff00c59b);
    }

    static int ink() {
        return color("TEXT", 0xffedf5f5);
    }

    /**
     * Mixes each RGB channel linearly, with amount 0 giving a and 1 giving b. Alpha is dropped
     * because Color.rgb always returns an opaque color. Example: black and white at .25 give 0*.75
     * + 255*.25 = 63.75, which rounds to 64 in every channel.
     */
    static int blend(int a, int b, float amount) {
        return android.graphics.Color.rgb(
                Math.round(android.graphics.Color.red(a) * (1 - amount) + android.graphics.Color.red(b) * amount),
                Math.round(android.graphics.Color.green(a) * (1 - amount) + android.graphics.Color.green(b) * amount),
                Math.round(android.graphics.Color.blue(a) * (1 - amount) + android.graphics.Color.blue(b) * amount));
    }

    /**
     * Screen height in dp rather than pixels. For example, 1080 px at density 2 gives 540.
     * appearance compares this against 520 to pick a smaller swatch cap on short screens.
     */
    static int height(Activity activity) {
        return Math.round(activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density);
    }

    static int rowHeight(Activity activity) {
        return SettingsSizing.height(activity);
    }

    static int tab(Activity activity) {
        // Returns 0 when the hub has no "tab" entry or it is not an Integer: a missing value fails
        // to unbox, and both failures are caught here.
        try { return (int) SettingsHub.get(activity, "tab"); } catch (Exception ignored) { return 0; }
    }

    /**
     * Calls a method on the activity by name through reflection. getDeclaredMethod only searches
     * the activity's own concrete class, not its superclasses. Any failure is logged, shown as a
     * short toast, and returns null, so callers must not rely on a result.
     */
    static Object call(Activity activity, String name, Class<?>[] types, Object... values) {
        try {
            Method method = activity.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(activity, values);
        } catch (Exception e) {
            Log.e("MyCarSettings", name, e);
            android.widget.Toast.makeText(activity, tr(activity, "تعذر فتح الخيار", "Unable to open option"),
                    android.widget.Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Runs the static Ui.applyTheme through reflection and then rebuilds the ready-theme palette.
     * If the reflective call fails, the palette step is skipped as well and only a log entry
     * remains.
     */
    static void applyTheme(Activity activity) {
        try {
            Method method = Class.forName("com.brarifen.pro.Ui")
                    .getDeclaredMethod("applyTheme", Context.class);
            method.setAccessible(true);
            method.invoke(null, activity);
            ReadyThemes.palette(activity);
        } catch (Exception e) {
            Log.e("MyCarSettings", "theme", e);
        }
    }

    static GradientDrawable surface(Context context, boolean selected) {
        return SettingsStyle.surface(context, selected);
    }

    /**
     * StateListDrawable uses the first state set that matches, so pressed and focused must come
     * before the empty catch-all set. Pressed and focused always draw the selected surface. The
     * idle state uses the caller's flag.
     */
    static StateListDrawable clickable(Context context, boolean selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, surface(context, true));
        drawable.addState(new int[]{android.R.attr.state_focused}, surface(context, true));
        drawable.addState(new int[]{}, surface(context, selected));
        // When the system animator scale is 0 (animations turned off), the fade durations become
        // 0, so state changes switch instantly instead of fading.
        boolean animated = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        drawable.setEnterFadeDuration(animated ? 70 : 0);
        drawable.setExitFadeDuration(animated ? 110 : 0);
        return drawable;
    }

    static TextView text(Activity activity, String value, int size, boolean semibold) {
        // The font size passes through SettingsSizing.font first, so the same nominal size can
        // render differently depending on the screen.
        TextView view = CarUi.text(activity, value, SettingsSizing.font(activity, size), semibold);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return view;
    }

    static LinearLayout column(Activity activity) {
        return CarUi.column(activity);
    }

    /**
     * Every row gets the same height, rowHeight converted from dp, plus an 8 dp gap below. Row
     * size therefore follows SettingsSizing rather than the row's content.
     */
    static void add(Activity activity, LinearLayout parent, View row) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, rowHeight(activity)));
        params.bottomMargin = dp(activity, 8);
        parent.addView(row, params);
    }

    /**
     * Rebuilds the whole screen while keeping the tab and scroll position. The scroll offset must
     * be read before install, because install clears the root and with it the old scroll view.
     */
    static void refresh(Activity activity) {
        int selected = tab(activity);
        int scroll = 0;
        try {
            FrameLayout main = (FrameLayout) SettingsHub.get(activity, "main");
            View view = SettingsLayout.scrollView(main);
            if (view instanceof ScrollView) scroll = ((ScrollView) view).getScrollY();
        } catch (Exception ignored) { }
        applyTheme(activity);
        install(activity);
        show(activity, selected);
        // Scroll is restored only when it was above zero. A page at the top, or a screen with no
        // scroll view, needs nothing restored.
        if (scroll > 0) {
            try {
                View view = SettingsLayout.scrollView((FrameLayout) SettingsHub.get(activity, "main"));
                if (view instanceof ScrollView) SettingsChanges.restoreScroll((ScrollView) view, scroll);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Clears and rebuilds the root frame: a header with the title, a back button and the app
     * badge, then a divider and a body split into sidebar and main panel. The sidebar and main
     * panel are stored in SettingsHub for sidebar and show to use. Any exception is logged, which
     * can leave the screen partly built.
     */
    static void install(Activity activity) {
        try {
            FrameLayout root = (FrameLayout) SettingsHub.get(activity, "root");
            root.removeAllViews();
            root.setLayoutDirection(column(activity).getLayoutDirection());
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                    color("BG_TOP", 0xff081e26), color("BG_BOT", 0xff06151d)}));
            LinearLayout shell = column(activity);
            root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout header = new FrameLayout(activity);
            // The header is forced to left-to-right so the layout below is the same in both
            // languages. The title is pinned to the right edge and the back control to the left,
            // with the app name centred.
            header.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            shell.addView(header, new LinearLayout.LayoutParams(-1, dp(activity, 60)));
            TextView title = text(activity, tr(activity, "الضبط", "Settings"), 25, true);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    -1, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            titleParams.setMarginEnd(dp(activity, 24));
            header.addView(title, titleParams);
            LinearLayout right = new LinearLayout(activity);
            right.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            right.setGravity(Gravity.CENTER);
            right.addView(new Glyph(activity, "back"), new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
            TextView back = text(activity, tr(activity, "رجوع", "Back"), 18, false);
            back.setPadding(dp(activity, 10), 0, 0, 0);
            right.addView(back);
            right.setContentDescription("settings_back");
            right.setFocusable(true);
            right.setBackgroundResource(android.R.color.transparent);
            // The click listener is built before ActionInk.bind and attached after it, so the
            // listener set last is the one that stays on the view.
            View.OnClickListener close = unused -> SettingsPages.back(activity);
            ActionInk.bind(right);
            right.setOnClickListener(close);
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(dp(activity, 116), dp(activity, 48),
                    Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rightParams.setMarginStart(dp(activity, 20));
            header.addView(right, rightParams);
            LinearLayout center = new LinearLayout(activity);
            center.setGravity(Gravity.CENTER);
            center.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            ImageView brand = new ImageView(activity);
            brand.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
            brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
            brand.setContentDescription("MyCar Pro");
            center.addView(brand, new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)));
            TextView name = text(activity, "MyCar Pro", 19, true);
            name.setPadding(dp(activity, 10), 0, 0, 0);
            center.addView(name);
            header.addView(center, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
            SettingsPages.header(activity, header);
            View divider = new View(activity);
            divider.setBackgroundColor(color("CARD_BORDER", 0xff21434b));
            shell.addView(divider, new LinearLayout.LayoutParams(-1, dp(activity, 1)));
            LinearLayout body = new LinearLayout(activity);
            body.setLayoutDirection(shell.getLayoutDirection());
            body.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
            shell.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout sidebar = column(activity);
            sidebar.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
            sidebar.setBackground(surface(activity, false));
            // The sidebar takes 30% of the screen width in portrait and 24.5% in landscape. For
            // example, a 1920 px wide landscape screen gives 470 px.
            int sidebarWidth = Math.round(activity.getResources().getDisplayMetrics().widthPixels * (
                    activity.getResources().getDisplayMetrics().heightPixels > activity.getResources().getDisplayMetrics().widthPixels
                            ? 0.30f : 0.245f));
            body.addView(sidebar, new LinearLayout.LayoutParams(sidebarWidth, -1));
            SettingsHub.set(activity, "sidebar", sidebar);
            // The sidebar is created hidden. Nothing in this file makes it visible, so it shows
            // only if other code changes its visibility.
            sidebar.setVisibility(View.GONE);
            FrameLayout main = new FrameLayout(activity);
            main.setPadding(dp(activity, 18), 0, dp(activity, 18), 0);
            main.setBackground(surface(activity, false));
            // Width 0 with weight 1 makes the main panel take all body width left after the
            // sidebar and its start margin.
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(0, -1, 1);
            mainParams.setMarginStart(dp(activity, 10));
            body.addView(main, mainParams);
            SettingsHub.set(activity, "main", main);
            // The listener is registered only once per activity, so repeated install calls from
            // refresh do not stack duplicate listeners on the preferences.
            if (!watchers.containsKey(activity)) {
                WeakReference<Activity> activityRef = new WeakReference<>(activity);
                // A one-slot array lets the posted runnable refer to itself. It passes itself to
                // SettingsScroll.deferRefresh and, when that returns true, does nothing further
                // and leaves its queue entry in place.
                Runnable[] self = new Runnable[1];
                SharedPreferences.OnSharedPreferenceChangeListener watcher = (preferences, key) -> {
                    Activity current = activityRef.get();
                    // Changes are ignored when the activity is gone or finishing, when
                    // SettingsChanges.local reports a change this screen made itself (toggle
                    // writes through SettingsChanges.locally), or when the key counts as
                    // background.
                    if (current == null || current.isFinishing() || SettingsChanges.local(current)
                            || SettingsChanges.background(key)) return;
                    View rootView = current.getWindow().getDecorView();
                    // Debounce: any refresh already queued for this activity is removed and
                    // cancelled. Several changes within 100 ms then produce a single redraw.
                    Runnable previous = queuedRefresh.remove(current);
                    if (previous != null) rootView.removeCallbacks(previous);
                    self[0] = () -> {
                        Activity queued = activityRef.get();
                        if (queued == null || SettingsScroll.deferRefresh(queued, self[0])) return;
                        queuedRefresh.remove(queued);
                        self[0] = null;
                        // The activity is read again from the weak reference when the runnable
                        // fires, because it may have finished during the 100 ms delay.
                        Activity activeActivity = activityRef.get();
                        if (activeActivity != null && !activeActivity.isFinishing()) {
                            show(activeActivity, tab(activeActivity));
                        }
                    };
                    queuedRefresh.put(current, self[0]);
                    rootView.postDelayed(self[0], 100L);
                };
                prefs(activity).registerOnSharedPreferenceChangeListener(watcher);
                watchers.put(activity, watcher);
            }
        } catch (Exception e) {
            Log.e("MyCarSettings", "install", e);
        }
    }

    /**
     * Rebuilds the tab list inside the stored sidebar from scratch. It also runs again after every
     * tab click, so the highlighted row always matches the current "tab" value in SettingsHub.
     */
    public static void sidebar(Activity activity) {
        try {
            LinearLayout sidebar = (LinearLayout) SettingsHub.get(activity, "sidebar");
            sidebar.removeAllViews();
            ScrollView scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(false);
            LinearLayout list = column(activity);
            scroll.addView(list);
            sidebar.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
            String[] icons = {"brush", "clock", "music", "map", "car", "gear"};
            // The loop walks ORDER, so index is a tab number. It selects the title, the icon and
            // the id suffix, which means ids such as settings_tab_4 stay tied to the tab and not
            // to the row's position.
            for (int index : ORDER) {
                LinearLayout row = new LinearLayout(activity);
                row.setLayoutDirection(list.getLayoutDirection());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
                row.setBackground(clickable(activity, index == tab(activity)));
                row.addView(new Glyph(activity, icons[index]), new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
                TextView label = text(activity, tr(activity, AR[index], EN[index]), 16, true);
                label.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
                label.setMaxLines(2);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                row.setContentDescription("settings_tab_" + index);
                row.setFocusable(true);
                // A tab click stores the tab in the hub and in the "last_tab" preference, rebuilds
                // the sidebar to move the highlight, then draws the page. Failures are logged and
                // the click has no further effect.
                View.OnClickListener select = unused -> {
                    try {
                        SettingsHub.set(activity, "tab", index);
                        prefs(activity).edit().putInt("last_tab", index).apply();
                        sidebar(activity);
                        show(activity, index);
                    } catch (Exception e) {
                        Log.e("MyCarSettings", "tab", e);
                    }
                };
                ActionInk.bind(row);
                row.setOnClickListener(select);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(activity, 56));
                params.bottomMargin = dp(activity, 8);
                list.addView(row, params);
            }
        } catch (Exception e) {
            Log.e("MyCarSettings", "sidebar", e);
        }
    }

    /**
     * Value text uses the accent color and is kept to one ellipsized line, so a long label never
     * pushes the row taller.
     */
    static TextView value(Activity activity, String value) {
        TextView view = text(activity, value, 17, true);
        view.setTextColor(AppStyle.accent(view.getContext()));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Forced left-to-right so the chevron always sits to the left of the value text, whatever the
     * layout direction of the row.
     */
    static View valueControl(Activity activity, String value) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        row.addView(new Glyph(activity, "chevron"), new LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)));
        TextView label = value(activity, value);
        label.setPadding(dp(activity, 12), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
        return row;
    }

    /**
     * Builds one setting row: a badge chosen by eyebrow, a title that takes the remaining width,
     * and an optional control. The tag and the content description set here are what inspect uses
     * to find and name rows.
     */
    static LinearLayout row(Activity activity, String id, String title, String eyebrow,
                                    View control, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutDirection(column(activity).getLayoutDirection());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
        row.setBackground(clickable(activity, false));
        row.setTag("unified_setting_row");
        row.setContentDescription(id);
        SettingsLanding.addBadge(activity, row, eyebrow);
        TextView label = text(activity, title, 18, true);
        label.setMaxLines(2);
        label.setPadding(dp(activity, 14), 0, dp(activity, 12), 0);
        SettingsHelp.addLabel(activity, row, label, new LinearLayout.LayoutParams(0, -2, 1));
        if (control != null) {
            // The control may take at most 48% of an estimated content width: 75.5% of the screen
            // width minus 80 dp. For example, at 1920 px and density 1.5: 1920*.755 = 1449.6,
            // minus 120 = 1329.6, times .48 = 638 px.
            int maxControlWidth = Math.round(
                    (activity.getResources().getDisplayMetrics().widthPixels * 0.755f - dp(activity, 80)) * 0.48f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // Turning off largest-child measuring and clearing the minimum width let a wide
            // control shrink to fit the limit that Bound applies, instead of insisting on its
            // natural size.
            if (control instanceof LinearLayout) {
                ((LinearLayout) control).setMeasureWithLargestChildEnabled(false);
            }
            control.setMinimumWidth(0);
            Bound bound = new Bound(activity, maxControlWidth);
            bound.addView(control, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL));
            row.addView(bound, params);
        }
        // Rows without an action are neither focusable nor clickable, so display-only rows ignore
        // taps and key focus.
        if (action != null) {
            row.setFocusable(true);
            View.OnClickListener click = unused -> action.run();
            ActionInk.bind(row);
            row.setOnClickListener(click);
        }
        return row;
    }

    static void action(Activity activity, LinearLayout parent, String id, String title,
                               String eyebrow, String value, Runnable action) {
        // The action first dismisses the dialog that owns parent, if parent is a dialog's content,
        // and only then runs. On a page, closeParent finds no dialog and does nothing.
        add(activity, parent, row(activity, id, title, eyebrow, valueControl(activity, value), () -> {
            closeParent(parent);
            action.run();
        }));
    }

    static void toggle(Activity activity, LinearLayout parent, String id, String title,
                               String eyebrow, String key, boolean fallback) {
        toggle(activity, parent, id, title, eyebrow, prefs(activity), key, fallback, null);
    }

    /**
     * The switch starts from the stored value. Each change is written inside
     * SettingsChanges.locally so the install watcher skips it, and the StyledCards cache is
     * invalidated before the optional callback runs.
     */
    static void toggle(Activity activity, LinearLayout parent, String id, String title,
                               String eyebrow, SharedPreferences preferences, String key, boolean fallback,
                               Runnable changed) {
        Switch control = switchControl(activity, preferences.getBoolean(key, fallback), title);
        control.setOnCheckedChangeListener((unused, checked) -> {
            SettingsChanges.locally(activity, () -> preferences.edit().putBoolean(key, checked).apply());
            StyledCards.invalidate();
            if (changed != null) changed.run();
        });
        // Tapping anywhere on the row flips the switch, which fires the same checked listener as
        // tapping the switch itself.
        add(activity, parent, row(activity, id, title, eyebrow, control, control::toggle));
    }

    static void heading(Activity activity, LinearLayout parent, String title, String description) {
        parent.addView(text(activity, title, 25, true), new LinearLayout.LayoutParams(-1, dp(activity, 42)));
        View spacer;
        LinearLayout.LayoutParams params;
        if (description != null) {
            spacer = text(activity, description, 15, false);
            ((TextView) spacer).setTextColor(blend(ink(), color("BG_TOP", 0xff081e26), .35f));
            params = new LinearLayout.LayoutParams(-1, dp(activity, 26));
        } else {
            spacer = new View(activity);
            params = new LinearLayout.LayoutParams(-1, dp(activity, 18));
        }
        parent.addView(spacer, params);
    }

    /**
     * Draws one tab page into the main panel. The index is first passed through
     * SettingsLanding.target. A negative result shows the home or search view, and any other value
     * is clamped to 0..13. Only indexes 1 to 5 call a page builder here, so other pages get only
     * what SettingsLanding.organize adds.
     */
    public static void show(Activity activity, int index) {
        try {
            // A queued watcher refresh would redraw the page again right after this call, so it is
            // cancelled first.
            Runnable previousAction = queuedRefresh.remove(activity);
            if (previousAction != null) activity.getWindow().getDecorView().removeCallbacks(previousAction);
            index = SettingsLanding.target(activity, index);
            SettingsHub.set(activity, "tab", index);
            SettingsPages.update(activity, index);
            if (index < 0) {
                EditText search = SettingsPages.searches.get(activity);
                // With no search field registered for the activity, the home view is built with an
                // empty query.
                SettingsPages.home(activity, search == null ? "" : search.getText().toString());
                return;
            }
            index = Math.max(0, Math.min(13, index));
            FrameLayout main = (FrameLayout) SettingsHub.get(activity, "main");
            int scroll = 0;
            View previous = main.getChildCount() > 0 ? SettingsLayout.scrollView(main) : null;
            // Scroll is kept only when the old scroll view's tag equals the new index. Switching
            // tabs therefore starts at the top, while redrawing the same tab keeps its place.
            if (previous instanceof ScrollView && Integer.valueOf(index).equals(previous.getTag())) {
                scroll = ((ScrollView) previous).getScrollY();
            }
            main.removeAllViews();
            ScrollView scrollView = new SettingsScroll(activity);
            // The tag stores the tab index, which the next show call compares to decide whether to
            // keep the scroll position.
            scrollView.setTag(index);
            scrollView.setFillViewport(false);
            scrollView.setVerticalScrollBarEnabled(false);
            LinearLayout content = column(activity);
            content.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
            if (index == 1) clockWeather(activity, content);
            if (index == 2) audio(activity, content);
            if (index == 3) maps(activity, content);
            if (index == 4) SettingsPages.vehicle(activity, content);
            if (index == 5) system(activity, content);
            SettingsLanding.organize(activity, content, index);
            scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
            SettingsLayout.attach(activity, main, scrollView, index);
            if (scroll > 0) SettingsChanges.restoreScroll(scrollView, scroll);
            // Both geometry dumps are scheduled after the page is attached. This class's own dump
            // returns at once unless the build is debuggable.
            SettingsHub.dump(activity);
            dump(activity);
        } catch (Exception e) {
            Log.e("MyCarSettings", "show", e);
        }
    }

    private static void openAppearanceSettings(Activity activity) {
        AppAppearance.settings(activity);
    }

    /**
     * Builds the appearance rows. When ready themes are active, it adds rows for the theme picker
     * and for card and display size first. Later rows read the same ready-theme flag and switch
     * their preference keys and swatch sets to match.
     */
    static void appearance(Activity activity, LinearLayout parent) {
        if (ReadyThemes.active(activity)) {
            action(activity, parent, "ready_family", tr(activity, "الثيم والتخصيص", "Theme & customization"),
                    "frames", ThemeProfiles.label(activity),
                    () -> ThemePicker.show(activity, () -> refresh(activity)));
            action(activity, parent, "ready_cards", tr(activity, "البطاقات وحجم العرض", "Cards & display size"),
                    "grid", tr(activity, "تخصيص", "Customize"), () -> OnboardingActivity.openAt(activity, 3));
        }
        action(activity, parent, "interface_style", tr(activity, "نمط الواجهة", "Interface style"), "grid",
                label(activity, "style", "classic", new String[]{"sport", "classic", "focus", "ready"},
                        new String[]{"الرياضي", "الكلاسيكي", "التركيز", "ثيمات جاهزة"},
                        new String[]{"Sport", "Classic", "Focus", "Ready themes"}),
                () -> chooseMode(activity));
        LinearLayout swatches = new LinearLayout(activity);
        swatches.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        swatches.setGravity(Gravity.CENTER_VERTICAL);
        float density = activity.getResources().getDisplayMetrics().density;
        boolean portrait = activity.getResources().getDisplayMetrics().heightPixels
                > activity.getResources().getDisplayMetrics().widthPixels;
        float columnWidth = activity.getResources().getDisplayMetrics().widthPixels / density * (portrait ? .70f : .755f);
        // The swatch width in dp is capped at 28, or 23 on screens under 520 dp tall, and never
        // drops below 14. Example: a 1280 dp wide landscape screen gives (1280*.755 - 80)*.48/6 =
        // 70.9, cast to 70, minus 8 = 62, which is then capped to 28.
        int swatchWidth = Math.max(14, Math.min(height(activity) < 520 ? 23 : 28,
                (int) ((columnWidth - 80f) * .48f / 6f) - 8));
        boolean ready = ReadyThemes.active(activity);
        // Ready themes show five swatches taken from ReadyThemes. Otherwise six accent swatches
        // are shown. A swatch is marked selected when its token equals the stored "ready_theme"
        // (default "emerald") or "accent" (default "blue").
        for (int index = 0; index < (ready ? 5 : 6); index++) {
            String token = ready ? ReadyThemes.KEYS[index] : ACCENTS[index];
            Swatch swatch = new Swatch(activity, ready ? ReadyThemes.COLORS[index] : COLORS[index],
                    token.equals(prefs(activity).getString(ready ? "ready_theme" : "accent", ready ? "emerald" : "blue")));
            swatch.setContentDescription("accent_" + token);
            swatch.setFocusable(true);
            View.OnClickListener choose = unused -> {
                // A ready swatch first makes sure its theme_<token>.webp pack is present, then
                // applies the current family at that key's index and refreshes. The refresh
                // happens inside the callback, after the pack step finishes.
                if (ready) {
                    ThemePacks.ensure(activity, "theme_" + token + ".webp", () -> {
                        ThemeProfiles.apply(activity, ThemeProfiles.family(activity),
                                java.util.Arrays.asList(ReadyThemes.KEYS).indexOf(token));
                        refresh(activity);
                    });
                    return;
                }
                prefs(activity).edit().putString("accent", token).apply();
                refresh(activity);
            };
            ActionInk.bind(swatch);
            swatch.setOnClickListener(choose);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(activity, swatchWidth), dp(activity, 44));
            params.setMarginEnd(dp(activity, 8));
            swatches.addView(swatch, params);
        }
        // Tapping the row, rather than a swatch, opens the full picker: the ready-theme chooser or
        // the accent list dialog.
        add(activity, parent, row(activity, "application_color", tr(activity, "لون الثيم", "Theme color"), "palette",
                swatches, () -> {
                    if (ReadyThemes.active(activity)) ReadyThemes.choose(activity);
                    else colorOptions(activity);
                }));
        action(activity, parent, "button_colors", tr(activity, "ألوان الأزرار", "Button colors"), "palette",
                ControlColors.label(activity), () -> ControlColors.settings(activity));
        LinearLayout wallpaperContent = new LinearLayout(activity);
        wallpaperContent.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        wallpaperContent.setGravity(Gravity.CENTER_VERTICAL);
        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setClipToOutline(true);
        preview.setBackground(surface(activity, false));
        try {
            // The preview uses Ui.wallpaperBitmap through reflection. When the stored value is
            // "none" or no bitmap comes back, it falls back to the bundled scene_oasis.webp asset.
            // Any exception leaves the preview blank.
            String wallpaper = ReadyThemes.active(activity) ? ReadyThemes.wallpaper(activity)
                    : prefs(activity).getString("wallpaper", "none");
            Bitmap bitmap = null;
            if (!"none".equals(wallpaper)) {
                Method method = Class.forName("com.brarifen.pro.Ui")
                        .getDeclaredMethod("wallpaperBitmap", Context.class, String.class);
                method.setAccessible(true);
                bitmap = (Bitmap) method.invoke(null, activity, wallpaper);
            }
            if (bitmap == null) {
                try (InputStream input = activity.getAssets().open("scene_oasis.webp")) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
            }
            preview.setImageBitmap(bitmap);
        } catch (Exception ignored) { }
        wallpaperContent.addView(preview, new LinearLayout.LayoutParams(dp(activity, 90), dp(activity, 38)));
        View wallpaperValue = valueControl(activity, wallpaperLabel(activity));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.setMarginStart(dp(activity, 8));
        wallpaperContent.addView(wallpaperValue, labelParams);
        // On screens under 900 dp wide, the text label next to the wallpaper preview is removed,
        // so the control shows only the thumbnail.
        boolean narrowColumn = activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density < 900f;
        if (narrowColumn) wallpaperContent.removeView(wallpaperValue);
        add(activity, parent, row(activity, "wallpaper", tr(activity, "الخلفية", "Wallpaper"), "image",
                wallpaperContent, () -> wallpapers(activity)));
        action(activity, parent, "text_size", tr(activity, "حجم النص", "Text size"), "text",
                tr(activity, new String[]{"متوازن", "كبير", "صغير"}[Math.max(0, Math.min(2, prefs(activity).getInt("text_size", 0)))],
                        new String[]{"Balanced", "Large", "Small"}[Math.max(0, Math.min(2, prefs(activity).getInt("text_size", 0)))]),
                () -> integerChoice(activity, "text_size", tr(activity, "حجم النص", "Text size"),
                        new String[]{"متوازن", "كبير", "صغير"}, new String[]{"Balanced", "Large", "Small"}));
        toggle(activity, parent, "card_frames", tr(activity, "إطارات البطاقات", "Card frames"), "frames",
                "card_frames", false);
    }

    /**
     * Choosing "ready" opens the ready-theme chooser without writing "style". Any other value is
     * stored under "style" and the whole screen is rebuilt so the new style takes effect.
     */
    static void chooseMode(Activity activity) {
        choose(activity, tr(activity, "نمط الواجهة", "Interface style"),
                new String[]{"sport", "classic", "focus", "ready"},
                new String[]{"الرياضي", "الكلاسيكي", "التركيز", "ثيمات جاهزة"},
                new String[]{"Sport", "Classic", "Focus", "Ready themes"},
                prefs(activity).getString("style", "classic"), value -> {
                    if ("ready".equals(value)) ReadyThemes.choose(activity);
                    else {
                        prefs(activity).edit().putString("style", value).apply();
                        refresh(activity);
                    }
                });
    }

    static String label(Activity activity, String key, String fallback,
                                String[] values, String[] ar, String[] en) {
        return CardStyleSettings.label(activity, values, ar, en,
                prefs(activity).getString(key, fallback));
    }

    /**
     * Builds the audio page. Rows come both from other helpers and from here. The two library rows
     * set the AudioCenter source first, then open its chooser with the flag set for internet
     * radio.
     */
    static void audio(Activity activity, LinearLayout parent) {
        MediaPreference.settings(activity, parent);
        ThemePlayer.settings(activity, parent);
        action(activity, parent, "audio_library", tr(activity, "المكتبة · الجهاز وUSB", "Library · device & USB"),
                "music", tr(activity, "إدارة الملفات", "Manage files"), () -> {
                    AudioCenter.source(activity, "local_files");
                    AudioCenter.choose(activity, false);
                });
        action(activity, parent, "audio_radio", tr(activity, "راديو الإنترنت", "Internet radio"),
                "radio", tr(activity, "المحطات", "Stations"), () -> {
                    AudioCenter.source(activity, "internet");
                    AudioCenter.choose(activity, true);
                });
        toggle(activity, parent, "album_art", tr(activity, "عرض غلاف الألبوم", "Show album artwork"),
                "image", "audio_album_art", true);
        toggle(activity, parent, "audio_motion", tr(activity, "حركة أثناء التشغيل", "Playback motion"),
                "music", "audio_visual_motion", true);
        BluetoothAudio.addRows(activity, parent);
        CarFm.add(activity, parent);
        SettingsLanding.addConnectionRows(activity, parent);
    }

    private static void pickClockStyle(Activity activity) {
        stylePicker(activity, true);
    }

    private static void pickClockOrStyle(Activity activity) {
        if (ReadyThemes.active(activity)) details(activity, false);
        else stylePicker(activity, false);
    }

    private static void pickCity(Activity activity) {
        cityPicker(activity);
    }

    private static void pickLocationSource(Activity activity) {
        locationSource(activity);
    }

    private static void choosePhone(Activity activity) {
        PhoneSupport.choose(activity);
    }

    /**
     * Builds the vehicle rows: the original-screen link, brand, the boot animation toggle, the
     * phone app row, five bottom-bar shortcuts and a Bluetooth link.
     */
    static void vehicle(Activity activity, LinearLayout parent) {
        action(activity, parent, "original_home_open", tr(activity, "فتح الشاشة الأصلية", "Open original screen"),
                "back", tr(activity, "فتح", "Open"), () -> SetupLinks.original(activity));
        action(activity, parent, "vehicle", tr(activity, "السيارة والشعار", "Vehicle & brand"),
                "car", VehicleSupport.label(activity), () -> VehicleSupport.companies(activity));
        toggle(activity, parent, "boot_logo_anim", tr(activity, "حركة الشعار عند الفتح", "Brand opening animation"),
                "car", "boot_logo_anim", true);
        AudioSettingsTabs.addPhoneApp(activity, parent);
        TextView section = text(activity, tr(activity, "اختصارات الشريط السفلي", "Bottom bar shortcuts"), 16, true);
        section.setPadding(0, dp(activity, 12), 0, dp(activity, 8));
        parent.addView(section);
        for (int index = 0; index < 5; index++) {
            String sectionName = "dock_" + index;
            String sectionTitle = tr(activity, "الاختصار " + (index + 1), "Shortcut " + (index + 1));
            String selectedValue;
            // An empty dock_<n> preference means no app has been chosen, so DockSupport supplies
            // the default label. Otherwise the stored package's app label is shown.
            if ("".equals(prefs(activity).getString("dock_" + index, ""))) {
                selectedValue = DockSupport.defaultLabel(activity, index);
            } else {
                selectedValue = appLabel(activity, prefs(activity).getString("dock_" + index, ""));
            }
            // The loop index is copied into a final local so the lambda can pass it to the
            // activity's reflective chooseApp(int) when the row is clicked.
            int selectedIndex = index;
            action(activity, parent, sectionName, sectionTitle, "grid", selectedValue,
                    () -> call(activity, "chooseApp", new Class[]{int.class}, selectedIndex));
        }
        action(activity, parent, "bluetooth", tr(activity, "البلوتوث والاقتران", "Bluetooth & pairing"),
                "bluetooth", tr(activity, "إعدادات الجهاز", "Device settings"),
                () -> SetupLinks.bluetooth(activity));
    }

    /**
     * Any failure, such as a package that is not installed or a null name, gives the "Default"
     * label instead of an error.
     */
    static String appLabel(Activity activity, String pkg) {
        try {
            return activity.getPackageManager().getApplicationLabel(
                    activity.getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return tr(activity, "افتراضي", "Default");
        }
    }

    /**
     * Builds the maps page. Map appearance and auto zoom live in MapSettingsSupport's preferences,
     * not in "mycar_pro", so the install watcher does not see those writes, and the scheme choice
     * redraws tab 3 itself.
     */
    static void maps(Activity activity, LinearLayout parent) throws Exception {
        action(activity, parent, "map_app", tr(activity, "تطبيق الملاحة", "Navigation application"),
                "map", MapAppSupport.preferredLabel(activity), () -> MapAppSupport.preferences(activity));
        SplitNavigation.settings(activity, parent);
        SharedPreferences mapPrefs = MapSettingsSupport.prefs(activity);
        action(activity, parent, "map_scheme", tr(activity, "مظهر الخريطة", "Map appearance"),
                "map", CardStyleSettings.label(activity, new String[]{"auto", "day", "night", "satellite"},
                        new String[]{"تلقائي", "نهاري", "ليلي", "قمر صناعي"},
                        new String[]{"Auto", "Day", "Night", "Satellite"}, mapPrefs.getString("map_scheme", "auto")),
                () -> choose(activity, tr(activity, "مظهر الخريطة", "Map appearance"),
                        new String[]{"auto", "day", "night", "satellite"},
                        new String[]{"تلقائي", "نهاري", "ليلي", "قمر صناعي"},
                        new String[]{"Auto", "Day", "Night", "Satellite"},
                        mapPrefs.getString("map_scheme", "auto"), value -> {
                            mapPrefs.edit().putString("map_scheme", value).apply();
                            HereBridge bridge = HereBridge.getInstance(activity);
                            // The map bridge may not exist, so the scheme is pushed to it only
                            // when getInstance returns one. The stored value is saved either way.
                            if (bridge != null) bridge.applyMapScheme();
                            show(activity, 3);
                        }));
        toggle(activity, parent, "map_zoom", tr(activity, "تقريب تلقائي حسب السرعة", "Zoom with speed"),
                "pin", mapPrefs, "auto_zoom", true, null);
        String sideCard;
        // Ready themes use a separate side-card key with "prayer" as default. Otherwise the key is
        // "side_card" with "driving". Any stored value other than "prayer" is labelled as driving
        // statistics.
        if (prefs(activity).getString(ReadyThemes.active(activity) ? "ready_side_card" : "side_card",
                ReadyThemes.active(activity) ? "prayer" : "driving").equals("prayer")) {
            sideCard = tr(activity, "أوقات الصلاة", "Prayer times");
        } else {
            sideCard = tr(activity, "بيانات القيادة", "Driving statistics");
        }
        action(activity, parent, "side_card", tr(activity, "البطاقة الجانبية", "Side card"), "grid", sideCard,
                () -> choice(activity, ReadyThemes.active(activity) ? "ready_side_card" : "side_card",
                        ReadyThemes.active(activity) ? "prayer" : "driving",
                        tr(activity, "البطاقة الجانبية", "Side card"), new String[]{"driving", "prayer"},
                        new String[]{"بيانات القيادة", "أوقات الصلاة"}, new String[]{"Driving statistics", "Prayer times"}));
        toggle(activity, parent, "show_driving", tr(activity, "عرض بيانات القيادة", "Show driving statistics"),
                "gauge", "show_driving", true);
        action(activity, parent, "speed_line_settings", tr(activity, "العداد · خط السرعة", "Speedometer · Speed line"),
                "gauge", tr(activity, "تخصيص", "Customize"), () -> SpeedLine.settings(activity));
        action(activity, parent, "road_alerts", tr(activity, "حد سرعة الطريق", "Road speed limit"),
                "gauge", tr(activity, "ضبط", "Adjust"), () -> roadOptions(activity));
        toggle(activity, parent, "mph", tr(activity, "عرض السرعة بالميل", "Speed in miles"),
                "gauge", "mph", false);
        DashboardAlerts.locationSettings(activity, parent);
        TripControls.add(activity, parent);
    }

    static void roadOptions(Activity activity) {
        RoadSignSettings.show(activity, roadDetails(activity));
    }

    /**
     * Returns a column that is not attached to any view. RoadSignSettings.show decides where to
     * display it. Integer options in it store the selected position under their key.
     */
    static LinearLayout roadDetails(Activity activity) {
        LinearLayout details = column(activity);
        toggle(activity, details, "limit_sign", tr(activity, "عرض حد السرعة الفعلي", "Show posted road limit"),
                "gauge", "limit_sign", true);
        RoadLimitDisplay.add(activity, details);
        String[] modes = {"إشعار وأيقونة وصوت", "إشعار وأيقونة", "الأيقونة فقط"};
        String[] modesEn = {"Notification, sign & sound", "Notification & sign", "Sign only"};
        intOption(activity, details, "entry_alert", tr(activity, "تنبيه دخول الطريق", "Road entry alert"),
                modes, modesEn);
        String[] over = {"كامل مع الصوت", "بصري فقط", "صوتي فقط", "إيقاف"};
        String[] overEn = {"Visual & sound", "Visual only", "Sound only", "Off"};
        intOption(activity, details, "over_mode", tr(activity, "تنبيه تجاوز السرعة", "Overspeed alert"),
                over, overEn);
        String[] tol = {"مباشر عند الحد", "+3 كم/س", "+5 كم/س", "+10 كم/س", "+5%", "+10%"};
        String[] tolEn = {"At the limit", "+3 km/h", "+5 km/h", "+10 km/h", "+5%", "+10%"};
        intOption(activity, details, "limit_tol_mode", tr(activity, "هامش تنبيه التجاوز", "Alert tolerance"), tol, tolEn);
        String[] positions = {"حسب النمط", "بجانب العداد", "أعلى اليمين", "أعلى اليسار"};
        String[] positionsEn = {"Match layout", "Beside speedometer", "Top right", "Top left"};
        intOption(activity, details, "sign_pos", tr(activity, "موضع لوحة السرعة", "Speed sign position"), positions, positionsEn);
        action(activity, details, "road_permissions", tr(activity, "التنبيهات في الخلفية والصلاحيات", "Background alerts & permissions"),
                "gear", tr(activity, "ضبط", "Adjust"), () -> OnboardingActivity.openAt(activity, 4));
        SettingsLanding.roadSettings(activity, details);
        return details;
    }

    static void intOption(Activity activity, LinearLayout parent, String key, String title,
                                  String[] values, String[] valuesEn) {
        // The stored index is clamped to the option range before use. For example, a stored 7 with
        // four options shows option 3, while the value saved in preferences stays unchanged.
        int fallback = Math.max(0, Math.min(values.length - 1, prefs(activity).getInt(key, 0)));
        action(activity, parent, key, title, "gauge", tr(activity, values[fallback], valuesEn[fallback]),
                () -> integerChoice(activity, key, title, values, valuesEn));
    }

    /**
     * Builds the system page. Changing the language stores "lang" and recreates the activity,
     * because text comes from tr when views are built, and only a rebuild changes existing views.
     */
    static void system(Activity activity, LinearLayout parent) {
        action(activity, parent, "language", tr(activity, "لغة التطبيق", "App language"), "text",
                tr(activity, "العربية", "English"), () -> choose(activity, tr(activity, "لغة التطبيق", "App language"),
                        new String[]{"ar", "en"}, new String[]{"العربية", "English"}, new String[]{"العربية", "English"},
                        prefs(activity).getString("lang", "ar"), value -> {
                            prefs(activity).edit().putString("lang", value).apply();
                            activity.recreate();
                        }));
        toggle(activity, parent, "keep_on", tr(activity, "إبقاء الشاشة مضاءة", "Keep display awake"),
                "image", "keep_on", true);
        toggle(activity, parent, "boot", tr(activity, "فتح التطبيق بعد إقلاع الجهاز", "Open after device boot"),
                "gear", "boot", false);
        toggle(activity, parent, "auto_wifi", tr(activity, "تفعيل Wi-Fi تلقائيًا", "Enable Wi-Fi automatically"),
                "wifi", "auto_wifi", false);
        action(activity, parent, "default_home",
                tr(activity, "الواجهة الرئيسية", "Default Home"), "grid",
                tr(activity, HomeSupport.isHome(activity) ? "مفعلة" : "تعيين", HomeSupport.isHome(activity) ? "Enabled" : "Set"),
                () -> HomeSupport.request(activity));
        action(activity, parent, "restore_home", tr(activity, "استعادة واجهة الجهاز", "Restore device Home"),
                "back", tr(activity, "اختيار", "Choose"), () -> HomeSupport.restore(activity));
        action(activity, parent, "setup", tr(activity, "الإعداد والصلاحيات", "Setup & permissions"), "gear",
                tr(activity, "فتح", "Open"), () -> OnboardingActivity.open(activity));
        action(activity, parent, "updates", tr(activity, "تحديث التطبيق", "Update app"), "download",
                tr(activity, "فتح", "Open"), () -> UpdateSupport.openUpdates(activity));
        action(activity, parent, "about", tr(activity, "حول التطبيق", "About"), "car",
                "MyCar Pro", () -> about(activity));
        UpdateSupport.addFallback(activity, parent);
    }

    /**
     * Starting an external screen can fail when no app handles the intent or access is refused.
     * Both failures become a short toast and not a crash.
     */
    static void open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            android.widget.Toast.makeText(activity, tr(activity, "الخيار غير متاح على هذا الجهاز",
                    "Unavailable on this device"), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    static void closeParent(LinearLayout parent) {
        Dialog dialog = dialogs.get(parent);
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Opens a dialog and records its content column so closeParent can find it. When the dialog
     * closes, the mapping is removed and the current tab is redrawn, so row values reflect any
     * choice made in the dialog.
     */
    static Dialog dialog(Activity activity, String title, LinearLayout content) {
        Dialog dialog = CarUi.dialog(activity, title, content);
        dialogs.put(content, dialog);
        dialog.setOnDismissListener(unused -> {
            dialogs.remove(content);
            if (!activity.isFinishing()) show(activity, tab(activity));
        });
        // Debuggable builds save a snapshot of the dialog for layout checks.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            View root = dialog.getWindow().getDecorView();
            // The snapshot waits 350 ms for layout and is skipped if the window still has no size,
            // because a zero-sized bitmap cannot be created.
            root.postDelayed(() -> {
                try {
                    if (root.getWidth() == 0 || root.getHeight() == 0) return;
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream output = activity.openFileOutput("settings-dialog.png",
                            Context.MODE_PRIVATE)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    }
                    bitmap.recycle();
                } catch (Exception ignored) { }
            }, 350L);
        }
        return dialog;
    }

    /**
     * Callback that receives the stored value (not the display label) of the option chosen in
     * choose.
     */
    interface Pick { void selected(String value); }

    /**
     * Shows a single-choice dialog. values, ar and en must be index-aligned. The current value
     * gets a check mark and a selected background. Picking an option dismisses the dialog first,
     * which redraws the tab through dialog's listener, then hands the value to pick.
     */
    static void choose(Activity activity, String title, String[] values,
                               String[] ar, String[] en, String current, Pick pick) {
        LinearLayout list = column(activity);
        // The dialog is created only after all rows are built, so the rows read it through this
        // one-slot array. It is always filled before any row can be clicked.
        Dialog[] reference = new Dialog[1];
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            TextView mark = value(activity, value.equals(current) ? "✓" : "");
            LinearLayout option = row(activity, "option_" + value, tr(activity, ar[index], en[index]), "option",
                    mark, () -> {
                        reference[0].dismiss();
                        pick.selected(value);
                    });
            if (value.equals(current)) option.setBackground(clickable(activity, true));
            add(activity, list, option);
        }
        reference[0] = dialog(activity, title, list);
    }

    /**
     * Stores the picked string under key, clears the StyledCards cache, then rebuilds the whole
     * screen with refresh rather than redrawing one tab.
     */
    static void choice(Activity activity, String key, String fallback, String title,
                               String[] values, String[] ar, String[] en) {
        choose(activity, title, values, ar, en, prefs(activity).getString(key, fallback), value -> {
            prefs(activity).edit().putString(key, value).apply();
            StyledCards.invalidate();
            refresh(activity);
        });
    }

    /**
     * The option values are positions as strings. For example, three labels give "0", "1" and "2".
     * The pick is parsed back and stored as an int, and the current tab is redrawn.
     */
    static void integerChoice(Activity activity, String key, String title, String[] ar, String[] en) {
        String[] values = new String[ar.length];
        for (int index = 0; index < values.length; index++) values[index] = String.valueOf(index);
        choose(activity, title, values, ar, en, String.valueOf(prefs(activity).getInt(key, 0)), value -> {
            prefs(activity).edit().putInt(key, Integer.parseInt(value)).apply();
            show(activity, tab(activity));
        });
    }

    /**
     * Lists the six accents as rows. A pick closes the list dialog, stores the token and rebuilds
     * the screen. The extra row opens the app theme chooser, using key and name arrays read from
     * Data.
     */
    static void colorOptions(Activity activity) {
        LinearLayout list = column(activity);
        String[] ar = {"أزرق", "سماوي", "ليموني", "كهرماني", "وردي", "بنفسجي"};
        String[] en = {"Blue", "Cyan", "Lime", "Amber", "Rose", "Purple"};
        for (int index = 0; index < ACCENTS.length; index++) {
            String value = ACCENTS[index];
            Swatch swatch = new Swatch(activity, COLORS[index], value.equals(prefs(activity).getString("accent", "blue")));
            add(activity, list, row(activity, "color_" + value, tr(activity, ar[index], en[index]), "palette",
                    swatch, () -> {
                        closeParent(list);
                        prefs(activity).edit().putString("accent", value).apply();
                        refresh(activity);
                    }));
        }
        action(activity, list, "theme", tr(activity, "مظهر التطبيق", "App theme"), "sun",
                tr(activity, "تغيير", "Change"), () -> {
                    try {
                        String[] keys = (String[]) data("THEME_KEYS");
                        String[] names = (String[]) data("THEME_NAMES");
                        choice(activity, "theme", "night", tr(activity, "مظهر التطبيق", "App theme"), keys, names,
                                new String[]{"Night driving", "Velocity", "Aurora", "Carbon"});
                    } catch (Exception e) {
                        Log.e("MyCarSettings", "themes", e);
                    }
                });
        dialog(activity, tr(activity, "لون الثيم", "Theme color"), list);
    }

    /**
     * Reads a static field of the Data class through reflection. Callers cast the result and catch
     * the exception, since it fails when the class or field is missing.
     */
    static Object data(String name) throws Exception {
        java.lang.reflect.Field field = Class.forName("com.brarifen.pro.Data").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void brandOnly(Activity activity, LinearLayout parent) {
        action(activity, parent, "brand_only", tr(activity, "تغيير الشعار فقط", "Change badge only"), "car",
                tr(activity, "اختيار شعار", "Choose badge"),
                () -> AppearanceCatalog.brands(activity));
    }

    /**
     * Decides the wallpaper label in order: a catalogue name, then "none" (worded by the
     * adaptive_wallpaper flag), then the custom image keys, then a lookup in Data's wallpaper
     * arrays, and finally a generic label.
     */
    static String wallpaperLabel(Activity activity) {
        String wallpaper = ReadyThemes.active(activity) ? ReadyThemes.wallpaper(activity)
                : prefs(activity).getString("wallpaper", "none");
        String custom = AppearanceCatalog.wallpaperName(activity, wallpaper);
        if (custom != null) return custom;
        if ("none".equals(wallpaper)) {
            return prefs(activity).getBoolean("adaptive_wallpaper", true)
                    ? tr(activity, "متناسقة مع اللون", "Matched to color")
                    : tr(activity, "بدون صورة", "No image");
        }
        if ("custom".equals(wallpaper) || "ready_custom".equals(wallpaper)) {
            return tr(activity, "صورة مخصصة", "Custom image");
        }
        try {
            String[] keys = (String[]) data("WALLPAPER_KEYS");
            String[] names = (String[]) data("WALLPAPER_NAMES");
            for (int index = 0; index < keys.length; index++) {
                if (keys[index].equals(wallpaper)) return names[index];
            }
        } catch (Exception ignored) { }
        return tr(activity, "خلفية مختارة", "Selected wallpaper");
    }

    /**
     * Builds the wallpaper dialog: an adaptive toggle, a device image picker, a reset row, a
     * contrast choice and the catalogue entries. The dialog is stored in reference after it
     * exists, so the row actions can dismiss it.
     */
    static void wallpapers(Activity activity) {
        LinearLayout list = column(activity);
        final Dialog[] reference = new Dialog[1];
        toggle(activity, list, "adaptive_wallpaper", tr(activity, "متناسقة مع اللون", "Match app color"),
                "palette", "adaptive_wallpaper", true);
        action(activity, list, "wallpaper_custom", tr(activity, "صورة من الجهاز", "Image from device"), "image",
                tr(activity, "اختيار", "Choose"), () -> {
                    reference[0].dismiss();
                    if (ReadyThemes.active(activity)) ReadyThemes.pickPhoto(activity);
                    else call(activity, "pickWallpaperFromDevice", new Class<?>[0]);
                });
        action(activity, list, "wallpaper_none", tr(activity, "إزالة الصورة المختارة", "Remove selected image"),
                "image",
                tr(activity, "افتراضي", "Default"), () -> {
                    reference[0].dismiss();
                    // The reset writes "none" under the key given by ReadyThemes.wallpaperKey, so
                    // it clears whichever wallpaper setting is active, then redraws tab 0.
                    prefs(activity).edit().putString(ReadyThemes.wallpaperKey(activity), "none").apply();
                    show(activity, 0);
                });
        action(activity, list, "wallpaper_dim", tr(activity, "وضوح النص فوق الخلفية", "Background contrast"),
                "frames", tr(activity, "ضبط", "Adjust"),
                () -> integerChoice(activity, "wp_dim", tr(activity, "تعتيم الخلفية", "Wallpaper shading"),
                        new String[]{"متوازن", "عالٍ", "خفيف"}, new String[]{"Balanced", "High", "Light"}));
        AppearanceCatalog.wallpapers(activity, list, reference);
        reference[0] = dialog(activity, tr(activity, "الخلفية", "Wallpaper"), list);
    }

    private static void saveClockStyle(Activity activity, String key, String value, Dialog[] reference) {
        prefs(activity).edit().putString(key, value).apply();
        StyledCards.invalidate();
        reference[0].dismiss();
        show(activity, 1);
    }

    private static void openClockDetails(Dialog[] reference, Activity activity, boolean forClock) {
        reference[0].dismiss();
        details(activity, forClock);
    }

    static void stylePicker(Activity activity, boolean forClock) {
        ClockWeatherUi.show(activity, forClock);
    }

    static void details(Activity activity, boolean forClock) {
        ClockWeatherUi.show(activity, forClock);
    }

    static void clockWeather(Activity activity, LinearLayout parent) {
        ClockWeatherUi.settings(activity, parent);
    }

    /**
     * A "custom" city shows its saved name. Other ids are looked up in Data's city objects by
     * reading their id and name fields through reflection. An id that is not found, or any
     * failure, shows the raw id.
     */
    static String cityLabel(Activity activity) {
        String city = prefs(activity).getString("city", "auto");
        if ("custom".equals(city)) {
            return prefs(activity).getString("city_custom_name", tr(activity, "مدينة مختارة", "Selected city"));
        }
        try {
            Object[] cities = (Object[]) data("CITIES");
            for (Object item : cities) {
                java.lang.reflect.Field id = item.getClass().getDeclaredField("id");
                java.lang.reflect.Field name = item.getClass().getDeclaredField("name");
                id.setAccessible(true);
                name.setAccessible(true);
                if (city.equals(id.get(item))) return (String) name.get(item);
            }
        } catch (Exception ignored) { }
        return city;
    }

    static void locationSource(Activity activity) {
        choose(activity, tr(activity, "موقع الطقس والصلاة", "Weather & prayer location"),
                new String[]{"auto", "manual"},
                new String[]{"موقع الجهاز", "مدينة مختارة"},
                new String[]{"Device location", "Selected city"},
                "auto".equals(prefs(activity).getString("city", "auto")) ? "auto" : "manual", value -> {
                    String manualCity = prefs(activity).getString("city", "auto");
                    SharedPreferences.Editor edit = prefs(activity).edit();
                    if ("auto".equals(value)) {
                        // Switching to automatic saves the current manual city in
                        // manual_weather_city first, so switching back can restore it.
                        if (!"auto".equals(manualCity)) edit.putString("manual_weather_city", manualCity);
                        edit.putString("city", "auto");
                    } else {
                        // Switching to manual restores the saved city, or "riyadh" when none was
                        // saved, redraws tab 1, and then opens the city picker.
                        edit.putString("city", prefs(activity).getString("manual_weather_city", "riyadh"));
                    }
                    edit.apply();
                    show(activity, 1);
                    if ("manual".equals(value)) cityPicker(activity);
                });
    }

    static void cityPicker(Activity activity) {
        CityPicker.show(activity);
    }

    private static void submitCityName(EditText input, Dialog[] reference, Activity activity) {
        String value = input.getText().toString().trim();
        if (!value.isEmpty()) {
            reference[0].dismiss();
            call(activity, "resolveTypedCity", new Class<?>[]{String.class}, value);
        }
    }

    private static void saveCity(Activity activity, String id, Dialog[] reference) {
        prefs(activity).edit().putString("city", id).putString("manual_weather_city", id).apply();
        reference[0].dismiss();
        show(activity, 1);
    }

    /**
     * Builds the about dialog. The version name becomes the heading's description and stays an
     * empty string if it cannot be read.
     */
    static void about(Activity activity) {
        LinearLayout list = column(activity);
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        heading(activity, list, "MyCar Pro", version);
        list.addView(text(activity, tr(activity, "تصميم سامي", "Designed by Sami"), 18, true));
        action(activity, list, "tiktok", "TikTok · @example_maker", "car", tr(activity, "فتح", "Open"),
                () -> open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/@example_maker"))));
        action(activity, list, "weather_credit", tr(activity, "مصادر الطقس وترخيصها", "Weather sources & license"),
                "sun", "MET · Open-Meteo",
                () -> open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.met.no/doc/License"))));
        dialog(activity, tr(activity, "حول التطبيق", "About"), list);
    }

    // Debuggable builds write the geometry of every settings row to a JSON file.
    static void dump(Activity activity) {
        // Release builds return here. Debuggable builds wait 300 ms for layout, then write the
        // tab, the row height in pixels and every row's geometry to settings-layout.json in
        // app-private storage.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        activity.getWindow().getDecorView().postDelayed(() -> {
            try {
                JSONObject root = new JSONObject();
                root.put("tab", tab(activity));
                root.put("rowHeight", dp(activity, rowHeight(activity)));
                JSONArray rows = new JSONArray();
                inspect(activity.getWindow().getDecorView(), rows);
                root.put("rows", rows);
                try (FileOutputStream output = activity.openFileOutput("settings-layout.json", Context.MODE_PRIVATE)) {
                    output.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.e("MyCarSettings", "dump geometry", e);
            }
        }, 300L);
    }

    /**
     * Walks the view tree depth-first and records every view tagged by row. It reads child 0 as
     * the badge and child 1 as the label TextView, the order row creates them in.
     */
    static void inspect(View view, JSONArray output) throws Exception {
        if ("unified_setting_row".equals(view.getTag())) {
            ViewGroup row = (ViewGroup) view;
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(view.getContentDescription()));
            item.put("height", view.getHeight());
            item.put("width", view.getWidth());
            item.put("label", ((TextView) row.getChildAt(1)).getText());
            item.put("labelWidth", row.getChildAt(1).getWidth());
            item.put("iconWidth", row.getChildAt(0).getWidth());
            item.put("iconHeight", row.getChildAt(0).getHeight());
            item.put("enabled", view.isEnabled());
            output.put(item);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) inspect(group.getChildAt(index), output);
        }
    }

    private static void pickClockNumerals(Activity activity) {
        choice(activity, "clock_digits", "auto", tr(activity, "الأرقام", "Numerals"), new String[]{"auto", "arabic", "latin"},
                new String[]{"حسب الشكل", "١٢٣ عربية", "123 لاتينية"}, new String[]{"Match style", "Arabic", "Latin"});
    }

    private static void pickClockSize(Activity activity) {
        choice(activity, "clock_scale", "normal", tr(activity, "حجم الساعة", "Clock size"),
                new String[]{"small", "normal", "large"}, new String[]{"صغير", "متوازن", "كبير"},
                new String[]{"Small", "Balanced", "Large"});
    }

    private static void pickClockZone(Activity activity) {
        choice(activity, "clock_zone", "city", tr(activity, "توقيت الساعة", "Clock time zone"),
                new String[]{"city", "device"}, new String[]{"حسب المدينة", "حسب الجهاز"},
                new String[]{"Selected city", "Device time zone"});
    }

    /**
     * Round color dot for accent and theme choices. When selected it adds a white outer ring and a
     * check stroke drawn with the same paint in stroke mode.
     */
    static final class Swatch extends View {
        final int color;
        final boolean selected;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Swatch(Context context, int color, boolean selected) {
            super(context);
            this.color = color;
            this.selected = selected;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The circle radius is 41% of the shorter side, and the ring sits 2 dp outside it. For
            // example, a 28 by 44 px view gives radius 11.48.
            float radius = Math.min(getWidth(), getHeight()) * .41f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, radius, paint);
            if (selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(getContext(), 1.6f));
                paint.setColor(0xffffffff);
                canvas.drawCircle(cx, cy, radius + dp(getContext(), 2f), paint);
                Path path = new Path();
                path.moveTo(cx - radius * .45f, cy);
                path.lineTo(cx - radius * .10f, cy + radius * .33f);
                path.lineTo(cx + radius * .50f, cy - radius * .35f);
                canvas.drawPath(path, paint);
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Asks for 28 by 44 dp, but resolveSize lets an exact or smaller parent limit win.
            setMeasuredDimension(resolveSize(dp(getContext(), 28), widthSpec),
                    resolveSize(dp(getContext(), 44), heightSpec));
        }
    }

    /**
     * Frame that caps how wide its child may be. Row uses it so a wide control cannot squeeze the
     * title out of the row.
     */
    static final class Bound extends FrameLayout {
        final int limit;

        Bound(Context context, int limit) {
            super(context);
            this.limit = limit;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The width passed to the child is the smaller of the limit and the parent's offer, as
            // AT_MOST. For example, a limit of 638 px with 900 px offered gives at most 638.
            int requested = View.MeasureSpec.getSize(widthSpec);
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(Math.min(limit, requested),
                    View.MeasureSpec.AT_MOST), heightSpec);
        }
    }

    static Switch switchControl(Activity activity, boolean checked, String label) {
        return ServiceSettingsUi.toggle(activity, checked, label);
    }

    static final class Glyph extends View {
        final String name;
        int tint;

        Glyph(Context context, String name) {
            super(context);
            this.name = name;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A nonzero tint field takes priority. Otherwise chevrons move the text color 22%
            // toward the background, and other icons move it 28% toward the accent.
            int tint = this.tint != 0 ? this.tint : blend(ink(), "chevron".equals(name)
                    ? color("BG_TOP", 0xff081e26) : accent(), "chevron".equals(name) ? .22f : .28f);
            UiSymbols.draw(getContext(), canvas, name, getWidth() / 2f, getHeight() / 2f,
                    Math.min(getWidth(), getHeight()), tint);
        }
    }

    /**
     * Pill-shaped switch drawn entirely in onDraw. progress runs from 0 (off) to 1 (on) and drives
     * the track color blend, the border blend, the knob position and the icon on the knob.
     */
    static final class PillSwitch extends Switch {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF track = new RectF();
        float progress;
        ValueAnimator anim;

        PillSwitch(Context context, boolean checked) {
            super(context);
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
            setShowText(false);
            setText("");
            setBackground(null);
            // progress is set to match before super.setChecked, which skips the override's
            // animation path, so a new switch shows its state without animating.
            progress = checked ? 1f : 0f;
            super.setChecked(checked);
        }

        @Override
        public void setChecked(boolean checked) {
            boolean changed = isChecked() != checked;
            super.setChecked(checked);
            float target = checked ? 1f : 0f;
            // Animates only when the state really changed, the view is on screen and system
            // animations are on. Otherwise any running animation is cancelled and the knob jumps
            // to the target.
            if (!changed || !isAttachedToWindow() || Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f) {
                if (anim != null) anim.cancel();
                progress = target;
                invalidate();
                return;
            }
            if (anim != null) anim.cancel();
            // The animation starts from the current progress, not from 0 or 1, so reversing
            // mid-way continues from where the knob is.
            anim = ValueAnimator.ofFloat(progress, target);
            anim.setDuration(180);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(animator -> {
                progress = (float) animator.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            // Always 66 by 34 dp, whatever the parent allows.
            setMeasuredDimension(dp(getContext(), 66), dp(getContext(), 34));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float edge = dp(getContext(), 1.5f);
            // The track is inset 1.5 dp on every side, and its corner radius is half the inset
            // height, which gives a full pill. For example, 34 px tall gives (34 - 3)/2 = 15.5.
            float radius = (height - edge * 2f) / 2f;
            track.set(edge, edge, width - edge, height - edge);
            int off = AppAppearance.day(getContext()) ? 0xff94aba6 : 0xff536872;
            int on = accent();
            int fill = blend(off, on, progress);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawRoundRect(track, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, dp(getContext(), 1f)));
            paint.setColor(blend(0x55ffffff, on, progress * .50f));
            paint.setAlpha(Math.round(0x55 + (android.graphics.Color.alpha(on) - 0x55) * progress * .50f));
            canvas.drawRoundRect(track, radius, radius, paint);
            float knobEdge = dp(getContext(), 4.0f);
            float knobRadius = (height - knobEdge * 2f) / 2f;
            float knobMinX = knobEdge + knobRadius;
            // The knob slides between knobMinX and width minus knobMinX. At density 1: knobRadius
            // = 13 and knobMinX = 17, so it moves from x 17 to x 49 as progress goes from 0 to 1.
            float knobX = knobMinX + progress * (width - knobMinX * 2f);
            float knobY = height / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x28000000);
            // A faint shadow circle drawn 1 dp below the knob comes before the white knob, so it
            // shows only as a lower edge.
            canvas.drawCircle(knobX, knobY + dp(getContext(), 1f), knobRadius, paint);
            paint.setColor(0xffffffff);
            canvas.drawCircle(knobX, knobY, knobRadius, paint);
            // The icon on the knob flips from minus to check at the halfway point of the
            // animation.
            UiSymbols.draw(getContext(), canvas, progress >= .5f ? "check" : "minus",
                    knobX, knobY, knobRadius * 1.25f, 0xff0b2228);
        }
    }
}
