/*
 * Resolves emblem keys such as club, heritage, brand and symbol names into bitmaps for plates and
 * window decals, keeping decoded or processed images in small LRU caches. image is the central
 * lookup: it tries catalogue art, country motifs and symbols before its own asset cases, and
 * plateImage and windowImage build on it. For opaque artwork, a flood fill from the edges can
 * clear the light background, and windowImage composes a club name and logo into a cached decal.
 * CLUBS and ACCENTS are parallel arrays matched by index.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

final class VipEmblems {
    /**
     * Each entry pairs an id, used in "club:" keys and asset names, with the Arabic display name
     * used for decals and catalogue matching.
     */
    static final String[][] CLUBS = {
            {"al-hilal", "الهلال"}, {"al-nassr", "النصر"}, {"al-ittihad", "الاتحاد"},
            {"al-ahli", "الأهلي"}, {"al-shabab", "الشباب"}, {"al-ettifaq", "الاتفاق"},
            {"al-taawoun", "التعاون"}, {"al-qadsiah", "القادسية"}, {"al-fateh", "الفتح"},
            {"al-fayha", "الفيحاء"}, {"al-khaleej", "الخليج"}, {"al-riyadh", "الرياض"},
            {"al-hazem", "الحزم"}, {"al-kholood", "الخلود"}, {"al-faisaly", "الفيصلي"},
            {"abha", "أبها"}, {"diriyah", "الدرعية"}, {"neom", "نيوم"}};
    /**
     * The caches hold 18 club badges keyed by id without the "club:" prefix, both heritage images,
     * and 4 finished decals keyed by the full key.
     */
    private static final LruCache<String, Bitmap> clubs = new LruCache<>(18);
    private static final LruCache<String, Bitmap> heritage = new LruCache<>(2);
    private static final LruCache<String, Bitmap> decals = new LruCache<>(4);

    /**
     * Maps an old "club:<id>" key from CLUBS to the catalogue club whose search name equals the
     * normalized Arabic name of that entry. A key is returned unchanged if it is not a club key,
     * is already a "club:saff-" key, has an id missing from CLUBS, or finds no catalogue match.
     */
    static String selectedClub(Context c, String key) {
        if (!key.startsWith("club:") || key.startsWith("club:saff-")) return key;
        String id = key.substring(5);
        String name = null;
        for (String[] club : CLUBS) {
            if (!club[0].equals(id)) continue;
            name = club[1];
            break;
        }
        if (name == null) return key;
        String normalized = VipClubCatalogue.normalize(name);
        for (VipClubCatalogue.Club club : VipClubCatalogue.all(c)) {
            if (club.searchName.equals(normalized)) return club.key;
        }
        return key;
    }

    /**
     * Returns "SA" for "IL" in any letter case, and every other value as given.
     */
    static String country(String value) {
        return "IL".equalsIgnoreCase(value) ? "SA" : value;
    }

    /**
     * The order matters: catalogue art, country motifs and "symbol:" keys are tried first, so a
     * key they accept never reaches the branches below. Returns null when nothing matches.
     */
    static Bitmap image(Context c, String key) {
        Bitmap catalogImage = CatalogArt.club(c, key);
        if (catalogImage != null) return catalogImage;
        if (CountryMotifs.accepts(key)) return CountryMotifs.image(c, key, false);
        if (key.startsWith("symbol:")) return VipDecorations.image(key);
        if ("heritage:diriyah".equals(key) || "heritage:hegra".equals(key)) {
            Bitmap bitmap = heritage.get(key);
            if (bitmap != null) return bitmap;
            // For example, "heritage:hegra" becomes the file "sa-hegra.png".
            String file = "sa-" + key.substring("heritage:".length()) + ".png";
            bitmap = TaurusPlate.picture(c, file);
            if (bitmap != null) {
                bitmap = withoutLightMatte(bitmap, 170, 17);
                heritage.put(key, bitmap);
            }
            return bitmap;
        }
        // Mono variants are drawn into a new bitmap on every call and are not cached. brandMono
        // and fordMono recurse into image for "brand" and "ford".
        if ("brandMono".equals(key) || "fordMono".equals(key) || "black".equals(key)) {
            Bitmap original = "black".equals(key) ? TaurusPlate.picture(c, "palm.png")
                    : image(c, "fordMono".equals(key) ? "ford" : "brand");
            if (original == null) return null;
            Bitmap mono = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if ("black".equals(key)) {
                // Flatten the artwork to a single white silhouette.
                paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            } else {
                // Saturation 0 turns the colours grey and leaves alpha unchanged.
                ColorMatrix grey = new ColorMatrix();
                grey.setSaturation(0f);
                paint.setColorFilter(new ColorMatrixColorFilter(grey));
            }
            new Canvas(mono).drawBitmap(original, 0, 0, paint);
            return mono;
        }
        if ("brand".equals(key)) {
            // The stored vehicle model, defaulting to "taurus_2015", is matched against the fourth
            // field of each model option. Options with fewer than four fields are skipped, and no
            // match gives null.
            String model = c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                    .getString("vehicle_model", "taurus_2015");
            for (String[] option : VehicleSupport.models(c)) {
                if (option.length > 3 && model.equals(option[3])) {
                    return AppearanceCatalog.badge(c, option[0]);
                }
            }
            return null;
        }
        if (key.startsWith("club:")) {
            String id = key.substring(5);
            Bitmap bitmap = clubs.get(id);
            if (bitmap != null) return bitmap;
            // "saff-" ids load only when the catalogue knows the full key, and their files live
            // under "clubs/".
            if (id.startsWith("saff-") && VipClubCatalogue.byKey(c, key) != null) {
                bitmap = TaurusPlate.picture(c, "clubs/" + id + ".webp");
                // Opaque catalog badges get their near-white matte removed.
                if (bitmap != null && !bitmap.hasAlpha()) {
                    bitmap = withoutLightMatte(bitmap, 228, 24);
                }
                if (bitmap != null) clubs.put(id, bitmap);
                return bitmap;
            }
            // Other ids must be in CLUBS and load from the asset "club_<id>.webp". A failed open
            // or decode returns null without caching, so the next call tries again.
            for (String[] club : CLUBS) {
                if (!club[0].equals(id)) continue;
                try (InputStream in = c.getAssets().open("club_" + id + ".webp")) {
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) clubs.put(id, bitmap);
                    return bitmap;
                } catch (IOException e) {
                    return null;
                }
            }
            return null;
        }
        if ("ford".equals(key)) return TaurusPlate.picture(c, "ford.webp");
        if ("palm".equals(key) || "black".equals(key)) return TaurusPlate.picture(c, "palm.png");
        return null;
    }

    /**
     * For country motifs the flag is false only at position 2; every other key ignores the
     * position.
     */
    static Bitmap plateImage(Context c, String key, int position) {
        if (CountryMotifs.accepts(key)) {
            return CountryMotifs.image(c, key, position != 2);
        }
        return image(c, key);
    }

    /**
     * The plain logo is returned when writtenName is false, the logo is missing or the key is not
     * a club key. The name comes from CLUBS, which also supplies the accent at the same index, and
     * otherwise from the catalogue with a default accent. With no name at all, the logo is
     * returned undecorated.
     */
    static Bitmap windowImage(Context c, String key, boolean writtenName) {
        Bitmap logo = image(c, key);
        if (!writtenName || logo == null || !key.startsWith("club:")) return logo;
        Bitmap cached = decals.get(key);
        if (cached != null) return cached;
        VipClubCatalogue.Club web = VipClubCatalogue.byKey(c, key);
        String name = web == null ? null : web.name;
        int accent = 0xFF83E0CA;
        for (int i = 0; i < CLUBS.length; i++) {
            if (key.substring(5).equals(CLUBS[i][0])) {
                name = CLUBS[i][1];
                accent = ACCENTS[i];
                break;
            }
        }
        if (name == null) return logo;
        // Club name followed by its logo on a 512x144 decal.
        Bitmap output = Bitmap.createBitmap(512, 144, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect visible = TaurusPlate.visibleLogo(logo);
        float source = visible.width();
        // The logo's visible area is scaled to fit 126 by 122. A 252x100 area gets scale min(0.5,
        // 1.22) = 0.5 and is drawn at 126x50.
        float scale = Math.min(126f / source, 122f / visible.height());
        float height = visible.height() * scale;
        float width = source * scale;
        float gap = 24f;

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(94f);
        float available = 480f - width - gap;
        // Text starts at 94px and shrinks only when it is wider than the room left beside the
        // logo. With a 126px logo the room is 480 - 126 - 24 = 330, so a name measuring 440 drops
        // to 94 × 0.75 = 70.5px.
        paint.setTextSize(94f * Math.min(1f, available / Math.max(1f, paint.measureText(name))));
        float textWidth = paint.measureText(name);
        // Name, gap and logo are centred as one group inside the 24px side margins. A 200px name
        // with a 126px logo starts at 24 + (464 - 126 - 200 - 24) / 2 = 81, which puts the logo at
        // x = 305.
        float start = 24f + (512f - 48f - width - textWidth - gap) / 2f;
        float logoLeft = start + textWidth + gap;
        canvas.drawBitmap(logo, visible,
                new RectF(logoLeft, 72f - height / 2f, logoLeft + width, 72f + height / 2f), paint);

        // Name with a soft shadow, then an accent underline in the club's colour.
        paint.setShadowLayer(2f, 0f, 1f, 0xFF142025);
        // Subtracting half of ascent plus descent centres the glyphs vertically on y = 65.
        float textY = 65f - (paint.ascent() + paint.descent()) / 2f;
        CardStyle.text(canvas, name, start, textY, paint);
        paint.clearShadowLayer();
        paint.setColor(accent);
        canvas.drawRoundRect(start, 120f, start + textWidth, 125f, 2f, 2f, paint);
        decals.put(key, output);
        return output;
    }

    /**
     * Clears light, near-grey background that connects to the image border. Every edge pixel is
     * tested first, then the neighbours of each cleared pixel are tested breadth-first, with the
     * stack array read from the cursor as a queue. A cleared pixel becomes transparent and fails
     * the test again, so each index is queued at most once and the w*h array cannot overflow.
     */
    private static Bitmap withoutLightMatte(Bitmap source, int threshold, int chromaLimit) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] stack = new int[pixels.length];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int sp = 0;
        for (int x = 0; x < w; x++) {
            sp = enqueueLight(pixels, stack, sp, x, threshold, chromaLimit);
            sp = enqueueLight(pixels, stack, sp, (h - 1) * w + x, threshold, chromaLimit);
        }
        for (int y = 0; y < h; y++) {
            sp = enqueueLight(pixels, stack, sp, y * w, threshold, chromaLimit);
            sp = enqueueLight(pixels, stack, sp, y * w + w - 1, threshold, chromaLimit);
        }
        for (int cursor = 0; cursor < sp; cursor++) {
            int index = stack[cursor], x = index % w, y = index / w;
            if (x > 0) sp = enqueueLight(pixels, stack, sp, index - 1, threshold, chromaLimit);
            if (x + 1 < w) sp = enqueueLight(pixels, stack, sp, index + 1, threshold, chromaLimit);
            if (y > 0) sp = enqueueLight(pixels, stack, sp, index - w, threshold, chromaLimit);
            if (y + 1 < h) sp = enqueueLight(pixels, stack, sp, index + w, threshold, chromaLimit);
        }
        // Keep the original when nothing or nearly everything would be cleared.
        if (sp == 0 || sp >= pixels.length * 0.9f) return source;
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * A pixel qualifies only when it is fully opaque, its lowest channel is at least threshold,
     * and its channels differ by at most chromaLimit. With 228 and 24, (240, 235, 230) is cleared,
     * while (240, 200, 230) is kept because 200 is under 228.
     */
    private static int enqueueLight(int[] pixels, int[] stack, int sp,
                                    int index, int threshold, int chromaLimit) {
        int colour = pixels[index], r = Color.red(colour), g = Color.green(colour),
                b = Color.blue(colour);
        int lowest = Math.min(r, Math.min(g, b)), highest = Math.max(r, Math.max(g, b));
        if (Color.alpha(colour) != 255 || lowest < threshold
                || highest - lowest > chromaLimit) return sp;
        pixels[index] = Color.TRANSPARENT;
        stack[sp++] = index;
        return sp;
    }

    /**
     * One accent per CLUBS entry, in the same order, used for the decal underline.
     */
    private static final int[] ACCENTS = {0xFF3177EB, 0xFFFFD046, 0xFFF0BB33,
            0xFF18AC70, 0xFFFAFAFA, 0xFF26A875, 0xFFFFDF55, 0xFFEDC653,
            0xFF52C363, 0xFFED9534, 0xFFFFD75C, 0xFFE45D61, 0xFFEBB436,
            0xFFB63D60, 0xFFB54459, 0xFF73ACDC, 0xFFB58E64, 0xFFFF9442};
}
