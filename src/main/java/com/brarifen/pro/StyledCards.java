/*
 * Draws the launcher's clock card, either as an analog face or as digital time, with optional
 * Gregorian and Hijri date lines, and can draw the weather card in the clock's place. Entry points
 * read the view's canvas and its host object by reflection, then pass through drawClock, which
 * brackets the work with CardStyle.begin/end. The clock helper keeps a per-view ClockState whose
 * calendar is refreshed at most once per wall-clock second, and whose ClockDates are rebuilt only
 * when the date or language changes. All drawing shares one static Paint, so each helper sets
 * every paint attribute it relies on before drawing.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class StyledCards {
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Typeface WIDE = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private static final Typeface CLASSIC = Typeface.create("serif", Typeface.NORMAL);
    /**
     * Incremented by every swallowed reflection or drawing failure below; it is only ever counted
     * up, never reset here.
     */
    public static int errors = 0;
    /**
     * Reflected methods cached by class or owner name plus method name, so the lookup and
     * setAccessible run once per key.
     */
    private static final Map<String, Method> methods = new HashMap<>();
    /**
     * Weak keys let a discarded view's ClockState be collected without an explicit removal.
     */
    private static final Map<View, ClockState> clocks = new WeakHashMap<>();
    /**
     * Host whose nowCal call last succeeded; used as the fallback calendar source and by
     * refreshHost.
     */
    private static WeakReference<Object> lastHost = new WeakReference<>(null);
    /**
     * Unit-circle offsets for the 60 minute positions, filled by the static block below.
     */
    private static final float[] tickX = new float[60];
    private static final float[] tickY = new float[60];
    private static final int[] quarterHours = {12, 3, 6, 9};
    private static final String[] latinHours = {"12", "3", "6", "9"};
    private static final String[] arabicHours = {"١٢", "٣", "٦", "٩"};
    static final String CLOCK_BACKGROUND = "clock_card_background";

    /**
     * Per-view cache: second is the epoch second the calendar was taken in, where -1 forces the
     * first refresh.
     */
    static final class ClockState {
        long second = -1L;
        Calendar cal;
        ClockDates detailed;
    }

    static {
        for (int i = 0; i < 60; i++) {
            // Subtracting 90 degrees puts index 0 at 12 o'clock; with canvas y pointing down,
            // index 15 gives cos 1 and sin 0, which is 3 o'clock, so indices run clockwise.
            double a = Math.toRadians(i * 6 - 90);
            tickX[i] = (float) Math.cos(a);
            tickY[i] = (float) Math.sin(a);
        }
    }

    /**
     * Normalises Arabic-Indic and Extended Arabic-Indic digits to ASCII, then, when western is
     * true, turns every ASCII digit into Arabic-Indic; for example "12:05" with western true
     * becomes "١٢:٠٥", and other characters pass through unchanged.
     */
    public static String digits(String s, boolean western) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '٠' && c <= '٩') c = (char) ('0' + c - '٠');
            if (c >= '۰' && c <= '۹') c = (char) ('0' + c - '۰');
            if (western && c >= '0' && c <= '9') c = (char) ('٠' + c - '0');
            out.append(c);
        }
        return out.toString();
    }

    /**
     * The style key and its default depend on whether a ready theme is active: "digital" under a
     * ready theme, "native" otherwise.
     */
    static String style(Context context) {
        boolean ready = ReadyThemes.active(context);
        return UnifiedSettings.prefs(context).getString(
                ready ? "ready_clock_style" : "clock_style",
                ready ? "digital" : "native");
    }

    static String styleKey(Context context) {
        return ReadyThemes.active(context) ? "ready_clock_style" : "clock_style";
    }

    static int styleIndex(String s) {
        // Returns 1 for "native" or any "analog…" name, 2 for "wide" and 0 for everything else;
        // drawFace only treats 1 specially, so 0 and 2 both get the digital layout.
        return s.equals("native") || s.startsWith("analog") ? 1 : s.equals("wide") ? 2 : 0;
    }

    /**
     * Reads a declared field of the object's own runtime class.
     */
    private static Object get(Object o, String n) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object invoke(Object o, String n, Class<?>[] t, Object... v) throws Exception {
        String key = o.getClass().getName() + n;
        Method m = methods.get(key);
        if (m == null) {
            m = o.getClass().getDeclaredMethod(n, t);
            m.setAccessible(true);
            methods.put(key, m);
        }
        return m.invoke(o, v);
    }

    private static Object stat(String owner, String n, Class<?>[] t, Object... v) throws Exception {
        String key = owner + n;
        Method m = methods.get(key);
        if (m == null) {
            m = Class.forName("com.brarifen.pro." + owner).getDeclaredMethod(n, t);
            m.setAccessible(true);
            methods.put(key, m);
        }
        return m.invoke(null, v);
    }

    private static int color(String name, int fallback) { return CarUi.color(name, fallback); }

    /**
     * Recomputes the calendar only when the epoch second has changed, so repeated redraws within
     * one second reuse the same Calendar.
     */
    private static ClockState clock(View v, Object host) {
        ClockState state = clocks.get(v);
        if (state == null) { state = new ClockState(); clocks.put(v, state); }
        long second = System.currentTimeMillis() / 1000L;
        if (second != state.second) {
            try {
                state.cal = (Calendar) invoke(host, "nowCal", new Class[0]);
                // Only a successful nowCal call records the host, so the fallback below always
                // uses the last host that answered.
                lastHost = new WeakReference<>(host);
            }
            catch (Exception ignored) {
                Object previous = lastHost.get();
                // With no remembered host the system calendar is used.
                state.cal = previous == null ? Calendar.getInstance() : MapSupport.selectedCalendar(previous);
            }
            // Applied on every refresh, whichever source produced the calendar.
            state.cal = ClockOffsetUi.calendar(v.getContext(), state.cal);
            state.second = second;
        }
        return state;
    }

    /**
     * Asks the last host that supplied a calendar to reload its preferences; nothing happens if no
     * such host is still reachable.
     */
    static void refreshHost() {
        Object host = lastHost.get();
        if (host != null) AudioCenter.call(host, "loadPrefs");
    }

    /**
     * Dropping every ClockState forces a fresh calendar and a rebuild of the dates on each view's
     * next draw.
     */
    public static void invalidate() { clocks.clear(); }

    /**
     * Angle in degrees with 0 pointing up and increasing clockwise. Antialiasing comes from the
     * paint state the caller left.
     */
    private static void hand(Canvas c, float cx, float cy, float len, float deg, int color, float width) {
        double a = Math.toRadians(deg - 90);
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, width)); paint.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(cx, cy, cx + (float) Math.cos(a) * len, cy + (float) Math.sin(a) * len, paint);
    }

    /**
     * Shrinks the text proportionally when it is too wide: a 20-unit size measuring 200 against a
     * max of 100 is drawn at 10.
     */
    private static void text(Canvas c, String s, float cx, float y, float size, float max, int color, Typeface tf) {
        if (s == null) s = "";
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTypeface(tf);
        paint.setTextSize(DayReadability.size(Math.max(1f, size)));
        float w = paint.measureText(s);
        if (w > max) paint.setTextSize(paint.getTextSize() * max / w);
        paint.setColor(DayReadability.roadInkAt(color, cx, y));
        paint.setTextAlign(Paint.Align.CENTER);
        CardStyle.text(c, s, cx, y, paint);
    }

    private static void analog(Canvas c, Calendar cal, float cx, float cy, float r,
                               boolean western, boolean seconds,
                               int normalInk, int romanNumerals, int faceAccent) {
        int faceInk = DayReadability.roadInkAt(normalInk, cx, cy);
        int numeralInk = DayReadability.roadInkAt(romanNumerals, cx, cy);
        paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE);
        // Keeps the accent's RGB but forces alpha to 0x99, so the outer ring is translucent
        // whatever alpha the accent had.
        paint.setColor((faceAccent & 0x00FFFFFF) | 0x99000000);
        paint.setStrokeWidth(Math.max(1f, r * .024f)); c.drawCircle(cx, cy, r, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 60; i++) {
            boolean major = i % 5 == 0;
            // Faces with a radius under 26 draw only the twelve five-minute ticks.
            if (!major && r < 26) continue;
            float outer = major ? .82f : .9f;
            int tick = major ? faceInk : (numeralInk & 0x00FFFFFF) | 0x77000000;
            paint.setColor(tick);
            paint.setStrokeWidth(Math.max(1f, r * (major ? .033f : .014f)));
            c.drawLine(cx + tickX[i] * r * outer, cy + tickY[i] * r * outer,
                    cx + tickX[i] * r * .94f, cy + tickY[i] * r * .94f, paint);
        }
        for (int i = 0; i < quarterHours.length; i++) {
            // Maps 12, 3, 6 and 9 to tick slots 0, 15, 30 and 45.
            int slot = quarterHours[i] % 12 * 5;
            text(c, western ? arabicHours[i] : latinHours[i],
                    cx + tickX[slot] * r * .64f, cy + tickY[slot] * r * .64f + r * .067f,
                    r * .19f, r * .4f, numeralInk, Typeface.DEFAULT_BOLD);
        }
        // HOUR is 0–11, and each minute moves the hour hand half a degree; at 3:30 this gives 3*30
        // + 30*.5 = 105 degrees.
        float hourAngle = cal.get(Calendar.HOUR) * 30 + cal.get(Calendar.MINUTE) * .5f;
        hand(c, cx, cy, r * .43f, hourAngle, faceInk, r * .068f);
        hand(c, cx, cy, r * .73f, cal.get(Calendar.MINUTE) * 6, faceAccent, r * .039f);
        if (seconds) hand(c, cx, cy, r * .79f, cal.get(Calendar.SECOND) * 6, numeralInk, Math.max(1f, r * .016f));
        paint.setStyle(Paint.Style.FILL); paint.setColor(faceAccent);
        c.drawCircle(cx, cy, Math.max(1.6f, r * .05f), paint);
    }

    /**
     * Reads the view's "canvas" and "activity" fields; any failure is counted and reported as false.
     */
    public static boolean clockCard(View v, RectF r) {
        try { return clockSlot(v, (Canvas) get(v, "canvas"), get(v, "activity"), r); }
        catch (Exception ignored) { errors++; return false; }
    }

    public static boolean clockSlot(View v, Canvas c, Object host, RectF r) {
        // When the clock and weather are swapped, the weather is drawn here and true is returned
        // even if that drawing failed.
        if (ClockWeatherUi.swapped(v.getContext())) {
            try { CompactWeather.draw(v, c, host, r, false); }
            catch (Exception ignored) { errors++; }
            return true;
        }
        return drawClock(v, c, host, r, false, true);
    }

    static void clockSurface(View v, Canvas c, RectF r) {
        if (UnifiedSettings.prefs(v.getContext()).getBoolean(CLOCK_BACKGROUND, true))
            CardSurfaces.draw(v, c, r);
    }

    static boolean drawClock(View v, Canvas c, Object host, RectF r,
                             boolean compact, boolean chrome) {
        int token = CardStyle.begin(v, c, r, "clock");
        // The finally block ends the CardStyle token even when drawing throws.
        try { return drawClockOriginalStyle(v, c, host, r, compact, chrome); }
        finally { CardStyle.end(token); }
    }

    static boolean drawClockOriginalStyle(View v, Canvas c, Object host, RectF r,
                                          boolean compact, boolean chrome) {
        try {
            if (chrome) {
                clockSurface(v, c, r);
                // Called by reflection on the view with the card rect, 2 and 0f.
                invoke(v, "hit", new Class[]{RectF.class, int.class, float.class}, r, 2, 0f);
            }
            Context ctx = v.getContext(); ClockState state = clock(v, host);
            boolean en = "en".equals(UnifiedSettings.prefs(ctx).getString("lang", "ar"));
            // Compact faces never show dates, so they skip building ClockDates.
            if (!compact && (state.detailed == null || !state.detailed.matches(state.cal, en)))
                state.detailed = new ClockDates(state.cal, en);
            drawFace(ctx, c, r, style(ctx), state.cal, state.detailed, compact);
            return true;
        }
        catch (Exception e) { errors++; Log.e("MyCarCards", "clock", e); return false; }
    }

    static void drawFace(Context context, Canvas c, RectF r, String styleName,
                         Calendar cal, ClockDates dates, boolean compact) {
        // Bails out before drawing, since the clip below insets each side by 2.
        if (r.width() <= 6 || r.height() <= 6) return;
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        String digits = prefs.getString("clock_digits", "auto");
        // "arabic" forces Arabic-Indic digits; "auto" chooses them only for the "arabic" and
        // "analog_ar" styles.
        boolean western = digits.equals("arabic")
                || (digits.equals("auto") && (
                styleName.equals("arabic") || styleName.equals("analog_ar")));
        String dateMode = prefs.getString("clock_date_mode",
                styleName.equals("wide") ? "both" : "gregorian");
        boolean hasDate = !compact && dates != null && prefs.getBoolean("show_date", true)
                && !dateMode.equals("none");
        boolean both = hasDate && dateMode.equals("both");
        // The side-by-side wide layout also needs the card to be at least 1.22 times as wide as it
        // is tall; a 244 by 200 card qualifies.
        boolean wide = styleName.equals("wide") && hasDate
                && r.width() >= r.height() * 1.22f;
        boolean seconds = prefs.getBoolean("clock_seconds", false);
        String scaleName = prefs.getString("clock_scale", "normal");
        float scale = scaleName.equals("small") ? .85f
                : scaleName.equals("large") ? 1.1f : 1f;
        int defaultAccent = ClockWeatherUi.tint(context);
        int roman = VipInstruments.color(context, 3, defaultAccent);
        // A saved custom clock colour keeps the tint as the accent; otherwise the ready-theme
        // accent is used.
        int accent = VipInstruments.color(context, 3,
                prefs.contains("clock_custom_color") ? defaultAccent
                        : ReadyThemes.accent(context));
        int sub = ThemeProfiles.sub(context);
        float w = r.width(); float h = r.height();
        // Restoring to this count removes the clip on every exit, including the early return when
        // there is no date.
        int save = c.save();
        try {
            c.clipRect(r.left + 2, r.top + 2, r.right - 2, r.bottom - 2);
            if (styleIndex(styleName) == 1) {
                float cw = .38f;
                float ch = both ? .28f : hasDate ? .34f : .42f;
                // For a 300 by 200 card without a date at normal scale, min(300*.38, 200*.42) =
                // min(114, 84) gives a radius of 84.
                float radius = Math.min(w * cw, h * ch) * scale;
                float cy = r.top + h * (both ? .35f : hasDate ? .42f : .5f);
                analog(c, cal, r.centerX(), cy, radius, western, seconds, roman, sub, accent);
            } else {
                String time = ClockFormat.dashboardTime(
                        cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
                        prefs.getBoolean("h24", false));
                if (seconds) {
                    int s = cal.get(Calendar.SECOND);
                    // Zero-pads the seconds, so 5 seconds appends ":05".
                    time += (s < 10 ? ":0" : ":") + s;
                }
                time = digits(time, western);
                float f = (wide ? .49f : .9f) * w;
                float cw = wide ? .28f : .9f;
                float ch = (compact ? .61f : wide ? .39f : hasDate ? .42f : .53f) * h * scale;
                float top = r.top + h * (compact ? .71f : wide ? .62f : both ? .46f : hasDate ? .53f : .68f);
                Typeface clockFont = styleName.equals("wide") ? WIDE : styleName.equals("arabic")
                        ? CLASSIC : Typeface.DEFAULT_BOLD;
                // In wide mode the time sits at 28% of the width, leaving the right side for the
                // divider and the date.
                float timeX = wide ? r.left + w * cw : r.centerX();
                ClockFormat.drawTime(c, time, timeX, top,
                        ch, f, roman, sub, clockFont, prefs, cal);
            }
            if (!hasDate) return;
            boolean numeric = prefs.getString("clock_date_format", "written").equals("numeric");
            String main = dateMode.equals("hijri")
                    ? numeric ? dates.hijriNumeric : dates.hijri
                    : numeric ? dates.gregorianNumeric : dates.gregorian;
            // A second line is only set when both calendars are shown, and it is always the Hijri
            // date.
            String sup = both ? numeric ? dates.hijriNumeric : dates.hijri : null;
            if (wide) {
                // Splits at the first comma of the current language, English or Arabic, so in wide
                // mode with no second calendar "Monday, 3 March" becomes "Monday" above "3 March".
                int comma = main.indexOf(prefs.getString("lang", "ar").equals("en") ? ',' : '،');
                if (sup == null && comma >= 0) {
                    sup = main.substring(comma + 1).trim();
                    main = main.substring(0, comma);
                }
                paint.reset(); paint.setAntiAlias(true);
                paint.setColor((sub & 0x00ffffff) | 0x55000000);
                paint.setStrokeWidth(Math.max(1f, h * .011f));
                // Vertical divider at 55% of the width, between the time and the date column
                // centred at 77%.
                c.drawLine(r.left + w * .55f, r.top + h * .24f, r.left + w * .55f, r.bottom - h * .24f, paint);
                float x = r.left + w * .77f;
                text(c, digits(main, western), x, r.top + h * (sup == null ? .57f : .48f),
                        h * .132f * scale, w * .4f, roman, Typeface.DEFAULT);
                if (sup != null) text(c, digits(sup, western), x, r.top + h * .67f, h * .12f * scale,
                        w * .4f, sub, Typeface.DEFAULT);
            } else {
                // Size is capped by the height and by 8.5% of the width, so narrow cards do not
                // get oversized dates.
                float size = Math.min(h * (both ? .115f : .13f), w * .085f) * scale;
                text(c, digits(main, western), r.centerX(), r.bottom - h * (both ? .22f : .11f),
                        size, w * .9f, sub, Typeface.DEFAULT);
                if (sup != null) text(c, digits(sup, western), r.centerX(), r.bottom - h * .07f,
                        size, w * .9f, sub, Typeface.DEFAULT);
            }
        } finally { c.restoreToCount(save); }
    }

    /**
     * Always reports true; failures are only counted and logged.
     */
    public static boolean weatherCard(View v, RectF r) {
        try { CompactWeather.draw(v, (Canvas) get(v, "canvas"), get(v, "activity"), r, false); }
        catch (Exception e) { errors++; Log.e("MyCarCards", "weather", e); }
        return true;
    }
}
