/*
 * Draws a card that points toward the qibla from the latest location, in one of six selectable
 * shapes, and builds the dialog used to choose the shape. draw() is the per-frame entry point. It
 * refreshes one shared Reading at most every 250 or 400 ms and smooths the pointer per view
 * through CompassMotion. While that motion is still settling it asks for more redraws, then lays
 * out text and graphics in a fixed design space scaled into the bounds. reading() tries GPS first,
 * then the network fix, then a saved point; while the car moves with a usable bearing, the pointer
 * is measured from the car's nose instead of from north. All drawing shares one static Paint, Path
 * and RectF, so each helper sets the paint state it needs, and drawing must not run on more than
 * one thread at once.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.WeakHashMap;

final class QiblaCard {
    static final String KIND = "qibla";
    private static final String STORE = "qibla_card";
    private static final String SHAPE_KEY = "shape";
    /**
     * The shape ids form the contiguous range COMPASS..TAPE, which selected() and the options loop
     * rely on. drawFace also tests shape >= ARC to group ARC, BROAD and TAPE.
     */
    private static final int COMPASS = 0;
    private static final int CAR = 1;
    private static final int DIRECT = 2;
    private static final int ARC = 3;
    private static final int BROAD = 4;
    private static final int TAPE = 5;
    private static final int INK = 0xFF241B15;
    private static final int GOLD = 0xFFFFD58B;
    /**
     * Paint, Path and box are reused by every draw call, so state such as style, cap or text size
     * carries over from the previous helper unless it is reset.
     */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path PATH = new Path();
    private static final RectF BOX = new RectF();
    /**
     * Smoothing state per card view, held weakly so that a discarded view drops its entry without
     * any explicit removal.
     */
    private static final WeakHashMap<View, CompassMotion> MOTION =
            new WeakHashMap<>();
    private static final NumberFormat ARABIC =
            NumberFormat.getIntegerInstance(new Locale("ar"));
    private static final NumberFormat ENGLISH =
            NumberFormat.getIntegerInstance(Locale.US);
    // Cached degree labels: row 0 Arabic digits, row 1 English digits.
    private static final String[][] DEGREES = new String[2][360];
    /**
     * Store handle cached together with the application context it was opened for.
     */
    private static SharedPreferences settings;
    private static Context lastContext;
    /**
     * Uptime in milliseconds at which the shared reading is next re-sampled; it is static, so
     * every qibla card reuses the same sample.
     */
    private static long nextSample;
    /**
     * Last SystemHealth.light result; it slows both sampling and animation while set.
     */
    private static boolean light;
    private static Reading lastReading;

    private QiblaCard() {
    }

    /**
     * The store is reopened only when the application context changes. nextSample is then zeroed
     * so the next draw samples a new reading at once.
     */
    private static SharedPreferences settings(Context context) {
        Context appContext = context.getApplicationContext();
        if (settings == null || lastContext != appContext) {
            settings = appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE);
            lastContext = appContext;
            nextSample = 0L;
        }
        return settings;
    }

    /**
     * Out-of-range stored values fall back to COMPASS; for example, a stored 7 yields 0.
     */
    private static int selected(SharedPreferences store) {
        int value = store.getInt(SHAPE_KEY, COMPASS);
        return value >= COMPASS && value <= TAPE ? value : COMPASS;
    }

    static void draw(View owner, Canvas canvas, RectF bounds) {
        // Empty bounds skip everything, including sampling and frame scheduling.
        if (bounds.isEmpty()) {
            return;
        }
        Context context = owner.getContext();
        int shape = selected(settings(context));
        long now = SystemClock.uptimeMillis();
        // Throttled refresh: at now = 1000 with light off, the next sample is due at 1250, and
        // draws before then reuse lastReading. The null check covers the first draw.
        if (now >= nextSample || lastReading == null) {
            light = SystemHealth.light(context);
            nextSample = now + (light ? 400L : 250L);
            lastReading = reading(context);
        }
        CompassMotion motion = MOTION.get(owner);
        if (motion == null) {
            motion = new CompassMotion();
            MOTION.put(owner, motion);
        }
        // The pointer is NaN when no location source gave a bearing. That path skips smoothing and
        // resets this view's motion, and drawFace shows the waiting text.
        float target = (float) lastReading.pointer();
        if (Float.isFinite(target)) {
            // The raw target is replaced by the smoothed angle, so the graphic eases toward new
            // readings.
            target = motion.update(target, lastReading.moving(), now);
            // Another frame is requested only while motion is active, at most once per nextFrame
            // window, and only for a visible, focused view. A hidden card therefore stops
            // scheduling redraws.
            if (motion.active(now) && now >= motion.nextFrame
                    && owner.isAttachedToWindow() && owner.isShown()
                    && owner.hasWindowFocus()) {
                // Bounds are rounded outward so the invalidated rectangle fully covers fractional
                // card edges.
                int left = (int) Math.floor(bounds.left);
                int top = (int) Math.floor(bounds.top);
                int right = (int) Math.ceil(bounds.right);
                int bottom = (int) Math.ceil(bounds.bottom);
                // Software rendering or light mode uses a 32 ms delayed invalidate. Otherwise
                // frames are tied to the display's animation timing and throttled to one per 12
                // ms.
                boolean lowRate = !owner.isHardwareAccelerated() || light;
                motion.nextFrame = now + (lowRate ? 32L : 12L);
                if (lowRate) {
                    owner.postInvalidateDelayed(32L, left, top, right, bottom);
                } else {
                    owner.postInvalidateOnAnimation(
                            left, top, right, bottom);
                }
            }
        } else {
            motion.reset();
        }
        // The snapshot from CardStyle.begin must reach CardStyle.end, so end runs in finally even
        // if drawing throws.
        int snapshot = CardStyle.begin(owner, canvas, bounds, KIND);
        try {
            CardSurfaces.draw(owner, canvas, bounds);
            drawFace(context, canvas, bounds, shape, lastReading, target);
        } finally {
            CardStyle.end(snapshot);
        }
    }

    /**
     * Lays everything out in a 300x172 landscape or 252x255 portrait design space, scaled
     * uniformly and centred. For 600x300 bounds: 600 >= 375, so landscape; scale = min(2.0, 1.744)
     * = 1.744, and the spare width is split evenly on both sides.
     */
    private static void drawFace(Context context, Canvas canvas,
            RectF bounds, int shape, Reading reading, float pointer) {
        boolean day = ThemeProfiles.day(context);
        boolean rtl = "ar".equals(CarUi.tr(context, "ar", "en"));
        boolean landscape = bounds.width() >= bounds.height() * 1.25f;
        float designWidth = landscape ? 300f : 252f;
        float designHeight = landscape ? 172f : 255f;
        float scale = Math.min(bounds.width() / designWidth,
                bounds.height() / designHeight);
        int title = DayReadability.cardInkAt(
                day ? 0xFF17353E : 0xFFF3F7F6,
                bounds.centerX(), bounds.centerY());
        int primary = DayReadability.cardInkAt(
                day ? 0xFF35545C : 0xFFBED0D3,
                bounds.centerX(), bounds.centerY());
        int gold = DayReadability.cardInkAt(
                day ? 0xFF80530C : GOLD,
                bounds.centerX(), bounds.centerY());
        // Restoring in finally keeps the early returns for the waiting text and the tape from
        // leaving the translate and scale on the canvas.
        int save = canvas.save();
        canvas.translate(bounds.centerX() - designWidth * scale * 0.5f,
                bounds.centerY() - designHeight * scale * 0.5f);
        canvas.scale(scale, scale);
        try {
            // The title starts 13 units from the leading edge: right-aligned from the right side
            // in Arabic, left-aligned otherwise.
            float edge = rtl ? designWidth - 13f : 13f;
            label(canvas, title(context), edge, 27f, 21f, title,
                    rtl ? Paint.Align.RIGHT : Paint.Align.LEFT, true,
                    designWidth - 30f);
            if (!Float.isFinite(pointer)) {
                label(canvas, CarUi.tr(context,
                        "بانتظار تحديد الموقع",
                        "Waiting for location"),
                        designWidth * 0.5f, designHeight * 0.57f, 19f,
                        primary, Paint.Align.CENTER, false,
                        designWidth - 27f);
                return;
            }
            // Shapes other than COMPASS get a badge on the trailing side. ARC, BROAD and TAPE read
            // "Qibla"; CAR and DIRECT read "Kaaba".
            if (shape != COMPASS) {
                float centreX = rtl ? 46f : designWidth - 46f;
                round(canvas, centreX - 29f, 11f, centreX + 29f, 31f,
                        6f, day ? 0xFFFFE9BF : 0xFF2D342E);
                label(canvas, shape >= ARC
                        ? (rtl ? "القبلة" : "Qibla")
                        : (rtl ? "الكعبة" : "Kaaba"),
                        centreX, 26f, 13f, gold, Paint.Align.CENTER,
                        true, 51f);
            }
            // Rounds the pointer into 0..359; for example, 359.6 rounds to 360 and becomes 0, and
            // a negative remainder has 360 added.
            int heading = Math.round(pointer) % 360;
            if (heading < 0) {
                heading += 360;
            }
            // While moving, the number is the angle off the nose without its side, for example 300
            // shows 60; the summary text says left or right. At a standstill it is the full
            // bearing from north.
            int displayed = reading.moving()
                    ? Math.min(heading, 360 - heading) : heading;
            String summary = direction(reading, heading, rtl);
            // The tape has its own layout and returns before the round graphics.
            if (shape == TAPE) {
                float centreY = landscape ? 140f : 189f;
                float tapeCenter = landscape ? 59f : 77f;
                drawTape(canvas, designWidth, tapeCenter, pointer,
                        reading.moving(), rtl, day, gold);
                label(canvas, number(displayed, rtl),
                        landscape ? edge : designWidth * 0.5f,
                        centreY,
                        landscape ? 38f : 46f, gold,
                        landscape ? (rtl ? Paint.Align.RIGHT
                                : Paint.Align.LEFT) : Paint.Align.CENTER,
                        true, 110f);
                label(canvas, summary,
                        landscape ? designWidth * (rtl ? 0.36f : 0.64f)
                                : designWidth * 0.5f,
                        landscape ? 137f : 216f, landscape ? 17f : 18f,
                        title, Paint.Align.CENTER, true,
                        landscape ? 153f : 222f);
                return;
            }
            // In landscape the graphic sits 72 units from the trailing edge, leaving the leading
            // side for the number and summary.
            float centreX = landscape ? (rtl ? 72f : designWidth - 72f)
                    : designWidth * 0.5f;
            float centreY = landscape ? 98f : 108f;
            float graphicRadius = landscape ? 50f : 59f;
            // TAPE has already returned, so this branch means ARC or BROAD. COMPASS, CAR and
            // DIRECT go through drawGraphic.
            if (shape >= ARC) {
                drawExtraGraphic(canvas, shape, centreX, centreY,
                        graphicRadius, pointer, day, gold);
            } else {
                drawGraphic(canvas, shape, centreX, centreY,
                        graphicRadius, pointer, reading.moving(), rtl, day);
            }
            float numberSize = (shape == BROAD || shape == DIRECT)
                    ? 48f : 43f;
            // In portrait the number sits under the graphic at centreY + 106, which is 214 units.
            label(canvas, number(displayed, rtl),
                    landscape ? edge : designWidth * 0.5f,
                    landscape ? 101f : centreY + 106f, numberSize, gold,
                    landscape ? (rtl ? Paint.Align.RIGHT : Paint.Align.LEFT)
                            : Paint.Align.CENTER,
                    true, 142f);
            label(canvas, summary,
                    landscape ? edge : designWidth * 0.5f,
                    landscape ? 127f : 238f, 17f, title,
                    landscape ? (rtl ? Paint.Align.RIGHT : Paint.Align.LEFT)
                            : Paint.Align.CENTER,
                    true, landscape ? 149f : 222f);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Draws in a dial of radius 50 scaled to the requested radius; for example, radius 59 gives
     * scale 1.18.
     */
    private static void drawGraphic(Canvas canvas, int shape, float centerX,
            float centerY, float radius, float pointer, boolean traveling,
            boolean rtl, boolean day) {
        int dial = day ? 0xFFDEEBE9 : 0xFF0C242C;
        int dialLine = day ? 0xFF6E8990 : 0xFF69848B;
        int mark = day ? 0xFF35545C : 0xFFBED0D3;
        int arrow = day ? 0xFF80530C : GOLD;
        int save = canvas.save();
        canvas.translate(centerX, centerY);
        float scale = radius / 50f;
        canvas.scale(scale, scale);
        try {
            // DIRECT is only a gold tile with a dark arrow. The return skips the rim marker, and
            // finally still restores the canvas.
            if (shape == DIRECT) {
                round(canvas, -42f, -42f, 42f, 42f, 21f, GOLD);
                arrow(canvas, pointer, 28f, 23f, 18f, INK, false);
                return;
            }
            // Twelve ticks 30 degrees apart; i % 3 == 0 makes the four cardinal ticks longer.
            if (shape == COMPASS) {
                fill(dial);
                canvas.drawCircle(0f, 0f, 49f, PAINT);
                stroke(dialLine, 1f);
                canvas.drawCircle(0f, 0f, 49f, PAINT);
                for (int i = 0; i < 12; i++) {
                    canvas.drawLine(0f, -45f, 0f,
                            i % 3 == 0 ? -40f : -42f, PAINT);
                    canvas.rotate(30f);
                }
                // The top label is skipped when the arrow is within 23 degrees of the top, as
                // measured by CompassMotion.shortest.
                if (Math.abs(CompassMotion.shortest(0f, pointer)) > 23f) {
                    // When travelling, the dial's top stands for the car's front rather than
                    // north.
                    String top = traveling
                            ? (rtl ? "أمام" : "Front")
                            : (rtl ? "شمال" : "North");
                    label(canvas, top, 0f, -29f, 10f, mark,
                            Paint.Align.CENTER, true, 38f);
                }
                arrow(canvas, pointer, 39f, 27f, 12f, arrow, true);
                // The hub is drawn after the arrow so it covers the arrow's centre.
                fill(dial);
                canvas.drawCircle(0f, 0f, 2.8f, PAINT);
            } else {
                // CAR shape: a rounded square with a 26-unit ring and a vertical dashed line of
                // 3-unit dashes every 7 units.
                round(canvas, -47f, -47f, 47f, 47f, 12f, dial);
                stroke(dialLine, 1f);
                canvas.drawCircle(0f, 0f, 26f, PAINT);
                for (int y = -38; y < 38; y += 7) {
                    canvas.drawLine(0f, y, 0f, y + 3, PAINT);
                }
                arrow(canvas, pointer, 35f, 4f, 8f, arrow, false);
                // Moving shows nested rounded rectangles at the centre; stationary shows a ringed
                // dot.
                if (traveling) {
                    round(canvas, -6f, -10f, 6f, 10f, 3f, mark);
                    round(canvas, -4.5f, -8.5f, 4.5f, 8.5f, 2f, dial);
                    round(canvas, -3f, -5f, 3f, -1f, 1f, mark);
                    round(canvas, -3f, 4f, 3f, 6f, 1f, mark);
                } else {
                    fill(mark);
                    canvas.drawCircle(0f, 0f, 4.8f, PAINT);
                    fill(dial);
                    canvas.drawCircle(0f, 0f, 2.5f, PAINT);
                }
            }
            // The marker sits on the rim along the pointer. Screen y grows downward, hence -cos;
            // pointer 90 puts it at (44, 0), to the right.
            double angle = Math.toRadians(pointer);
            kaaba(canvas, (float) Math.sin(angle) * 44f,
                    (float) -Math.cos(angle) * 44f);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * A horizontal strip showing about 85 degrees either side of the pointer. With width 300,
     * scale = 256 / 148, about 1.73 units per degree, so the outer ticks run past the clip and are
     * cut off.
     */
    private static void drawTape(Canvas canvas, float designWidth,
            float centerY, float pointer, boolean traveling, boolean rtl,
            boolean day, int gold) {
        float centerX = designWidth * 0.5f;
        float left = 22f;
        float scale = (designWidth - left * 2f) / 148f;
        int tick = day ? 0xFF35545C : 0xFFBED0D3;
        round(canvas, 14f, centerY - 7f, designWidth - 14f,
                centerY + 17f, 10f, day ? 0xFFDEEBE9 : 0xFF0C242C);
        int save = canvas.save();
        canvas.clipRect(19f, centerY - 8f, designWidth - 19f,
                centerY + 36f);
        // Starts at the multiple of 15 at or below pointer - 85. Pointer 100 gives 15; pointer 10
        // gives floor(-5) * 15 = -75, and negative values are normalised below.
        int start = (int) Math.floor((pointer - 85f) / 15f) * 15;
        for (int value = start; value <= pointer + 85f; value += 15) {
            float x = centerX + (value - pointer) * scale;
            // Major ticks every 45 degrees are taller and thicker. Only they get labels, and only
            // when at least 43 units from either end.
            boolean major = value % 45 == 0;
            stroke(tick, major ? 1.5f : 0.9f);
            canvas.drawLine(x, centerY + (major ? -2f : 2f), x,
                    centerY + 11f, PAINT);
            if (!major || x < 43f || x > designWidth - 43f) {
                continue;
            }
            // Double modulo keeps negatives in range; for example, -45 becomes 315.
            int normal = ((value % 360) + 360) % 360;
            // Multiples of 90 get a direction word; other values get degrees, folded when
            // travelling, so 315 shows 45.
            String text = normal % 90 == 0
                    ? tapeDirection(normal, traveling, rtl)
                    : number(traveling
                    ? Math.min(normal, 360 - normal) : normal, rtl);
            label(canvas, text, x, centerY + 32f, 13f, tick,
                    Paint.Align.CENTER, true, 56f);
        }
        // The clip is undone first because the centre marker at centerY - 14 lies above the clip
        // top at centerY - 8.
        canvas.restoreToCount(save);
        stroke(gold, 2.3f);
        canvas.drawLine(centerX, centerY - 8f, centerX, centerY + 13f, PAINT);
        kaaba(canvas, centerX, centerY - 14f);
    }

    /**
     * The default branch covers 0; the caller only passes multiples of 90 here.
     */
    private static String tapeDirection(int degrees, boolean traveling,
            boolean rtl) {
        switch (degrees) {
            case 90:
                return traveling ? (rtl ? "يمين" : "Right")
                        : (rtl ? "شرق" : "East");
            case 180:
                return traveling ? (rtl ? "خلف" : "Rear")
                        : (rtl ? "جنوب" : "South");
            case 270:
                return traveling ? (rtl ? "يسار" : "Left")
                        : (rtl ? "غرب" : "West");
            default:
                return traveling ? (rtl ? "أمام" : "Front")
                        : (rtl ? "شمال" : "North");
        }
    }

    /**
     * Points up at angle 0 and is rotated clockwise by the angle. The notched form is a kite from
     * the tip to +tail. The plain form is a head 2 * width wide on a shaft 0.74 * width wide; with
     * length 28 and width 18, the shoulder is at -11.44.
     */
    private static void arrow(Canvas canvas, float angle, float length,
            float tail, float width, int color, boolean notched) {
        int save = canvas.save();
        canvas.rotate(angle);
        // The shared path is cleared so no earlier shape is appended.
        PATH.reset();
        PATH.moveTo(0f, -length);
        if (notched) {
            PATH.lineTo(width * 0.66f, -0.7f);
            PATH.lineTo(0f, tail);
            PATH.lineTo(-width * 0.66f, -0.7f);
        } else {
            float shoulder = -length + 0.92f * width;
            PATH.lineTo(width, shoulder);
            PATH.lineTo(width * 0.37f, shoulder - width * 0.1f);
            PATH.lineTo(width * 0.37f, tail);
            PATH.lineTo(-width * 0.37f, tail);
            PATH.lineTo(-width * 0.37f, shoulder - width * 0.1f);
            PATH.lineTo(-width, shoulder);
        }
        PATH.close();
        fill(color);
        canvas.drawPath(PATH, PAINT);
        canvas.restoreToCount(save);
    }

    /**
     * Gold disc of radius 10 with an 11x10 dark block and a lighter band across its upper part.
     */
    private static void kaaba(Canvas canvas, float x, float y) {
        fill(GOLD);
        canvas.drawCircle(x, y, 10f, PAINT);
        float left = x - 5.5f;
        float right = x + 5.5f;
        round(canvas, left, y - 5f, right, y + 5f, 1.5f, INK);
        fill(0xFFDCAF60);
        canvas.drawRect(left, y - 2.6f, right, y - 1f, PAINT);
    }

    /**
     * Text that measures wider than width is shrunk in proportion; for example, 200 measured
     * against 100 allowed halves the size.
     */
    private static void label(Canvas canvas, String text, float x, float y,
            float size, int color, Paint.Align align, boolean bold,
            float width) {
        fill(color);
        PAINT.setTextAlign(align);
        PAINT.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        PAINT.setTextSize(DayReadability.size(size));
        float measured = PAINT.measureText(text);
        if (measured > width) {
            PAINT.setTextSize(PAINT.getTextSize() * width / measured);
        }
        CardStyle.text(canvas, text, x, y, PAINT);
    }

    private static void fill(int color) {
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(color);
    }

    private static void stroke(int color, float width) {
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(width);
        PAINT.setColor(color);
    }

    /**
     * Filled rounded rectangle drawn through the shared box and paint.
     */
    private static void round(Canvas c, float l, float t, float r, float b,
                              float radius, int color) {
        BOX.set(l, t, r, b);
        fill(color);
        c.drawRoundRect(BOX, radius, radius, PAINT);
    }

    /**
     * Uses a design radius of 56. Unlike drawGraphic, there is no try/finally, so a throw here
     * would leave the translate and scale saved.
     */
    private static void drawExtraGraphic(Canvas canvas, int shape,
            float centerX, float centerY, float radius, float pointer,
            boolean day, int gold) {
        int save = canvas.save();
        canvas.translate(centerX, centerY);
        float scale = radius / 56f;
        canvas.scale(scale, scale);
        if (shape == ARC) {
            stroke(day ? 0xFF91ADA9 : 0xFF507076, 1f);
            canvas.drawCircle(0f, 0f, 44f, PAINT);
            stroke(day ? 0xFF5A7777 : 0xFF8DA6A6, 1.2f);
            // Twenty-four ticks 15 degrees apart; every sixth, at the cardinal points, is longer.
            for (int i = 0; i < 24; i++) {
                canvas.drawLine(0f, -39f, 0f,
                        i % 6 == 0 ? -33f : -36f, PAINT);
                canvas.rotate(15f);
            }
            fill(day ? 0xFF35545C : 0xFFBED0D3);
            canvas.drawCircle(0f, -44f, 2.3f, PAINT);
            stroke(gold, 3f);
            PAINT.setStrokeCap(Paint.Cap.ROUND);
            BOX.set(-44f, -44f, 44f, 44f);
            // Android arcs measure from the 3 o'clock direction, so pointer - 115 centres the
            // 50-degree sweep on the pointer. Pointer 0 covers -115 to -65, centred on the top.
            canvas.drawArc(BOX, pointer - 115f, 50f, false, PAINT);
            int inner = canvas.save();
            canvas.rotate(pointer);
            canvas.drawLine(0f, -3f, 0f, -32f, PAINT);
            canvas.restoreToCount(inner);
            // The cap goes back to BUTT because the paint is shared and later strokes would
            // otherwise be rounded.
            PAINT.setStrokeCap(Paint.Cap.BUTT);
            canvas.drawCircle(0f, 0f, 3.3f, PAINT);
        } else {
            int inner = canvas.save();
            canvas.rotate(pointer);
            PATH.reset();
            PATH.moveTo(0f, -39f);
            PATH.lineTo(25f, -10f);
            PATH.lineTo(11f, -13f);
            PATH.lineTo(11f, 31f);
            PATH.quadTo(0f, 43f, -11f, 31f);
            PATH.lineTo(-11f, -13f);
            PATH.lineTo(-25f, -10f);
            PATH.close();
            fill(gold);
            canvas.drawPath(PATH, PAINT);
            round(canvas, -2f, 10f, 2f, 24f, 2f, day ? 0xFFFFEDCC : INK);
            canvas.restoreToCount(inner);
        }
        double angle = Math.toRadians(pointer);
        // The marker sits on the ring for ARC, and just past the BROAD arrow's tip at 39.
        float distance = shape == ARC ? 44f : 48f;
        kaaba(canvas, (float) Math.sin(angle) * distance,
                (float) -Math.cos(angle) * distance);
        canvas.restoreToCount(save);
    }

    static String title(Context context) {
        return CarUi.tr(context, "اتجاه القبلة",
                "Qibla direction");
    }

    /**
     * Builds the style dialog: an optional current-bearing line, then one row per shape with a
     * check mark on the stored choice. Picking another shape saves it and refreshes through
     * renderer. Any tap dismisses the dialog.
     */
    static void options(Activity activity, Runnable renderer) {
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("card_content_qibla");
        boolean arabic = "ar".equals(CarUi.tr(activity, "ar", "en"));
        SharedPreferences store = settings(activity);
        // A fresh reading is taken here rather than reusing the throttled lastReading.
        Reading current = reading(activity);
        if (Double.isFinite(current.bearing)) {
            String source = current.approximate
                    ? CarUi.tr(activity, "تقريبًا من الشمال",
                    "Approx. from north")
                    : CarUi.tr(activity, "من الشمال", "From north");
            CarUi.add(content, UnifiedSettings.text(activity,
                    number(Math.round((float) current.bearing) % 360, arabic)
                            + " " + source, 16, true));
        }
        int selected = selected(store);
        // The array lets the row callbacks reach the dialog, which is created only after all rows
        // exist.
        Dialog[] holder = new Dialog[1];
        for (int shape = COMPASS; shape <= TAPE; shape++) {
            boolean active = shape == selected;
            String tag = "qibla_shape_" + shape;
            TextView check = UnifiedSettings.text(
                    activity, active ? "✓" : "", 18, true);
            final int index = shape;
            CardCustomize.menuRow(activity, content, tag,
                    shapeName(activity, shape), "", "", check,
                    () -> {
                        if (index != selected) {
                            store.edit().putInt(SHAPE_KEY, index).apply();
                            CardCustomize.refresh(activity, renderer);
                        }
                        holder[0].dismiss();
                    });
            // The row is found again by the tag handed to menuRow so it can be marked selected and
            // highlighted.
            View row = content.findViewWithTag(tag);
            row.setSelected(active);
            if (active) {
                row.setBackground(SettingsStyle.surface(activity, true));
            }
        }
        holder[0] = UnifiedSettings.dialog(activity,
                CarUi.tr(activity, "شكل بطاقة القبلة",
                        "Qibla card style"), content);
        CardCustomize.bindDialog(activity, holder[0]);
    }

    private static String shapeName(Context context, int shape) {
        switch (shape) {
            case CAR:
                return CarUi.tr(context, "الاتجاه من السيارة",
                        "Direction from the car");
            case DIRECT:
                return CarUi.tr(context, "قراءة مباشرة", "Direct reading");
            case ARC:
                return CarUi.tr(context, "قوس الاتجاه", "Direction arc");
            case BROAD:
                return CarUi.tr(context, "السهم العريض", "Broad arrow");
            case TAPE:
                return CarUi.tr(context, "شريط البوصلة", "Compass strip");
            default:
                return CarUi.tr(context, "بوصلة مكة", "Makkah compass");
        }
    }

    /**
     * At a standstill the reference is north, noted as approximate for non-GPS sources. While
     * moving: 0 is ahead, 180 behind, below 180 right (for example 60), and otherwise left (for
     * example 300).
     */
    private static String direction(Reading reading, int heading,
            boolean rtl) {
        if (!reading.moving()) {
            if (reading.approximate) {
                return rtl ? "تقريبًا من الشمال" : "Approx. from north";
            }
            return rtl ? "من الشمال" : "From north";
        }
        if (heading == 0) {
            return rtl ? "أمام السيارة" : "Ahead of the car";
        }
        if (heading == 180) {
            return rtl ? "خلف السيارة" : "Behind the car";
        }
        return heading < 180
                ? (rtl ? "يمين مقدّمة السيارة" : "Right of the car")
                : (rtl ? "يسار مقدّمة السيارة" : "Left of the car");
    }

    /**
     * Lazily fills the digit cache; value must be 0..359 or the array index fails.
     */
    private static String number(int value, boolean arabic) {
        int index = arabic ? 0 : 1;
        if (DEGREES[index][value] == null) {
            DEGREES[index][value] = (arabic
                    ? ARABIC.format(value) : ENGLISH.format(value)) + "°";
        }
        return DEGREES[index][value];
    }

    /**
     * Priority is GPS within the 30 s / 250 m limits, then network within 120 s / 4000 m, then the
     * saved prayer point. With no saved point the bearing is NaN and the card waits for a
     * location.
     */
    static Reading reading(Context context) {
        Location gps = LocationState.gps;
        if (LocationState.usable(gps, 30_000L, 250f)) {
            // Travel needs stricter 5 s / 35 m limits, at least 2.5 m/s and a finite bearing.
            boolean travelling = LocationState.usable(gps, 5_000L, 35f)
                    && gps.hasSpeed() && gps.getSpeed() >= 2.5f
                    && gps.hasBearing() && Float.isFinite(gps.getBearing());
            // On API 26+, reported bearing accuracy must be at most 25 degrees. The negated form
            // also rejects a NaN accuracy.
            if (travelling && Build.VERSION.SDK_INT >= 26
                    && gps.hasBearingAccuracy()
                    && !(gps.getBearingAccuracyDegrees() <= 25f)) {
                travelling = false;
            }
            return new Reading(QiblaBearing.from(
                    gps.getLatitude(), gps.getLongitude()),
                    travelling ? gps.getBearing() : Double.NaN, false);
        }
        Location network = LocationState.network;
        // Network and saved points are marked approximate and never count as moving.
        if (LocationState.usable(network, 120_000L, 4_000f)) {
            return new Reading(QiblaBearing.from(
                    network.getLatitude(), network.getLongitude()),
                    Double.NaN, true);
        }
        double[] savedPoint = PrayerOptions.selectedPoint(context);
        return new Reading(savedPoint == null
                ? Double.NaN
                : QiblaBearing.from(savedPoint[0], savedPoint[1]),
                Double.NaN, true);
    }

    /**
     * Immutable sample: the qibla bearing from north, the car's travel bearing or NaN, and whether
     * the position is approximate.
     */
    static final class Reading {
        final double bearing;
        final double travel;
        final boolean approximate;

        Reading(double bearing, double travel, boolean approximate) {
            this.bearing = bearing;
            this.travel = travel;
            this.approximate = approximate;
        }

        boolean moving() {
            return Double.isFinite(travel);
        }

        /**
         * While moving, the pointer is relative to the nose; for example, bearing 135 with travel
         * 90 gives 45, to the right. At a standstill it is the bearing itself.
         */
        double pointer() {
            return QiblaBearing.normalize(bearing
                    - (moving() ? travel : 0d));
        }
    }
}
