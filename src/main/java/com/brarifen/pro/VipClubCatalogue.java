/*
 * Loads the club list once from a bundled JSON asset, caches it as an unmodifiable list and serves
 * lookups by key. Each entry is an array of id, display name and division number. If reading or
 * parsing throws, the built-in emblem list is added with division 0. normalize folds names for
 * search and runs once per club, when the club is built.
 */
package com.brarifen.pro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/** Bundled VIP club names loaded from the catalogue assets. */
final class VipClubCatalogue {
    static final class Club {
        final String key;
        final String name;
        final String searchName;
        final int division;

        Club(String club, String displayName, int number) {
            // Keys carry a "club:" prefix, so byKey expects the prefixed form.
            key = "club:" + club;
            name = displayName;
            division = number;
            searchName = normalize(displayName);
        }
    }

    private static List<Club> entries;

    private VipClubCatalogue() {
    }

    /**
     * Synchronized, so calls that arrive together load only once; later calls return the cached
     * list.
     */
    static synchronized List<Club> all(Context context) {
        if (entries != null) return entries;
        List<Club> loaded = new ArrayList<>();
        try (InputStream input = CatalogArt.clubs(context); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            JSONArray values = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < values.length(); i++) {
                JSONArray value = values.getJSONArray(i);
                loaded.add(new Club(value.getString(0), value.getString(1), value.getInt(2)));
            }
        } catch (Exception exception) {
            // Falls back to the built-in emblem list when the asset cannot be read.
            loaded.clear();
            for (String[] emblem : VipEmblems.CLUBS) loaded.add(new Club(emblem[0], emblem[1], 0));
        }
        entries = Collections.unmodifiableList(loaded);
        return entries;
    }

    static Club byKey(Context context, String key) {
        for (Club club : all(context)) if (club.key.equals(key)) return club;
        // A linear scan; it returns null when no club has the key.
        return null;
    }

    static synchronized void catalogChanged() {
        // Drops the cache so the next lookup reloads the catalogue.
        entries = null;
    }

    /**
     * Strips combining marks after NFD, folds Arabic letter variants and drops the tatweel, then
     * trims and lowercases with the root locale. Unlike VehicleYears.normalize, it leaves digits,
     * dashes and punctuation as they are.
     */
    static String normalize(String value) {
        String text = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .replace('ى', 'ي').replace('ة', 'ه').replace("ـ", "").trim();
        return text.toLowerCase(Locale.ROOT);
    }
}
