/*
 * Draws a horizontally scrollable dock of app shortcuts inside a rounded box, with a fixed add
 * button at its left end, and handles opening, adding, removing and reordering those shortcuts.
 * Slot ids come from shared preferences: built-in slots 0 to 4, plus added slots numbered from 5
 * whose order is kept in a space-separated list and then rearranged by the "dock_positions" list.
 * A per-view State caches the parsed slot order, the outline path and the scroll offset; render
 * refreshes it on every frame. Hit ids registered while drawing are turned back into slots by
 * slot() and dispatched through open().
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/** App dock rendering, model and app-open actions. */
public final class AppDock {
    /**
     * ADD is the add button's hit id. Added slots register as EXTRA plus their slot id, so slot 9
     * becomes 7209, while built-in slots 0 to 4 use 10 to 14.
     */
    static final int ADD = 7100, EXTRA = 7200;
    /**
     * Added slot ids in insertion order, separated by single spaces, for example "5 6 8".
     */
    static final String ORDER = "dock_added_slots";
    private static final String[] AR = {"الإعدادات", "مشغل الموسيقى", "التطبيقات", "الهاتف", "خرائط"};
    private static final String[] EN = {"Settings", "Music player", "Apps", "Phone", "Maps"};
    /**
     * artwork() maps a glyph to a tile by its position here, so this order must match tile()'s
     * branches: 0 gear, 1 music, 2 grid, 3 phone, 4 map.
     */
    private static final String[] ART = {"gear", "music", "grid", "phone", "map"};
    /**
     * Gradient ends for the eight tiles, indexed like ART and then radio, pin and the fallback.
     * Index 2 is never read because tile 2 draws no background.
     */
    private static final int[] TOP = {-1249805, -44167, 0, -9769103, -7413110, -18352, -10372353, -8943970};
    private static final int[] BASE = {-6709335, -1435833, 0, -16138944, -11487380, -3187947, -14456100, -13287336};
    /**
     * Shared by every view and call, so each drawing step sets the colour, style and stroke it
     * relies on.
     */
    private static final Paint paint = new Paint(3);
    private static final TextPaint text = new TextPaint(3);
    private static final Path path = new Path();
    /**
     * Weak keys let a State go away once its view is collected, so add() must skip null keys.
     */
    private static final WeakHashMap<View, State> states = new WeakHashMap<>();
    // Package labels; the whole cache is cleared every 30 seconds.
    private static final LruCache<String, String> labels = new LruCache<>(64);
    /**
     * Built lazily for each tile index and then reused, which works because tiles always draw in
     * the same 0 to 64 space.
     */
    private static final Shader[] gradients = new Shader[8];
    /**
     * Uptime after which the label cache is emptied. It starts at 0, so the first lookup clears
     * the cache and starts the window.
     */
    private static long expiry;

