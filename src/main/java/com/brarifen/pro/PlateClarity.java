/*
 * Draws number plates over bitmaps registered by remember. draw looks up the bitmap's NumberPlate,
 * fits a face rectangle inside the destination to an aspect range and fills the mount. It then
 * draws a raster that NumberPlate renders through TaurusPlate at the face's pixel size and caches.
 * rememberPreview links a preview bitmap to a registered source, and drawPreview maps the stored
 * mount into the preview's destination before calling draw. drawSmallGlyphs separately renders
 * short text at tiny sizes aligned to device pixels. Both maps are weak-keyed, so entries vanish
 * once their bitmaps are collected.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plate rendering shared by the editor and overlay: number plates are drawn from
 * cached rasters sized to their mount, and small glyphs are drawn in device pixels.
 */
final class PlateClarity {
    /**
     * Per-thread scratch rectangles reused on every call, so a draw allocates none. They are
     * distinct because drawPreview passes PREVIEW_MOUNT into draw, which then fills FACE_BOUNDS.
     */
    private static final ThreadLocal<RectF> FACE_BOUNDS = ThreadLocal.withInitial(RectF::new);
    private static final ThreadLocal<RectF> PREVIEW_MOUNT = ThreadLocal.withInitial(RectF::new);
    /**
     * Keyed by the bitmap given to remember; PREVIEWS is keyed by the preview bitmap and points at
     * such a source.
     */
    private static final Map<Bitmap, NumberPlate> PLATES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Bitmap, PreviewPlate> PREVIEWS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Paint MOUNT = solid(0xFF192022);
    private static final Paint FILTER = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Paint LAMP = solid(0xC0FFF2D5);
    private static final Paint SPILL = spill();

    private static final class NumberPlate {
        private final Context context;
        private final String letters;
        private final String digits;
        private final boolean compact;
        private final String mark;
        private final String year;
        private boolean isNight;
        /**
         * Starting at -500 makes the first night() call re-read the theme at any uptime.
         */
        private long checkedAt = -500L;
        private Bitmap last;
        /**
         * Holds the raster of the size before last, so a mount alternating between two sizes swaps
         * bitmaps instead of re-rendering.
         */
        private Bitmap previous;

        NumberPlate(Context context, String letters, String digits, boolean compact, String mark, String year) {
            this.context = context;
            this.letters = letters;
            this.digits = digits;
            this.compact = compact;
            this.mark = mark;
            this.year = year;
        }

        /**
         * Caches ThemeProfiles.day for 240 ms, so draws made every frame query the theme at most
         * about four times a second.
         */
        synchronized boolean night() {
            long now = SystemClock.uptimeMillis();
            if (now - checkedAt >= 240L) {
                isNight = !ThemeProfiles.day(context);
                checkedAt = now;
            }
            return isNight;
        }

        private static boolean sameSize(Bitmap bitmap, int width, int height) {
            return bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height;
        }

        /** Return, or lazily repaint, a bitmap for the plate's current mount size. */
        synchronized Bitmap raster(float mountWidth, float mountHeight) {
            // Capped at 400x200 pixels, never upscaled.
            float scale = Math.min(1f, Math.min(400f / mountWidth, 200f / mountHeight));
            // The scale caps the raster at 400x200 without upscaling, and rounding keeps at least
            // one pixel. For example, a 600x150 mount gives a scale of min(1, 0.667, 1.333) =
            // 0.667, so the raster is 400x100.
            int width = Math.max(1, Math.round(mountWidth * scale));
            int height = Math.max(1, Math.round(mountHeight * scale));
            if (sameSize(last, width, height)) return last;
            if (sameSize(previous, width, height)) {
                Bitmap swap = previous;
                previous = last;
                last = swap;
                return last;
            }
            // TaurusPlate draws in a logical space 380 or 510 wide, whose height follows the
            // mount's aspect. The canvas scale maps that space onto the raster. For a non-compact
            // 600x150 mount, the logical height is round(127.5) = 128, so the scales are 400/510
            // and 100/128.
            int logicalWidth = compact ? 380 : 510;
            int logicalHeight = Math.round(logicalWidth * mountHeight / mountWidth);
            Bitmap next = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(next);
            canvas.scale(next.getWidth() / (float) logicalWidth, next.getHeight() / (float) logicalHeight);
            TaurusPlate.render(context, "number", letters, digits, "SA", "palm", 0, null,
                    compact, mark, year, logicalWidth, logicalHeight, canvas);
            previous = last;
            last = next;
            return last;
        }
    }

