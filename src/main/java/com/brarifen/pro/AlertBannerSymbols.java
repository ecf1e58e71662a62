/*
 * Draws alert banner icons onto a Canvas by name. A few names go to other drawing classes; every
 * other name is looked up in a map of stroke outlines that the static initializer builds once.
 * Each outline is drawn with one shared Paint. Its stroke settings are fixed at class load, while
 * draw resets its colour and style on every call. forVehicleAlert turns AlertDelivery vehicle keys
 * into the icon names that draw accepts.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;

final class AlertBannerSymbols {
    /**
     * Shared by every outline draw. Width, cap and join are set once below; draw overwrites the
     * colour and the STROKE style each time.
     */
    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled only from the static initializer through outline() and read only by draw, so names
     * first registered later are never found.
     */
    private static final Map<String, Path> OUTLINES = new HashMap<>();
    static {
        INK.setStrokeWidth(3.2f); INK.setStrokeCap(Paint.Cap.ROUND);
        INK.setStrokeJoin(Paint.Join.ROUND);
        // outline() stores a new empty Path under the name before any segments exist, so p is
        // reused for each icon in turn. All coordinates sit around the origin, within roughly plus
        // or minus 21 units, to match the 42-unit scale in draw.
        Path p = outline("thermometer");
        p.moveTo(-7, 4); p.lineTo(-7, -12); p.cubicTo(-7, -20, 5, -20, 5, -12);
        p.lineTo(5, 4); p.cubicTo(14, 14, 7, 20, -1, 20);
        p.cubicTo(-10, 20, -15, 12, -7, 4); line(p, -1, -9, -1, 10);
        p.addCircle(-1, 12, 3, Path.Direction.CW); line(p, 11, -8, 16, -8); line(p, 11, -1, 16, -1);
        p = outline("battery"); box(p, -18, -10, 18, 13, 3); line(p, -10, -10, -10, -16, -4, -16, -4, -10);
        line(p, 4, -10, 4, -16, 10, -16, 10, -10); line(p, -12, 1, -5, 1); line(p, 4, 1, 12, 1); line(p, 8, -3, 8, 5);
        p = outline("fuel"); box(p, -15, -17, 5, 17, 2); box(p, -11, -12, 1, -5, 1); line(p, -19, 17, 9, 17);
        p.moveTo(5, 0); p.cubicTo(10, -1, 11, 5, 11, 10); p.cubicTo(11, 15, 18, 14, 18, 8);
        p.lineTo(18, -4); p.lineTo(11, -12); line(p, 13, -9, 13, -5, 18, -2);
        p = outline("engine"); closed(p, -14, -6, -9, -6, -5, -11, 5, -11, 9, -7, 14, -7,
                14, -2, 18, -2, 18, 7, 14, 7, 14, 10, 8, 10, 5, 14, -9, 14, -14, 8);
        line(p, -19, -8, -19, 6); line(p, -19, 0, -14, 0); line(p, 0, -11, 0, -17); line(p, -6, -17, 6, -17);
        // Android angles run clockwise from the positive x axis with y pointing down, so a
        // 152-degree sweep from 194 spans the top of the oval as a dial face.
        p = outline("gauge"); p.addArc(-19, -15, 19, 20, 194, 152); line(p, 0, 8, 9, -3);
        line(p, -12, -1, -10, 1); line(p, 0, -11, 0, -8); p.addCircle(0, 8, 1.5f, Path.Direction.CW);
        p = outline("pin"); p.moveTo(0, 13); p.cubicTo(-3, 8, -10, 3, -10, -5); p.cubicTo(-10, -19, 10, -19, 10, -5);
        p.cubicTo(10, 3, 3, 8, 0, 13); p.close(); p.addCircle(0, -6, 3, Path.Direction.CW);
        p.moveTo(-17, 14); p.quadTo(0, 23, 17, 14);
        p = outline("navigation"); closed(p, -15, 14, -5, -17, 16, 14, 2, 9); line(p, -5, -17, 2, 9);
        p = outline("filter"); box(p, -17, -13, 17, 13, 3); line(p, -11, -7, 11, -7);
        line(p, -11, 0, 11, 0); line(p, -11, 7, 11, 7);
        p = outline("tire"); p.moveTo(-6, -17); p.cubicTo(-15, -17, -18, -8, -18, 0);
        p.cubicTo(-18, 10, -13, 17, -6, 17); p.moveTo(-6, -17); p.lineTo(5, -17);
        p.moveTo(-6, 17); p.lineTo(5, 17); p.addOval(-5, -17, 17, 17, Path.Direction.CW);
        p.addOval(0, -11, 12, 11, Path.Direction.CW); p.addOval(4, -4, 8, 4, Path.Direction.CW);
        line(p, -14, -10, -8, -7, -14, -4); line(p, -17, -2, -11, 1, -17, 4);
        line(p, -15, 7, -9, 10, -13, 13);
        p = outline("brakes"); p.addCircle(0, 0, 12, Path.Direction.CW);
        // The two 110-degree arcs start 180 degrees apart, at 125 and 305, which gives matching
        // curves on opposite sides of the outer circle.
        p.addCircle(0, 0, 4, Path.Direction.CW); p.addArc(-18, -18, 18, 18, 125, 110);
        p.addArc(-18, -18, 18, 18, 305, 110);
        p = outline("shield"); closed(p, 0, -18, 14, -12, 13, 4, 9, 11, 0, 18, -9, 11, -13, 4, -14, -12);
        line(p, -6, 0, -1, 6, 8, -4);
        p = outline("calendar"); box(p, -17, -13, 17, 17, 3); line(p, -17, -5, 17, -5);
        line(p, -8, -18, -8, -9); line(p, 8, -18, 8, -9); line(p, -7, 5, -2, 10, 8, 0);
    }
    private AlertBannerSymbols() {}
    /**
     * Returns true once something has been drawn. It returns false only when no delegate accepts
     * the name and OUTLINES has no entry for it. The checks run in a fixed order: thermometer
     * first, then RoundedSymbols for every name except engine, then oil, then the local outlines.
     */
    static boolean draw(Canvas canvas, String icon, float cx, float cy,
                        float size, int color) {
        if ("thermometer".equals(icon)) {
            SpeedControls.coolant(canvas, icon, cx, cy, size, color);
            return true;
        }
        // engine always skips RoundedSymbols, so it reaches the local engine outline.
        if (!"engine".equals(icon)
                && RoundedSymbols.alert(canvas, icon, cx, cy, size, color)) return true;
        if ("oil".equals(icon)) {
            ReminderIcon.drawOil(canvas, cx, cy, size, color);
            return true;
        }
        Path path = OUTLINES.get(icon); if (path == null) return false;
        // save and restoreToCount keep the translate and scale from leaking into the caller's
        // later drawing. For example, size 84 gives scale 2, so the battery box from -18 to 18
        // covers 72 pixels centred on (cx, cy).
        int save = canvas.save(); canvas.translate(cx, cy);
        // Outlines are drawn on a 42-unit grid centred on the origin.
        float scale = size / 42f; canvas.scale(scale, scale);
        // The stroke width is scaled along with the path, so 3.2 units becomes 6.4 pixels at size
        // 84.
        INK.setColor(color); INK.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, INK); canvas.restoreToCount(save);
        return true;
    }
    /**
     * Any other key, including null, gives "car". OUTLINES has no "car" entry, so drawing that
     * name depends on the delegates in draw.
     */
    static String forVehicleAlert(String key) {
        if (AlertDelivery.TEMPERATURE.equals(key)) return "thermometer";
        if (AlertDelivery.BATTERY.equals(key)) return "battery";
        if (AlertDelivery.FUEL.equals(key)) return "fuel";
        if (AlertDelivery.FAULT.equals(key)) return "engine";
        return "car";
    }
    private static Path outline(String name) {
        Path path = new Path(); OUTLINES.put(name, path); return path;
    }
    private static void box(Path p, float l, float t, float r, float b, float radius) {
        p.addRoundRect(l, t, r, b, radius, radius, Path.Direction.CW);
    }
    /**
     * Takes flat x,y pairs. The first pair moves the pen and each later pair adds a straight
     * segment. The array must hold an even count of at least two values.
     */
    private static void line(Path p, float... v) {
        p.moveTo(v[0], v[1]); for (int i = 2; i < v.length; i += 2) p.lineTo(v[i], v[i + 1]);
    }
    /**
     * Joins the last point back to the first, which forms a closed polygon.
     */
    private static void closed(Path p, float... v) { line(p, v); p.close(); }
}
