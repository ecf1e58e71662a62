/*
 * Turns decoration ids into local files named decor_<kind>_<id>.webp and decodes them through one
 * shared memory cache; picture routes catalog paths to the flag, club or plate kind, while brand
 * and club take ids directly. clubs serves the bundled club list, merged with remote "logo" rows
 * when any exist. required and keep report which manifest assets decorations need and the hashed
 * ".image" files that back them.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads plate, flag, club and brand pictures from local decoration assets. */
final class CatalogArt {
    /**
     * Cache size is counted in KiB, so 4096 allows about 4 MiB of decoded bitmaps; sizeOf returns
     * at least 1 so tiny bitmaps still count.
     */
    private static final LruCache<String, Bitmap> pictures =
            new LruCache<String, Bitmap>(4096) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    /**
     * The extension is dropped and the prefix picks the kind: "flags/ab.png" reads flag "ab",
     * "clubs/x.png" goes through club("club:x"), and anything else is a plate whose slashes read
     * turns into underscores; a path with no dot or only a leading dot gives null.
     */
    static Bitmap picture(Context context, String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        if (dot < 1) return null;
        String key = path.substring(0, dot);
        if (key.startsWith("flags/")) {
            return read(context, "flag", key.substring(6));
        }
        if (key.startsWith("clubs/")) {
            return club(context, "club:" + key.substring(6));
        }
        return read(context, "plate", key);
    }

    static Bitmap brand(Context context, String id) {
        return id == null || "none".equals(id) ? null : read(context, "brand", id);
    }

    /**
     * Only "ready_" ids have thumbnails; the asset library is tried first, then the bundled asset,
     * and neither result goes into the pictures cache.
     */
    static Bitmap wallpaperThumb(Context context, String id) {
        if (id == null || !id.startsWith("ready_")) return null;
        String name = "thumb_wp_" + id;
        Bitmap cached = AssetLibrary.bitmap(context, name);
        if (cached != null) return cached;
        try (InputStream input = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
            return null;
        }
    }

    static Bitmap club(Context context, String id) {
        if (id == null || !id.startsWith("club:")) return null;
        String slug = id.substring(5);
        // Remote-added clubs carry this prefix (see clubs), so removing it makes them load the
        // same decor_logo file as a bundled id.
        if (slug.startsWith("saff-mycar-")) {
            slug = slug.substring("saff-mycar-".length());
        }
        return read(context, "logo", slug);
    }

    /**
     * With no remote rows the raw asset stream is returned unread and the caller must close it;
     * otherwise the list is read fully, changed and returned as a new in-memory stream.
     */
    static InputStream clubs(Context context) throws Exception {
        InputStream asset = context.getAssets().open("plates/clubs-2026.json");
        JSONArray overrides = RemoteLibrary.rows(context, "decorations");
        if (overrides == null || overrides.length() == 0) return asset;
        JSONArray logos;
        try (InputStream input = asset; ByteArrayOutputStream out =
                new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            logos = new JSONArray(out.toString("UTF-8"));
        }
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < logos.length(); i++) {
            // Bundled ids are indexed with dashes turned into underscores, and remote ids are
            // looked up in that form.
            index.put(logos.getJSONArray(i).getString(0).replace('-', '_'), i);
        }
        for (int i = 0; i < overrides.length(); i++) {
            JSONObject value = overrides.optJSONObject(i);
            if (value == null || !"logo".equals(value.optString("kind"))) continue;
            String id = value.optString("id");
            Integer existing = index.get(id.replace('-', '_'));
            // An unknown id is appended as ["saff-mycar-" + id, Arabic name, 1]; a known one only
            // has its name at position 1 replaced.
            if (existing == null) {
                logos.put(new JSONArray().put("saff-mycar-" + id)
                        .put(value.getString("name_ar")).put(1));
            } else {
                logos.getJSONArray(existing).put(1, value.getString("name_ar"));
            }
        }
        return new ByteArrayInputStream(
                logos.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds only asset names starting with "decor_" to the caller's set; a manifest with no
     * decorations array adds nothing.
     */
    static void required(JSONObject manifest, Set<String> assets) {
        JSONArray items = manifest.optJSONArray("decorations");
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject value = items.optJSONObject(i);
            if (value != null && value.optString("asset").startsWith("decor_")) {
                assets.add(value.optString("asset"));
            }
        }
    }

    /**
     * Each required name is looked up in the manifest's assets object and kept as its sha256 plus
     * ".image"; names missing from that object are skipped.
     */
    static void keep(JSONObject manifest, Set<String> names) {
        Set<String> required = new HashSet<>();
        required(manifest, required);
        JSONObject assets = manifest.optJSONObject("assets");
        if (assets == null) return;
        for (String name : required) {
            JSONObject asset = assets.optJSONObject(name);
            if (asset != null) names.add(asset.optString("sha256") + ".image");
        }
    }

    private static Bitmap read(Context context, String kind, String id) {
        // Ids are lower-cased with dashes and slashes made underscores, so "Ab-C/d" becomes
        // "ab_c_d".
        String normalized = id.toLowerCase(Locale.ROOT)
                .replace('-', '_').replace('/', '_');
        File file = AssetLibrary.local(context,
                "decor_" + kind + "_" + normalized + ".webp");
        if (file == null) return null;
        // Bitmaps are cached by file name, and a failed decode isn't cached, so it is retried on
        // the next call.
        String key = file.getName();
        Bitmap cached = pictures.get(key);
        if (cached == null) {
            cached = BitmapFactory.decodeFile(file.getPath());
            if (cached != null) pictures.put(key, cached);
        }
        return cached;
    }
}