    private static final class PreviewPlate {
        private final Bitmap face;
        private final RectF mount;

        PreviewPlate(Bitmap face, RectF mount) {
            this.face = face;
            this.mount = mount;
        }
    }

    /** Draws short text one glyph per cell in device pixels; returns false when it cannot fit. */
    static boolean drawSmallGlyphs(Canvas canvas, Paint sourcePaint, CharSequence text, int fieldLeft,
                                   int fieldTop, int fieldRight, int fieldBottom, boolean rtl) {
        // Empty text, more than 8 characters, or a hardware-accelerated canvas returns false at
        // once. Every false return leaves the canvas untouched.
        int length = text.length();
        if (length == 0 || length > 8 || canvas.isHardwareAccelerated()) return false;
        Matrix matrix = canvas.getMatrix();
        RectF field = new RectF(fieldLeft, fieldTop, fieldRight, fieldBottom);
        // Maps the field into device pixels. mapRect returns false when the matrix rotates or
        // skews, because the result is then no longer an exact rectangle.
        if (!matrix.mapRect(field)) return false;
        float cell = field.width() / length;
        // Only cells 2.8 to 14 px wide and fields 3 to 18 px tall are handled. For example, four
        // digits in a 20x6 px field give 5 px cells, which take the pixel-digit path below.
        if (cell < 2.8f || cell > 14f || field.height() < 3f || field.height() > 18f) return false;

        // A copy, so the caller's paint keeps its alignment, hinting and size.
        Paint glyphs = new Paint(sourcePaint);
        glyphs.setTextAlign(Paint.Align.LEFT);
        glyphs.setHinting(Paint.HINTING_ON);
        glyphs.setSubpixelText(false);
        // Very small digit cells use 3x5 pixel digits instead of text.
        if (cell >= 3.1f && cell <= 5.6f && field.height() >= 5f && field.height() < 8f && asciiDigits(text)) {
            drawPixelDigits(canvas, glyphs, text, field, cell);
            return true;
        }
        if (cell < 6f) glyphs.setFakeBoldText(true);
        Rect[] boundsByGlyph = new Rect[length];
        String[] one = new String[length];
        for (int i = 0; i < length; i++) {
            one[i] = String.valueOf(text.charAt(i));
            boundsByGlyph[i] = new Rect();
        }
        // Starts from the larger plausible size and shrinks by one until every glyph fits the cell
        // less 0.35 px and the combined bounds fit the field, stopping at 3. For example, a 10 px
        // field with 5 px cells starts at min(14, 9) = 9.
        int size = Math.max(3, Math.min((int) (field.height() * 1.4f), (int) (cell * 1.8f)));
        float width;
        int top;
        int bottom;
        while (true) {
            glyphs.setTextSize(size);
            width = 0;
            top = 0;
            bottom = 0;
            for (int i = 0; i < length; i++) {
                Rect bounds = boundsByGlyph[i];
                glyphs.getTextBounds(one[i], 0, one[i].length(), bounds);
                top = Math.min(top, bounds.top);
                bottom = Math.max(bottom, bounds.bottom);
                width = Math.max(width, bounds.width());
            }
            if (width <= cell - .35f && bottom - top <= field.height()) break;
            if (size <= 3) break;
            size--;
        }
        // Size 3 may still not fit, so a width over the cell, or a height more than one pixel over
        // the field, gives up before drawing.
        if (width > cell || bottom - top > field.height() + 1f) return false;

        int drawing = canvas.save();
        // The matrix is cleared after save, so the device-pixel positions computed from field
        // apply directly; restoreToCount brings the caller's matrix back.
        canvas.setMatrix(null); // draw in device pixels
        // Centres the union of the glyph bounds vertically on the field, on a whole-pixel
        // baseline.
        float baseline = Math.round(field.centerY() - (top + bottom) / 2f);
        for (int i = 0; i < length; i++) {
            // With rtl, the first character lands in the rightmost cell.
            int slot = rtl ? length - i - 1 : i;
            float center = field.left + (slot + .5f) * cell;
            // Each glyph is centred in its cell by its own bounds, with x rounded to a whole
            // pixel.
            canvas.drawText(one[i], Math.round(center - boundsByGlyph[i].exactCenterX()), baseline, glyphs);
        }
        canvas.restoreToCount(drawing);
        return true;
    }

