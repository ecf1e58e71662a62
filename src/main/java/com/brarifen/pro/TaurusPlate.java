/*
 * Builds licence-plate images and paints them onto car artwork. `face` records a plate layout as a
 * `Picture`, plays it into a bitmap and keeps the recording so `forSize` can redraw it sharply at
 * small sizes. `saved` reads the stored plate settings, builds the face and rear-glass content,
 * publishes them through `changed`, and overlays the plate on the car at the position `RearFit`
 * gives for the asset. It then registers the result in `dashboardCars` so `drawCurrent` can
 * repaint the live plate and glass whenever that bitmap is drawn. Weak maps keyed by bitmap hold
 * per-image state, and the thread-local `raw` flag makes `saved` pass images through unchanged
 * while `artwork` is decoding.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class TaurusPlate {
    /**
     * Current plate and glass content published by `changed` and read on every `drawCurrent` call;
     * volatile so draws on other threads see the latest values.
     */
    private static volatile VipGlassLettering liveLettering;
    private static volatile Bitmap liveFace;
    static volatile Bitmap liveGlass;
    static volatile boolean glassIsFlag;
    /**
     * True only on a thread that is inside `artwork`; `saved` checks it and returns its input
     * unchanged.
     */
    private static final ThreadLocal<Boolean> raw = new ThreadLocal<>();
    /**
     * Maps each overlay bitmap produced by `saved` to its asset name; weak keys let entries vanish
     * once a bitmap is no longer referenced.
     */
    private static final Map<Bitmap, String> dashboardCars = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Dark backing drawn under the plate when `PlateClarity` does not draw it itself.
     */
    private static final Paint mountInk = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        mountInk.setColor(0xFF192022);
    }
    private static final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Per-thread scratch rectangle reused by `drawCurrent`, so no `RectF` is allocated per draw
     * and threads never share one.
     */
    private static final ThreadLocal<RectF> target = new ThreadLocal<RectF>() {
        @Override
        protected RectF initialValue() {
            return new RectF();
        }
    };
    /**
     * Recording behind each bitmap returned by `face`, so `forSize` can redraw it as vector
     * content.
     */
    private static final Map<Bitmap, Picture> recordings = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Plain `WeakHashMap`; it is only touched inside the synchronized `visibleLogo`.
     */
    private static final WeakHashMap<Bitmap, Rect> logoBounds = new WeakHashMap<>();
    /**
     * One-entry cache for `forSize`: any other source or size replaces it.
     */
    private static Bitmap cachedSource;
    private static Bitmap cachedSmall;

    /**
     * Saves any previous flag and restores it afterwards, so nested calls keep the outer value;
     * when there was none, the entry is removed so the thread is not left marked.
     */
    static Bitmap artwork(Context context, String name) {
        Boolean previous = raw.get();
        raw.set(true);
        try {
            return HereBridge.decodeDashboardAsset(context, name);
        } finally {
            if (previous == null) {
                raw.remove();
            } else {
                raw.set(previous);
            }
        }
    }


    /**
     * Each field is written separately; `drawCurrent` returns early while `liveFace` is null.
     */
    static void changed(Bitmap plate, VipGlassLettering glass, Bitmap image,
                        boolean flag) {
        glassIsFlag = flag;
        liveGlass = image;
        liveLettering = glass;
        liveFace = plate;
    }

    /**
     * Scales the image to fit inside the box without cropping, keeping its aspect ratio, and
     * centres it. For example, a 200×200 image in a 100×50 box gets scale min(0.5, 0.25) = 0.25,
     * so it is drawn 50×50 at x = (0 + 100 − 50) / 2 = 25. A null image draws nothing.
     */
    private static void contained(Canvas canvas, Bitmap image, int left, int top,
                                  int right, int bottom, Paint paint) {
        if (image == null) {
            return;
        }
        float scale = Math.min((right - left) / (float) image.getWidth(),
                (bottom - top) / (float) image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        float x = (left + right - width) / 2f;
        float y = (top + bottom - height) / 2f;
        canvas.drawBitmap(image, null, new RectF(x, y, x + width, y + height),
                paint);
    }

    // Draws the live plate and rear-window glass over a registered dashboard car
    // bitmap, mapped into the given destination rectangle.
    static void drawCurrent(Canvas canvas, Bitmap bitmap, Rect source,
                            RectF destination) {
        // Read once so the whole draw uses one plate even if `changed` runs meanwhile.
        Bitmap plate = liveFace;
        if (plate == null) {
            return;
        }
        // Only bitmaps registered by `saved` get the live overlay; any other bitmap is left alone.
        String asset = dashboardCars.get(bitmap);
        if (asset == null) {
            return;
        }
        RectF fixturePlate = target.get();
        // Plate rectangle in the car bitmap's own pixel space, before mapping to the canvas.
        position(asset, bitmap.getWidth(), bitmap.getHeight(), fixturePlate);
        // Maps bitmap pixels from the source rectangle (the whole bitmap when null) to the
        // destination. For example, a 400-wide bitmap drawn 200 wide gives scaleX 0.5, and a
        // source starting at x 40 shifts the origin left by 20.
        float scaleX = destination.width()
                / (source == null ? bitmap.getWidth() : source.width());
        float scaleY = destination.height()
                / (source == null ? bitmap.getHeight() : source.height());
        float left = destination.left
                - (source == null ? 0 : source.left * scaleX);
        float top = destination.top
                - (source == null ? 0 : source.top * scaleY);
        fixturePlate.set(left + fixturePlate.left * scaleX,
                top + fixturePlate.top * scaleY,
                left + fixturePlate.right * scaleX,
                top + fixturePlate.bottom * scaleY);
        // Snaps the mapped rectangle to whole pixels, so the plate edges are not blurred across
        // pixel boundaries.
        fixturePlate.set(Math.round(fixturePlate.left),
                Math.round(fixturePlate.top), Math.round(fixturePlate.right),
                Math.round(fixturePlate.bottom));
        if (!PlateClarity.draw(canvas, plate, fixturePlate, true)) {
            canvas.drawRoundRect(fixturePlate, 2f, 2f, mountInk);
            // `forSize` re-renders recorded faces at the on-screen size when it can; otherwise the
            // full bitmap is stretched.
            canvas.drawBitmap(forSize(plate, (int) fixturePlate.width(),
                    (int) fixturePlate.height()), null, fixturePlate, filter);
        }

        // `glass` works in car-bitmap pixels, so the canvas gets the same translate and scale used
        // for the plate; `restoreToCount` undoes both.
        int save = canvas.save();
        canvas.translate(left, top);
        canvas.scale(scaleX, scaleY);
        glass(canvas, asset, bitmap.getWidth(), bitmap.getHeight(), liveLettering,
                liveGlass, glassIsFlag);
        canvas.restoreToCount(save);
    }

    static Bitmap face(Context context, String mode, String arabic,
                       String digits, String flagCode, String emblem,
                       int colorIndex, Bitmap logo,
                       boolean shortPlate, String numberMark) {
        // Uses "2026" as the year when the caller gives none.
        return face(context, mode, arabic, digits, flagCode, emblem, colorIndex,
                logo, shortPlate, numberMark, "2026");
    }

    static Bitmap face(Context context, String mode, String arabic,
                       String digits, String flagCode, String emblem,
                       int colorIndex, Bitmap logo,
                       boolean shortPlate, String numberMark, String year) {
        // A number plate whose mark does not allow the compact form is always built in the long
        // layout.
        if ("number".equals(mode)
                && !VipPlateFormats.compactAllowed(numberMark)) {
            shortPlate = false;
        }
        // Short plates are 380×195 and long plates 510×145; `render` uses these exact sizes for
        // its fixed coordinates.
        int width = shortPlate ? 380 : 510;
        int height = shortPlate ? 195 : 145;
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // Recorded first and then played into the bitmap; the kept `Picture` is what lets
        // `forSize` redraw at another size without resampling pixels.
        Picture picture = new Picture();
        Canvas pictureCanvas = picture.beginRecording(width, height);
        render(context, mode, arabic, digits, flagCode, emblem, colorIndex, logo,
                shortPlate, numberMark, year, width, height, pictureCanvas);
        picture.endRecording();
        new Canvas(bitmap).drawPicture(picture);
        recordings.put(bitmap, picture);
        PlateClarity.remember(context, bitmap, mode, arabic, digits, shortPlate,
                numberMark, year);
        return bitmap;
    }

    /**
     * Returns the source itself when there is no recording, a size is below 1, or the size exceeds
     * 400×200.
     */
    private static Bitmap forSize(Bitmap source, int width, int height) {
        Picture picture = recordings.get(source);
        if (picture == null || width < 1 || height < 1
                || width > 400 || height > 200) {
            return source;
        }
        if (cachedSource == source && cachedSmall != null
                && cachedSmall.getWidth() == width
                && cachedSmall.getHeight() == height) {
            return cachedSmall;
        }
        // Render the recorded plate at twice the size, then downscale for smoother edges.
        int scale = 2;
        // Draws at double size and then filter-scales down. For example, 100×50 is drawn at
        // 200×100 and then reduced to 100×50.
        Bitmap vector = Bitmap.createBitmap(width * scale, height * scale,
                Bitmap.Config.ARGB_8888);
        new Canvas(vector).drawPicture(picture,
                new Rect(0, 0, width * scale, height * scale));
        cachedSmall = Bitmap.createScaledBitmap(vector, width, height, true);
        cachedSource = source;
        return cachedSmall;
    }

    static void glass(Canvas canvas, String asset, int outputWidth,
                      int outputHeight, VipGlassLettering glass,
                      Bitmap logo, boolean flag) {
        // Draws nothing when the asset has no fit, its glass rectangle is empty, or there is
        // neither a logo nor non-empty lettering.
        RearFit fit = RearFit.forAsset(asset);
        if (fit == null || fit.glass.isEmpty() || (logo == null
                && (glass == null || glass.isEmpty()))) {
            return;
        }
        float width = outputWidth;
        float height = outputHeight;
        // `fit.glass` is stored as fractions of the image size, so it is multiplied out to pixels
        // here.
        RectF region = new RectF(fit.glass.left * width, fit.glass.top * height,
                fit.glass.right * width, fit.glass.bottom * height);
        int save = canvas.save();
        // The outline path is in unit coordinates. Scaling up before clipping and back down after
        // leaves the clip in pixels and restores a pixel coordinate system for the drawing below.
        canvas.scale(width, height);
        canvas.clipPath(fit.outline);
        canvas.scale(1f / width, 1f / height);
        if (logo != null) {
            Rect source = null;
            // Flags are stretched over the whole glass region. Other logos are cropped to their
            // visible pixels and fitted inside 86% of the width and 91% of the height. For
            // example, a 100×50 region and 200×100 visible bounds give scale min(0.43, 0.455) =
            // 0.43, so the logo is drawn 86×43 and centred.
            if (!flag) {
                // Fit the visible part of the logo, centred, into the glass area.
                source = visibleLogo(logo);
                float scale = Math.min(region.width() * 0.86f / source.width(),
                        region.height() * 0.91f / source.height());
                float renderedWidth = source.width() * scale;
                float renderedHeight = source.height() * scale;
                region = new RectF(
                        region.centerX() - renderedWidth / 2f,
                        region.centerY() - renderedHeight / 2f,
                        region.centerX() + renderedWidth / 2f,
                        region.centerY() + renderedHeight / 2f);
            }
            canvas.drawBitmap(logo, source, region, filter);
        } else {
            // Reached only when `logo` is null; the early return guarantees that `glass` is then
            // non-null and non-empty.
            glass.draw(canvas, region);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Splits the box into equal cells, one per character, and sizes all glyphs with a single
     * factor: the smaller of the tightest width fit (cell minus 6 px) and the height fit of the
     * combined vertical extent. For example, with cell 40 and a glyph 68 wide at 96 px, the width
     * fit is 34/68 = 0.5. With a box 50 high and an extent from −70 to 0, the height fit is 0.714.
     * The size is therefore 48 px, and with top 10 and bottom 60 the baseline is (70 + 35) / 2 =
     * 52.5, which centres the glyphs. The shared paint's alignment and size are left changed.
     */
    private static void glyphs(Canvas canvas, Paint paint, CharSequence text,
                               int left, int right, int top, int bottom, boolean fromRight) {
        if (PlateClarity.drawSmallGlyphs(canvas, paint, text, left, right, top,
                bottom, fromRight)) {
            return;
        }
        int count = text.length();
        if (count == 0) {
            return;
        }
        float cell = (right - left) / (float) count;
        Rect bounds = new Rect();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(96f);
        // Starting at 1 caps the size at the 96 px measuring size; starting `minTop` and
        // `maxBottom` at 0 keeps the baseline inside the measured extent.
        float widthLimit = 1f;
        int minTop = 0;
        int maxBottom = 0;
        for (int index = 0; index < count; index++) {
            paint.getTextBounds(String.valueOf(text.charAt(index)), 0, 1,
                    bounds);
            widthLimit = Math.min(widthLimit,
                    (cell - 6f) / Math.max(1, bounds.width()));
            minTop = Math.min(minTop, bounds.top);
            maxBottom = Math.max(maxBottom, bounds.bottom);
        }
        float size = Math.min(widthLimit,
                (bottom - top) / (float) Math.max(1, maxBottom - minTop));
        paint.setTextSize(96f * size);
        float baseline = (top + bottom - (minTop + maxBottom) * size) / 2f;
        for (int index = 0; index < count; index++) {
            String glyph = String.valueOf(text.charAt(index));
            // With `fromRight`, the first character goes in the rightmost cell, so right-to-left
            // text reads correctly.
            int slot = fromRight ? count - 1 - index : index;
            paint.getTextBounds(glyph, 0, 1, bounds);
            CardStyle.text(canvas, glyph,
                    left + (slot + .5f) * cell - bounds.exactCenterX(),
                    baseline, paint);
        }
    }

    // Draws a rendered plate onto a mutable copy of the car image.
    static Bitmap overlay(String asset, Bitmap model, Bitmap plate) {
        return overlay(asset, model, plate, false);
    }

    /**
     * Works on a mutable ARGB_8888 copy, so `model` itself is never drawn on.
     */
    static Bitmap overlay(String asset, Bitmap model, Bitmap plate,
                          boolean removeBack) {
        Bitmap output = model.copy(Bitmap.Config.ARGB_8888, true);
        RectF plateRect = new RectF();
        position(asset, output.getWidth(), output.getHeight(), plateRect);
        Canvas canvas = new Canvas(output);
        if (!PlateClarity.draw(canvas, plate, plateRect, removeBack)) {
            canvas.drawRoundRect(plateRect, 2f, 2f, mountInk);
            canvas.drawBitmap(plate, null, plateRect, filter);
        }
        PlateClarity.rememberPreview(output, plate, plateRect, removeBack);
        return output;
    }

    /**
     * Catalog art takes priority; otherwise the image is read from the `plates/` assets, and a
     * missing asset yields null.
     */
    static Bitmap picture(Context context, String name) {
        Bitmap licensed = CatalogArt.picture(context, name);
        if (licensed != null) {
            return licensed;
        }
        try (InputStream input = context.getAssets().open("plates/" + name)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The asset must have a `RearFit` entry; a null fit throws here. The fractional plate
     * rectangle is scaled to the given size.
     */
    private static void position(String asset, float width, float height,
                                 RectF target) {
        RectF source = RearFit.forAsset(asset).plate;
        target.set(source.left * width, source.top * height,
                source.right * width, source.bottom * height);
    }

    static void render(Context context, String mode, String arabic, String digits,
                       String flagCode, String emblem, int colorIndex, Bitmap logo,
                       boolean shortPlate, String numberMark, String year, int width,
                       int height, Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        Path shape = new Path();
        // Short plates get rounder corners (12 vs 5), and everything that follows is clipped to
        // that shape.
        shape.addRoundRect(rect, shortPlate ? 12 : 5, shortPlate ? 12 : 5,
                Path.Direction.CW);
        canvas.clipPath(shape);
        if ("flag".equals(mode)) {
            String country = VipEmblems.country(flagCode);
            // Saudi flags use the packaged drawable when one exists; other countries, or a missing
            // drawable, fall back to the flag PNG, and nothing is drawn when that is missing too.
            if ("SA".equals(country)) {
                int resource = context.getResources().getIdentifier(
                        "saudi_plate_flag", "drawable", context.getPackageName());
                if (resource != 0) {
                    Drawable flag = context.getDrawable(resource);
                    flag.setBounds(0, 0, width, height);
                    flag.draw(canvas);
                    return;
                }
            }
            Bitmap flag = picture(context, "flags/" + country + ".png");
            if (flag != null) {
                canvas.drawBitmap(flag, null, rect, paint);
            }
            return;
        }
        canvas.drawColor(0xFF141617);
        boolean commercial = "number".equals(mode);
        // Number plates always get a white panel; other modes pick the panel by `colorIndex` (2,
        // 1, or any other value).
        paint.setColor(commercial ? 0xFFFFFFFF
                : colorIndex == 2 ? 0xFF273136
                : colorIndex == 1 ? 0xFFAAB5BA : 0xFFF3F2E9);
        int inset = shortPlate ? 6 : 4;
        canvas.drawRoundRect(inset, inset, width - inset, height - inset,
                shortPlate ? 8 : 2, shortPlate ? 8 : 2, paint);
        if ("logo".equals(mode)) {
            // A custom emblem uses the passed logo, or else the `plate-logo.png` saved in the
            // app's files directory.
            Bitmap image = "custom".equals(emblem)
                    ? (logo != null ? logo : BitmapFactory.decodeFile(
                    new File(context.getFilesDir(), "plate-logo.png").getPath()))
                    : VipEmblems.plateImage(context, emblem, colorIndex);
            // `SRC_IN` recolours every opaque pixel of the emblem: white on the colour-2 panel,
            // black otherwise.
            if ("black".equals(emblem)) {
                paint.setColorFilter(new PorterDuffColorFilter(
                        colorIndex == 2 ? 0xFFFFFFFF : 0xFF000000,
                        PorterDuff.Mode.SRC_IN));
            }
            contained(canvas, image, inset + 3, inset + 3,
                    width - inset - 3, height - inset - 3, paint);
            return;
        }
        if (VipPlateFormats.regional(numberMark)) {
            VipPlateFormats.drawRegional(canvas, paint, numberMark, arabic,
                    digits, year, width, height, inset);
            return;
        }
        // Fixed layout in plate pixels: a divider at the strip position with the strip art to its
        // right. The left side carries digits and the right side letters, in upper and lower rows
        // split at mid-height.
        int strip = shortPlate ? 315 : 473;
        paint.setColor(0xFF101010);
        paint.setStrokeWidth(shortPlate ? 3.5f : 2.2f);
        canvas.drawLine(strip, inset, strip, height - inset, paint);
        Bitmap stripArt = picture(context, shortPlate
                ? "sa-short-strip.png" : "sa-strip.png");
        contained(canvas, stripArt, strip + 3, inset + 2, width - inset - 2,
                height - inset - 2, paint);
        // A mark only fits the long plate. With a mark, the digits end at 177 and the letters
        // start at 325, and the mark image fills the space between them; without one, both areas
        // meet at the centre divider.
        boolean hasMark = !shortPlate && !"plain".equals(numberMark);
        int gap = shortPlate ? 158
                : 230;
        int right = hasMark ? 177
                : gap;
        int left = hasMark ? 325
                : gap;
        int middle = height / 2;
        if (hasMark) {
            contained(canvas, picture(context, "sa-" + numberMark + ".png"),
                    185, inset + 2, 316, height - inset - 2,
                    paint);
        } else {
            canvas.drawLine(gap, inset, gap, height - inset, paint);
            canvas.drawLine(inset, middle, strip, middle, paint);
        }
        StringBuilder eastern = new StringBuilder();
        StringBuilder arabicText = new StringBuilder();
        StringBuilder latin = new StringBuilder();
        // Turns each decimal digit into its Arabic-Indic form (U+0660 + value) and skips anything
        // else. The lower row draws the `digits` string as given.
        for (char digit : digits.toCharArray()) {
            int value = Character.digit(digit, 10);
            if (value >= 0) {
                eastern.append((char) (0x0660 + value));
            }
        }
        String arabicSet = "ابحدرسصطعقكلمنهوي";
        String latinSet = "ABJDRSXTEGKLZNHUV";
        // Keeps only letters found in `arabicSet` and pairs each with the Latin letter at the same
        // index. Spaces, like those in the default "ب د ر", are therefore dropped.
        for (char letter : arabic.toCharArray()) {
            int index = arabicSet.indexOf(letter);
            if (index >= 0) {
                arabicText.append(letter);
                latin.append(latinSet.charAt(index));
            }
        }
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        int digitPadding = 7;
        int textPadding = 7;
        int lineGap = 5;
        // Upper row: Arabic-Indic digits on the left and Arabic letters on the right, filled from
        // the right. Lower row: the same layout with the Western digits and Latin letters.
        glyphs(canvas, paint, eastern, 9, right - digitPadding,
                10, middle - lineGap, false);
        glyphs(canvas, paint, arabicText, left + textPadding, strip - textPadding,
                10, middle - lineGap, true);
        glyphs(canvas, paint, digits, 9, right - digitPadding,
                middle + lineGap, height - 10, false);
        glyphs(canvas, paint, latin, left + textPadding, strip - textPadding,
                middle + lineGap, height - 10, true);
    }

    // Applies the saved plate settings to a dashboard car image and registers the result.
    static Bitmap saved(Context context, String asset, Bitmap source) {
        // Inside `artwork`, the raw image is returned, so no plate is applied to assets decoded
        // there.
        if (source == null || Boolean.TRUE.equals(raw.get())) {
            return source;
        }
        SharedPreferences prefs =
                context.getSharedPreferences("mycar_plate", 0);
        boolean licensed = VipFeatureAccess.existingFeature(context);
        VehicleSizing.track(source, licensed ? prefs : null);
        // Unregistering the source means `drawCurrent` no longer paints a live plate over it.
        if (!licensed || !prefs.contains("mode")) {
            dashboardCars.remove(source);
            return source;
        }
        // Fit data is loaded before `supports` looks up the asset.
        RearFit.load(context);
        if (!supports(asset)) {
            return source;
        }
        Bitmap plate = face(context, prefs.getString("mode", "number"),
                prefs.getString("letters", "ب د ر"),
                prefs.getString("digits", "2030"),
                prefs.getString("flag", "SA"),
                prefs.getString("emblem", "palm"),
                prefs.getInt("background", 0), null,
                prefs.getBoolean("shortPlate", false),
                prefs.getString("numberMark", "plain"),
                prefs.getString("plateYear", "2026"));
        // The glass shows a flag, an emblem or a fixed image depending on `glassMode`; any other
        // mode passes null, so the lettering is drawn instead. Only flag mode sets `glassIsFlag`.
        String mode = prefs.getString("glassMode", "text");
        changed(plate, new VipGlassLettering(context,
                        prefs.getString("glass", ""),
                        prefs.getInt("glassFont", 0),
                        prefs.getInt("glassTextColor", 0)),
                "flag".equals(mode) ? windowFlag(context,
                        prefs.getString("glassFlag", "SA"), asset)
                        : "logo".equals(mode) ? VipEmblems.windowImage(context,
                        prefs.getString("glassEmblem", "brand"),
                        prefs.getBoolean("clubWithName", false))
                        : "ford".equals(mode) ? picture(context, "ford.webp")
                        : null,
                "flag".equals(mode));
        // Only the new overlay bitmap is registered; the source stays unregistered.
        Bitmap overlay = overlay(asset, source, plate);
        dashboardCars.put(overlay, asset);
        VehicleSizing.track(overlay, prefs);
        return overlay;
    }

    static boolean supports(String asset) {
        return RearFit.forAsset(asset) != null;
    }

    // Bounds of the pixels that are not almost fully transparent, cached per bitmap.
    static synchronized Rect visibleLogo(Bitmap bitmap) {
        Rect cached = logoBounds.get(bitmap);
        if (cached != null) {
            return cached;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Bounds start inverted, so `right < left` after the scan means no pixel reached alpha 16,
        // and the full bitmap is returned. For example, visible pixels at x 3–10 and y 2–5 give
        // `Rect(3, 2, 11, 6)`. The result is cached for the bitmap's lifetime, so later pixel
        // edits are not seen.
        int left = width;
        int right = -1;
        int top = height;
        int bottom = -1;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // Reads one row at a time into a single buffer instead of copying the whole image.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if ((row[x] >>> 24) >= 16) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        Rect result = right < left ? new Rect(0, 0, width, height)
                : new Rect(left, top, right + 1, bottom + 1);
        logoBounds.put(bitmap, result);
        return result;
    }

    static Bitmap windowFlag(Context context, String code, String asset) {
        // Resolves the code to a country and loads that country's flag PNG.
        return picture(context, "flags/" + VipEmblems.country(code) + ".png");
    }
}
