/*
 * Draws a fixed set of vector icons onto a Canvas, chosen by an integer icon code, centred at (cx,
 * cy) and scaled by size. drawIcon gives RoundedSymbols.dashboard and then DockIcons.draw the
 * first chance to draw the code, and falls back to its own switch only when both return false.
 * Every private draw method reuses the static PAINT, PATH and RECT, resetting the paint before
 * use, so one draw must finish before another begins. Each shape is built from fractions of size,
 * so icons scale uniformly and keep their proportions.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class IconSupport {
    /**
     * One Paint reused by every icon; each draw method calls reset() first so no colour, style or
     * stroke width carries over from the previous icon.
     */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared scratch Path; each method that uses it calls reset() before adding segments.
     */
    private static final Path PATH = new Path();
    /**
     * Shared scratch rectangle, overwritten with set() before each rounded-rect, oval or arc call.
     */
    private static final RectF RECT = new RectF();

    private IconSupport() {
    }

    /**
     * Returns true when some drawer handled the icon code and false otherwise, so the caller can
     * fall back. The delegates are tried before the null and size checks, so they receive the
     * arguments unchecked. Codes 10 and 42 both map to the music note, and any code not listed
     * returns false without drawing.
     */
    public static boolean drawIcon(Canvas canvas, int icon, float cx, float cy, float size, int iconColor, int skinIndex) {
        if (RoundedSymbols.dashboard(canvas, icon, cx, cy, size, iconColor, skinIndex)) {
            return true;
        }
        // A null canvas or a size of zero or less draws nothing and reports false, which stops the
        // local draw methods from being handed a degenerate scale.
        if (canvas == null || size <= 0) return false;
        if (DockIcons.draw(canvas, icon, cx, cy, size, iconColor)) return true;
        switch (icon) {
            case 5: drawMediaPlay(canvas, cx, cy, size, iconColor); return true;
            case 4: drawMediaNext(canvas, cx, cy, size, iconColor); return true;
            case 3: drawMediaPrevious(canvas, cx, cy, size, iconColor); return true;
            case 6: drawMediaPause(canvas, cx, cy, size, iconColor); return true;
            case 2: drawRadio(canvas, cx, cy, size, iconColor); return true;
            case 39: drawWifi(canvas, cx, cy, size, iconColor); return true;
            case 40: drawBluetooth(canvas, cx, cy, size, iconColor); return true;
            case 1: drawSettings(canvas, cx, cy, size, iconColor); return true;
            case 26: drawCompass(canvas, cx, cy, size, iconColor); return true;
            case 7: drawMapPin(canvas, cx, cy, size, iconColor); return true;
            case 8: drawPhone(canvas, cx, cy, size, iconColor); return true;
            case 9: drawApps(canvas, cx, cy, size, iconColor); return true;
            case 11: drawBroadcast(canvas, cx, cy, size, iconColor); return true;
            case 10:
            case 42: drawMusic(canvas, cx, cy, size, iconColor); return true;
            default: return false;
        }
    }

    /**
     * Six rounded bars pass through the centre, each rotated a further 30°, so their twelve ends
     * form evenly spaced teeth. A solid disc covers the middle, and a smaller disc in a fixed
     * opaque colour is painted on top. For size 50: radius 42, bar half-length 18.48, disc radius
     * 12.6, inner disc radius 6.72.
     */
    private static void drawSettings(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.84f;
        float teethLength = radius * 0.44f;
        float rim = radius * 0.30f;
        float value = radius * 0.16f;
        // The rotations add up in the canvas matrix, so save/restore keeps the 180° of accumulated
        // rotation from affecting the discs drawn next.
        canvas.save();
        for (int i = 0; i < 6; i++) {
            RECT.set(cx - radius * 0.09f, cy - teethLength, cx + radius * 0.09f, cy + teethLength);
            canvas.drawRoundRect(RECT, radius * 0.035f, radius * 0.035f, PAINT);
            canvas.rotate(30f, cx, cy);
        }
        canvas.restore();
        canvas.drawCircle(cx, cy, rim, p);
        p.setColor(0xff0a121a);
        canvas.drawCircle(cx, cy, value, p);
    }

    /**
     * The antenna is stroked first so the filled body drawn afterwards covers its lower end. The
     * knob is a fixed-colour disc with a smaller disc in the icon colour inside it, and two
     * fixed-colour stroked lines form the slots.
     */
    private static void drawRadio(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float w = size * 0.82f;
        float r = w * 0.80f;
        float h = w * 0.52f;
        float top = cy - h * 0.28f;
        float corner = h * 0.20f;
        p.setStyle(Paint.Style.STROKE);
        // The stroke width has a floor of 2 pixels so the antenna stays visible at small sizes.
        p.setStrokeWidth(Math.max(2f, w * 0.07f));
        p.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(cx - r * 0.30f, top, cx - r * 0.44f, top - w * 0.32f, p);
        p.setStyle(Paint.Style.FILL);
        RECT.set(cx - r * 0.5f, top, cx + r * 0.5f, top + h);
        canvas.drawRoundRect(RECT, corner, corner, p);
        p.setColor(0xff0a121a);
        float knobX = cx + r * 0.22f;
        float knobY = top + h * 0.5f;
        float knob = h * 0.26f;
        canvas.drawCircle(knobX, knobY, knob, p);
        p.setColor(color);
        canvas.drawCircle(knobX, knobY, knob * 0.35f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xff0a121a);
        p.setStrokeWidth(Math.max(1.8f, w * 0.05f));
        canvas.drawLine(cx - r * 0.34f, top + h * 0.35f, cx - r * 0.06f, top + h * 0.35f, p);
        canvas.drawLine(cx - r * 0.34f, top + h * 0.65f, cx - r * 0.06f, top + h * 0.65f, p);
    }

    /**
     * A vertical bar sits left of centre and a triangle points from the bar's right edge to the
     * left. The bar width has a floor of 2.5: for size 20, radius is 15.6 and radius*0.10 is 1.56,
     * so the bar is 2.5 wide.
     */
    private static void drawMediaPrevious(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.78f;
        float bar = Math.max(2.5f, radius * 0.10f);
        float height = radius * 0.68f;
        float corner = bar * 0.40f;
        float barX = cx - radius * 0.28f;
        RECT.set(barX - bar * 0.5f, cy - height * 0.5f, barX + bar * 0.5f, cy + height * 0.5f);
        canvas.drawRoundRect(RECT, corner, corner, p);
        Path path = PATH;
        path.reset();
        path.moveTo(barX + bar * 0.5f, cy);
        path.lineTo(cx + radius * 0.28f, cy - height * 0.50f);
        path.lineTo(cx + radius * 0.28f, cy + height * 0.50f);
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * Mirror image of drawMediaPrevious: the bar sits right of centre and the triangle's apex
     * touches the bar's left edge.
     */
    private static void drawMediaNext(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.78f;
        float bar = Math.max(2.5f, radius * 0.10f);
        float height = radius * 0.68f;
        float corner = bar * 0.40f;
        float barX = cx + radius * 0.28f;
        RECT.set(barX - bar * 0.5f, cy - height * 0.5f, barX + bar * 0.5f, cy + height * 0.5f);
        canvas.drawRoundRect(RECT, corner, corner, p);
        Path path = PATH;
        path.reset();
        path.moveTo(barX - bar * 0.5f, cy);
        path.lineTo(cx - radius * 0.28f, cy - height * 0.50f);
        path.lineTo(cx - radius * 0.28f, cy + height * 0.50f);
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * Ignores the color argument and always fills opaque white. The triangle is shifted right by
     * nudge, 4% of radius, on top of its own asymmetric extents.
     */
    private static void drawMediaPlay(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(0xffffffff);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.68f;
        float height = radius * 0.68f;
        float nudge = radius * 0.04f;
        Path path = PATH;
        path.reset();
        path.moveTo(cx - radius * 0.20f + nudge, cy - height * 0.50f);
        path.lineTo(cx - radius * 0.20f + nudge, cy + height * 0.50f);
        path.lineTo(cx + radius * 0.26f + nudge, cy);
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * Like drawMediaPlay, always fills opaque white. Two bars sit one gap either side of cx, so
     * the space between them is twice gap.
     */
    private static void drawMediaPause(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(0xffffffff);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.68f;
        float bar = radius * 0.11f;
        float height = radius * 0.60f;
        float gap = radius * 0.08f;
        float round = bar * 0.35f;
        RECT.set(cx - gap - bar, cy - height * 0.5f, cx - gap, cy + height * 0.5f);
        canvas.drawRoundRect(RECT, round, round, p);
        RECT.set(cx + gap, cy - height * 0.5f, cx + gap + bar, cy + height * 0.5f);
        canvas.drawRoundRect(RECT, round, round, p);
    }

    /**
     * The teardrop runs from the tip up a quadratic curve to the left of the head, then a 180° arc
     * over the top, then back down to the tip. arcTo with forceMoveTo false joins the arc to the
     * current point with a line rather than starting a new contour.
     */
    private static void drawMapPin(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.88f;
        float headRadius = radius * 0.34f;
        float headY = cy - radius * 0.12f;
        float tipY = cy + radius * 0.46f;
        Path path = PATH;
        path.reset();
        path.moveTo(cx, tipY);
        path.quadTo(cx - headRadius * 1.15f, headY + headRadius * 0.4f, cx - headRadius, headY);
        path.arcTo(new RectF(cx - headRadius, headY - headRadius, cx + headRadius, headY + headRadius), 180f, 180f, false);
        path.quadTo(cx + headRadius * 1.15f, headY + headRadius * 0.4f, cx, tipY);
        path.close();
        // The inner circle is wound opposite to the clockwise outline, so the default winding fill
        // leaves it as a hole.
        path.addCircle(cx, headY, headRadius * 0.42f, Path.Direction.CCW);
        canvas.drawPath(path, p);
    }

    /**
     * The whole handset is drawn upright, then tilted by rotating the canvas -30° about the
     * centre. restore() undoes the tilt for later drawing.
     */
    private static void drawPhone(Canvas canvas, float cx, float cy, float size, int color) {
        canvas.save();
        canvas.rotate(-30f, cx, cy);
        float scale = size * 0.86f;
        float width = scale * 0.46f;
        float length = scale * 0.86f;
        float top = cy - length * 0.5f;
        float bottom = cy + length * 0.5f;
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        Path path = PATH;
        path.reset();
        // Six cubic curves trace a closed outline, with the second half mirroring the first top to
        // bottom.
        path.moveTo(cx - width * 0.20f, top + length * 0.08f);
        path.cubicTo(cx - width * 0.10f, top, cx + width * 0.32f, top + length * 0.02f, cx + width * 0.44f, top + length * 0.14f);
        path.cubicTo(cx + width * 0.48f, top + length * 0.22f, cx + width * 0.34f, top + length * 0.28f, cx + width * 0.14f, top + length * 0.30f);
        path.cubicTo(cx - width * 0.08f, cy - length * 0.10f, cx - width * 0.08f, cy + length * 0.10f, cx + width * 0.14f, bottom - length * 0.30f);
        path.cubicTo(cx + width * 0.34f, bottom - length * 0.28f, cx + width * 0.48f, bottom - length * 0.22f, cx + width * 0.44f, bottom - length * 0.14f);
        path.cubicTo(cx + width * 0.32f, bottom - length * 0.02f, cx - width * 0.10f, bottom, cx - width * 0.20f, bottom - length * 0.08f);
        path.cubicTo(cx - width * 0.50f, bottom - length * 0.28f, cx - width * 0.50f, top + length * 0.28f, cx - width * 0.20f, top + length * 0.08f);
        path.close();
        canvas.drawPath(path, p);
        canvas.restore();
    }

    /**
     * A 3×3 grid of rounded squares centred on (cx, cy). For size 50: total 40, square side 9.2,
     * centre spacing 14.4, so the grid reaches 19 pixels either side of centre.
     */
    private static void drawApps(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float total = size * 0.80f;
        float dot = total * 0.23f;
        float gap = total * 0.36f;
        float corner = dot * 0.32f;
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                float px = cx + x * gap;
                float py = cy + y * gap;
                RECT.set(px - dot * 0.5f, py - dot * 0.5f, px + dot * 0.5f, py + dot * 0.5f);
                canvas.drawRoundRect(RECT, corner, corner, PAINT);
            }
        }
    }

    /**
     * Two note heads are ovals, each tilted -22° about its own centre inside its own save/restore
     * pair. Stems are rectangles one stroke wide that end at the right-hand side of each head. A
     * four-point beam joins the stem tops, with the right stem rising higher.
     */
    private static void drawMusic(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.82f;
        // The stroke has a floor of 2.5 pixels so the stems do not vanish at small sizes.
        float stroke = Math.max(2.5f, radius * 0.09f);
        float noteRx = radius * 0.20f;
        float noteRy = radius * 0.15f;
        float noteX = radius * 0.26f;
        float y1 = cy + radius * 0.24f;
        float y2 = cy + radius * 0.14f;
        canvas.save();
        canvas.rotate(-22f, cx - noteX, y1);
        RECT.set(cx - noteX - noteRx, y1 - noteRy, cx - noteX + noteRx, y1 + noteRy);
        canvas.drawOval(RECT, p);
        canvas.restore();
        canvas.save();
        canvas.rotate(-22f, cx + noteX, y2);
        RECT.set(cx + noteX - noteRx, y2 - noteRy, cx + noteX + noteRx, y2 + noteRy);
        canvas.drawOval(RECT, p);
        canvas.restore();
        float stem1X = cx - noteX + noteRx * 0.7f;
        float stem2X = cx + noteX + noteRx * 0.7f;
        float y3 = cy - radius * 0.34f;
        float y4 = cy - radius * 0.44f;
        canvas.drawRect(stem1X - stroke, y3, stem1X, y1, p);
        canvas.drawRect(stem2X - stroke, y4, stem2X, y2, p);
        Path path = PATH;
        path.reset();
        path.moveTo(stem1X - stroke, y3 + radius * 0.18f);
        path.lineTo(stem2X, y4 + radius * 0.18f);
        path.lineTo(stem2X, y4);
        path.lineTo(stem1X - stroke, y3);
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * A filled dot at the apex, two stroked legs with a crossbar, then two pairs of arcs. Each
     * pair spans 140°–220° on the left and 320°–40° on the right, with radius radius*0.42 for the
     * first pair and radius*0.60 for the second.
     */
    private static void drawBroadcast(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.82f;
        float originY = cy - radius * 0.05f;
        canvas.drawCircle(cx, originY, radius * 0.10f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2f, radius * 0.08f));
        p.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(cx, originY, cx - radius * 0.24f, cy + radius * 0.42f, p);
        canvas.drawLine(cx, originY, cx + radius * 0.24f, cy + radius * 0.42f, p);
        canvas.drawLine(cx - radius * 0.14f, cy + radius * 0.20f, cx + radius * 0.14f, cy + radius * 0.20f, p);
        for (int i = 1; i <= 2; i++) {
            float wave = radius * (0.24f + i * 0.18f);
            RECT.set(cx - wave, originY - wave, cx + wave, originY + wave);
            // The arcs reuse the stroke style, width and round cap set above because PAINT is the
            // same object as p.
            canvas.drawArc(RECT, 140f, 80f, false, PAINT);
            canvas.drawArc(RECT, 320f, 80f, false, PAINT);
        }
    }

    /**
     * A dot sits at baseY, and two concentric 90° arcs from 225° to 315° are centred on it. Since
     * Android angles run clockwise from the positive x axis, these arcs open upward above the dot.
     */
    private static void drawWifi(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.84f;
        float r = radius * 0.28f;
        float baseY = cy + r;
        float dot = radius * 0.09f;
        // The dot radius and arc stroke width have floors of 2.5 and 2.2 so they stay visible at
        // small sizes.
        canvas.drawCircle(cx, baseY, Math.max(2.5f, dot), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2.2f, dot));
        p.setStrokeCap(Paint.Cap.ROUND);
        RECT.set(cx - r, baseY - r, cx + r, baseY + r);
        canvas.drawArc(RECT, 225f, 90f, false, PAINT);
        float outer = radius * 0.5f;
        RECT.set(cx - outer, baseY - outer, cx + outer, baseY + outer);
        canvas.drawArc(RECT, 225f, 90f, false, PAINT);
    }

    private static void drawBluetooth(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        // Only the RGB bits are compared, so this one colour value is replaced by a different
        // fully opaque colour whatever its alpha. Every other colour is used unchanged.
        p.setColor((color & 0x00ffffff) == 0x005a7082 ? 0xff4a657d : color);
        p.setStyle(Paint.Style.STROKE);
        float radius = size * 0.84f;
        p.setStrokeWidth(Math.max(2.2f, radius * 0.09f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        float height = radius * 0.38f;
        float width = radius * 0.22f;
        // The spine is drawn separately, and then a single open path draws both arrowheads. The
        // path is not closed, so no line runs between its end points.
        canvas.drawLine(cx, cy - height, cx, cy + height, p);
        Path path = PATH;
        path.reset();
        path.moveTo(cx - width, cy - height * 0.48f);
        path.lineTo(cx + width, cy + height * 0.48f);
        path.lineTo(cx, cy + height);
        path.lineTo(cx, cy - height);
        path.lineTo(cx + width, cy - height * 0.48f);
        path.lineTo(cx - width, cy + height * 0.48f);
        canvas.drawPath(path, p);
    }

    /**
     * Four triangles meet on the centre line. The top two use fixed colours, the bottom-right uses
     * the given colour, and the bottom-left uses a fixed colour. A white hub covers the join last.
     */
    private static void drawCompass(Canvas canvas, float cx, float cy, float size, int color) {
        Paint p = PAINT;
        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        float radius = size * 0.88f;
        float width = radius * 0.22f;
        float length = radius * 0.44f;
        p.setColor(0xffff3b30);
        Path path = PATH;
        path.reset();
        path.moveTo(cx, cy - length);
        path.lineTo(cx + width, cy);
        // The inner vertex sits a short way along the axis rather than at the centre, so each
        // half-needle is a thin concave triangle.
        path.lineTo(cx, cy - width * 0.35f);
        path.close();
        canvas.drawPath(path, p);
        p.setColor(0xffd32f2f);
        path.reset();
        path.moveTo(cx, cy - length);
        path.lineTo(cx - width, cy);
        path.lineTo(cx, cy - width * 0.35f);
        path.close();
        canvas.drawPath(path, p);
        p.setColor(color);
        path.reset();
        path.moveTo(cx, cy + length);
        path.lineTo(cx + width, cy);
        path.lineTo(cx, cy + width * 0.35f);
        path.close();
        canvas.drawPath(path, p);
        p.setColor(0xff78909c);
        path.reset();
        path.moveTo(cx, cy + length);
        path.lineTo(cx - width, cy);
        path.lineTo(cx, cy + width * 0.35f);
        path.close();
        canvas.drawPath(path, p);
        p.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, radius * 0.08f, p);
    }

    public static boolean drawGlowCircle(Canvas canvas, float cx, float cy, float radius, int missingGlowColor) {
        return true;
    }
}
