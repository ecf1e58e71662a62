/*
 * Recolours vehicle artwork to the user's chosen paint by blending a per-model mask over the stock
 * bitmap. A lazily built index, read from a bundled JSON asset and from remote vehicle rows,
 * decides which assets can be painted, the mid-tone each is normalised against, and which ship a
 * native black image. Callers get a key from artworkKey or assetOverride; keys of the form
 * "paint:#RRGGBB:asset" are later turned into bitmaps by decode, which caches its output in a
 * byte-sized LRU. invalidate clears the index and cache so the next call rebuilds both.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehiclePaint {
    static final String WHITE = "white";
    static final String CEMENT = "#9D9B94";
    static final String GUNMETAL = "#5B6269";
    static final String BLACK = "black";
    static final String ORIGINAL = "original";

    private static final String PREFIX = "paint:";
    private static final int MAX_INDEX_BYTES = 128 * 1024;
    /**
     * Assets that are always paintable and are barred from the index, so index entries never
     * override them.
     */
    private static final Set<String> MASKED = new HashSet<>(Arrays.asList(
            "car_ford_taurus.webp", "car_toyota_camry.webp",
            "car_toyota_landcruiser.webp", "car_nissan_patrol.webp",
            "car_chevrolet_tahoe.webp", "car_jetour_t1.webp",
            "car_ford_edge_2011.webp", "car_ford_edge_2015.webp",
            "car_ford_edge_2019.webp"));
    /**
     * Bounded by bitmap bytes rather than entry count, so the 2 MiB limit holds a few large
     * renders at most.
     */
    private static final LruCache<String, Bitmap> RENDERED =
            new LruCache<String, Bitmap>(2 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    /**
     * Volatile so lock-free readers such as supports see a fully built map; the maps are only
     * replaced under the class lock.
     */
    private static volatile Map<String, Integer> additional = Collections.emptyMap();
    private static volatile Set<String> nativeBlack = Collections.emptySet();
    /**
     * Read and written only inside synchronized methods, so it needs no volatile.
     */
    private static boolean indexLoaded;

    /**
     * The flag is set before parsing, so a failed load is not retried until invalidate runs. The
     * maps are assigned only at the end, so any exception leaves them as they were.
     */
    static synchronized void initialize(Context context) {
        if (indexLoaded) return;
        indexLoaded = true;
        try (InputStream input = context.getAssets().open("vehicle_paint_v1.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the buffer never grows past 128 KiB even when a
                // single read crosses the limit.
                if (output.size() + read > MAX_INDEX_BYTES) throw new IOException("paint index bounds");
                output.write(buffer, 0, read);
            }
            JSONArray models = new JSONObject(output.toString("UTF-8")).getJSONArray("models");
            Map<String, Integer> values = new HashMap<>();
            for (int i = 0; i < models.length(); i++) {
                JSONObject record = models.getJSONObject(i);
                String asset = record.getString("asset");
                int reference = record.getInt("reference");
                // One bad, masked or duplicate record throws, which drops the whole bundled index
                // and all remote rows.
                if (!asset.matches("car_[a-z0-9_]+\\.webp") || reference < 80 || reference > 235
                        || MASKED.contains(asset) || values.containsKey(asset)) {
                    throw new IOException("paint record");
                }
                values.put(asset, reference);
            }
            Set<String> blackAssets = new HashSet<>();
            JSONArray vehicles = RemoteLibrary.rows(context, "vehicles");
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject record = vehicles.getJSONObject(i);
                String asset = record.optString("asset");
                // Native black is recorded even for rows without a paint mask.
                if (record.optBoolean("native_black")) blackAssets.add(asset);
                // Unlike the bundled records, bad remote rows are skipped, not fatal. A missing
                // paint_reference reads as 0 and is skipped, and a valid row may replace a bundled
                // reference.
                if (!record.has("paint_mask") || MASKED.contains(asset)
                        || record.optInt("paint_reference") < 80
                        || record.optInt("paint_reference") > 235) continue;
                values.put(asset, record.getInt("paint_reference"));
            }
            additional = Collections.unmodifiableMap(values);
            nativeBlack = Collections.unmodifiableSet(blackAssets);
        } catch (Exception ignored) {}
    }

    static synchronized void invalidate() {
        indexLoaded = false;
        additional = Collections.emptyMap();
        nativeBlack = Collections.emptySet();
        RENDERED.evictAll();
    }

    static boolean supports(String asset) {
        return MASKED.contains(asset) || additional.containsKey(asset);
    }

    /**
     * Accepts only '#' followed by exactly six hex digits of either case; named colours such as
     * "white" return false.
     */
    static boolean isCustom(String color) {
        if (color == null || color.length() != 7 || color.charAt(0) != '#') return false;
        for (int i = 1; i < color.length(); i++) {
            char c = color.charAt(i);
            if (c < '0' || c > '9') {
                if (c < 'A' || c > 'F') if (c < 'a' || c > 'f') return false;
            }
        }
        return true;
    }

    /**
     * Drops the alpha byte, so 0xFF9D9B94 becomes "#9D9B94".
     */
    static String hex(int rgb) {
        return String.format(java.util.Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /**
     * Unlike assetOverride, this ignores supports: black always maps to some key, falling back to
     * the asset's "_black.webp" sibling when no synthetic black applies.
     */
    static String artworkKey(String asset, String color) {
        if (isCustom(color)) return PREFIX + color + ":" + asset;
        if (BLACK.equals(color)) {
            return syntheticBlack(asset) ? "paint:#27292C:" + asset
                    : suffix(asset, "_black.webp");
        }
        if (WHITE.equals(color) && requiresNeutralWhite(asset)) {
            return "paint:#F5F5F5:" + asset;
        }
        return asset;
    }

    /**
     * Reads the colour from preferences, defaulting to white. Null means the stock asset is used
     * unchanged. Native black is checked before synthetic black, so a shipped black image wins.
     */
    static String assetOverride(Context context, String[] model) {
        initialize(context);
        String asset = model[6];
        if (!supports(asset)) return null;
        String color = prefs(context).getString("vehicle_color", WHITE);
        if (isCustom(color)) return PREFIX + color + ":" + asset;
        if (BLACK.equals(color) && nativeBlack.contains(asset)) return suffix(asset, "_black.webp");
        if (BLACK.equals(color) && syntheticBlack(asset)) return "paint:#27292C:" + asset;
        if (requiresNeutralWhite(asset) && WHITE.equals(color)) return "paint:#F5F5F5:" + asset;
        return null;
    }

    static String memoryKey(String asset) {
        return "vehicle_paint_" + asset;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    /**
     * True for the listed models and for indexed assets whose reference is below 200.
     */
    static boolean hasSilverOriginal(String asset) {
        Integer reference = additional.get(asset);
        return "car_jetour_t1.webp".equals(asset) || asset.startsWith("car_ford_edge_")
                || reference != null && reference < 200;
    }

    /**
     * Key layout is "paint:" (6 chars), a 7-char colour at 6..12, ':' at 13 and the asset from 14,
     * for example "paint:#5B6269:car_x.webp"; length 15 ensures a non-empty asset.
     */
    static Bitmap decode(Context context, String key) {
        if (key == null || !key.startsWith(PREFIX) || key.length() < 15
                || key.charAt(13) != ':') return null;
        initialize(context);
        String color = key.substring(6, 13), asset = key.substring(14);
        if (!isCustom(color) || !supports(asset)) return null;
        Bitmap cached = RENDERED.get(key);
        if (cached != null) return cached;
        Bitmap artwork = TaurusPlate.artwork(context, asset);
        // Missing mask, mismatched size or an IOException return the unpainted artwork, which is
        // not cached, so later calls try again.
        if (artwork == null) return null;
        try (InputStream mask = openMask(context, asset)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap maskBitmap = BitmapFactory.decodeStream(mask, null, options);
            if (maskBitmap == null) return artwork;
            try {
                if (maskBitmap.getWidth() != artwork.getWidth()
                        || maskBitmap.getHeight() != artwork.getHeight()) {
                    return artwork;
                }
                Integer known = additional.get(asset);
                // Reference falls back from the index value to 177 for synthetic-black assets, 145
                // for silver originals, then 216. Two models then get fixed values, and one model
                // paints against 30.
                int rest = known != null ? known
                        : syntheticBlack(asset) ? 177
                        : hasSilverOriginal(asset) ? 145 : 216;
                // When true, apply paints the full mask coverage with a gamma-lifted tone instead
                // of the clear-coat weighting.
                boolean paintBed = "car_ford_expedition_2015.webp".equals(asset) ? true
                        : "car_kia_k8_2025.webp".equals(asset) ? true
                        : "car_jetour_t1.webp".equals(asset) ? true
                        : asset.startsWith("car_kia_pv5_");
                if ("car_kia_k8_2025.webp".equals(asset)) rest = 111;
                if ("car_jetour_t1.webp".equals(asset)) rest = 141;
                int paintReference = "car_ford_expedition_2015.webp".equals(asset) ? 30 : rest;
                Bitmap painted = apply(artwork, maskBitmap,
                        Integer.parseInt(color.substring(1), 16), paintReference, paintBed);
                RENDERED.put(key, painted);
                return painted;
            } finally {
                // Safe to recycle here because apply copies pixels into a new bitmap and the mask
                // is never cached.
                maskBitmap.recycle();
            }
        } catch (IOException ignored) {
            return artwork;
        }
    }

    private static boolean requiresNeutralWhite(String asset) {
        return additional.containsKey(asset) || hasSilverOriginal(asset);
    }

    private static boolean syntheticBlack(String asset) {
        return !nativeBlack.contains(asset)
                && (asset.startsWith("car_ford_edge_") || additional.containsKey(asset));
    }

    /**
     * Lookup order is a dedicated neutral image for one model, a downloaded mask file, a
     * "_paint.webp" sidecar beside the vehicle pack file, and finally the bundled asset.
     */
    private static InputStream openMask(Context context, String asset) throws IOException {
        if ("car_kia_k8_2025.webp".equals(asset)) {
            return context.getAssets().open("car_kia_k8_2025_neutral.webp");
        }
        String mask = suffix(asset, "_paint.webp");
        File localMask = AssetLibrary.local(context, mask);
        if (localMask != null) return new FileInputStream(localMask);
        File local = VehiclePacks.local(context, asset);
        if (local != null) {
            File sidecar = new File(local.getParentFile(), mask);
            if (sidecar.isFile()) return new FileInputStream(sidecar);
        }
        return context.getAssets().open(mask);
    }

    /**
     * Removes the last five characters, assumed to be ".webp"; "car_x.webp" with "_black.webp"
     * becomes "car_x_black.webp".
     */
    private static String suffix(String asset, String emptySuffix) {
        return asset.substring(0, asset.length() - 5) + emptySuffix;
    }

    /**
     * Pixels are read once into an array, but the mask is read one row at a time to keep its
     * buffer to a single row.
     */
    private static Bitmap apply(Bitmap source, Bitmap mask, int paint, int reference,
                                boolean white) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height], maskRow = new int[width];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Luminance above this limit is added back as highlight; darker references start
        // highlights sooner.
        int lightLimit = reference == 145 ? 160 : reference == 177 ? 205 : 225;
        for (int y = 0; y < height; y++) {
            mask.getPixels(maskRow, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int coverage = maskRow[x] & 255, offset = y * width + x, original = pixels[offset];
                // Pixels the mask leaves uncovered and fully transparent pixels are left as they
                // are.
                if (coverage == 0 || original >>> 24 == 0) continue;
                int red = original >> 16 & 255, green = original >> 8 & 255, blue = original & 255;
                int chrominance = Math.max(red, Math.max(green, blue))
                        - Math.min(red, Math.min(green, blue));
                // Weights sum to 256, so luminance stays in 0..255.
                float luminance = (red * 54 + green * 183 + blue * 19) / 256f;
                // Full weight needs chrominance at most 30 and luminance at least 54. It falls to
                // zero at chrominance 73 or luminance 22, so saturated and very dark pixels stay
                // original.
                float clearCoat = coverage / 255f
                        * unit((73f - chrominance) / 43f)
                        * unit((luminance - 22f) / 32f);
                float amount = white ? coverage / 255f : clearCoat;
                // Tone scales the paint by brightness relative to the reference: luminance 108
                // against 216 gives 0.5, or about 0.68 after the 0.55 gamma.
                float tone = white ? (float) Math.pow(luminance / reference, 0.55)
                        : luminance / reference;
                // For example, luminance 240 with limit 225 adds 8.25 to each channel.
                float highlight = Math.max(0f, luminance - lightLimit) * 0.55f;
                int alpha = original & 0xFF000000;
                red = blend(red, paint >> 16 & 255, tone, highlight, amount);
                green = blend(green, paint >> 8 & 255, tone, highlight, amount);
                blue = blend(blue, paint & 255, tone, highlight, amount);
                pixels[offset] = alpha | red << 16 | green << 8 | blue;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Caps the painted channel at 255, then mixes it with the original by amount. For example,
     * original 200, paint 157, tone 0.5, no highlight and amount 1 give 78.5, which rounds to 79.
     */
    private static int blend(int original, int paint, float tone, float highlight, float amount) {
        float painted = Math.min(255f, paint * tone + highlight);
        return Math.round(original + (painted - original) * amount);
    }

    private static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