    private static boolean asciiDigits(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    // 3x5 digit bitmaps, row by row, for digits 0-9.
    private static final String[] PIXEL_DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001010010010",
            "111101111101111", "111101111001111"
    };

    /**
     * Plots each set bit as a 1x1 device-pixel square without anti-aliasing. Each digit is 3 wide,
     * centred in its cell, and 5 tall, centred on the field. The paint passed in is the copy made
     * in drawSmallGlyphs.
     */
    private static void drawPixelDigits(Canvas canvas, Paint paint, CharSequence text,
                                        RectF field, float cell) {
        int save = canvas.save();
        canvas.setMatrix(null);
        paint.setAntiAlias(false);
        int top = Math.round(field.centerY() - 2.5f);
        for (int i = 0; i < text.length(); i++) {
            int left = Math.round(field.left + (i + .5f) * cell - 1.5f);
            // The asciiDigits check on the caller's side keeps this index within 0 to 9.
            String bitmap = PIXEL_DIGITS[text.charAt(i) - '0'];
            for (int bit = 0; bit < bitmap.length(); bit++) {
                if (bitmap.charAt(bit) != '1') continue;
                int x = left + bit % 3;
                int y = top + bit / 3;
                canvas.drawRect(x, y, x + 1, y + 1, paint);
            }
        }
        canvas.restoreToCount(save);
    }

    /**
     * Only the "number" market registers a plate, and drivable is stored as the compact flag.
     * Registering the same bitmap again replaces its entry and drops its cached rasters. The
     * application context is held instead of the given one.
     */
    static void remember(Context context, Bitmap bitmap, String market, String letters, String digits,
                         boolean drivable, String mark, String year) {
        if ("number".equals(market)) PLATES.put(bitmap, new NumberPlate(context.getApplicationContext(), letters, digits, drivable, mark, year));
    }

    /**
     * Links only bolted previews whose source is registered. The mount is copied, so later changes
     * to the caller's rectangle have no effect.
     */
    static void rememberPreview(Bitmap preview, Bitmap source, RectF mountInPreview, boolean bolted) {
        if (!bolted || !PLATES.containsKey(source)) return;
        PREVIEWS.put(preview, new PreviewPlate(source, new RectF(mountInPreview)));
    }

    /**
     * Scales the stored mount from preview pixels into destination space. For example, a 200x100
     * preview drawn into a 400x200 destination at (10,10) moves a mount left edge of 50 to 110. It
     * always draws with premium on.
     */
    static void drawPreview(Canvas canvas, Bitmap preview, RectF destination) {
        PreviewPlate plate = PREVIEWS.get(preview);
        if (plate == null) return;
        RectF mount = PREVIEW_MOUNT.get();
        float sx = destination.width() / preview.getWidth();
        float sy = destination.height() / preview.getHeight();
        mount.set(destination.left + plate.mount.left * sx, destination.top + plate.mount.top * sy,
                destination.left + plate.mount.right * sx, destination.top + plate.mount.bottom * sy);
        draw(canvas, plate.face, mount, true);
    }

