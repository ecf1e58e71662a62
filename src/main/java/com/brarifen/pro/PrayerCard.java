/*
 * Draws a prayer-times card on a canvas and keeps a cache of monthly prayer calendars that feeds
 * it. Each draw builds a model through a memo per activity. Building the model starts background
 * fetches for the months ahead and reads whatever calendars are already cached. Fetches run one at
 * a time on a single worker thread: each one loads a validated saved copy or downloads and
 * validates a month, then posts the result back to the main thread. There the result is cached,
 * the revision counter is bumped so memos go stale, and the window is invalidated to trigger a
 * redraw. The static paints, the cache maps and the busy and attempt sets are shared state and are
 * used from the main thread only.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrayerCard {
    /**
     * Application context for the frame being drawn; band and text read it to pick the theme font,
     * so render and drawPair set it before drawing any text.
     */
    static Context rendering;

    /**
     * Draws one line of text in a horizontal strip of rect. relativeTop and relativeBottom are
     * fractions of rect's height. If the font's full height is taller than the strip, the size is
     * scaled down to fit: a 19px strip with 25px font metrics gives a factor of 0.76.
     */
    static void band(Canvas canvas, String text, RectF rect, float relativeTop,
            float relativeBottom, float centerX, float maxWidth, float textSize,
            int color, boolean bold) {
        float height = rect.height() * (relativeBottom - relativeTop);
        p.setTypeface(rendering != null && ReadyThemes.active(rendering)
                ? ReadyThemes.font(rendering, bold)
                : bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        p.setTextSize(textSize);
        Paint.FontMetrics metrics = p.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        if (textHeight > height) {
            textSize *= height / textHeight;
            p.setTextSize(textSize);
            metrics = p.getFontMetrics();
        }
        // Centers the text on the strip's midline by shifting the baseline by half of ascent plus
        // descent.
        float centerY = rect.top + rect.height() * (relativeTop + relativeBottom) * 0.5f;
        text(canvas, text, centerX, centerY - (metrics.ascent + metrics.descent) * 0.5f,
                textSize, maxWidth, color, bold);
    }

    static String cacheKey(Context context, double[] point, Calendar now) {
        return identity(point, now) + PrayerOptions.suffix(context);
    }

    /**
     * Picks the zone for the initial calendar: the stored custom zone when the city preference is
     * "custom", otherwise the zone field of the city record. Any failure falls back to the device
     * default zone.
     */
    static Calendar calendar(Object source) {
        try {
            if (source instanceof Context) {
                SharedPreferences prefs = ((Context) source).getSharedPreferences("mycar_pro", 0);
                if ("custom".equals(prefs.getString("city", "auto"))) {
                    return Calendar.getInstance(TimeZone.getTimeZone(prefs.getString(
                            "city_custom_tz", "UTC")));
                }
            }
            return Calendar.getInstance(TimeZone.getTimeZone((String) MapSupport.get(
                    MapSupport.city(source), "tz")));
        } catch (Exception e) {
            return Calendar.getInstance();
        }
    }

    /**
     * Assembles the model from cached calendars only. Missing months are requested asynchronously
     * by refreshWindow, so the first calls may return a model with no month, today or prayers.
     */
    static Model computeModel(Activity activity) throws Exception {
        Model m = new Model();
        m.point = PrayerOptions.point(activity);
        m.now = PrayerOptions.calendar(activity, m.point, calendar(activity));
        refreshWindow(activity, m.point, m.now, false);
        m.month = calendars.get(cacheKey(activity, m.point, m.now));
        String zone = m.now.getTimeZone().getID();
        if (m.month != null && m.month.length() > 0) {
            // The server's timezone for the month overrides the zone chosen locally, so "now" and
            // the date comparison below follow the calendar's own zone.
            zone = m.month.getJSONObject(0).getJSONObject("meta").getString("timezone");
        }
        m.now = Calendar.getInstance(TimeZone.getTimeZone(zone));
        Calendar previousMonth = (Calendar) m.now.clone();
        Calendar nextMonth = (Calendar) m.now.clone();
        previousMonth.add(Calendar.MONTH, -1);
        nextMonth.add(Calendar.MONTH, 1);
        // Neighbouring months let the schedule find the previous prayer across the start of a
        // month and the next one across its end; either may be null when not cached yet.
        JSONArray before = calendars.get(cacheKey(activity, m.point, previousMonth));
        JSONArray after = calendars.get(cacheKey(activity, m.point, nextMonth));
        // On the first day the previous prayer may still belong to last month.
        if (m.now.get(Calendar.DAY_OF_MONTH) <= 1) {
            refresh(activity, m.point, previousMonth);
        }
        // The dd-MM-yyyy format matches the gregorian date strings that validate enforces, so
        // today is found by exact string comparison.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        format.setTimeZone(m.now.getTimeZone());
        String todayDate = format.format(m.now.getTime());
        if (m.month != null) {
            for (int i = 0; i < m.month.length(); i++) {
                JSONObject day = m.month.getJSONObject(i);
                if (todayDate.equals(day.getJSONObject("date").getJSONObject("gregorian")
                        .getString("date"))) {
                    m.today = day;
                    break;
                }
            }
        }
        PrayerSchedule.Around around = PrayerSchedule.around(
                new JSONArray[]{before, m.month, after}, m.now.getTimeInMillis(), zone);
        m.next = around.next;
        m.previous = around.previous;
        m.place = CityOfflineSync.cityName(activity);
        return m;
    }

    /**
     * Public entry point: the "prayer_card_view" preference chooses the next-only layout when set
     * to "next", and the full layout otherwise.
     */
    public static void draw(View view, Canvas canvas, RectF rect) {
        draw(view, canvas, rect, "next".equals(UnifiedSettings.prefs(
                view.getContext()).getString("prayer_card_view", "full")));
    }

    static void draw(View view, Canvas canvas, RectF rect, boolean nextOnly) {
        // CardStyle.end runs in finally so the style state opened by begin is closed even if
        // drawing throws.
        int begin = CardStyle.begin(view, canvas, rect, nextOnly ? "next" : "full");
        try {
            drawOriginalStyle(view, canvas, rect, nextOnly);
        } finally {
            CardStyle.end(begin);
        }
    }

    /**
     * Draws a single centered countdown to target. If it is too wide, the size is scaled once by
     * maxWidth/width, then tick schedules the next redraw on the next second.
     */
    static void drawCountdown(View view, Canvas canvas, long target, float x, float y,
            float textSize, float maxWidth, int color) {
        countdownPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        countdownPaint.setTextAlign(Paint.Align.CENTER);
        countdownPaint.setColor(DayReadability.roadInkAt(color, x, y));
        textSize = DayReadability.size(textSize);
        countdownPaint.setTextSize(textSize);
        String text = countdown(target, System.currentTimeMillis());
        float width = countdownPaint.measureText(text);
        if (width > maxWidth) countdownPaint.setTextSize(textSize * maxWidth / width);
        Paint.FontMetrics metrics = countdownPaint.getFontMetrics();
        CardStyle.text(canvas, text, x, y - (metrics.ascent + metrics.descent) / 2f,
                countdownPaint);
        tick(view);
    }

    static void drawOriginalStyle(View view, Canvas canvas, RectF rect, boolean nextOnly) {
        render(view, canvas, rect, nextOnly, false);
    }

    /**
     * Draws the next and previous prayer side by side in the strip between top and bottom, given
     * as fractions of rect's height. Each side stacks a label, the name, the time and a running
     * counter in the 0–25%, 25–54%, 54–78% and 78–100% parts of the strip.
     */
    static void drawPair(View view, Canvas canvas, RectF rect, Model model, float top,
            float bottom, float textSize, int accent) {
        Context context = view.getContext();
        rendering = context.getApplicationContext();
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        boolean ar = !"en".equals(prefs.getString("lang", "ar"));
        int ink = ThemeProfiles.ink(context), sub = ThemeProfiles.sub(context);
        long now = System.currentTimeMillis();
        float bandHeight = bottom - top;
        float width = rect.width();
        for (int side = 0; side < 2; side++) {
            boolean previous = side == 1;
            PrayerSchedule.Next item = model == null ? null
                    : previous ? model.previous : model.next;
            // In Arabic the previous prayer sits on the left (26% of width) and the next on the
            // right (74%); in English the two swap, following reading direction.
            float centerX = rect.left + (previous == ar ? 0.26f : 0.74f) * width;
            band(canvas, prayerLabel(context, previous), rect, top, top + 0.25f * bandHeight,
                    centerX, 0.44f * width, textSize * 0.69f, sub, false);
            band(canvas, prayerName(context, item), rect, top + 0.25f * bandHeight,
                    top + 0.54f * bandHeight, centerX, 0.44f * width, textSize * 1.17f,
                    previous ? ink : accent, true);
            String time = item == null ? "—" : display(context, item.time);
            band(canvas, time, rect, top + 0.54f * bandHeight, top + 0.78f * bandHeight,
                    centerX, 0.44f * width, textSize * 0.87f, ink, true);
            if (item != null)
                band(canvas, previous ? elapsed(context, item.instant, now)
                        : countdown(item.instant, now), rect, top + 0.78f * bandHeight,
                        bottom, centerX, 0.44f * width, textSize * 0.65f, sub, false);
        }
        // The per-second redraw is only scheduled when there is a counter to update.
        if (model != null && (model.previous != null || model.next != null)) tick(view);
    }

    static void drawPreview(View view, Canvas canvas, RectF rect, boolean nextOnly) {
        render(view, canvas, rect, nextOnly, true);
    }

    /**
     * Formats the time since the prayer as hours, minutes and seconds, never negative: 3725
     * seconds gives 01:02:05.
     */
    static String elapsed(Context context, long prayer, long now) {
        long seconds = Math.max(0L, now - prayer) / 1000L;
        return String.format(Locale.US, CarUi.tr(context, "مضى %02d:%02d:%02d", "%02d:%02d:%02d ago"),
                seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L);
    }

    public static boolean enabled(Context context) {
        return "prayer".equals(context.getSharedPreferences("mycar_pro", 0)
                .getString("side_card", "driving"));
    }

    /**
     * Cache key base: coordinates rounded to hundredths (24.7136 becomes 2471), year, 1-based
     * month and zone ID. The "v2_" prefix is also what saveCalendar uses to recognise saved
     * months.
     */
    static String identity(double[] point, Calendar now) {
        return "v2_" + Math.round(point[0] * 100.0) + "_"
                + Math.round(point[1] * 100.0) + "_" + now.get(Calendar.YEAR) + "_"
                + (now.get(Calendar.MONTH) + 1) + "_" + now.getTimeZone().getID();
    }

    /**
     * Returns a saved month only if it parses and passes validate for the expected year and month.
     * Any failure returns null, so corrupt or mismatched data leads to a fresh download.
     */
    static JSONArray loadSaved(Context context, String key, int year, int month) {
        try {
            String text = context.getSharedPreferences("mycar_prayers", 0)
                    .getString(key, "");
            if (text.isEmpty()) return null;
            JSONArray result = new JSONArray(text);
            validate(result, year, month);
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads minutes since midnight from "HH:MM", optionally preceded by an ISO date; anything
     * after the minutes is ignored. For example, "05:12" with any suffix gives 312. Hours above 23
     * or minutes above 59 throw.
     */
    static int minutes(String text) throws Exception {
        Matcher matcher = Pattern
                .compile("^(?:\\d{4}-\\d{2}-\\d{2}T)?(\\d{2}):(\\d{2})")
                .matcher(text);
        if (!matcher.find()) throw new Exception("Invalid prayer time");
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        if (hour > 23 || minute > 59)
            throw new Exception("Invalid time");
        return hour * 60 + minute;
    }

    /**
     * Returns the memoized model while it is still valid: same wall-clock minute, same cache
     * revision, same key, and a next prayer that has not yet passed. Otherwise it rebuilds the
     * model and stores it for this activity.
     */
    static Model model(Activity activity) throws Exception {
        double[] point = PrayerOptions.point(activity);
        Calendar now = PrayerOptions.calendar(activity, point, calendar(activity));
        String modelKey = cacheKey(activity, point, now)
                + (PrayerOptions.usesSelectedCity(activity, point) ? "_selected" : "");
        long minute = System.currentTimeMillis() / 60000L;
        Memo cached = memo.get(activity);
        if (cached != null && cached.minute == minute && cached.revision == revision
                && modelKey.equals(cached.key)
                && (cached.model.next == null
                || cached.model.next.instant > System.currentTimeMillis()))
            return cached.model;
        Model model = computeModel(activity);
        Memo next = new Memo();
        next.minute = minute;
        next.revision = revision;
        next.key = modelKey;
        next.model = model;
        memo.put(activity, next);
        return model;
    }

    private static String prayerLabel(Context context, boolean previous) {
        return CarUi.tr(context, previous ? "الصلاة السابقة" : "الصلاة القادمة",
                previous ? "Previous prayer" : "Next prayer");
    }

    private static String prayerName(Context context, PrayerSchedule.Next item) {
        if (item == null) return "—";
        // item.index selects the same position in AR and KEYS, so both arrays must keep the same
        // prayer order.
        return CarUi.tr(context, AR[item.index], KEYS[item.index]);
    }

    static void refresh(Activity activity, double[] point, Calendar now) {
        refresh(activity, point, now, false);
    }

    /**
     * Starts a background load of one month unless it is already cached or in flight. Attempts are
     * throttled per key and mode: 30 seconds for forced reconnects, 10 minutes otherwise. Online
     * and offline attempts are tracked under separate keys, so a connection coming back is tried
     * without waiting for the offline throttle.
     */
    static void refresh(Activity activity, double[] point, Calendar now, boolean force) {
        String key = cacheKey(activity, point, now);
        boolean online = WeatherNetwork.online(activity);
        long realtime = SystemClock.elapsedRealtime();
        String retryKey = key + (force ? "_reconnect" : online ? "_online" : "_offline");
        if (calendars.containsKey(key) || busy.contains(key)) return;
        Long previous = attempted.get(retryKey);
        if (previous != null && realtime - previous < (force ? 30000 : 600000)) return;
        // Clearing the whole attempt map once it holds more than 128 entries bounds its size, at
        // the cost of resetting all throttles.
        if (attempted.size() > 128) attempted.clear();
        attempted.put(retryKey, realtime);
        // The key is marked busy before any async work, and every path removes it again: the catch
        // below, or the main-thread post.
        busy.add(key);
        final int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        final SharedPreferences prefs = activity.getSharedPreferences("mycar_pro", 0);
        final boolean savedEnabled = prefs.getBoolean("location_offline_cache", true);
        final Context app = activity.getApplicationContext();
        final String actualRequest;
        try {
            // The request is built on the calling thread from a clone, so the worker never touches
            // the caller's Calendar; if building fails the load is abandoned.
            actualRequest = PrayerOptions.request(app, point, (Calendar) now.clone());
        } catch (Exception ignored) {
            busy.remove(key);
            return;
        }
        io.execute(() -> {
            String storageKey = key;
            SharedPreferences store = app.getSharedPreferences("mycar_prayers", 0);
            JSONArray loaded = savedEnabled ? loadSaved(app, key, year, month) : null;
            long fetchedAt = System.currentTimeMillis();
            // Downloads only when online and nothing valid is saved; a month that fails validate
            // is dropped and loaded stays null.
            if (online && loaded == null) try {
                JSONObject payload = new JSONObject(MapSupport.json(actualRequest));
                JSONArray data = payload.getJSONArray("data");
                validate(data, year, month);
                loaded = data;
                try {
                    String timezone = data.getJSONObject(0).getJSONObject("meta")
                            .getString("timezone");
                    PrayerOptions.rememberZone(app, point, timezone);
                    Calendar base = (Calendar) now.clone();
                    base.setTimeZone(TimeZone.getTimeZone(timezone));
                    // Rebuilds the month's key in the server's timezone at noon on the 1st, so
                    // automatic-city calendars are saved under the zone the data actually uses.
                    base.set(year, month - 1, 1, 12, 0, 0);
                    if ("auto".equals(prefs.getString("city", "auto"))
                            && !PrayerOptions.usesSelectedCity(app, point)) {
                        storageKey = cacheKey(app, point, base);
                    }
                    if (savedEnabled) saveCalendar(store, storageKey, loaded, fetchedAt);
                } catch (Exception storageFailure) {
                    Log.w("MyCarPrayer", "Calendar unavailable");
                }
            } catch (Exception e) {
                Log.w("MyCarPrayer", "Calendar unavailable");
            }
            JSONArray result = loaded;
            String resolvedKey = storageKey;
            // Cache updates happen on the main thread, which is also where the maps are read
            // during drawing.
            main.post(() -> {
                busy.remove(key);
                if (result != null) {
                    // The month is cached under both the requested key and the key it was saved
                    // under, so lookups in either zone hit it.
                    calendars.put(key, result);
                    calendars.put(resolvedKey, result);
                    // The calendar map keeps access order, so this evicts least-recently-used
                    // months until at most 12 remain.
                    while (calendars.size() > 12)
                        calendars.remove(calendars.keySet().iterator().next());
                    // Bumping the revision makes every memoized model stale, so the next draw
                    // rebuilds it with the new data.
                    revision++;
                }
                if (!activity.isDestroyed()) activity.getWindow().getDecorView().invalidate();
            });
        });
    }

    /**
     * Requests every month from the first of now's month through the month containing now plus 30
     * days. From Jan 15 the end is Feb 14, so January and February load; from Jan 31 (non-leap
     * year) the end is Mar 2, so March loads too.
     */
    static void refreshWindow(Activity activity, double[] point, Calendar now, boolean force) {
        Calendar end = (Calendar) now.clone();
        end.add(Calendar.DAY_OF_MONTH, 30);
        Calendar month = (Calendar) now.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        do {
            refresh(activity, point, (Calendar) month.clone(), force);
            month.add(Calendar.MONTH, 1);
        } while (!month.after(end));
    }

    /**
     * Formats a non-negative minute count as minutes alone under an hour, otherwise as hours and
     * minutes: 125 gives 2 h 5 min.
     */
    static String remaining(Context context, int minutes) {
        minutes = Math.max(0, minutes);
        if (minutes < 60) {
            return String.format(Locale.US, CarUi.tr(context, "متبقي %d د", "In %d min"), minutes);
        }
        return String.format(Locale.US, CarUi.tr(context, "متبقي %d س و %d د", "In %d h %d min"),
                minutes / 60, minutes % 60);
    }

    /**
     * Shared body of the live card and the preview. capture marks a preview: it skips registering
     * the quick-switch hit area, always uses the full layout and sets the view's accessibility
     * description. Drawing only happens for an Activity context and a non-empty rect.
     */
    private static void render(View view, Canvas canvas, RectF rect, boolean nextOnly,
            boolean capture) {
        if (!(view.getContext() instanceof Activity) || rect.isEmpty()) return;
        Activity activity = (Activity) view.getContext();
        if (!capture) CardQuickSwitch.hit(view, rect);
        // The canvas state is saved before clipping and restored in finally, so a failure mid-draw
        // cannot leak the clip.
        int save = canvas.save();
        try {
            canvas.clipRect(rect);
            CardSurfaces.draw(view, canvas, rect);
            rendering = activity.getApplicationContext();
            int ink = ThemeProfiles.ink(activity), sub = ThemeProfiles.sub(activity);
            int accent = ReadyThemes.active(activity)
                    ? ReadyThemes.accent(activity)
                    : CarUi.color("BLUE", 0xFF12BC9C);
            float width = rect.width(), height = rect.height();
            float zoom = CardQuickSwitch.scale(activity);
            // The headline size is the smaller of 8.3% of width and 14% of height, times the user
            // zoom. A 600×400 card gives min(49.8, 56) = 49.8.
            float headlineText = Math.min(0.083f * width, 0.140f * height) * zoom;
            float listText = headlineText * 0.76f;
            // The full layout adds the day's list below the next/previous pair.
            boolean full = !nextOnly && (capture || !compact(activity, rect));
            boolean ar = !"en".equals(UnifiedSettings.prefs(activity)
                    .getString("lang", "ar"));
            // Title and list labels sit toward the reading-start side and place names and times
            // toward the other side, mirrored for Arabic.
            float arLeft = rect.left + (ar ? 0.73f : 0.27f) * width;
            float arRight = rect.left + (ar ? 0.25f : 0.75f) * width;
            Model model = null;
            try {
                model = model(activity);
            } catch (Exception ignored) {
                // The card still renders a waiting state.
            }
            String title = CarUi.tr(activity, "أوقات الصلاة", "Prayer times");
            band(canvas, title, rect, 0.025f, full ? 0.12f : 0.20f, arLeft,
                    0.49f * width, headlineText, ink, true);
            if (model != null && !model.place.isEmpty())
                band(canvas, model.place, rect, 0.025f, full ? 0.12f : 0.20f, arRight,
                        0.42f * width, headlineText * 0.67f, sub, false);
            // Shows a waiting message when there is no model, or when the model has no day and no
            // prayers, which happens while calendars are still loading.
            if (model == null || (model.today == null && model.previous == null
                    && model.next == null)) {
                String waiting = CarUi.tr(activity, "بانتظار تحميل المواقيت",
                        "Waiting for prayer calendar");
                if (capture) describePreview(view, waiting);
                band(canvas, waiting, rect, 0.38f, 0.72f, rect.centerX(), 0.90f * width,
                        headlineText * 0.80f, sub, false);
                return;
            }
            // The full layout keeps the pair in the top third, leaving 0.48–0.975 of the height
            // for the five daily rows; the compact layout lets the pair fill the card.
            float pairTop = full ? 0.13f : 0.22f, pairBottom = full ? 0.46f : 0.97f;
            drawPair(view, canvas, rect, model, pairTop, pairBottom, headlineText, accent);
            if (capture) {
                describePreview(view, prayerLabel(activity, false) + ": "
                        + prayerName(activity, model.next) + ", "
                        + prayerLabel(activity, true) + ": "
                        + prayerName(activity, model.previous));
            }
            if (!full || model.today == null) return;
            JSONObject today = model.today.getJSONObject("timings");
            String date = model.today.getJSONObject("date").getJSONObject("gregorian")
                    .getString("date");
            for (int i = 0; i < KEYS.length; i++) {
                // Each of the five rows takes 9.5% of the height on a 10% step, so the last row
                // (Isha) spans 0.88 to 0.975.
                float top = 0.48f + i * 0.10f, bottom = top + 0.095f;
                // Highlights a row only when the next prayer is that row and falls on today's
                // date; after Isha, tomorrow's Fajr is not highlighted in today's list.
                boolean active = model.next != null && i == model.next.index
                        && date.equals(model.next.date);
                if (active) {
                    // Keeps the accent's RGB and replaces its alpha with 0x30 for a faint
                    // highlight.
                    p.setColor((accent & 0x00FFFFFF) | 0x30000000);
                    canvas.drawRoundRect(rect.left + 0.04f * width, rect.top + height * top,
                            rect.right - 0.04f * width, rect.top + height * bottom,
                            8, 8, p);
                }
                band(canvas, CarUi.tr(activity, AR[i], KEYS[i]), rect, top, bottom,
                        arLeft, 0.45f * width, listText, ink, active);
                band(canvas, display(activity, today.getString(KEYS[i])), rect, top, bottom,
                        arRight, 0.37f * width, listText, ink, false);
            }
        } catch (Exception e) {
            Log.e("MyCarPrayer", "draw", e);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Saves a month and bounds the saved set to MAX_SAVED_MONTHS. When at least 24 other "v2_"
     * string entries exist, the oldest by their "_at" timestamp are removed, along with their
     * timestamps, so that 23 remain. With 24 others, one is removed, leaving 24 after the new
     * save.
     */
    static void saveCalendar(SharedPreferences prefs, String key, JSONArray data, long fetchedAt) {
        SharedPreferences.Editor editor = prefs.edit();
        List<String> obsolete = new ArrayList<>();
        // The "_at" timestamps are stored as longs, so the String check keeps them out of the
        // candidate list; entries without a timestamp sort as 0 and are removed first.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
            if (entry.getKey().startsWith("v2_") && !entry.getKey().equals(key)
                    && entry.getValue() instanceof String) obsolete.add(entry.getKey());
        if (obsolete.size() >= MAX_SAVED_MONTHS) {
            Collections.sort(obsolete, Comparator.comparingLong(
                    item -> prefs.getLong(item + "_at", 0L)));
            for (int i = 0; i <= obsolete.size() - MAX_SAVED_MONTHS; i++)
                editor.remove(obsolete.get(i)).remove(obsolete.get(i) + "_at");
        }
        editor.putString(key, data.toString()).putLong(key + "_at", fetchedAt).apply();
    }

    /**
     * Draws centered text, first adjusting color and size for day readability. It then shrinks the
     * size in 1px steps until the text fits maxWidth, but never below 8px, so very long text may
     * still overflow.
     */
    static void text(Canvas canvas, String value, float x, float y, float size,
            float maxWidth, int color, boolean bold) {
        p.setStyle(Paint.Style.FILL);
        color = DayReadability.roadInkAt(color, x, y);
        p.setColor(color);
        p.setTypeface(rendering != null && ReadyThemes.active(rendering)
                ? ReadyThemes.font(rendering, bold)
                : bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        p.setTextSize(DayReadability.size(size));
        p.setTextAlign(Paint.Align.CENTER);
        while (p.measureText(value) > maxWidth && p.getTextSize() > 8f)
            p.setTextSize(p.getTextSize() - 1f);
        CardStyle.text(canvas, value, x, y, p);
    }

    /**
     * Schedules at most one redraw per view per uptime second, timed for the next second boundary.
     * At uptime 12345 ms the delay is 655 ms. The weak map lets detached views be collected.
     */
    static void tick(View view) {
        long uptime = SystemClock.uptimeMillis();
        long second = uptime / 1000L;
        Long last = countdownTicks.get(view);
        if (last == null || last != second) {
            countdownTicks.put(view, second);
            view.postInvalidateDelayed(1000L - (uptime % 1000L));
        }
    }

    /**
     * Accepts a month only if it has exactly one entry per day of that month (29 for February
     * 2024), in day order with matching date fields. Every prayer time must parse with minutes,
     * and all days must share one timezone from PrayerOptions.ZONES; any mismatch throws.
     */
    static void validate(JSONArray data, int year, int month) throws Exception {
        int days = new GregorianCalendar(year, month - 1, 1)
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        if (data.length() != days) throw new Exception("Incomplete prayer calendar");
        String sharedZone = null;
        for (int day = 0; day < days; day++) {
            JSONObject entry = data.getJSONObject(day);
            JSONObject gregorian = entry.getJSONObject("date").getJSONObject("gregorian");
            String expected = String.format(Locale.US, "%02d-%02d-%04d", day + 1,
                    month, year);
            if (gregorian.getInt("year") != year
                    || gregorian.getJSONObject("month").getInt("number") != month
                    || !expected.equals(gregorian.getString("date")))
                throw new Exception("Mismatched prayer date");
            JSONObject timings = entry.getJSONObject("timings");
            for (String key : KEYS) minutes(timings.getString(key));
            String zone = entry.getJSONObject("meta").getString("timezone");
            if (!PrayerOptions.ZONES.contains(zone)
                    || (sharedZone != null && !sharedZone.equals(zone)))
                throw new Exception("Invalid prayer timezone");
            sharedZone = zone;
        }
    }

    static final String[] KEYS = { "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha" };
    static final String[] AR = {
            "الفجر", "الظهر", "العصر", "المغرب", "العشاء"
    };
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final int MAX_SAVED_MONTHS = 24;
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Access-ordered map, so reads refresh recency and eviction in refresh drops the least
     * recently used month.
     */
    static final Map<String, JSONArray> calendars = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys with a load in flight; attempted holds the elapsed-realtime of the last try per retry
     * key.
     */
    static final Set<String> busy = new HashSet<>();
    static final Map<String, Long> attempted = new HashMap<>();
    /**
     * Shared paint for band, text and highlights; it is reconfigured on every call and assumes
     * main-thread drawing.
     */
    static final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final WeakHashMap<View, Long> countdownTicks = new WeakHashMap<>();
    private static final Paint countdownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final WeakHashMap<Activity, Memo> memo = new WeakHashMap<>();
    /**
     * Incremented each time a calendar is cached; memos store it to detect stale models.
     */
    static long revision;

    /**
     * A card counts as compact when its height is under the larger of 168dp and 54% of its width.
     * A 600px-wide card needs at least 324px of height for the full layout.
     */
    static boolean compact(Context context, RectF rect) {
        return rect.height() < Math.max(CarUi.dp(context, 168), rect.width() * 0.54f);
    }

    static String countdown(long prayer, long now) {
        long milliseconds = Math.max(0L, prayer - now);
        // Rounds partial seconds up (1500 ms shows 00:00:02), so the countdown reads 00:00:00 only
        // once the prayer time is reached.
        long seconds = milliseconds / 1000L + (milliseconds % 1000L == 0L ? 0L : 1L);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600L,
                (seconds / 60L) % 60L, seconds % 60L);
    }

    private static void describePreview(View view, String description) {
        // The description is only set when it changes, which avoids redundant accessibility
        // updates on every preview frame.
        if (!TextUtils.equals(view.getContentDescription(), description))
            view.setContentDescription(description);
    }

    /**
     * Formats a prayer time string with the user's 12- or 24-hour preference; unparsable values
     * show a dash.
     */
    static String display(Context context, String value) {
        try {
            return ClockFormat.time(minutes(value),
                    context.getSharedPreferences("mycar_pro", 0)
                            .getBoolean("h24", false));
        } catch (Exception ignored) {
            return "—";
        }
    }

    /**
     * Cache entry for one activity's model, valid only for the stored minute, revision and key.
     */
    static final class Memo {
        long minute, revision;
        String key;
        Model model;
    }

    /**
     * Everything one frame needs: today's entry, the cached month, the prayers before and after
     * now, and the place name, which defaults to empty so render can check isEmpty without a null
     * test.
     */
    static final class Model {
        JSONObject today;
        JSONArray month;
        PrayerSchedule.Next previous, next;
        Calendar now;
        double[] point;
        String place = "";
    }
}
