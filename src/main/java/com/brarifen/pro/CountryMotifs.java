/*
 * Loads the bundled country motif list once and serves lookups and plate images from it. all
 * parses the asset into Entry objects and keeps the list for the process, find matches keys of the
 * form country:<code>, and image loads the light or dark webp for that code through
 * TaurusPlate.picture, keeping recent bitmaps in an LRU cache. normalize folds Arabic and Latin
 * text so the searchable field compares loosely.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * فهرس طوابع الدول المضمّن في الأصول، مع ذاكرة مؤقتة لصورها الفاتحة والداكنة.
 */
final class CountryMotifs {
    static final class Entry {
        final String code, country, motif;
        final int region;
        final String searchable;
        /**
         * Each source row is a JSON array of code, country, motif and region in that order;
         * searchable joins the three strings and normalizes them.
         */
        Entry(JSONArray source) throws JSONException {
            code = source.getString(0);
            country = source.getString(1);
            motif = source.getString(2);
            region = source.getInt(3);
            searchable = CountryMotifs.normalize(country + " " + motif + " " + code);
        }
        String key() { return PREFIX + code; }
    }

    private static final String PREFIX = "country:";
    /**
     * Counts bitmaps, not bytes, since sizeOf is not overridden, so at most 24 light or dark
     * images stay cached.
     */
    private static final LruCache<String, Bitmap> artwork = new LruCache<>(24);
    private static List<Entry> entries;

    private CountryMotifs() {}
    static boolean accepts(String key) { return key != null && key.startsWith(PREFIX); }

    /**
     * Synchronized so concurrent first calls parse the asset once. On a read or parse error the
     * rows parsed before the failure are kept, and that list, even if empty, is cached and never
     * reloaded.
     */
    static synchronized List<Entry> all(Context context) {
        if (entries != null) return entries;
        List<Entry> values = new ArrayList<>();
        try (InputStream input = context.getAssets().open("plates/country-motifs.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            JSONArray source = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
            for (int index = 0; index < source.length(); index++)
                values.add(new Entry(source.getJSONArray(index)));
        } catch (Exception failure) {
            Log.w("CountryMotifs", "Cannot load the bundled motif catalogue", failure);
        }
        entries = Collections.unmodifiableList(values);
        return entries;
    }

    /**
     * Clears only the images; the parsed entries stay as loaded.
     */
    static void catalogChanged() { artwork.evictAll(); }
    static Entry find(Context context, String key) {
        // A linear scan; a key without the prefix or with an unknown code gives null.
        for (Entry entry : all(context)) if (entry.key().equals(key)) return entry;
        return null;
    }

    static Bitmap image(Context context, String key, boolean light) {
        Entry entry = find(context, key);
        if (entry == null) return null;
        String name = entry.code + (light ? "-light" : "-dark");
        Bitmap cached = artwork.get(name);
        if (cached != null) return cached;
        Bitmap loaded = TaurusPlate.picture(context, "motifs/" + name + ".webp");
        // A failed load is not cached, so the next call tries again.
        if (loaded != null) artwork.put(name, loaded);
        return loaded;
    }

    static String normalize(String value) {
        // Removes Arabic harakat (U+064B..U+065F), the superscript alef and tatweel, maps the
        // three hamza or madda alef forms to a bare alef, then trims and lowercases with the root
        // locale.
        return value.replaceAll("[\u064B-\u065F\u0670\u0640]", "")
                .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
                .trim().toLowerCase(Locale.ROOT);
    }
}
