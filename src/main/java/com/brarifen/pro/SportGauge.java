/*
 * Draws the sport-style speed display, which is a segmented horizontal bar with a labelled scale
 * and a large speed number with its unit, plus the dashboard scene around it. dashboard reads the
 * mph flag, the over-limit flag and the speed from the state map, converts the speed to the
 * display unit and passes it to drawDisplay. drawDisplay opens a day-contrast gauge region and
 * calls bar and then number. Every routine draws with one static Paint and one cached BarGeometry,
 * so each sets the paint properties it needs before drawing. The class also reports whether sport
 * mode is in use and moves the older classic and desert styles onto it.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

final class SportGauge {
    static final String SHOW_BAR = "sport_show_speed_bar";
    static final String SHOW_NUMBER = "sport_show_speed_number";
    /**
     * Scale labels. The km/h labels stop at 240 on a 260 scale, so the last one sits short of the
     * bar's end. The mph labels reach 160, which is the full mph scale.
     */
    private static final String[] KILOMETRES = {"0", "40", "80", "120", "160", "200", "240"};
    private static final String[] MILES = {"0", "20", "40", "60", "80", "100", "120", "140", "160"};

    /**
     * Number of bar cells. Cells 0 to 13 form the normal run and cells 14 and 15 form the high
     * run.
     */
    private static final int SEGMENTS = 16;
    private static final int WHITE = 0xFFF4F8FA;
    private static final int AMBER = 0xFFFFB321;
    /**
     * Shared by every drawing routine in this class, so no routine can rely on a setting that
     * another routine left behind.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final BarGeometry geometry = new BarGeometry();
    private static final RectF guideBounds = new RectF();
    private static final RectF hitBounds = new RectF();
    /**
     * Parameter-type lists passed to DashboardLayout.invoke. VEHICLE (three floats and a frame
     * time) serves both the car call and the limit-sign call, and ROAD serves the road call.
     */
    private static final Class<?>[] VEHICLE = {float.class, float.class,
            float.class, long.class};
    private static final Class<?>[] ROAD = {RectF.class, float.class, float.class,
            float.class, float.class};

    private SportGauge() {}

    /**
     * Sport mode counts as in use only when the stored style is exactly "sport" and customization
     * is off. A missing style reads as "classic", so it is not sport.
     */
    static boolean active(Context context) {
        return "sport".equals(UnifiedSettings.prefs(context).getString("style", "classic"))
                && !Customization.active(context);
    }

    /**
     * Draws the housing, a progress rail, the cells and the labels. speedKmh is the value the
     * caller displays, so it is already in mph when mph is true.
     */
    private static void bar(Context context, Canvas canvas, float left, float right,
                            float top, float height, float speedKmh, boolean mph,
                            boolean warning, int readableWhite) {
        // Paths are rebuilt only when the bounds differ from the previous call, so an unchanged
        // layout reuses them on every frame.
        geometry.fit(left, right, top, height);
        float bottom = top + height;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xC91E2B36);
        canvas.drawPath(geometry.housing, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The outline is 2.3% of the bar height, but never thinner than one pixel.
        paint.setStrokeWidth(Math.max(1f, height * 0.023f));
        paint.setColor(0xFF556879);
        canvas.drawPath(geometry.housing, paint);
        paint.setStyle(Paint.Style.FILL);

        float cellWidth = geometry.cell;
        float start = geometry.start;
        float end = geometry.end;
        float gap = geometry.gap;
        float occupied = end - start;
        float scaleTop = mph ? 160f : 260f;
        // Converts speed to a cell count between 0 and 16. For example, 130 km/h gives 130*16/260
        // = 8.0, and 80 mph gives 80*16/160 = 8.0. Anything past the scale is clamped to 16.
        float speed = Math.max(0f, Math.min(16f, speedKmh * 16f / scaleTop));
        int accent = VipInstruments.color(context, 1,
                warning ? 0xFFFF7158 : AMBER);

        // The rail sits 10% of the height above the bottom edge and grows in proportion to speed.
        float rail = bottom - height * 0.1f;
        float railHeight = Math.max(1f, height * 0.032f);
        paint.setColor(0xFF42515D);
        canvas.drawRect(start, rail, end, rail + railHeight, paint);

        // All cells are first drawn unlit (normal grey, high dark red), and the lit part is then
        // painted over them.
        paint.setColor(0xFF445565);
        canvas.drawPath(geometry.normal, paint);
        paint.setColor(0xFF8F3229);
        canvas.drawPath(geometry.high, paint);

        if (speed > 0f) {
            paint.setColor(accent);
            canvas.drawRect(start, rail, start + occupied * speed / 16f,
                    rail + railHeight, paint);

            // Fill whole segments, then the partial one in proportion.
            int active = (int) speed;
            // For example, speed 6.15 lights 6 whole cells and then 0.15 of the seventh cell's
            // drawn width (cell minus gap), so the gap never counts as lit.
            float cutoff = start + cellWidth * active + (speed - active) * (cellWidth - gap);
            // The clip is saved and restored so that it cannot cut off the label text drawn
            // afterwards.
            int checkpoint = canvas.save();
            canvas.clipRect(start, top, cutoff, bottom);
            canvas.drawPath(geometry.normal, paint);
            // The high cells turn bright red only beyond 14 cells, which is above 227.5 km/h or
            // 140 mph.
            if (speed > 14f) {
                paint.setColor(0xFFED503C);
                canvas.drawPath(geometry.high, paint);
            }
            canvas.restoreToCount(checkpoint);
        }

        String[] markers = mph ? MILES : KILOMETRES;
        float step = mph ? 20f : 40f;
        // The label size is capped both by the bar height and by the width, so that every label
        // gets about three text sizes of room.
        float size = Math.min(height * 0.42f, (right - left) / (markers.length * 3f));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(readableWhite);
        for (int index = 0; index < markers.length; index++) {
            // Labels are placed by value rather than evenly. For example, "120" in km/h sits at
            // 120/260 of the way along the cells.
            float x = start + occupied * (index * step / scaleTop);
            DashboardReadability.drawText(canvas, markers[index], x, bottom + size * 1.3f, paint);
        }
    }

    /**
     * Caches the housing outline and the two cell paths, together with the cell metrics that bar
     * reads back after fit.
     */
    private static final class BarGeometry {
        final Path housing = new Path();
        final Path normal = new Path();
        final Path high = new Path();
        final RectF previous = new RectF();
        float start;
        float end;
        float cell;
        float gap;

        void fit(float left, float right, float top, float height) {
            float bottom = top + height;
            if (previous.left == left && previous.right == right
                    && previous.top == top && previous.bottom == bottom) return;
            previous.set(left, top, right, bottom);
            // Each corner is cut at 45 degrees by 41% of the height, which makes an elongated
            // octagon.
            float chamfer = height * 0.41f;
            housing.rewind();
            housing.moveTo(left + chamfer, top);
            housing.lineTo(right - chamfer, top);
            housing.lineTo(right, top + chamfer);
            housing.lineTo(right, bottom - chamfer);
            housing.lineTo(right - chamfer, bottom);
            housing.lineTo(left + chamfer, bottom);
            housing.lineTo(left, bottom - chamfer);
            housing.lineTo(left, top + chamfer);
            housing.close();

            // The cells are inset by 47% of the height at each end, so they clear the chamfered
            // corners.
            start = left + height * 0.47f;
            end = right - height * 0.47f;
            cell = (end - start) / SEGMENTS;
            gap = cell * 0.15f;
            // The slant is capped both by height and by cell width, so a cell's top and bottom
            // edges keep a positive length.
            float slant = Math.min(height * 0.26f, cell * 0.37f);
            float segmentTop = top + height * 0.25f;
            float segmentBottom = bottom - height * 0.25f;
            normal.rewind();
            high.rewind();
            for (int index = 0; index < SEGMENTS; index++) {
                float segmentLeft = start + cell * index;
                Path path = index < 14 ? normal : high;
                // Each cell is a parallelogram: its top edge is shifted right by the slant, and
                // the gap on its right separates it from the next cell.
                path.moveTo(segmentLeft + slant, segmentTop);
                path.lineTo(segmentLeft + cell - gap, segmentTop);
                path.lineTo(segmentLeft + cell - gap - slant, segmentBottom);
                path.lineTo(segmentLeft, segmentBottom);
                path.close();
            }
        }
    }

    /**
     * Draws the speed centred in the bounds, then the smaller unit label to its right.
     */
    private static void number(Context context, Canvas canvas, RectF bounds, float baseline,
                               float textSize, String value, boolean mph, boolean warning,
                               int readableWhite) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(textSize);
        // The warning colour replaces the themed ink when over the limit. The result then passes
        // through DriveAlerts.color.
        paint.setColor(DriveAlerts.color(warning
                ? 0xFFFF8175
                : VipInstruments.color(context, 2, readableWhite)));
        DashboardReadability.drawText(canvas, value, bounds.centerX(), baseline, paint);
        float valueWidth = paint.measureText(value);
        String unit = CarUi.tr(context, mph ? "\u0645\u064a\u0644/\u0633" : "\u0643\u0645/\u0633",
                mph ? "mph" : "km/h");
        paint.setTextSize(textSize * 0.245f);
        paint.setColor(readableWhite);
        float unitWidth = paint.measureText(unit);
        // The unit centre is the smaller of two positions: just past the number, or pinned inside
        // the right edge. For example, with the right edge at 500, a unit 40 wide and text size
        // 100, maximumCenter is 470. If the number would put the unit at 520, the unit is drawn at
        // 470 instead.
        float maximumCenter = bounds.right - unitWidth * 0.5f - textSize * 0.10f;
        float minimumCenter = bounds.centerX() + valueWidth * 0.5f + textSize * 0.14f
                + unitWidth * 0.5f;
        DashboardReadability.drawText(canvas, unit, Math.min(minimumCenter, maximumCenter),
                baseline - textSize * 0.06f, paint);
    }

    /**
     * Lays out the road, gauge, car and limit sign inside the viewport. All sizes derive from
     * roadSize, which is half the width or 46% of the height, whichever is smaller.
     */
    static void dashboard(View view, Canvas canvas, Object state, long frameTime,
                          RectF viewport) throws Exception {
        float width = viewport.width(), height = viewport.height();
        // An empty viewport draws nothing.
        if (width <= 0 || height <= 0) return;
        float roadSize = Math.min(width * 0.50f, height * 0.46f);
        float centreX = viewport.centerX();
        float carY = viewport.bottom - height * 0.025f;
        float carWidth = Math.min(roadSize * 0.98f, width * 0.44f);
        // When RoadScenes does not draw guides, the default road is drawn in the area below
        // roadSize.
        if (!RoadScenes.drawGuides(view, canvas, viewport, centreX, carY, carWidth * 0.66f,
                ReadyRoad.advance(view, state))) {
            guideBounds.set(viewport.left, viewport.top + roadSize,
                    viewport.right, viewport.bottom);
            DashboardLayout.invoke(view, "road", ROAD, guideBounds, centreX,
                    viewport.top + roadSize * 1.38f, roadSize, 1f);
        }

        boolean mph = (boolean) MapSupport.get(state, "mph");
        boolean hot = (boolean) MapSupport.get(state, "over");
        // The stored speed is in km/h. It is multiplied by 0.621371 only for mph display, and then
        // rounded for the text.
        float displayed = ((Number) MapSupport.get(state, "dispKmh")).floatValue()
                * (mph ? 0.621371f : 1f);
        String value = HereBridge.speedText(view, Math.round(displayed));
        if (ModeContent.sportGauge(view))
            drawDisplay(view, canvas, viewport, displayed, mph, value, hot);

        if (ModeContent.car(view)) {
            DashboardLayout.invoke(view, "car", VEHICLE, centreX, ModeContent.roadBase(view, carY),
                    ModeContent.centeredCarWidth(view, carWidth), frameTime);
        }
        // The limit sign is drawn whether or not the gauge or car is shown.
        DashboardLayout.invoke(view, "limitSignAt", VEHICLE,
                centreX + roadSize * 0.87f, viewport.top + roadSize * 1.78f,
                roadSize * 0.165f, frameTime);
        if (ModeContent.sportGauge(view)) {
            // The touch area covers the top 58% of the viewport, inset by 5% of the width on each
            // side, and is registered only while the gauge is shown.
            hitBounds.set(viewport.left + width * 0.05f,
                    viewport.top, viewport.right - width * 0.05f, viewport.top + height * 0.58f);
            AudioArt.hit(view, hitBounds, 24);
        }
    }

    /**
     * Draws the bar, the number, or both. It returns early when both are switched off or the
     * bounds are empty.
     */
    static void drawDisplay(View view, Canvas canvas, RectF bounds,
                            float displayedKmh, boolean mph, String speedText, boolean hot) {
        Context context = view.getContext();
        boolean showBar = ModeContent.speedBar(context);
        boolean showNumber = ModeContent.speedNumber(context);
        if ((!showBar && !showNumber) || bounds.isEmpty()) return;

        float left = bounds.left + bounds.width() * 0.04f;
        float right = bounds.right - bounds.width() * 0.04f;
        float barTop = bounds.top + bounds.height() * 0.10f;
        // Each size takes the smaller of a width fraction and a height fraction, so the layout
        // holds in both wide and tall bounds.
        float barHeight = Math.min(bounds.width() * 0.085f, bounds.height() * 0.102f);
        float numberBaseline = bounds.top + bounds.height() * 0.515f;
        float numberSize = Math.min(bounds.width() * 0.290f, bounds.height() * 0.285f);
        int checkpoint = canvas.save();
        // The contrast region spans from just above the bar, or the top of the number when there
        // is no bar, down to just below the number, or below the bar when there is no number.
        int gaugeToken = DayContrast.openGauge(view, canvas,
                left, showBar ? barTop - bounds.height() * 0.035f
                        : numberBaseline - numberSize,
                right,
                showNumber ? numberBaseline + bounds.height() * 0.040f
                        : barTop + barHeight * 1.85f);
        try {
            canvas.clipRect(bounds);
            int readableWhite = DayContrast.gaugeInk(WHITE);
            if (showBar)
                bar(context, canvas, left, right, barTop, barHeight,
                        displayedKmh, mph, hot, readableWhite);
            if (showNumber)
                number(context, canvas, bounds, numberBaseline, numberSize, speedText,
                        mph, hot, readableWhite);
        } finally {
            // The finally block closes the gauge and then restores the canvas, so a failed draw
            // still leaves no clip or open gauge behind.
            DayContrast.closeGauge(gaugeToken);
            canvas.restoreToCount(checkpoint);
        }
    }

    static void settings(Activity activity, LinearLayout layout) {
        ModeContent.settings(activity, layout, false);
    }

    /**
     * Builds a preference switch that defaults to on. Each change is written through
     * ServiceSettingsUi.save, and tapping the row flips the switch.
     */
    private static void toggle(Activity activity, LinearLayout layout, String key,
                               String arabic, String english) {
        android.content.SharedPreferences preferences = UnifiedSettings.prefs(activity);
        android.widget.Switch control = ServiceSettingsUi.toggle(activity,
                preferences.getBoolean(key, true), key);
        control.setOnCheckedChangeListener((button, checked) -> ServiceSettingsUi.save(activity,
                () -> preferences.edit().putBoolean(key, checked).apply()));
        ServiceSettingsUi.row(activity, layout, key + "_row",
                CarUi.tr(activity, arabic, english), null, control, control::toggle);
    }

    private static void copyStringUnlessPresent(android.content.SharedPreferences source,
                                                android.content.SharedPreferences.Editor target,
                                                String from, String to) {
        // Writes only when the old key exists and the new key does not, so a value already set for
        // sport is kept.
        if (source.contains(from) && !source.contains(to)) {
            target.putString(to, source.getString(from, ""));
        }
    }

    /**
     * Converts the classic or desert style to sport and carries over that style's card placements
     * and centre-map choice. Nothing changes while customization is on.
     */
    public static void migrateLegacyMode(Context context) {
        android.content.SharedPreferences preferences = UnifiedSettings.prefs(context);
        if (Customization.active(context)) return;
        String style = preferences.getString("style", "classic");
        boolean legacy = "classic".equals(style) || "desert".equals(style);
        if (!legacy) return;
        android.content.SharedPreferences.Editor editor = preferences.edit();
        if (legacy) {
            editor.putString("style", "sport");
            copyStringUnlessPresent(preferences, editor, "card_placement_classic",
                    "card_placement_sport");
            copyStringUnlessPresent(preferences, editor,
                    "header_widget_card_placement_classic",
                    "header_widget_card_placement_sport");
            // The centre-map value is read from the key of whichever legacy style was stored, and
            // only when sport has no value of its own.
            if (!preferences.contains("center_map_sport")
                    && preferences.contains("center_map_" + style)) {
                editor.putBoolean("center_map_sport", preferences.getBoolean(
                        "center_map_" + style, false));
            }
        }
        editor.apply();
    }
}