    static void render(View view, Canvas canvas, RectF box, boolean draw) {
        if (!ModeDisplay.dock(view) || box.isEmpty()) return;
        Context context = view.getContext();
        State state = states.get(view);
        if (state == null) states.put(view, state = new State(context));
        state.load(context);
        float h = box.height(), x = box.left, w = box.right - x;
        // A cell is 88dp capped at a third of the width, but never narrower than a fifth. For a
        // width of 600px at density 2, this gives min(176, 200) = 176, then max(120, 176) = 176.
        float cell = Math.max(w / 5f, Math.min(view.getResources().getDisplayMetrics().density * 88f, w / 3f));
        state.cell = cell;
        // The scroll range is how far all cells overflow the box beside the add button's reserved
        // width. For example, 7 cells of 176 on a width of 600 gives 632 plus that width, and
        // fewer cells than fit gives 0.
        int count = state.slots.length; state.max = Math.max(0, count * cell - w
                + Math.min(view.getResources().getDisplayMetrics().density * 48f, Math.min(h * .75f, cell * .39f)));
        // Advances a running settle animation and keeps requesting frames until it ends.
        if (state.scroll.computeScrollOffset()) { state.offset = state.scroll.getCurrX(); view.postInvalidateOnAnimation(); }
        // Clamps the offset. add() sets it to Float.MAX_VALUE, and this turns that into the full
        // range so the leftmost, newest slot comes into view.
        state.offset = Math.min(state.max, state.offset);
        boolean styled = AppStyle.enabled(context);
        float corner = styled ? DashboardGlass.radius(box) : h * .5f;
        int accent = ReadyThemes.accent(context);
        DashboardTuning.dock(context, canvas, box, corner, cell, state.offset, count);
        float scale = ShortcutOptions.scale(context);
        // Width kept for the add button: 48dp, but no more than three quarters of the height or
        // 0.39 of a cell.
        float leadingTouch = Math.min(view.getResources().getDisplayMetrics().density * 48f, Math.min(h * .75f, cell * .39f));
        float trailingTouch = Math.min(DashboardGlass.radius(box) * .33f, cell * .055f);
        float contentLeft = box.left + leadingTouch, contentRight = box.right - trailingTouch;
        // The outline path is rebuilt only when the box or the corner radius changes.
        if (!state.shape.equals(box) || state.outlineRadius != corner) {
            state.shape.set(box); state.outline.rewind(); state.outlineRadius = corner;
            state.outline.addRoundRect(box, corner, corner, Path.Direction.CW);
        }
        int save = canvas.save();
        canvas.clipPath(state.outline);
        // The inner clip limits slots to the band between the add button and the trailing margin.
        // It is restored before the add button is drawn, while the outer rounded clip stays.
        int clip = canvas.save(); canvas.clipRect(contentLeft, box.top + 1, contentRight, box.bottom - 1);
        // Slots below offset/cell lie wholly right of the box. With an offset of 400 and a cell of
        // 176, slot 1 spans box.right+48 to +224, so drawing starts at slot 2.
        for (int slot = Math.max(0, (int) (state.offset / cell)); slot < count; slot++) {
            float right = box.right - slot * cell + state.offset;
            float left = right - cell;
            // Slots run right to left; stop once one lies fully past the add button.
            if (right <= contentLeft) break;
            int item = state.slots[slot];
            float cx = (left + right) / 2f, cy = box.top + h * .36f;
            float icon = Math.min(cell * .65f, (styled ? h * .49f : Math.min(h * .4f, cell * .22f))
                    * scale * AppearanceProfile.iconScale(context));
            text.setTextAlign(Paint.Align.CENTER); text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setColor(DayReadability.panelInk(ThemeProfiles.ink(context))); text.setShadowLayer(2, 0, 1, -1728046554);
            text.setTextSize(DayReadability.dockSize(Math.min(styled ? h * .2f : h * .25f, cell * (styled ? .18f : .13f))));
            String shortcut = target(context, item), lab = label(context, item, shortcut);
            if (text.measureText(lab) > cell * .92f) lab = TextUtils.ellipsize(lab, text, cell * .92f, TextUtils.TruncateAt.END).toString();
            // Shrinks a slot as its centre nears either band edge. The scale is the distance to
            // the edge over half the wider of the icon or label, plus 2. For example, 20 / (40 +
            // 2) gives about 0.48.
            float visible = Math.min(1f, Math.min(cx - contentLeft, contentRight - cx) / (Math.max(icon,
                    text.measureText(lab)) * .5f + 2));
            // Below 0.14 the icon and label are skipped, but the divider and hit area below are
            // still produced.
            if (visible > .14f) { int scaled = canvas.save(); canvas.scale(visible, visible, cx, box.centerY());
            String mode = ShortcutIcons.choice(context, item, shortcut);
            // The app's own icon is tried only when a shortcut is set, the icon mode is empty or
            // "app", and drawOriginal reports success. Otherwise the tile, variant or glyph
            // branches draw instead.
            if (shortcut.length() <= 0 || !(mode.isEmpty() || "app".equals(mode))
                    || !ShortcutIcons.drawOriginal(context, canvas, shortcut, cx, cy, icon)) {
                if (mode.startsWith("tile:")) artwork(context, canvas, mode.substring(5), cx, cy, icon);
                else if (mode.startsWith("variant:")) ShortcutIcons.drawStyled(context, canvas,
                        mode.substring(8), cx, cy, icon, -1, ShortcutIcons.style(context));
                else if (ShortcutIcons.style(context) == 1) artwork(context, canvas, glyph(item), cx, cy, icon);
                else ShortcutIcons.drawStyled(context, canvas, glyph(item), cx, cy, icon,
                        -1, ShortcutIcons.style(context));
            }
            DashboardReadability.drawDockLabel(canvas, lab, cx, box.bottom - h * (styled ? .11f : .19f), text);
            canvas.restoreToCount(scaled); }
            // A divider sits on the left edge of every slot except the last.
            if (slot < count - 1) { paint.setColor(styled ? -2005743123 : accent); paint.setStrokeWidth(1);
                DashboardTuning.divider(canvas, left, box.top + h * .21f, left, box.top + h * .71f, paint, context); }
            // The hit area is trimmed to the visible band. Built-in items map to item+10 and the
            // rest to item+EXTRA, matching hit() and slot().
            if (draw && left < contentRight) AudioArt.hit(view, new RectF(Math.max(left, contentLeft), box.top,
                    Math.min(contentRight, right), box.bottom), item < 5 ? item + 10 : item + 7200);
        }
        canvas.restoreToCount(clip);
        // The add button is centred in the reserved leading area, with a plus whose arms are 0.47
        // of the circle radius.
        float dx = x + leadingTouch * .5f, dy = box.centerY(), blob = Math.min(leadingTouch * .34f, h * .19f);
        paint.setColor(-400079536); canvas.drawCircle(dx, dy, blob, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1, blob * .075f)); paint.setColor(-5053730);
        canvas.drawCircle(dx, dy, blob, paint); paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(Math.max(1.6f, blob * .15f)); paint.setColor(-1179651);
        canvas.drawLine(dx - blob * .47f, dy, dx + blob * .47f, dy, paint);
        canvas.drawLine(dx, dy - blob * .47f, dx, dy + blob * .47f, paint);
        if (draw) AudioArt.hit(view, new RectF(x, dy - leadingTouch / 2, x + leadingTouch, dy + leadingTouch / 2), ADD);
        canvas.restoreToCount(save);
    }
    public static void draw(View view, Canvas canvas, RectF box) { render(view, canvas, box, true); }
    /**
     * Accepts the add button, the built-in ids 10 to 14, and added-slot ids from EXTRA+5, since
     * added slots start at 5.
     */
    static boolean hit(int id) { return id == ADD || id >= EXTRA + 5 || id >= 10 && id <= 14; }
    /**
     * Reverses the id scheme used in render, for example 7209 to 9 and 12 to 2.
     */
    static int slot(int id) { return id >= EXTRA ? id - EXTRA : id - 10; }
    /**
     * Checked in this order: original home target, empty slot 0 opens settings, empty slot 1
     * starts audio, any saved shortcut, and anything else goes to DockSupport.
     */
    static void open(Activity activity, int slot) { String shortcut = target(activity, slot);
        if (OriginalHome.is(shortcut)) OriginalHome.open(activity, shortcut);
        else if (shortcut.isEmpty() && slot == 0) activity.startActivity(new Intent().setClassName(activity,
                "com.brarifen.pro.SettingsActivity"));
        else if (slot == 1 && shortcut.isEmpty()) AudioCenter.startSource(activity, false);
        else if (!shortcut.isEmpty()) LauncherTarget.openShortcut(activity, shortcut);
        else DockSupport.open(activity, slot); }
    static String target(Context context, int slot) { return UnifiedSettings.prefs(context).getString("dock_" + slot, ""); }
    /**
     * Installed packages resolve to their app label. Unknown packages fall back to the saved
     * string itself, which is cached too. An empty slot gets its built-in name or a generic one.
     */
    static String label(Context context, int slot, String saved) {
        if (OriginalHome.is(saved)) return OriginalHome.label(context);
        if (!saved.isEmpty()) {
            long now = SystemClock.uptimeMillis();
            // The whole cache is emptied at most once per 30 seconds of uptime, so renamed or
            // reinstalled apps refresh within that window.
            if (now >= expiry) {
                labels.evictAll();
                expiry = now + 30_000;
            }
            String value = labels.get(saved);
            if (value == null) {
                try {
                    PackageManager manager = context.getPackageManager();
                    value = manager.getApplicationLabel(manager.getApplicationInfo(saved, 0)).toString();
                } catch (PackageManager.NameNotFoundException ignored) {
                    value = saved;
                }
                labels.put(saved, value);
            }
            return value;
        }
        return slot < 5 ? CarUi.tr(context, AR[slot], EN[slot]) : CarUi.tr(context, "تطبيق", "App");
    }
    static String glyph(int slot) { return slot >= 5 ? "grid" : ART[slot]; }
    /**
     * Known glyphs use their ART index. "radio" maps to tile 5, "pin" to 6, and any other name to
     * 7.
     */
    static void artwork(Context context, Canvas canvas, String glyph, float cx, float cy, float size) {
        for (int i = 0; i < ART.length; i++) if (ART[i].equals(glyph)) { tile(context, canvas, i, cx, cy, size); return; }
        tile(context, canvas, "radio".equals(glyph) ? 5 : "pin".equals(glyph) ? 6 : 7, cx, cy, size); }
    /**
     * Tiles are drawn in a 64-unit square that is translated and scaled to the requested size. For
     * example, a size of 48 scales every coordinate by 0.75.
     */
    private static void tile(Context context, Canvas canvas, int slot, float cx, float cy, float size) {
        int save = canvas.save(); canvas.translate(cx - size / 2, cy - size / 2); canvas.scale(size / 64, size / 64);
        // Tile 2 draws its grid straight onto the dock without a gradient square.
        if (slot != 2) { if (gradients[slot] == null) gradients[slot] = new LinearGradient(0, 0, 0, 64,
                TOP[slot], BASE[slot], Shader.TileMode.CLAMP);
            paint.setColor(0xffffffff); paint.setShader(gradients[slot]); canvas.drawRoundRect(0, 0, 64, 64, 14, 14, paint);
            paint.setShader(null); }
        // Tiles 5 to 7 reuse a styled glyph in white on their gradient.
        if (slot >= 5) ShortcutIcons.drawStyled(context, canvas, slot == 5 ? "radio" : slot == 6 ? "pin" : "gauge", 32, 32,
                46, 0xffffffff, slot == 6 ? 1 : 2);
        else if (slot == 4) { path.reset(); path.addRoundRect(0, 0, 64, 64, 14, 14, Path.Direction.CW);
            canvas.clipPath(path); paint.setColor(0xffffffff); paint.setStrokeWidth(13); canvas.drawLine(-5, 20, 72, 55, paint);
            canvas.drawLine(26, -5, 26, 67, paint); paint.setColor(-13980934); paint.setStrokeWidth(8);
            canvas.drawLine(26, -5, 26, 40, paint); paint.setColor(0xffffffff); canvas.drawCircle(27, 39, 16, paint);
            paint.setColor(-15298838); canvas.drawCircle(27, 39, 14, paint);
            path.reset(); path.moveTo(27, 28); path.lineTo(35, 47); path.lineTo(27, 42); path.lineTo(19, 47); path.close();
            paint.setColor(0xffffffff); canvas.drawPath(path, paint);
        } else if (slot == 0) { paint.setColor(-13419967); canvas.drawCircle(32, 32, 26, paint);
            paint.setColor(-2499360); paint.setStrokeWidth(2); for (int i = 0; i < 36; i++) { canvas.drawLine(32, 8, 32, 12, paint); canvas.rotate(10, 32, 32); }
            paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(32, 32, 18, paint); paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(3); for (int i = 0; i < 3; i++) { canvas.drawLine(32, 32, 32, 16, paint); canvas.rotate(120, 32, 32); }
            canvas.drawCircle(32, 32, 4, paint);
        } else if (slot == 2) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4.5f);
            paint.setColor(DayReadability.iconInk(0xffffffff)); for (int i = 0; i < 4; i++) canvas.drawRoundRect(8 + i % 2 * 27,
                    8 + i / 2 * 27, 27 + i % 2 * 27, 27 + i / 2 * 27, 3, 3, paint); paint.setStyle(Paint.Style.FILL);
        } else if (slot == 1) { paint.setColor(0xffffffff); path.reset(); path.moveTo(22, 18); path.lineTo(47, 12); path.lineTo(47, 41);
            path.lineTo(43, 41); path.lineTo(43, 21); path.lineTo(26, 25); path.lineTo(26, 46); path.lineTo(22, 46); path.close();
            canvas.drawPath(path, paint); canvas.drawOval(13, 40, 26, 51, paint); canvas.drawOval(34, 35, 47, 46, paint);
        } else { paint.setColor(0xffffffff); path.reset(); path.moveTo(18, 10); path.cubicTo(14, 9, 9, 15, 10, 21);
            path.cubicTo(13, 37, 30, 54, 45, 55); path.cubicTo(51, 55, 56, 49, 55, 46); path.lineTo(43, 38); path.quadTo(41, 37, 36, 42);
            path.quadTo(27, 39, 22, 29); path.quadTo(28, 24, 26, 22); path.close(); canvas.drawPath(path, paint); }
        canvas.restoreToCount(save); }
    /**
     * Takes the next slot id from a counter that starts at 5 and only grows, so removed ids are
     * never reused. The id is appended to ORDER, and this activity's docks jump to show it.
     */
    static void add(Activity activity, String shortcut) { SharedPreferences data = UnifiedSettings.prefs(activity);
        String value = data.getString(ORDER, "").trim(); int slot = data.getInt("dock_next_slot", 5);
        data.edit().putInt("dock_next_slot", slot + 1).putString("dock_" + slot, shortcut)
                .putString(ORDER, value.isEmpty() ? Integer.toString(slot) : value + " " + slot).apply();
        for (Map.Entry<View, State> item : states.entrySet()) { View view = item.getKey();
            if (view != null && view.getContext() == activity) { State state = item.getValue(); state.scroll.forceFinished(true);
                state.offset = Float.MAX_VALUE; view.invalidate(); } } }
    /**
     * Removes the id from ORDER and deletes its keys. Entries left in "dock_positions" are skipped
     * by load because the id is no longer known.
     */
    static void remove(Activity activity, int slot) { SharedPreferences data = UnifiedSettings.prefs(activity);
        java.util.ArrayList<String> order = new java.util.ArrayList<>(java.util.Arrays.asList(data.getString(ORDER, "").split(" ")));
        order.remove(Integer.toString(slot)); data.edit().putString(ORDER, TextUtils.join(" ", order)).remove("dock_" + slot)
                .remove("dock_icon_" + slot).remove("dock_icon_owner_" + slot).remove("dock_art_" + slot + "_style").apply(); }
    /**
     * Uses a fresh State, so the order is read from the current preferences rather than a view's
     * cache.
     */
    static boolean alreadyHasHome(Activity activity, int changing) { for (int slot : new State(activity).ordered(activity))
        if (slot != changing && OriginalHome.is(target(activity, slot))) return true; return false; }
    /**
     * Cancels any settle animation, then clamps the offset to 0 through max. Nothing happens for a
     * view that has not been rendered yet.
     */
    static void drag(View view, float dx) { State state = states.get(view); if (state == null) return;
        state.scroll.forceFinished(true); state.offset = Math.max(0, Math.min(state.max, state.offset + dx)); view.invalidate(); }
    /**
     * Adds two buttons that swap the slot with its neighbour in the current order and save the
     * whole order to "dock_positions". A lower index is drawn further right, so -1 is labelled as
     * moving right. At either end the button is disabled and dimmed.
     */
    static void moveControls(Activity activity, LinearLayout row, int changing, Runnable refresh) {
        State state = new State(activity); int[] ids = state.ordered(activity); int at = 0;
        while (at < ids.length && ids[at] != changing) at++; if (at == ids.length) return;
        for (int move : new int[] { -1, 1 }) { int destination = at + move; int from = at; TextView button = ServiceSettingsUi.button(activity,
                move < 0 ? CarUi.tr(activity, "نقل لليمين", "Move right") : CarUi.tr(activity, "نقل لليسار", "Move left"),
                move < 0 ? "dock_move_right" : "dock_move_left", false, () -> { ids[from] = ids[destination];
                ids[destination] = changing; java.util.ArrayList<String> values = new java.util.ArrayList<>(); for (int id : ids) values.add(String.valueOf(id));
                UnifiedSettings.prefs(activity).edit().putString("dock_positions", TextUtils.join(" ", values)).apply(); refresh.run(); });
            button.setEnabled(destination >= 0 && destination < ids.length); if (!button.isEnabled()) button.setAlpha(.45f);
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1)); } }
    /**
     * Uses the fling only to learn where it would stop, then replaces it with a scroll to the
     * nearest whole cell. For a final x of 390 with a cell of 176, the target is 352; from an
     * offset of 100, that takes 155 + 136 = 291 ms, capped at 400.
     */
    static void fling(View view, float velocity) { State state = states.get(view); if (state == null || state.max == 0) return;
        state.scroll.fling(Math.round(state.offset), 0, Math.round(velocity), 0, 0, Math.round(state.max), 0, 0);
        float page = Math.min(state.max, Math.round(state.scroll.getFinalX() / state.cell) * state.cell);
        // A fling that reaches the end settles at max, even when max is not a whole number of
        // cells.
        if (state.scroll.getFinalX() >= Math.round(state.max)) page = state.max;
        int start = Math.round(state.offset), distance = Math.round(page) - start;
        state.scroll.startScroll(start, 0, distance, 0, Math.min(400, 155 + Math.round(95 * Math.abs(distance) / state.cell)));
        view.postInvalidateOnAnimation(); }
    private static class State {
        float offset, cell, max;
        final android.graphics.Path outline = new android.graphics.Path();
        final RectF shape = new RectF();
        float outlineRadius;
        /**
         * order and layout start as null, so the first load always parses.
         */
        final OverScroller scroll; String order = null, layout = null; int[] slots = new int[0];
        State(Context context) { scroll = new OverScroller(context); }
        /**
         * Parsing is skipped while both preference strings are unchanged. Added ids must be at
         * least 5, unique, and small enough that adding EXTRA cannot overflow.
         */
        void load(Context context) {
            String order = UnifiedSettings.prefs(context).getString(AppDock.ORDER, ""), layout = UnifiedSettings.prefs(context).getString("dock_positions", "");
            if (order.equals(this.order) && layout.equals(this.layout)) return; this.layout = layout; this.order = order;
            ArrayList<Integer> added = new ArrayList<>(); for (String item : order.split(" ")) try {
                int value = Integer.parseInt(item); if (value >= 5 && value < Integer.MAX_VALUE - AppDock.EXTRA && !added.contains(value)) added.add(value);
            } catch (NumberFormatException ignored) { }
            // Built-ins come first as 4, 3, 2, 1, 0. Ids named in the layout are then pulled to
            // the front in that order, ignoring unknown ids and duplicates, and the rest follow.
            // For example, order "5 6" with layout "0 5" gives 0, 5, 4, 3, 2, 1, 6.
            ArrayList<Integer> ids = new ArrayList<>(java.util.Arrays.asList(4, 3, 2, 1, 0)); ids.addAll(added);
            ArrayList<Integer> ordered = new ArrayList<>(); for (String item : layout.split(" ")) try {
                // value is an Integer, so remove() removes by value rather than by index, and
                // returns false for an id already taken.
                Integer value = Integer.valueOf(item); if (ids.remove(value)) ordered.add(value);
            } catch (NumberFormatException ignored) { }
            ordered.addAll(ids); int[] next = new int[ordered.size()]; for (int i = 0; i < next.length; i++) next[i] = ordered.get(i); slots = next;
        }
        int[] ordered(Context context) { load(context); return slots; }
    }
}
