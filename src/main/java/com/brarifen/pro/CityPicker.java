/*
 * Shows one city-selection dialog per activity, with a search box, a Saudi/world mode switch, a
 * status line and a results list. Saudi mode filters the Saudi directory through
 * CityDirectory.filter after a short typing pause and puts a current-location row first. World
 * mode queries CityDirectory.world only when the user asks, and only after a connectivity check.
 * Both lookups run on the single background executor and post back to the main thread, where a
 * per-session generation counter discards any result whose query, mode or dialog has since
 * changed. Picking a row saves the choice, dismisses the dialog and refreshes the calling screen.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CityPicker {
    /**
     * One worker thread, so directory loads and world searches run one at a time in submission
     * order; every result is handed back to the main thread through UI.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * At most one live Session per activity; show checks it so dialogs don't stack, and the
     * dismiss listener or the detaching of the dialog window removes the entry.
     */
    static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();

    public static void show(Activity from) { show(from, null); }

    /**
     * A finishing activity gets no dialog, and a second call while that activity's dialog is still
     * visible is ignored; a dismissed session is simply replaced. onClosed, when given, runs on
     * the main thread after the dialog is dismissed, and only if the activity is still alive then.
     */
    static void show(Activity from, Runnable onClosed) {
        if (from == null || from.isFinishing()) return;
        Session session = sessions.get(from);
        if (session != null && session.dialog.isShowing()) return;
        session = new Session(from, onClosed);
        sessions.put(from, session);
        CarUi.removeOnDetach(session.dialog.getWindow().getDecorView(), sessions, from, session);
        session.show();
    }

    static final class Session {
        final Activity activity;
        final Runnable onClosed;
        final Dialog dialog;
        final LinearLayout root;
        final EditText query;
        final ListView list;
        final Button search;
        final Button saudiButton;
        final Button world;
        final TextView status;
        final Rows rows = new Rows();
        /**
         * Pending debounced Saudi filter, kept so that a newer keystroke or a dismissal can cancel
         * it before it runs.
         */
        Runnable filter;
        /**
         * Bumped by every keystroke, mode switch, lookup start and dismissal. Each background
         * lookup captures the value it set and applies its result only if that value is still
         * current. For example, local() takes 5, the user types and it becomes 6, so the late
         * result for 5 is dropped.
         */
        int generation;
        /**
         * True for world search, false for Saudi mode; it also decides whether position 0 is the
         * current-location row and how list positions map to items.
         */
        boolean global;
        /**
         * Set by the dismiss listener so that valid() rejects every later background result.
         */
        boolean closed;

        Session(Activity from) { this(from, null); }

        Session(Activity from, Runnable onClosed) {
            activity = from;
            this.onClosed = onClosed;
            dialog = new Dialog(from);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = CarUi.column(from);
            root.setPadding(dp(16), dp(12), dp(16), dp(12));
            root.setBackground(CarUi.bg(from, false));
            root.addView(CarUi.text(
                    from,
                    tr("المدينة والموقع", "City & location"),
                    20,
                    true));
            query = InputBehavior.editor(from);
            query.setSingleLine(true);
            query.setTextSize(21);
            query.setPadding(dp(16), dp(10), dp(16), dp(10));
            query.setBackground(ServiceSettingsUi.surface(from, false));
            query.setTextColor(CarUi.color("TEXT", 0xffedf5f5));
            query.setHintTextColor(CarUi.color("SUB", 0xff9fb5c0));
            query.setHint(tr("ابحث عن مدينة…", "Search for a city…"));
            query.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            CarUi.add(root, query);
            query.setMinHeight(dp(66));
            query.setContentDescription("city_query");

            LinearLayout modes = new LinearLayout(from);
            saudiButton = CarUi.button(
                    from,
                    tr("السعودية", "Saudi Arabia"),
                    () -> mode(false));
            world = CarUi.button(
                    from,
                    tr("بحث عالمي", "World search"),
                    () -> mode(true));
            saudiButton.setContentDescription("city_saudi");
            world.setContentDescription("city_world");
            modes.addView(saudiButton, new LinearLayout.LayoutParams(
                    0, dp(48), 1));
            LinearLayout.LayoutParams mGap =
                    new LinearLayout.LayoutParams(0, dp(48), 1);
            mGap.setMarginStart(dp(8));
            modes.addView(world, mGap);
            CarUi.add(root, modes);
            search = CarUi.button(
                    from,
                    tr("البحث عن مدينة", "Find city"),
                    this::worldSearch);
            search.setContentDescription("city_search");
            CarUi.add(root, search);
            status = CarUi.text(from, "", 13, false);
            status.setMaxLines(2);
            status.setContentDescription("city_status");
            CarUi.add(root, status);
            list = new ListView(from);
            AppsUi.hideIndicator(list);
            list.setDividerHeight(dp(7));
            list.setAdapter(rows);
            list.setContentDescription("city_results");
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(-1, 0, 1);
            lp.topMargin = dp(8);
            root.addView(list, lp);
            ActionInk.list(list);
            // In Saudi mode positions are shifted by one, because Rows puts the current-location
            // row at position 0.
            list.setOnItemClickListener((p, v, pos, id) -> {
                // Stores "auto" as the city instead of a directory entry; this is the row labelled
                // as the current location.
                if (pos == 0 && !global) {
                    activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE)
                            .edit().putString("city", "auto").apply();
                    finishSelection();
                    return;
                }
                // Example: in Saudi mode, position 3 is items[2]; in world mode it is items[3].
                // The bounds check ignores a click that arrives after items was replaced by a
                // shorter list.
                int i = pos - (global ? 0 : 1);
                if (i < 0 || i >= rows.items.size()) return;
                CityDirectory.select(activity, rows.items.get(i));
                finishSelection();
            });
            CarUi.add(root, CarUi.button(
                    from,
                    tr("رجوع", "Back"),
                    dialog::dismiss));
            dialog.setContentView(root);
            // Runs however the dialog closes: the Back button, finishSelection or a system
            // dismissal.
            dialog.setOnDismissListener(ignored -> {
                // Removes the map entry only if it still points to this session, so a newer
                // session for the same activity is left in place.
                if (sessions.get(from) == this) sessions.remove(from);
                closed = true;
                // Together with closed, this invalidates any lookup still running, so its result
                // never reaches the dismissed dialog.
                generation++;
                if (filter != null) UI.removeCallbacks(filter);
                // Posted rather than called directly, so onClosed runs after the dismissal has
                // finished; it is skipped if the activity is finishing or destroyed by then.
                if (onClosed != null) UI.post(() -> {
                    if (!from.isFinishing() && !from.isDestroyed()) onClosed.run();
                });
            });
            query.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(
                        CharSequence s, int a, int c, int r) {}
                @Override public void afterTextChanged(Editable s) {}
                @Override public void onTextChanged(
                        CharSequence s, int start, int before, int count) {
                    // Any edit makes in-flight results stale and cancels the previous debounce, so
                    // only the last keystroke in a burst less than 180 ms apart starts a Saudi
                    // filter.
                    generation++;
                    if (filter != null) UI.removeCallbacks(filter);
                    // Saudi mode clears the list at once and filters again after the pause. World
                    // mode never searches on typing, only from the button or the keyboard action.
                    if (!global) {
                        rows.items = Collections.emptyList();
                        rows.notifyDataSetChanged();
                        filter = () -> local();
                        UI.postDelayed(filter, 180);
                    } else {
                        // World-search results belong to earlier text; clear
                        // them as soon as the query changes.
                        rows.items = Collections.emptyList();
                        rows.notifyDataSetChanged();
                        status.setText(tr(
                                "اكتب الاسم ثم اضغط بحث",
                                "Type a name, then search"));
                    }
                }
            });
            // The keyboard search key runs the current mode's lookup at once, without waiting for
            // the typing delay.
            query.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                if (global) worldSearch(); else local();
                return true;
            });
        }

        int dp(float value) { return CarUi.dp(activity, value); }
        String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }

        /**
         * Switching mode drops stale results by bumping generation and emptying the list. Saudi
         * mode reloads at once through local(), which then decides whether the search button
         * shows. World mode shows the button and waits for an explicit search.
         */
        void mode(boolean enableWorld) {
            global = enableWorld;
            generation++;
            saudiButton.setBackground(CarUi.selectable(activity, !global));
            world.setBackground(CarUi.selectable(activity, global));
            saudiButton.setSelected(!global);
            world.setSelected(global);
            search.setVisibility(global ? View.VISIBLE : View.GONE);
            rows.items = Collections.emptyList();
            rows.notifyDataSetChanged();
            if (global) status.setText(tr(
                    "اكتب المدينة وحدد النتيجة المناسبة",
                    "Search and choose the matching city"));
            else local();
        }

        /**
         * Filters the Saudi list for the current text off the main thread, passing the raw,
         * untrimmed text to CityDirectory.filter. The result is applied only if this call is still
         * the latest one and the dialog is still in Saudi mode.
         */
        void local() {
            int id = ++generation;
            String q = query.getText().toString();
            status.setText(tr(
                    "جارٍ تحميل المدن…", "Loading cities…"));
            IO.execute(() -> {
                try {
                    List<CityDirectory.City> exactAndNearby =
                            CityDirectory.filter(
                                    CityDirectory.saudi(
                                            activity.getApplicationContext()),
                                    q);
                    UI.post(() -> {
                        if (!valid(id) || global) return;
                        rows.items = exactAndNearby;
                        rows.notifyDataSetChanged();
                        // Offers the world-search fallback only when nothing matched and the
                        // trimmed query has at least two characters, the same minimum that
                        // worldSearch enforces.
                        search.setVisibility(exactAndNearby.isEmpty()
                                && q.trim().length() >= 2
                                ? View.VISIBLE : View.GONE);
                        search.setText(tr(
                                "البحث عالميًا عن المدينة",
                                "Search worldwide for this city"));
                        status.setText(exactAndNearby.isEmpty()
                                ? tr("لا توجد نتيجة؛ جرّب البحث العالمي",
                                        "No result; try world search")
                                : tr("نتائج السعودية: ",
                                        "Saudi results: ")
                                        + exactAndNearby.size());
                    });
                } catch (Exception e) {
                    // A failure changes only the status line, and only if this lookup is still
                    // current.
                    UI.post(() -> {
                        if (valid(id)) status.setText(tr(
                                "تعذر تحميل القائمة",
                                "Unable to load cities"));
                    });
                }
            });
        }

        /**
         * Runs the online lookup. When called in Saudi mode, it first switches to world mode and
         * clears the Saudi results. A query shorter than two trimmed characters, or an offline
         * device, stops here with a status message, and no new lookup starts.
         */
        void worldSearch() {
            if (!global) mode(true);
            String q = query.getText().toString().trim();
            if (q.length() < 2) {
                status.setText(tr(
                        "اكتب حرفين على الأقل",
                        "Enter at least two characters"));
                return;
            }
            if (!WeatherNetwork.online(activity)) {
                status.setText(tr(
                        "البحث العالمي يحتاج اتصالًا بالإنترنت",
                        "World search requires internet"));
                return;
            }
            int id = ++generation;
            // Disabled until this search finishes; every result path below enables it again, even
            // when the result is discarded as stale.
            search.setEnabled(false);
            rows.items = Collections.emptyList();
            rows.notifyDataSetChanged();
            status.setText(tr("جارٍ البحث…", "Searching…"));
            IO.execute(() -> {
                try {
                    List<CityDirectory.City> online =
                            CityDirectory.world(q);
                    UI.post(() -> {
                        // A stale result, or one that arrives after the user went back to Saudi
                        // mode, is dropped without touching the list.
                        if (!valid(id) || !global) {
                            search.setEnabled(true);
                            return;
                        }
                        search.setEnabled(true);
                        rows.items = online;
                        rows.notifyDataSetChanged();
                        status.setText(online.isEmpty()
                                ? tr(
                                        "لا توجد نتيجة؛ جرّب اسم المدينة وحده",
                                        "No results; try the city name alone")
                                : tr(
                                        "اختر المدينة والدولة الصحيحتين",
                                        "Choose the correct city and country"));
                    });
                } catch (Exception e) {
                    UI.post(() -> {
                        search.setEnabled(true);
                        if (valid(id)) status.setText(tr(
                                "تعذر البحث؛ أعد المحاولة",
                                "Search unavailable; try again"));
                    });
                }
            });
        }

        /**
         * Shows the dialog, gives its window a transparent background and its size, then enters
         * Saudi mode so that the Saudi list loads immediately.
         */
        void show() {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(
                        android.R.color.transparent);
                // Let the search field and the results share the dialog as
                // the keyboard opens.
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Width is capped at dp(700) and leaves dp(12) free on each side of narrower
                // screens. Height fills the screen minus dp(24) but never drops below dp(220).
                int width = Math.min(dp(700),
                        activity.getResources().getDisplayMetrics().widthPixels
                                - dp(24));
                int height = Math.max(dp(220),
                        activity.getResources().getDisplayMetrics().heightPixels
                                - dp(24));
                window.setLayout(width, height);
            }
            mode(false);
        }

        /**
         * Dismissing first fires the dismiss listener, which closes the session and cancels
         * pending lookups. Only then are offline data and the calling screen told about the new
         * city.
         */
        void finishSelection() {
            dialog.dismiss();
            CityOfflineSync.selectionChanged(activity);
            if (activity instanceof OnboardingActivity) {
                ((OnboardingActivity) activity).appearanceChanged();
            } else {
                UnifiedSettings.refresh(activity);
            }
        }

        /**
         * True only for the latest lookup of an open dialog whose activity is still alive.
         * Background results check it on the main thread before touching any views.
         */
        boolean valid(int id) {
            return !closed && !activity.isFinishing()
                    && !activity.isDestroyed() && generation == id;
        }

        /**
         * Adapter over the current results. In Saudi mode it adds a current-location row at
         * position 0, so the count is items.size() + 1 and item positions are shifted by one; in
         * world mode positions map directly. items is replaced rather than mutated, and each
         * replacement is followed by notifyDataSetChanged.
         */
        final class Rows extends BaseAdapter {
            List<CityDirectory.City> items = Collections.emptyList();
            @Override public int getCount() {
                return items.size() + (global ? 0 : 1);
            }
            @Override public Object getItem(int p) { return p; }
            @Override public long getItemId(int p) { return p; }
            /**
             * Reuses a recycled TextView when one is offered and re-applies the whole style each
             * time. The content description is "city_auto" or "city_result_" plus the city id. A
             * non-empty region goes on a second line, and text beyond two lines is ellipsized.
             */
            @Override public View getView(int pos, View old, ViewGroup parent) {
                TextView v = old instanceof TextView
                        ? (TextView) old : CarUi.text(activity, "", 17, false);
                v.setTextSize(20);
                v.setMinHeight(dp(72));
                v.setPadding(dp(16), dp(12), dp(16), dp(12));
                v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                v.setMaxLines(2);
                v.setEllipsize(TextUtils.TruncateAt.END);
                v.setBackground(CarUi.selectable(activity, false));
                v.setTextColor(CarUi.color("TEXT", 0xffedf5f5));
                String id;
                if (!global && pos == 0) {
                    v.setText(tr("موقعي الحالي", "My current location")
                            + " · " + CityLocation.currentName(activity));
                    id = "city_auto";
                } else {
                    CityDirectory.City city =
                            items.get(pos - (global ? 0 : 1));
                    v.setText(city.label(activity)
                            + (city.region.isEmpty() ? "" : "\n" + city.region));
                    id = "city_result_" + city.id;
                }
                v.setContentDescription(id);
                return v;
            }
        }
    }
}
