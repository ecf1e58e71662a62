/*
 * Adds an edit mode to an activity's app grid. install finds the first GridView and EditText under
 * the content view, reads the host's list fields and adapter by reflection, and puts an Edit/Done
 * button before the search field. While editing, taps open per-app actions, and long presses start
 * a drag whose location events reorder both lists live with a slide animation. A drop, or leaving
 * edit mode, saves the full order to preferences as a JSON array of package identities, which
 * order later reads back to sort a fresh list. One instance per grid holds all state and is stored
 * as a grid tag.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

final class AppsOrder {
    /**
     * Tag key under which the instance is stored on the grid; a non-null tag means install already
     * ran for that grid.
     */
    private static final int STATE = 2114060353;
    private static final String KEY = "apps_drawer_order";
    private final Activity host;
    private final GridView grid;
    /**
     * all is the full list that gets saved, and shown is the list the adapter displays; move keeps
     * the two in step.
     */
    private final List<Object> all;
    private final List<Object> shown;
    private final BaseAdapter adapter;
    private EditText search;
    private Button button;
    private boolean editing;
    /**
     * App currently being dragged, also passed as the drag's local state so drag can tell its own
     * drags apart; null when no drag is active.
     */
    private Object dragging;
    /**
     * Uptime of the last auto-scroll step, limiting edge scrolling to one step per 120 ms.
     */
    private long lastScroll;

    /**
     * Throws if the host lacks declared fields named all, shown or adapter; install catches this
     * and the grid keeps its plain behaviour.
     */
    private AppsOrder(Activity host, GridView grid) throws Exception {
        this.host = host;
        this.grid = grid;
        all = (List<Object>) field(host, "all");
        shown = (List<Object>) field(host, "shown");
        adapter = (BaseAdapter) field(host, "adapter");
    }

    static void install(Activity host) {
        try {
            ViewGroup root = host.findViewById(android.R.id.content);
            GridView grid = findGrid(root);
            // Returns early when there is no grid, or when the grid already carries an instance,
            // so repeated calls never add a second button.
            if (grid == null || grid.getTag(STATE) != null) return;
            AppsOrder ordering = new AppsOrder(host, grid);
            grid.setTag(STATE, ordering);
            ordering.search = findSearch(root);
            AppsUi.setup(host, grid, ordering.search);
            // A null search field or a parent that is not a LinearLayout throws here and falls to
            // the catch below.
            LinearLayout bar = (LinearLayout) ordering.search.getParent();
            ordering.button = new Button(host);
            ordering.button.setTag("apps_order_button");
            ordering.button.setText(CarUi.tr(host, "تعديل", "Edit"));
            ordering.button.setTextColor(AppsAppearance.ink(host));
            ordering.button.setTextSize(17);
            ordering.button.setAllCaps(false);
            ordering.button.setMinWidth(0);
            ordering.button.setMinimumWidth(0);
            ordering.button.setPadding(0, 0, 0, 0);
            ordering.button.setBackground(AppsAppearance.surface(host));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    CarUi.dp(host, 92), CarUi.dp(host, 44));
            layout.setMargins(CarUi.dp(host, 8), 0, CarUi.dp(host, 8), 0);
            // Inserting at the search field's index places the button directly before it in the
            // bar.
            bar.addView(ordering.button, bar.indexOfChild(ordering.search), layout);
            ActionInk.bind(ordering.button);
            ordering.button.setOnClickListener(view -> ordering.toggle());

            // The existing listeners are captured before being replaced, so outside edit mode the
            // grid still behaves as before.
            AdapterView.OnItemClickListener click = grid.getOnItemClickListener();
            ActionInk.list(grid);
            grid.setOnItemClickListener((parent, view, position, id) -> {
                if (ordering.editing) {
                    Object item = parent.getItemAtPosition(position);
                    if (item != null) AppsUi.actions(ordering.host, item, ordering);
                } else if (click != null) {
                    click.onItemClick(parent, view, position, id);
                }
            });
            AdapterView.OnItemLongClickListener longClick = grid.getOnItemLongClickListener();
            grid.setOnItemLongClickListener((parent, view, position, id) -> {
                if (!ordering.editing) {
                    return longClick != null && longClick.onItemLongClick(parent, view, position, id);
                }
                // position indexes shown, the same list the adapter displays.
                ordering.dragging = ordering.shown.get(position);
                boolean started = view.startDragAndDrop(ClipData.newPlainText(
                        "MyCar app", identity(ordering.dragging)),
                        new View.DragShadowBuilder(view), ordering.dragging, 0);
                // The source tile is dimmed while it is dragged; if the system refuses the drag,
                // dragging is cleared so drag ignores later events.
                if (started) view.setAlpha(.35f);
                else ordering.dragging = null;
                return started;
            });
            grid.setOnDragListener((view, event) -> ordering.drag(event));
        } catch (Exception ex) {
            Log.e("MyCarApps", "Unable to enable drawer ordering", ex);
        }
    }

    static void order(Activity host, List<Object> apps) {
        // Hidden apps are removed before sorting, so they never receive a rank.
        AppsUi.filterHidden(host, apps);

        try {
            JSONArray ordered = new JSONArray(host.getSharedPreferences("mycar_pro", 0)
                    .getString(KEY, "[]"));
            Map<String, Integer> rank = new HashMap<>();
            for (int i = 0; i < ordered.length(); i++) rank.put(ordered.getString(i), i);
            // Apps missing from the saved array rank Integer.MAX_VALUE, and List.sort is stable,
            // so they follow the ranked apps in their incoming order; saved ["b","a"] with apps
            // a,c,b gives b,a,c.
            java.util.Comparator<Object> compare = (first, second) -> Integer.compare(
                    rank.getOrDefault(identity(first), Integer.MAX_VALUE),
                    rank.getOrDefault(identity(second), Integer.MAX_VALUE));
            apps.sort(compare);
        } catch (JSONException ex) {
            Log.w("MyCarApps", "Ignoring invalid saved order", ex);
        }
    }

    private boolean drag(DragEvent event) {
        // Returning false at STARTED, when not editing or for another drag, stops the grid from
        // receiving the rest of that drag's events.
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            return editing && event.getLocalState() == dragging && dragging != null;
        }
        if (dragging == null) return false;
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            // pointToPosition returns -1 over gaps, which the range check skips.
            int target = grid.pointToPosition((int) event.getX(), (int) event.getY());
            if (target >= 0 && target < shown.size()) move(target);
            long now = SystemClock.uptimeMillis();
            if (now - lastScroll > 120) {
                int edge = CarUi.dp(host, 40);
                // Within 40dp of the top the grid scrolls up by 40dp, and within 40dp of the
                // bottom it scrolls down; with 40dp = 60px and height 800, y = 770 exceeds 740 and
                // gives +60.
                int scroll = event.getY() < edge ? -edge : event.getY() > grid.getHeight() - edge ? edge : 0;
                if (scroll != 0) grid.smoothScrollBy(scroll, 120);
                lastScroll = now;
            }
        } else if (event.getAction() == DragEvent.ACTION_DROP) {
            save();
        } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            dragging = null;
            adapter.notifyDataSetChanged();
            // Clears the dimming set by the long press and by move.
            for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).setAlpha(1);
        }
        return true;
    }

    private void move(int targetPosition) {
        int old = shown.indexOf(dragging);
        if (old < 0 || old == targetPosition) return;
        // Records each visible row's position keyed by app, taking child i to show
        // shown[firstVisible + i], so rows can later slide from their old spots.
        Map<Object, Point> first = new HashMap<>();
        int firstVisible = grid.getFirstVisiblePosition();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            first.put(shown.get(firstVisible + i), new Point(row.getLeft(), row.getTop()));
        }
        Object target = shown.get(targetPosition);
        // dragging is removed from all first, then placed after target when moving forward and
        // before it when moving back; all [A,B,C,D] with B dragged onto D becomes [A,C,D], D at 2,
        // insert at 3, giving [A,C,D,B].
        all.remove(dragging);
        int insertion = all.indexOf(target);
        all.add(old < targetPosition ? insertion + 1 : insertion, dragging);
        // For shown an index remove and insert gives the same order, since targetPosition is the
        // dragged item's final slot.
        shown.remove(old);
        shown.add(targetPosition, dragging);
        adapter.notifyDataSetChanged();
        grid.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // The listener removes itself so it runs only for the first layout after this
                // move.
                grid.getViewTreeObserver().removeOnPreDrawListener(this);
                int base = grid.getFirstVisiblePosition();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    int position = base + i;
                    // Stops at children beyond the end of shown.
                    if (position >= shown.size()) break;
                    View row = grid.getChildAt(i);
                    Object app = shown.get(position);
                    row.animate().cancel();
                    row.setAlpha(app == dragging ? .35f : 1f);
                    Point start = first.get(app);
                    // Rows that were off screen before, and the dragged tile, snap into place
                    // without animating.
                    if (start == null || app == dragging) {
                        row.setTranslationX(0);
                        row.setTranslationY(0);
                    } else {
                        row.setTranslationX(start.x - row.getLeft());
                        row.setTranslationY(start.y - row.getTop());
                        row.animate().translationX(0).translationY(0).setDuration(160).start();
                    }
                }
                return true;
            }
        });
    }

    private void save() {
        JSONArray ordered = new JSONArray();
        for (Object app : all) ordered.put(identity(app));
        // MODE_PRIVATE is 0, the same mode order uses when reading this file.
        SharedPreferences prefs = host.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE);
        AppsUi.reapplyOrder(ordered, prefs);
        // apply writes in the background, so the order is visible to readers of these preferences
        // at once but reaches disk later.
        prefs.edit().putString(KEY, ordered.toString()).apply();
    }

    private void toggle() {
        editing = !editing;
        // The search text is cleared on every toggle and the field is disabled while editing, so
        // no query can be typed during reordering.
        search.setText("");
        search.setEnabled(!editing);
        if (editing) {
            search.clearFocus();
            ((InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
        } else {
            // Leaving edit mode saves the order even if no drop happened.
            save();
        }
        button.setText(CarUi.tr(host, editing ? "تم" : "تعديل", editing ? "Done" : "Edit"));
        button.setBackground(AppsAppearance.surface(host));
        button.setBackgroundTintList(editing ? ColorStateList.valueOf(0xff276753) : null);
        button.setTextColor(editing ? 0xfff4f9fa : AppsAppearance.ink(host));
    }

    /**
     * getDeclaredField looks only at the runtime class itself; a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Depth-first search that returns the first GridView in child order, or null.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            GridView result = findGrid(group.getChildAt(i));
            if (result != null) return result;
        }
        return null;
    }

    private static EditText findSearch(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            EditText result = findSearch(group.getChildAt(i));
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Failures become unchecked, and order catches only JSONException, so a failure here escapes
     * from order to its caller.
     */
    private static String identity(Object app) {
        try {
            return (String) field(app, "pkg");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