    /** Returns false when no plate is remembered for the bitmap or the destination is too small. */
    static boolean draw(Canvas canvas, Bitmap preview, RectF destination, boolean premium) {
        NumberPlate plate = PLATES.get(preview);
        if (plate == null || destination.width() < 2f || destination.height() < 2f) return false;

        RectF face = FACE_BOUNDS.get();
        face.set(destination);
        // Keep the face within its aspect range instead of stretching it to the mount.
        float aspect = destination.width() / destination.height();
        // Example: a non-compact 100x20 destination has an aspect of 5, above 3.56, so the face
        // becomes 71.2 wide and centred horizontally. A 40x20 destination has an aspect of 2,
        // below 2.45, so the face becomes about 16.3 tall and centred vertically.
        float minimum = plate.compact ? 1.72f : 2.45f;
        float maximum = plate.compact ? 2.16f : 3.56f;
        if (aspect < minimum) {
            float half = destination.width() / minimum / 2f;
            face.top = destination.centerY() - half;
            face.bottom = destination.centerY() + half;
        } else if (aspect > maximum) {
            float half = destination.height() * maximum / 2f;
            face.left = destination.centerX() - half;
            face.right = destination.centerX() + half;
        }

        // Mount background behind the face.
        canvas.drawRoundRect(destination, 2f, 2f, MOUNT);
        // Snapping the face to whole pixels lets the raster match it exactly, so it is drawn
        // unfiltered. It is only filtered when the 400x200 cap made the raster smaller.
        face.set(Math.round(face.left), Math.round(face.top), Math.round(face.right), Math.round(face.bottom));
        Bitmap raster = plate.raster(face.width(), face.height());
        canvas.drawBitmap(raster, null, face,
                raster.getWidth() == face.width() && raster.getHeight() == face.height()
                        ? null : FILTER);

        // Lamps are drawn only in premium mode, on faces at least 8 px tall, and while the theme
        // is not day.
        if (premium && face.height() >= 8f && plate.night()) {
            // Two plate lamps above the face at night.
            drawLamp(canvas, face.left + face.width() * .26f, face);
            drawLamp(canvas, face.right - face.width() * .26f, face);
        }
        return true;
    }

    /**
     * First draws a soft glow, clipped to a band around the face's top edge and scaled into an
     * ellipse. Then it draws a small rounded lamp body at the same point, with its size clamped
     * for very small or large faces.
     */
    private static void drawLamp(Canvas canvas, float x, RectF face) {
        float mountHeight = face.height();
        float y = face.top - Math.min(.65f, mountHeight * .035f);
        int save = canvas.save();
        canvas.clipRect(face.left, face.top - mountHeight * .27f, face.right, face.top + mountHeight * .085f);
        canvas.translate(x, y);
        canvas.scale(face.width() * .105f, mountHeight * .22f);
        canvas.drawCircle(0f, 0f, 1f, SPILL);
        canvas.restoreToCount(save);
        float lampWidth = Math.max(.5f, Math.min(2.4f, face.width() * .047f));
        float lampHeight = Math.max(.28f, Math.min(.65f, mountHeight * .032f));
        canvas.drawRoundRect(x - lampWidth, y - lampHeight, x + lampWidth,
                y + lampHeight, lampHeight, lampHeight, LAMP);
    }

    private static Paint solid(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    private static Paint spill() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient is defined on a unit circle, so the scale in drawLamp stretches it into the
        // glow ellipse.
        paint.setShader(new RadialGradient(0f, 0f, 1f, 0x50FFF0CB, 0x00FFF0CB, Shader.TileMode.CLAMP));
        return paint;
    }
}
