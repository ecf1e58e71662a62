/*
 * Shows a near-full-screen dialog for finding nearby places from the device's current location,
 * then opening a map app to navigate to a chosen one. A typed query (debounced) or a category tile
 * starts a search. The search runs on a small shared worker pool, and its results are posted back
 * to the main thread, where they are filtered to 15 km and sorted by distance. Location updates,
 * the 5 s pulse and every UI callback run on the main looper, so the location fix, rows and
 * request counter are shared without locks. start() must come before any search, and dismissing
 * the dialog always ends in dispose().
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarifen.pro.PlaceSearchData.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PlaceSearchDialog implements LocationListener {
    /**
     * Shared palette: EDGE outlines cards and chips, TEAL marks the selected tile's border, INK is
     * primary text and icons, and SUB is secondary text and inactive states.
     */
    private static final int EDGE = 0xFF5C818B, TEAL = 0xFF27DACD;
    private static final int INK = 0xFFF2F8F8, SUB = 0xFFB5C7CB;
    /**
     * AR and EN are parallel label arrays. An index is at once a category value, a Tile index, a
     * symbol kind and a position in PlaceSearchData.TAGS.
     */
    private static final String[] AR = {"الكل", "محطات", "مساجد", "مستشفيات", "مطاعم"};
    private static final String[] EN = {"All", "Fuel", "Mosques", "Hospitals", "Food"};
    /**
     * Keeps at most one live dialog per activity, so show() can refuse a duplicate and pause() can
     * find the dialog to close. Weak keys keep a finished activity from being held here.
     */
    private static final WeakHashMap<Activity, PlaceSearchDialog> open = new WeakHashMap<>();
    /**
     * A shared pool across all dialogs: one core thread, up to two threads and a one-slot queue.
     * When both threads are busy and the queue is full, the oldest queued search is discarded, so
     * stale work never piles up behind fast typing.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            1, 2, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * regular and bold are loaded once from assets and applied to all text views and painted
     * labels.
     */
    private final Activity activity; private final Typeface regular, bold;
    private final LocationManager locations; private final Dialog dialog;
    private final Surface surface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Place> rows = new ArrayList<>();

    /**
     * fix is a private copy of the best location so far. requestedAt is a copy of the origin used
     * by the last search, or null when no search is in place. closed makes every later callback a
     * no-op.
     */
    private Location fix, requestedAt; private boolean started, closed;
    /**
     * category is the selected tile index (0 to 4). generation rises on each cancel so late
     * results can be recognised. lastRequest is the elapsedRealtime in milliseconds when the last
     * search was sent.
     */
    private int category; private int generation; private long lastRequest;
    /**
     * request and pending describe the search in flight; both are null when none is running.
     * updateStatus checks request to decide whether it may overwrite the message.
     */
    private PlaceSearchData request; private Future<?> pending;

    /**
     * Runs a forced search 650 ms after the last keystroke; the text watcher reposts it on each
     * edit.
     */
    private final Runnable debounce = () -> search(true);
    /**
     * Repeats every 5 s until closed. It refreshes the status chip and, once a search has been
     * made with a fresh fix, re-runs it without clearing rows when refreshDue says the origin is
     * too old or too far away.
     */
    private final Runnable pulse = new Runnable() {
        @Override public void run() { if (closed) return;
            updateStatus(); if (fresh(fix) && requestedAt != null &&
                    refreshDue(fix, requestedAt, SystemClock.elapsedRealtime() - lastRequest)) search(false);
            handler.postDelayed(this, 5000); } };
    /**
     * The content surface is laid out right-to-left. Any dismissal (close icon, back key, navigate
     * or pause) runs dispose through the dismiss listener, so location updates are always removed.
     */
    private PlaceSearchDialog(Activity activity) { this.activity = activity;
        regular = Typeface.createFromAsset(activity.getAssets(), "Tajawal-Regular.ttf");
        bold = Typeface.createFromAsset(activity.getAssets(), "Tajawal-Bold.ttf");
        locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        surface = new Surface(); surface.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        dialog.setContentView(surface); dialog.setOnDismissListener(d -> dispose()); }
    /**
     * Builds a top-to-bottom two-colour gradient. When AppStyle is enabled the corner radius is
     * raised to at least 18 dp. The stroke is at least 1 px, growing with the surface scale, and
     * falls back to 1 while surface is not yet assigned.
     */
    private GradientDrawable background(int top, int bottom, float radius, int stroke) {
        GradientDrawable value = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        value.setCornerRadius(AppStyle.enabled(activity) ? Math.max(radius, CarUi.dp(activity, 18)) : radius);
        value.setStroke(Math.max(1, Math.round(surface == null ? 1 : surface.scale)), stroke); return value; }

    // A newer fix wins, except that a recent GPS fix is kept over a less accurate non-GPS one.
    private static boolean better(Location candidate, Location current) {
        // Example: the current fix is GPS at 100 s with 5 m accuracy, and a network fix arrives at
        // 103 s with 30 m. It is rejected, because it is not GPS, not more accurate and under 10 s
        // newer. The same fix at 112 s would be taken. A stale or null current always loses.
        if (!fresh(current)) return true; if (candidate.getElapsedRealtimeNanos() <=
                current.getElapsedRealtimeNanos()) return false;
        return !"gps".equals(current.getProvider()) || "gps".equals(candidate.getProvider()) ||
                candidate.getAccuracy() < current.getAccuracy() ||
                candidate.getElapsedRealtimeNanos() - current.getElapsedRealtimeNanos() > 10_000_000_000L; }
    /**
     * Bumping generation first makes any result already posted to the handler ignore itself.
     * Cancelling the client and future and purging the pool stops or drops the worker task as far
     * as possible.
     */
    private void cancelRequest() { generation++; if (request != null) request.cancel(); request = null;
        if (pending != null) pending.cancel(true); pending = null; workers.purge(); }
    /**
     * Choosing the already selected tile does nothing. Otherwise every tile is redrawn so only the
     * new one is highlighted, and a pending debounce is dropped in favour of an immediate search
     * with cleared rows.
     */
    private void choose(int value) { if (category == value) return; category = value;
        for (Tile tile : surface.categories) tile.invalidate(); handler.removeCallbacks(debounce);
        search(true); }
    /**
     * Safe to reach twice: pause() calls it and then dismisses, which calls it again through the
     * dismiss listener, and the closed flag stops the second run. The map entry is removed only if
     * it still points to this dialog, so a newer dialog for the same activity stays registered.
     */
    private void dispose() { if (closed) return; closed = true; cancelRequest();
        handler.removeCallbacksAndMessages(null); if (locations != null) {
            try { locations.removeUpdates(this); } catch (SecurityException ignored) { } }
        if (open.get(activity) == this) open.remove(activity); }
    /**
     * Draws right-aligned text cut to the width. Example: for a 20-character name where breakText
     * fits 12 characters, it draws the first 11 plus "…", giving up one character to make room for
     * the ellipsis. Zero or negative width draws nothing.
     */
    private static void drawFit(Canvas canvas, String text, float right, float baseline,
                                float width, Paint paint) { if (width <= 0) return;
        int count = paint.breakText(text, true, width, null);
        if (count < text.length()) text = text.substring(0, Math.max(0, count - 1)) + "…";
        CardStyle.text(canvas, text, right, baseline, paint); }
    // Valid coordinates, accuracy within 150 m and no older than one minute.
    static boolean fresh(Location location) { return location != null &&
            Double.isFinite(location.getLatitude()) && Double.isFinite(location.getLongitude()) &&
            Math.abs(location.getLatitude()) <= 90 && Math.abs(location.getLongitude()) <= 180 &&
            location.hasAccuracy() && Float.isFinite(location.getAccuracy()) && location.getAccuracy() > 0 &&
            location.getAccuracy() <= 150 && location.getElapsedRealtimeNanos() > 0 &&
            SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() >= 0 &&
            SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() <= 60_000_000_000L; }

    /**
     * Wraps symbol() as a fixed-size Drawable for TextView compound drawables. Bounds are set here
     * because setCompoundDrawables uses a drawable's existing bounds; alpha and colour filters are
     * ignored.
     */
    private Drawable glyph(final int kind, final int size) {
        Drawable drawable = new Drawable() {
            @Override public void draw(Canvas canvas) { symbol(canvas, kind, getBounds().centerX(),
                    getBounds().centerY(), size, INK); }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter colorFilter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } };
        drawable.setBounds(0, 0, size, size); return drawable; }
    /**
     * Turns a place kind into a category name through its TAGS index. A kind not in TAGS (index
     * -1), or matching the first tag, gets the generic "Place" label.
     */
    private String label(String kind) { int index = Arrays.asList(PlaceSearchData.TAGS).indexOf(kind);
        return index > 0 ? tr(AR[index], EN[index]) : tr("مكان", "Place"); }
    /**
     * Dismissing first runs dispose, so location updates and searches stop before the map app
     * takes over. An empty name falls back to the category label.
     */
    private void navigate(Place row) { dialog.dismiss();
        MapAppSupport.navigate(activity, row.lat, row.lon, row.name.isEmpty() ? label(row.kind) : row.name); }
    /**
     * Removes the entry before disposing, so dispose's own map check finds nothing left to remove.
     */
    static void pause(Activity activity) { PlaceSearchDialog value = open.remove(activity); if (value != null) {
        value.dispose(); value.dialog.dismiss(); } }
    /**
     * age is in milliseconds. A refresh needs at least 30 s since the last request, plus either
     * 400 m of movement or 2 minutes. Example: 45 s and 500 m gives true, 45 s and 100 m gives
     * false, and 130 s gives true at any distance.
     */
    static boolean refreshDue(Location current, Location previous, long age) {
        return age >= 30_000 && (current.distanceTo(previous) >= 400 || age >= 120_000); }

    /**
     * forceCurrent (typing, tiles, retry) clears rows at once. Location-driven refreshes pass
     * false, so old results stay visible until new ones arrive. Any earlier request is cancelled
     * before anything else, including the early returns below.
     */
    private void search(boolean forceCurrent) {
        if (closed || !started) return; cancelRequest(); if (forceCurrent) { rows.clear(); surface.adapter.notifyDataSetChanged(); }
        // Without a fresh fix, requestedAt is cleared, so the next good fix in onLocationChanged
        // starts a search on its own.
        Location origin = fix; if (!fresh(origin)) { requestedAt = null; updateStatus(); return; }
        String query = surface.query.getText().toString().trim();
        // A one-character query only shows a hint; an empty query is still sent, so a category
        // alone can drive the search.
        if (query.length() == 1) { surface.message.setText(tr("اكتب حرفين أو أكثر", "Enter at least two characters")); return; }
        // requestId, the category and a copy of the origin are captured now, so the worker never
        // reads fields that the main thread keeps changing.
        final int requestId = generation, selected = category; final Location base = new Location(origin);
        requestedAt = base; lastRequest = SystemClock.elapsedRealtime();
        final PlaceSearchData client = new PlaceSearchData(); request = client;
        // The worker catches every exception and turns it into an empty list marked as failed,
        // which becomes the tap-to-retry message.
        surface.message.setText(tr("جارٍ البحث…", "Searching…")); pending = workers.submit(() -> {
            List<Place> value; boolean failed;
            try { value = client.search(query, selected, base); failed = false; }
            catch (Exception ignored) { value = Collections.emptyList(); failed = true; }
            final List<Place> resolved = value; final boolean unavailable = failed;
            // Results of a superseded request are dropped.
            handler.post(() -> { if (closed || requestId != generation) return; request = null; pending = null;
                // Results are filtered and sorted against the current fix, not the origin sent
                // with the request. A fix that went stale while the search ran empties the list
                // instead.
                if (!fresh(fix)) { rows.clear(); updateStatus(); return; } rows.clear();
                // Keeps only places within 15000 m of the current fix.
                for (Place place : resolved) if (place.distance(fix) <= 15000) rows.add(place);
                rows.sort((a, b) -> Float.compare(a.distance(fix), b.distance(fix)));
                surface.adapter.notifyDataSetChanged(); surface.requestLayout();
                surface.message.setText(unavailable ? tr("تعذّر البحث · اضغط للمحاولة مجددًا",
                        "Search unavailable · tap to retry") :
                        (rows.isEmpty() ? tr("لا توجد نتائج قريبة · جرّب اسمًا أو فئة أخرى",
                                "No nearby results · try another name or category") : "")); }); }); }

    /**
     * A second call while this activity's dialog is showing is ignored; otherwise a new dialog
     * replaces any old map entry in start().
     */
    static void show(Activity activity) { PlaceSearchDialog value = open.get(activity);
        if (value != null && value.dialog.isShowing()) return;
        new PlaceSearchDialog(activity).start(); }
    /**
     * The window must be shown before its flags and layout are set. It is sized to 94% of the
     * display in each direction with a dimmed backdrop, and the keyboard starts hidden.
     */
    private void start() { open.put(activity, this); dialog.show(); Window window = dialog.getWindow();
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.68f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int width = Math.round(metrics.widthPixels * 0.94f), height = Math.round(metrics.heightPixels * 0.94f);
            window.setLayout(width, height); }
        // started becomes true only after location start-up has had a chance to seed fix, because
        // search() returns early until then.
        surface.setFocusableInTouchMode(true); surface.requestFocus(); startLocation(); started = true;
        search(true); handler.postDelayed(pulse, 5000); }
    /**
     * Skips GPS when only coarse permission is granted, and skips disabled providers. Each
     * last-known location may seed fix. Updates are asked for every 2 s or 5 m and delivered on
     * the main looper, so onLocationChanged shares state with the UI without locking.
     */
    private void startLocation() { if (locations == null) return;
        boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        boolean coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) { updateStatus(); return; }
        try { for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            if (!fine && provider.equals(LocationManager.GPS_PROVIDER)) continue;
            if (!locations.isProviderEnabled(provider)) continue; Location last =
                    locations.getLastKnownLocation(provider);
            if (fresh(last) && better(last, fix)) fix = new Location(last);
            locations.requestLocationUpdates(provider, 2000, 5, this, Looper.getMainLooper()); }
        } catch (SecurityException | IllegalArgumentException error) {
            Log.w("MyCarPlaceSearch", "Location unavailable", error); }
        // Also tries a "lastGpsLocation" value read from the map bridge. Any failure there is
        // ignored, so the dialog still works with system providers alone.
        try { HereBridge map = HereBridge.getInstance(activity); Location live =
                map == null ? null : (Location) MapSupport.get(map, "lastGpsLocation");
            if (fresh(live) && better(live, fix)) fix = new Location(live); } catch (Exception ignored) { } }

    // Draws a 32x32 line icon centred on (x, y), scaled to size.
    private void symbol(Canvas canvas, int kind, float x, float y, float size, int color) {
        // Stroke width is at least 1.7 px. Kinds 0 to 4 match the category tiles, -1 is the close
        // cross, 5 the search lens, 6 the navigate arrow, and 7 a filled dot whose colour shows
        // whether the fix is fresh. Any other kind falls to the last branch, which is also what
        // kind 4 draws.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.7f, size * 0.055f)); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(color); canvas.save(); canvas.translate(x - size / 2, y - size / 2);
        // Coordinates after this line are in a 32 by 32 box; for example, size 64 gives scale 2.
        // The save/restore pair keeps the translate and scale from leaking into the caller's
        // drawing.
        float scale = size / 32; canvas.scale(scale, scale); if (kind == 1) { canvas.drawRoundRect(new RectF(5, 3, 20, 28), 2, 2, paint);
            canvas.drawRect(7, 6, 18, 13, paint); canvas.drawLine(3, 29, 22, 29, paint); Path hose = new Path();
            hose.moveTo(20, 10); hose.cubicTo(29, 10, 24, 26, 28, 25); hose.lineTo(29, 23); hose.lineTo(29, 9);
            hose.lineTo(25, 5); canvas.drawPath(hose, paint);
        } else if (kind == 2) { Path mosque = new Path(); mosque.moveTo(5, 17); mosque.cubicTo(5, 11, 13, 10, 16, 4);
            mosque.cubicTo(19, 10, 27, 11, 27, 17); mosque.close(); canvas.drawPath(mosque, paint);
            canvas.drawRect(5, 20, 27, 29, paint); canvas.drawArc(new RectF(12, 23, 20, 35), 180, 180, false, paint);
            canvas.drawLine(16, 1, 16, 4, paint);
        } else if (kind == 3) { canvas.drawRoundRect(new RectF(3, 3, 29, 29), 6, 6, paint);
            canvas.drawLine(16, 9, 16, 23, paint); canvas.drawLine(9, 16, 23, 16, paint);
        } else if (kind == -1) { canvas.drawLine(8, 8, 24, 24, paint); canvas.drawLine(8, 24, 24, 8, paint);
        } else if (kind == 5) { canvas.drawCircle(13, 13, 9, paint); canvas.drawLine(20, 20, 28, 28, paint);
        } else if (kind == 6) { Path arrow = new Path(); arrow.moveTo(3, 14); arrow.lineTo(29, 3);
            arrow.lineTo(18, 29); arrow.lineTo(14, 18); arrow.close(); canvas.drawPath(arrow, paint);
        } else if (kind == 7) { paint.setStyle(Paint.Style.FILL); paint.setColor(fresh(fix) ? 0xFF22E976 : SUB);
            canvas.drawCircle(16, 16, 12, paint); } else if (kind == 0) {
            // Draws a 2 by 2 grid of 10-unit squares at offsets 4 and 18.
            for (int i = 0; i < 4; i++) { float left = 4 + (i % 2) * 14, top = 4 + (i / 2) * 14;
                canvas.drawRoundRect(new RectF(left, top, left + 10, top + 10), 2, 2, paint); } } else {
            canvas.drawLine(8, 3, 8, 29, paint); canvas.drawLine(3, 3, 3, 11, paint);
            canvas.drawLine(13, 3, 13, 11, paint); canvas.drawArc(new RectF(3, 7, 13, 15), 0, 180, false, paint);
            Path waiter = new Path(); waiter.moveTo(27, 29); waiter.lineTo(27, 3);
            waiter.cubicTo(18, 4, 18, 20, 27, 20); canvas.drawPath(waiter, paint); }
        canvas.restore(); }
    /**
     * Semibold views get INK and the bold face; others get SUB and the regular face. All are
     * single-line, right-aligned and end-ellipsised.
     */
    private TextView text(String value, boolean semibold) { TextView view = new TextView(activity);
        view.setText(value); view.setTextColor(semibold ? INK : SUB); view.setTypeface(semibold ? bold : regular);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END); return view; }
    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }
    /**
     * The message is overwritten only when no search is in flight, so "Searching…" is not replaced
     * by the location hint. The adapter notify makes row distances redraw against the new state.
     */
    private void updateStatus() { boolean ready = fresh(fix); surface.location.setText(tr(ready ? "الموقع محدد" : "بانتظار الموقع",
            ready ? "Location ready" : "Waiting for location")); surface.location.setTextColor(ready ? 0xFF47E798 : SUB);
        if (!ready && request == null) surface.message.setText(tr("فعّل الموقع واسمح بالوصول إليه لعرض الأماكن القريبة",
                "Enable location access to find nearby places"));
        surface.adapter.notifyDataSetChanged(); }
    /**
     * Fixes that are stale, or not better than the current one, are ignored. When no search exists
     * yet or one is due, results are refreshed in place. Otherwise the existing rows are only
     * re-sorted by distance from the new fix.
     */
    @Override public void onLocationChanged(Location value) { if (closed || !fresh(value) || !better(value, fix)) return;
        fix = new Location(value); updateStatus(); if (requestedAt == null || refreshDue(fix, requestedAt,
                SystemClock.elapsedRealtime() - lastRequest)) search(false);
        else { rows.sort((a, b) -> Float.compare(a.distance(fix), b.distance(fix)));
            surface.adapter.notifyDataSetChanged(); } }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    /**
     * Providers turning on or off only refresh the status; new fixes still arrive through
     * onLocationChanged.
     */
    @Override public void onProviderEnabled(String provider) { updateStatus(); }
    @Override public void onProviderDisabled(String provider) { updateStatus(); }

    /**
     * Holds every child view. The layout is set by hand in onLayout and the text sizes in
     * onSizeChanged, both from the current window size.
     */
    final class Surface extends FrameLayout { final TextView title = text(tr("البحث عن مكان", "Find a place"), true);
        final TextView subtitle = text(tr("أماكن قريبة من موقعك", "Places near your location"), false);
        final EditText query = InputBehavior.editor(activity); final TextView location = text(tr("بانتظار الموقع",
                "Waiting for location"), false); final TextView nearest = text(tr("الأقرب إليك", "Nearest to you"), true);
        final TextView message = text("", false); final Icon close = new Icon(-1);
        final Tile[] categories = new Tile[5]; final ListView list = new ListView(activity);
        /**
         * scale is the size relative to a 1512 by 888 design. rowHeight is set in each layout pass
         * and read by the adapter.
         */
        final Results adapter = new Results(); float scale = 1f; int rowHeight;
        Surface() { super(activity); AppsUi.hideIndicator(list); setContentDescription("place_search_surface"); addView(title); addView(subtitle); addView(close);
            close.setContentDescription(tr("إغلاق البحث", "Close search"));
            ActionInk.bind(close); close.setOnClickListener(view -> dialog.dismiss());
            query.setSingleLine(true); query.setTypeface(regular); query.setTextColor(INK);
            query.setHintTextColor(SUB); query.setHint(tr("اكتب اسم المكان أو العنوان", "Enter a place or address"));
            query.setTextDirection(View.TEXT_DIRECTION_LOCALE); query.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            query.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            query.setInputType(InputType.TYPE_CLASS_TEXT); query.setContentDescription("place_search_query");
            query.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence v, int a, int b, int c) { }
                // Every edit cancels the current search, empties the list and restarts the 650 ms
                // debounce, so only a pause in typing sends a query.
                @Override public void onTextChanged(CharSequence v, int a, int b, int c) {
                    cancelRequest(); rows.clear(); adapter.notifyDataSetChanged(); handler.removeCallbacks(debounce);
                    handler.postDelayed(debounce, 650); }
                @Override public void afterTextChanged(Editable value) { } });
            // The keyboard's search action skips the debounce, searches at once and hides the
            // keyboard.
            query.setOnEditorActionListener((view, actionId, event) -> { handler.removeCallbacks(debounce);
                search(true); ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(query.getWindowToken(), 0); return true; }); addView(query);
            query.setCompoundDrawablePadding(16);
            // Tiles are created in category order; each click goes through choose(), which ignores
            // a repeat of the current category.
            for (int i = 0; i < categories.length; i++) { final int index = i; Tile tile = new Tile(i);
                categories[i] = tile; addView(tile); tile.setContentDescription(tr(AR[i], EN[i]));
                ActionInk.bind(tile); tile.setOnClickListener(view -> choose(index)); }
            location.setGravity(Gravity.CENTER); location.setContentDescription("place_search_location");
            // The status chip opens system location settings only while there is no fresh fix.
            ActionInk.bind(location); location.setOnClickListener(view -> { if (!fresh(fix))
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }); addView(location); addView(nearest);
            list.setAdapter(adapter); list.setDivider(null); list.setSelector(android.R.color.transparent);
            list.setVerticalScrollBarEnabled(false); list.setFadingEdgeLength(0);
            list.setContentDescription("place_search_results"); list.setClipToPadding(false);
            addView(list); message.setGravity(Gravity.CENTER); message.setSingleLine(false);
            // Tapping the message always re-runs a forced search, which is how the retry text
            // works.
            message.setContentDescription("place_search_status"); ActionInk.bind(message); message.setOnClickListener(view -> search(true)); addView(message); }
        /**
         * Measures exactly and then lays out one child in a float rectangle, at least 1 px in each
         * direction.
         */
        private void place(View view, float left, float top, float right, float bottom) {
            int width = Math.max(1, Math.round(right - left)), height = Math.max(1, Math.round(bottom - top));
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom)); }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float width = getWidth(), height = getHeight(), margin = width * 0.024f, gap = width * 0.012f;
            // Short windows get a compact layout without subtitle, categories and status chips.
            if (height < CarUi.dp(activity, 240)) {
                // In the compact layout, hidden views get an empty layout box rather than being
                // removed. Rows are fixed at 60 dp, and the message covers the list area only
                // while there are no rows.
                float button = CarUi.dp(activity, 44), padding = CarUi.dp(activity, 8);
                place(close, padding, padding, padding + button, padding + button);
                place(title, padding * 2 + button, padding, width - padding, padding + button);
                subtitle.layout(0, 0, 0, 0); for (Tile tile : categories) tile.layout(0, 0, 0, 0);
                place(query, padding, padding * 2 + button, width - padding, padding * 2 + button * 2);
                location.layout(0, 0, 0, 0); nearest.layout(0, 0, 0, 0);
                float top2 = padding * 2 + button * 2 + padding; rowHeight = CarUi.dp(activity, 60);
                place(list, padding, top2, width - padding, height - padding);
                place(message, padding, rows.isEmpty() ? top2 : height - padding, width - padding, height - padding); return; }
            // Every position below is a fraction of the window, and the close button is at least
            // 44 px square.
            float squareButton = Math.max(44, height * 0.073f);
            place(close, margin, height * 0.031f, margin + squareButton, height * 0.031f + squareButton);
            place(title, width * 0.29f, height * 0.019f, width - margin, height * 0.095f);
            place(subtitle, width * 0.29f, height * 0.090f, width - margin, height * 0.140f);
            place(query, margin, height * 0.157f, width - margin, height * 0.245f);
            // Five equal tiles with four gaps. Tile i is placed from the right edge, so "All" sits
            // rightmost. Example: width 1000 gives margin 24, gap 12 and tileWidth 180.8; tile 0
            // spans 795.2 to 976 and tile 1 starts at 602.4.
            float tileWidth = (width - margin * 2 - gap * 4) / 5;
            for (int i = 0; i < categories.length; i++) { float tileRight = width - margin - (i + 1) *
                    tileWidth - i * gap; place(categories[i], tileRight, height * 0.276f, tileRight + tileWidth,
                    height * 0.423f); }
            place(location, margin, height * 0.448f, margin + Math.max(width * 0.14f, 120), height * 0.500f);
            place(nearest, width * 0.50f, height * 0.442f, width - margin, height * 0.510f);
            // Rows are one third of the list height, so three results fill the visible list.
            float listTop = height * 0.519f, listBottom = height - margin; rowHeight = Math.round((listBottom - listTop) / 3f);
            place(list, margin, listTop, width - margin, listBottom);
            // With no rows the message fills the list area; otherwise it shrinks to a strip beside
            // the status chip.
            if (rows.isEmpty()) place(message, margin, listTop + 10, width - margin, listBottom);
            else place(message, width * 0.22f, height * 0.448f, width * 0.62f, height * 0.505f); }
        @Override protected void onSizeChanged(int width, int height, int old, int oldHeight) {
            // Example: a 756 by 444 window gives scale 0.5, and with fontScale 1 the title is
            // max(23, 26) = 26 px. The system font scale is clamped to between 0.72 and 1.10, and
            // every size has a pixel floor.
            scale = Math.min(width / 1512f, height / 888f); float fontScale =
                    Math.max(0.72f, Math.min(1.10f, activity.getResources().getConfiguration().fontScale));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(23, 52 * scale * fontScale));
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(13, 29 * scale * fontScale));
            query.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(16, 28 * scale * fontScale));
            nearest.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(15, 29 * scale));
            location.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(12, 24 * scale));
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(14, 25 * scale));
            // Backgrounds and compound drawables are rebuilt here because their radii, strokes and
            // icon sizes depend on scale.
            setBackground(background(0xFF0C2029, 0xFF08171E, 30 * scale, 0xFF35898D));
            query.setBackground(background(0xFF182E38, 0xFF122630, 19 * scale, EDGE));
            int query_padding = Math.round(22 * scale); query.setPadding(query_padding, 0, query_padding, 0);
            query.setCompoundDrawables(null, null, glyph(5, Math.round(Math.max(24, 34 * scale))), null);
            location.setBackground(background(0xFF18333D, 0xFF112630, 30 * scale, EDGE));
            location.setCompoundDrawables(glyph(7, Math.round(Math.max(10, 17 * scale))), null, null, null);
            location.setCompoundDrawablePadding(Math.round(7 * scale)); int action = Math.round(13 * scale);
            location.setPadding(action, 0, action, 0); adapter.notifyDataSetChanged(); } }

    private final class Tile extends View {
        /**
         * value is both the category index and the symbol kind this tile draws.
         */
        final int value; Tile(int value) { super(activity); this.value = value; setFocusable(true); }
        /**
         * The tile whose value equals category draws a darker fill and a 2-scale TEAL border; the
         * others draw a 1-scale EDGE border. The icon sits at a third of the height and the label
         * at 81%.
         */
        @Override protected void onDraw(Canvas canvas) { float s = surface.scale, w = getWidth(), h = getHeight();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setColor(value == category ? 0xFF074447 : 0xFF102630);
            p.setStyle(Paint.Style.FILL); RectF r = new RectF(1, 1, w - 1, h - 1);
            canvas.drawRoundRect(r, 23 * s, 23 * s, p); p.setStyle(Paint.Style.STROKE);
            p.setColor(value == category ? TEAL : EDGE); p.setStrokeWidth(Math.max(1, (value == category ? 2 : 1) * s));
            canvas.drawRoundRect(r, 23 * s, 23 * s, p); symbol(canvas, value, w / 2, h * 0.33f, h * 0.43f, INK);
            p.setStyle(Paint.Style.FILL); p.setColor(INK); p.setTypeface(bold); p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(Math.min(w * 0.18f, h * 0.27f)); CardStyle.text(canvas, tr(AR[value], EN[value]), w / 2, h * 0.81f, p); } }

    /**
     * Backed directly by rows, so any change to rows must be followed by notifyDataSetChanged on
     * the main thread.
     */
    final class Results extends BaseAdapter {
        @Override public int getCount() { return rows.size(); } @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Reuses a recycled Result when possible. The row height is the surface's rowHeight but
         * never below 52 dp.
         */
        @Override public View getView(int position, View old, ViewGroup parent) { Result result = old instanceof Result ?
                (Result) old : new Result(); result.row = rows.get(position);
            result.setLayoutParams(new AbsListView.LayoutParams(-1, Math.max(surface.rowHeight,
                    CarUi.dp(activity, 52)))); result.setContentDescription(result.row.name + " " + result.row.detail);
            result.invalidate(); return result; }
        /**
         * Also requests a surface layout, so the message moves between its empty-list and strip
         * positions whenever the row count changes.
         */
        @Override public void notifyDataSetChanged() { super.notifyDataSetChanged(); surface.requestLayout(); } }

    private final class Result extends FrameLayout {
        Place row; final TextView launch = text(tr("ابدأ الملاحة", "Navigate"), true); final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Both the whole card and its launch button navigate to the same row.
         */
        Result() { super(activity); setWillNotDraw(false); setFocusable(true); ActionInk.bind(this); setOnClickListener(view -> navigate(row));
            launch.setGravity(Gravity.CENTER); launch.setFocusable(true);
            ActionInk.bind(launch); launch.setOnClickListener(view -> navigate(row)); addView(launch); }
        /**
         * The card stops short of the bottom by a shadow inset of at least 4 px. The icon box is
         * 66% of the row height, near the right edge. An unknown kind has TAGS index -1, which is
         * clamped to the grid icon.
         */
        @Override protected void onDraw(Canvas canvas) { if (row == null) return; float w = getWidth(), h = getHeight(), s = surface.scale,
                r = h * 0.66f, shadow = Math.max(4, 9 * s); p.setStyle(Paint.Style.FILL); p.setColor(0xFF0D222C);
            RectF outer = new RectF(1, 1, w - 1, h - shadow); canvas.drawRoundRect(outer, 19 * s, 19 * s, p);
            p.setStyle(Paint.Style.STROKE); p.setColor(EDGE); p.setStrokeWidth(Math.max(1, s)); canvas.drawRoundRect(outer, 19 * s, 19 * s, p);
            RectF icon = new RectF(w - h * 0.90f, h * 0.12f, w - h * 0.90f + r, h * 0.12f + r);
            canvas.drawRoundRect(icon, 18 * s, 18 * s, p);
            int kind = Math.max(0, Arrays.asList(PlaceSearchData.TAGS).indexOf(row.kind));
            symbol(canvas, kind, icon.centerX(), icon.centerY(), r * 0.65f, INK);
            // Text runs from left of the icon to right of the launch button, so the button must
            // already be laid out for this width to be right.
            float right = icon.left - 18 * s, left = launch.getRight() + 16 * s;
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.RIGHT); p.setColor(INK); p.setTypeface(bold); p.setTextSize(Math.max(17, 32 * s));
            drawFit(canvas, row.name.isEmpty() ? label(row.kind) : row.name, right, h * 0.30f, right - left, p);
            p.setTypeface(regular); p.setColor(SUB); p.setTextSize(Math.max(13, 25 * s));
            drawFit(canvas, row.detail, right, h * 0.55f, right - left, p);
            // Shows kilometres to one decimal; for example 2345 m becomes 2.3. Without a fresh fix
            // a waiting note is shown instead.
            String distance = fresh(fix) ? String.format(new Locale(tr("ar", "en")), "%.1f %s",
                    row.distance(fix) / 1000f, tr("كم", "km")) : tr("بانتظار الموقع", "Waiting for location");
            drawFit(canvas, distance, right, h * 0.79f, right - left, p); }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int height = bottom - top, width = right - left;
            // The launch button is at least 106 by 44 px, otherwise 16% of the width and half the
            // height. It sits 2% from the left edge and is centred vertically.
            int button = Math.max(106, Math.round(width * 0.16f)), buttonHeight = Math.max(44, Math.round(height * 0.50f));
            launch.measure(MeasureSpec.makeMeasureSpec(button, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            int start = Math.round(width * 0.02f), topPosition = (height - buttonHeight) / 2;
            launch.layout(start, topPosition, start + button, topPosition + buttonHeight);
            // The button's style is reapplied on every layout, so it follows changes to the
            // surface scale.
            launch.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(13, 25 * surface.scale));
            launch.setBackground(background(0xFF0C252E, 0xFF0B2029, 11 * surface.scale, 0xFFA7D8DB));
            launch.setCompoundDrawables(null, null, glyph(6, Math.round(Math.max(18, 29 * surface.scale))), null);
            launch.setCompoundDrawablePadding(Math.round(7 * surface.scale));
            int inset = Math.round(12 * surface.scale); launch.setPadding(inset, 0, inset, 0); } }

    /**
     * A square icon button, used here as the close control with kind -1.
     */
    private final class Icon extends View { final int kind; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(int kind) { super(activity); this.kind = kind; setFocusable(true); }
        /**
         * Corner radius is 20% of the shorter side, and the symbol fills 56% of it, centred.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float s = Math.min(getWidth(), getHeight());
            p.setStyle(Paint.Style.FILL); p.setColor(0xFF0B2029); RectF r = new RectF(1, 1, getWidth() - 1, getHeight() - 1);
            canvas.drawRoundRect(r, s * 0.20f, s * 0.20f, p); p.setStyle(Paint.Style.STROKE); p.setColor(EDGE);
            p.setStrokeWidth(Math.max(1, surface.scale)); canvas.drawRoundRect(new RectF(1, 1, getWidth() - 1,
                    getHeight() - 1), s * 0.20f, s * 0.20f, p); symbol(canvas, kind, getWidth() / 2f, getHeight() / 2f, s * 0.56f, INK); } }
}
