/*
 * Reconciles flag images with a published decorations catalogue. choices extends a bundled list
 * with remote flags whose asset is available locally. required adds to the caller's set every
 * decor_ asset whose published hash does not match the one bundled with the app.
 */
package com.brarifen.pro;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublishedFlags {
    static String[] choices(Context context, String[] bundled) {
        // LinkedHashSet keeps bundled names first and in order, and drops a remote flag that is
        // already bundled.
        LinkedHashSet<String> flags = new LinkedHashSet<>(Arrays.asList(bundled));
        JSONArray rows = RemoteLibrary.rows(context, "decorations");
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null || !"flag".equals(row.optString("kind"))) continue;
            String id = row.optString("id");
            // Only ids of exactly two lowercase letters with a local asset count; "de" becomes
            // "DE.png".
            if (id.matches("[a-z]{2}") && AssetLibrary.local(context, row.optString("asset")) != null) {
                flags.add(id.toUpperCase(Locale.ROOT) + ".png");
            }
        }
        return flags.toArray(new String[0]);
    }

    static void required(Context context, JSONObject manifest, Set<String> names) {
        JSONObject bundled = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("original-flags.json"), StandardCharsets.UTF_8))) {
            // The bundled table is read as one JSON object from the first line; if reading or
            // parsing fails, bundled stays null.
            bundled = new JSONObject(reader.readLine());
        } catch (Exception ignored) {}
        JSONArray decorations = manifest.optJSONArray("decorations");
        JSONObject assets = manifest.optJSONObject("assets");
        for (int index = 0; decorations != null && index < decorations.length(); index++) {
            JSONObject decoration = decorations.optJSONObject(index);
            if (decoration == null) continue;
            String asset = decoration.optString("asset");
            if (!asset.startsWith("decor_")) continue;
            JSONObject published = assets == null ? null : assets.optJSONObject(asset);
            // With no bundled table, every decor_ asset is marked required. Otherwise an asset is
            // added when it is missing on either side or its sha256 differs.
            if (bundled == null || !bundled.has(asset) || published == null
                    || !bundled.optString(asset).equals(published.optString("sha256"))) names.add(asset);
        }
    }
}
