/*
 * Renders the car dashboard body for one frame inside the area between the header and the player
 * rect. It draws the backdrop, then places the clock, weather, prayer, driving and side cards, the
 * central gauge or map, and finally the audio strip. draw chooses one of four paths: ready themes,
 * a pilot card layout, fixed width fractions for standard landscape screens, or drawAdapted for
 * portrait and panoramic shapes. Rectangles come from rect as fractions of the view width and
 * mostly pass through ScreenBalance.element before use. Several drawings are private view methods
 * reached by reflection through invoke, and the shared paint and method cache are unsynchronized
 * static state.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class DashboardLayout {
    /**
     * Counts frames whose drawing threw; draw increments it and logs the error instead of
     * rethrowing.
     */
    public static int errors;
    /**
     * Reflective lookups are cached by method name alone, so the declaring class and parameter
     * types of the first lookup are reused for every later call with that name.
     */
    static final Map<String, Method> methods = new HashMap<>();
        /**
         * Only speed uses this Paint, and it overwrites align, typeface, color and size on every
         * call, so no values carry over from earlier calls.
         */
        static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    static void card(View view, String name, RectF rect) throws Exception {
        invoke(view, name, new Class[] { RectF.class }, rect);
    }

    /**
     * True when either side is under its dp limit; at density 2, a view 1100 px wide is compact
     * because 1100 < 1200.
     */
    static boolean compact(View view) { float dp=view.getResources().getDisplayMetrics().density;
 return view.getWidth()<600*dp || view.getHeight()<480*dp; }

    public static void draw(View view, Canvas canvas, long now, String mode) {
        // begin is paired with TpmsDashboard.end in the finally block, which runs on the early
        // returns and on any exception.
        TpmsDashboard.begin(view, canvas);
        try {
            if (ReadyThemes.active(view.getContext())) {
                ReadyLayout.draw(view, canvas, now);
                return;
            }
            // The standard backdrop is drawn only when the sport wallpaper reports that it drew
            // nothing.
            if (!DashboardChoices.sportWallpaper(view, canvas)) DashboardBackdrop.draw(view, canvas);
            DaylightBackdrop.drawAdjusted(view.getContext(), canvas);
            Object data = MapSupport.get(view, "activity");
            float width = view.getWidth(), height = view.getHeight();
            // The body ends slightly above the player rect; at a height of 720 the gap is 12.96
            // px.
            float top = HeaderControls.bodyTop(view, false), audioTop = player(view).top, scale = height * 0.018f;
            float bottom = audioTop - scale;
            // The Boolean casts unbox, so a missing flag throws and the frame ends in the catch
            // block. The pilot layout comes from TpmsDashboard.layout, then passes through
            // ModeContent and CardBackground.
            boolean weather = (Boolean) MapSupport.get(data, "showWeather"), prayerOn = PrayerCard.enabled(view.getContext()), driving = (Boolean) MapSupport.get(data, "showDriving"); var pilotLayout = CardBackground.layout(view, ModeContent.layout(view, TpmsDashboard.layout(view)));
            // A non-null pilot layout overrides every mode-specific position: its gauge area gets
            // the map, the sport gauge or plain speed digits, and the cards fill the rest.
            if(pilotLayout!=null){ var gaugeArea=CardPlacement.gaugeArea(view,pilotLayout,top,bottom); if(CenterDisplay.map(view.getContext())) CardPlacement.drawMap(view,gaugeArea,now); else if("sport".equals(mode)) SportGauge.dashboard(view,canvas,data,now,ScreenBalance.element(view,0,gaugeArea)); else speed(view,canvas,data,ScreenBalance.element(view,0,gaugeArea)); CardPlacement.drawCards(view,canvas,data,pilotLayout,top,bottom); AudioArt.draw(view,canvas,player(view),true); return; }
            // Standard landscape screens use the fixed fractions below; portrait and panoramic
            // shapes go to drawAdapted.
            if (!vertical(view) && !panoramic(view)) {
            if (mode.equals("sport")) {
                boolean sportDriving = DashboardChoices.sportDriving(view.getContext(), driving);
                boolean leftOn = DashboardChoices.sportLeft(view, weather);
                // With the left card on, the clock takes the top 49% of the column and the left
                // card starts at 51%, leaving a 2% gap between them.
                RectF clockRect = ScreenBalance.element(view, 1, rect(width, top, leftOn ? top + (bottom - top) * 0.49f : bottom, 0.020f, 0.245f));
                if (compact(view)) DashboardChoices.compactClock(view, clockRect);
                card(view, "timeCard", clockRect);
                if (leftOn) DashboardChoices.left(view, canvas, ScreenBalance.element(view, 1, rect(width, top + (bottom - top) * 0.51f, bottom, 0.020f, 0.245f)));
                RectF cardRect = ScreenBalance.element(view, 1, rect(width, top, bottom, 0.760f, 0.980f));
                boolean rightOn = DashboardChoices.sportRight(view, prayerOn, sportDriving);
                // drawRight gets the first claim on the right column; prayer, then driving, are
                // drawn only when it returns false.
                if (rightOn && !DashboardChoices.drawRight(view, canvas, cardRect)) {
                    if (prayerOn) PrayerCard.draw(view, canvas, cardRect);
                    else if (sportDriving) DrivingCard.dashboard(view, canvas, cardRect);
                }
                // The gauge stays centered and widens as side columns drop out: 0.5±0.245 spans
                // 0.255 to 0.745 with a right card, and 0.5±0.32 spans 0.18 to 0.82 with neither
                // card.
                float half = rightOn ? 0.245f : (leftOn ? 0.280f : 0.320f);
                // The map rect goes straight to the view without ScreenBalance.element and
                // stretches to 0.98 when no right card is shown.
                if (CenterDisplay.map(view.getContext())) invoke(view, "drawMap", new Class[] { RectF.class, long.class }, rect(width, top, bottom, 0.255f, rightOn ? 0.745f : 0.980f), now);
                else SportGauge.dashboard(view, canvas, data, now, ScreenBalance.element(view, 0, rect(width, top, bottom, 0.5f - half, 0.5f + half)));
            } else if (mode.equals("classic")) {
                // Without cards, the clock fills the upper 38% of a narrow left column, and the
                // map or a centered gauge fills the rest of the width.
                if (!DashboardChoices.cardsEnabled(view.getContext())) {
                    card(view, "timeCard", ScreenBalance.element(view, 1, rect(width, top, top + (bottom - top) * 0.38f, 0.020f, 0.220f)));
                    if (CenterDisplay.map(view.getContext())) invoke(view, "drawMap", new Class[] { RectF.class, long.class }, rect(width, top, bottom, 0.230f, 0.980f), now);
                    else drawGauge(view, canvas, now, top, bottom, width, 0.500f, 0.320f);
                } else {
                    // With cards, the map or the gauge (centered at 0.36, spanning 0.04 to 0.68)
                    // shifts left to free a column from 0.72 to 0.98.
                    if (CenterDisplay.map(view.getContext())) invoke(view, "drawMap", new Class[] { RectF.class, long.class }, rect(width, top, bottom, 0.020f, 0.700f), now);
                    else drawGauge(view, canvas, now, top, bottom, width, 0.360f, 0.320f);
                    // The side column splits at 46% of the body height: speed digits above and the
                    // clock below, with weather taking the lower half of the clock's part when
                    // enabled.
                    float splitY = top + (bottom - top) * 0.46f;
                    RectF sideRect = ScreenBalance.element(view, 1, rect(width, top, bottom, 0.720f, 0.980f));
                    if (!DashboardChoices.drawRight(view, canvas, sideRect)) {
                        if (prayerOn) PrayerCard.draw(view, canvas, sideRect);
                        else {
                            speed(view, canvas, data, ScreenBalance.element(view, 0, rect(width, top, splitY, 0.720f, 0.980f)));
                            card(view, "timeCard", ScreenBalance.element(view, 1, rect(width, splitY, weather ? splitY + (bottom - splitY) * 0.5f : bottom, 0.720f, 0.980f)));
                            if (weather) card(view, "weatherCard", ScreenBalance.element(view, 1, rect(width, splitY + (bottom - splitY) * 0.5f, bottom, 0.720f, 0.980f)));
                        }
                    }
                }
            } else {
                // The remaining modes use three columns: clock over weather on the left, speed
                // digits in the middle, and prayer or the map on the right.
                card(view, "timeCard", ScreenBalance.element(view, 1, rect(width, top, weather ? top + (bottom - top) * 0.5f : bottom, 0.020f, 0.240f)));
                if (weather) card(view, "weatherCard", ScreenBalance.element(view, 1, rect(width, top + (bottom - top) * 0.5f, bottom, 0.020f, 0.240f)));
                speed(view, canvas, data, ScreenBalance.element(view, 0, rect(width, top, bottom, 0.260f, 0.620f)));
                if (prayerOn) PrayerCard.draw(view, canvas, ScreenBalance.element(view, 1, rect(width, top, bottom, 0.640f, 0.980f)));
                else invoke(view, "drawMap", new Class[] { RectF.class, long.class }, rect(width, top, bottom, 0.640f, 0.980f), now);
            }
            AudioArt.draw(view, canvas, player(view), true);
            return;
        }
        // drawAdapted receives the driving flag as its evStatus argument.
        drawAdapted(view, canvas, now, mode, data, width, top, bottom, weather, prayerOn, driving);
        AudioArt.draw(view, canvas, player(view), true);
        } catch (Exception e) {
            // Errors are logged and swallowed, so later frames still draw.
            errors++;
            Log.e("MyCarLayout", "draw", e);
        } finally {
            TpmsDashboard.end();
        }
    }

    /**
     * Lays out portrait and panoramic screens. Portrait stacks the gauge over a card row that
     * starts at portraitSplit. Panoramic uses a left column (0.02 to 0.235), a centered gauge
     * (0.26 to 0.74) and a right column (0.765 to 0.98). Ready mode takes its own left and right
     * choices; other modes use the sport ones.
     */
    static void drawAdapted(View view, Canvas canvas, long now, String mode, Object data, float width,
            float top, float bottom, boolean weather, boolean prayerOn, boolean evStatus) throws Exception {
        // The gap is capped at 3% of the body height, so padding never takes much space on short
        // bodies.
        float gap = Math.min(CarUi.dp(view.getContext(), 8f), (bottom - top) * 0.03f);
        float height = bottom - top;
        // Nothing is drawn when the player rect reaches up to or above the header.
        if (height <= 0) return;
        float pad = gap;
        boolean portrait = vertical(view), ready = "ready".equals(mode), sport = "sport".equals(mode);
        boolean map = CenterDisplay.map(view.getContext());
        boolean rightOn = ready ? DashboardChoices.readyRight(view) : DashboardChoices.sportRight(view, prayerOn, DashboardChoices.sportDriving(view.getContext(), evStatus));
        boolean leftOn = ready ? DashboardChoices.readyLeft(view) : DashboardChoices.sportLeft(view, weather);
        float sideRight = portrait ? 0.49f : 0.235f;
        // Example: top 100 and bottom 900 with side cards give split 100 + 800 × 0.58 = 564;
        // without cards the split is 644.
        float split = portraitSplit(top, bottom, rightOn || leftOn);
        RectF gaugeRect = portrait ? portraitGauge(view, top, bottom, rightOn || leftOn) : rect(width, top, bottom, 0.26f, 0.74f);
        // In portrait, the clock row spans the full width unless a right card takes the half
        // starting at 0.51.
        RectF sideRect = portrait ? rect(width, split, bottom, 0.02f, rightOn ? 0.49f : 0.98f) : rect(width, top, bottom, 0.02f, sideRight);
        // The left card takes the lower half of the clock's rect and the clock keeps the upper
        // half, with pad split evenly around the center line.
        if (leftOn) {
            float mid = sideRect.centerY();
            RectF leftBottom = new RectF(sideRect.left, mid + pad / 2f, sideRect.right, sideRect.bottom);
            sideRect.bottom = mid - pad / 2f;
            DashboardChoices.left(view, canvas, ScreenBalance.element(view, 1, leftBottom));
        }
        card(view, "timeCard", ScreenBalance.element(view, 1, sideRect));
        if (rightOn) {
            RectF cardRight = portrait ? rect(width, split, bottom, 0.51f, 0.98f) :
                    rect(width, top, bottom, 0.765f, 0.980f);
            RectF okCard = ScreenBalance.element(view, 1, cardRight);
            if (!DashboardChoices.drawRight(view, canvas, okCard)) {
                // After drawRight declines, prayer is tried first, then the driving card; in ready
                // mode the stored ready choices can select either one even when the general flags
                // are off.
                if (prayerOn || (ready && "prayer".equals(DashboardChoices.readyRightChoice(view.getContext()))))
                    PrayerCard.draw(view, canvas, okCard);
                else if (evStatus || (ready && DashboardChoices.readyDriving(view.getContext())))
                    DrivingCard.dashboard(view, canvas, okCard);
            }
        }
        // The center shows, in priority order, the map, the ready gauge (the calm variant for the
        // calm theme family), the sport gauge or plain speed digits.
        if (map) CardPlacement.drawMap(view, gaugeRect, now);
        else if (ready) {
            RectF okGauge = ScreenBalance.element(view, 0, gaugeRect);
            if ("calm".equals(ThemeProfiles.family(view.getContext()))) ReadyLayout.calm(view, canvas, data, okGauge);
            else ReadyLayout.gauge(view, canvas, data, okGauge, now);
        }
        else if (sport) SportGauge.dashboard(view, canvas, data, now, ScreenBalance.element(view, 0, gaugeRect));
        else speed(view, canvas, data, ScreenBalance.element(view, 0, gaugeRect));
    }

    /**
     * Draws the classic gauge within the gaugeX±gaugeW fractions: the dial hangs from the top of
     * the area, the road and car sit below it, and a limit sign sits at its lower right. Example:
     * a 400 × 300 area gives radius min(200, 138) = 138, the center at top + 138 and the car at
     * top + 296.7, inside the top + 300 limit.
     */
    private static void drawGauge(View view, Canvas canvas, long now, float top, float bottom, float width, float gaugeX, float gaugeW) throws Exception {
        RectF area = ScreenBalance.element(view, 0, rect(width, top, bottom, gaugeX - gaugeW, gaugeX + gaugeW));
        float centerTop = area.top, centerBottom = area.bottom;
        float gaugeRadius = Math.min(area.width() * 0.50f, (centerBottom - centerTop) * 0.46f);
        float gaugeCenterX = area.centerX();
        float gaugeCenterY = centerTop + gaugeRadius;
        // A zero or negative radius, from an empty area, skips all drawing.
        if (gaugeRadius <= 0) return;
        // The car sits just below the dial but never below the bottom of the area.
        float carY = Math.min(gaugeCenterY + gaugeRadius * 1.15f, centerBottom);
        // When RoadScenes draws no guides, the view's own road method draws the lower part of the
        // area instead.
        if (!RoadScenes.drawGuides(view, canvas, area, gaugeCenterX, carY, gaugeRadius * .49f, ReadyRoad.advance(view, MapSupport.get(view, "activity"))))
            invoke(view, "road", new Class[] { RectF.class, float.class, float.class, float.class, float.class }, new RectF(area.left, gaugeCenterY, area.right, centerBottom), gaugeCenterX, gaugeCenterY + gaugeRadius * .38f, gaugeRadius, 1f);
        // The returned plate must reach closeGauge; the finally block ensures this even when the
        // gauge method throws.
        int plate = DayContrast.openGauge(view, canvas, gaugeCenterX - gaugeRadius, gaugeCenterY - gaugeRadius,
                gaugeCenterX + gaugeRadius, Math.min(centerBottom, gaugeCenterY + gaugeRadius));
        try {
            invoke(view, "gauge", new Class[] { float.class, float.class, float.class, long.class }, gaugeCenterX, gaugeCenterY, gaugeRadius, now);
        } finally { DayContrast.closeGauge(plate); }
        invoke(view, "car", new Class[] { float.class, float.class, float.class, long.class }, gaugeCenterX, carY, gaugeRadius * 0.66f, now);
        invoke(view, "limitSignAt", new Class[] { float.class, float.class, float.class, long.class }, gaugeCenterX + gaugeRadius * 0.87f, gaugeCenterY + gaugeRadius * 0.78f, gaugeRadius * 0.165f, now);
    }

    // Calls a private drawing method of the view by name, caching the reflective lookup.
    static Object invoke(View view, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = methods.get(name);
        if (method == null) {
            // getDeclaredMethod finds only methods declared on the view's own runtime class, not
            // inherited ones. setAccessible allows private methods to be called. Exceptions from
            // the target arrive wrapped in InvocationTargetException and end in draw's catch
            // block.
            method = view.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            methods.put(name, method);
        }
        return method.invoke(view, args);
    }

    /**
     * Shape 1 selects the panoramic layout; vertical checks for shape 2, and any other value takes
     * the standard landscape path.
     */
    static boolean panoramic(View view) { return ScreenBalance.shape(view) == 1; }

    /**
     * Computes the audio strip across 0.02 to 0.98 of the width, ending one margin above 84.5% of
     * the height. Example: height 720 at density 2 gives margin 8.64 and art size min(151.2,
     * max(96, 108)) = 108, so top 500.4 and bottom 599.76. With media disabled, the art size
     * equals the margin, which gives a zero-height strip at 599.76.
     */
    public static RectF player(View view) {
        if (ReadyThemes.active(view.getContext())) return ReadyLayout.audioRect(view);
        float width = view.getWidth(), height = view.getHeight();
        float margin = Math.max(4f, height * 0.012f), anchor = height * 0.845f, bottom = anchor - margin;
        float artSize = MediaPreference.enabled(view) ? Math.min(height * 0.210f, Math.max(CarUi.dp(view.getContext(), 48f), height * 0.150f)) : margin;
        return ScreenBalance.element(view, 2, rect(width, anchor - artSize, bottom, 0.020f, 0.980f));
    }

    private static RectF portraitGauge(View view, float top, float bottom, boolean cards) {
        float gap = Math.min(CarUi.dp(view.getContext(), 8f), (bottom - top) * 0.03f);
        // The gauge spans the full width above the split and stops one gap short of the card row.
        return rect(view.getWidth(), top, portraitSplit(top, bottom, cards) - gap, 0.02f, 0.98f);
    }

    /**
     * Returns the y limit for the portrait road scene. It returns NaN when the screen is not
     * portrait, focus mode or the map is active, or neither ready nor sport is active. It rebuilds
     * the same gauge rect as the drawing path, using the pilot layout when one exists.
     */
    static float portraitRoadCeiling(View view) {
        if (!vertical(view) || FocusMode.active(view.getContext()) || CenterDisplay.map(view.getContext()))
            return Float.NaN;
        boolean ready = ReadyThemes.active(view.getContext());
        if (!ready && !SportGauge.active(view.getContext())) return Float.NaN;
        float height = view.getHeight();
        boolean weather = false, movingHealth = false;
        // Both flags stay false if the data or either value cannot be read.
        try {
            Object data = MapSupport.get(view, "activity");
            weather = (Boolean) MapSupport.get(data, "showWeather");
            movingHealth = (Boolean) MapSupport.get(data, "showDriving");
        } catch (Exception ignored) {}
        float top = HeaderControls.bodyTop(view, ready && weather);
        // Ready themes leave a slightly larger gap above the player than draw's 1.8%.
        float bottom = player(view).top - height * (ready ? 0.022f : 0.018f);
        if (bottom <= top) return Float.NaN;
        // Ready themes draw through CardPlacement.readyBody, which skips ModeContent.
        var pilot = CardBackground.layout(view, ready ? TpmsDashboard.layout(view)
                : ModeContent.layout(view, TpmsDashboard.layout(view)));
        RectF native_;
        if (pilot != null) {
            native_ = CardPlacement.gaugeArea(view, pilot, top, bottom);
        } else {
            boolean leftOn = ready ? DashboardChoices.readyLeft(view) : DashboardChoices.sportLeft(view, weather);
            boolean rightOn = ready ? DashboardChoices.readyRight(view) : DashboardChoices.sportRight(view,
                    PrayerCard.enabled(view.getContext()), DashboardChoices.sportDriving(view.getContext(), movingHealth));
            native_ = portraitGauge(view, top, bottom, leftOn || rightOn);
        }
        RectF area = ScreenBalance.element(view, 0, native_);
        // The ceiling leaves room for a label of at least 20 dp or 19% of the gauge height, then
        // is clamped to the range 0 to 35% of the view height. Example: area bottom 700, area
        // height 300 and view height 1600 give label 57 and ceiling 643, which is clamped to 560.
        float labelHeight = Math.max(CarUi.dp(view.getContext(), 20f), area.height() * 0.19f);
        float ceiling = area.bottom - labelHeight;
        return Math.max(0f, Math.min(height * 0.35f, ceiling));
    }

    private static float portraitSplit(float top, float bottom, boolean cards) {
        return top + (bottom - top) * (cards ? 0.58f : 0.68f);
    }

    public static RectF readyPlayer(View view, RectF side) { return PlaybackRail.keepAboveNavigation(view, ScreenBalance.element(view, 2, side)); }

    static RectF rect(float width, float top, float bottom, float fromFraction, float toFraction) {
        // Fractions scale the width only; top and bottom are absolute. Example: width 1280 with
        // fractions 0.020 to 0.245 gives left 25.6 and right 313.6.
        return new RectF(width * fromFraction, top, width * toFraction, bottom);
    }

    /**
     * Draws the speed as centered digits. The km/h value is scaled by the mph factor when that
     * flag is set, then rounded before formatting. Text size is the smaller of 42% of the width
     * and 56% of the height, and the baseline drops by 20% of that size below the center.
     */
    static void speed(View view, Canvas canvas, Object data, RectF bounds) throws Exception {
        boolean usesMph = (Boolean) MapSupport.get(data, "mph");
        float driverSpeed = ((Number) MapSupport.get(data, "dispKmh")).floatValue();
        String speed = HereBridge.speedText(view, Math.round(usesMph ? driverSpeed * 0.621371f : driverSpeed));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        int plate = DayContrast.readyBackground(view, canvas, bounds);
        try {
            paint.setColor(DriveAlerts.color(CarUi.color("TEXT", Color.WHITE)));
            paint.setTextSize(Math.min(bounds.width() * 0.42f, bounds.height() * 0.56f));
            DashboardReadability.drawText(canvas, speed, bounds.centerX(), bounds.centerY() + paint.getTextSize() * 0.20f, paint);
        } finally { DayContrast.closeGauge(plate); }
        AudioArt.hit(view, bounds, 24);
    }

    static boolean vertical(View view) { return ScreenBalance.shape(view) == 2; }

}
