/*
 * Loads code-to-title pairs from a bundled JSON array once, on a background thread, and answers
 * lookups from an immutable map. ready becomes true whether or not the load worked, so callers
 * waiting on it do not hang; until the map is published, title returns the fallback text.
 */
package com.brarifen.pro;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ObdDescriptions {
    /**
     * Set in finally, so true means the attempt finished, not that titles exist.
     */
    static volatile boolean ready;
    private static volatile Map<String, String> titles = Collections.emptyMap();
    private static boolean loading;

    static synchronized void load(Context context) {
        // loading is never cleared, so a load runs at most once per process, even after a failure.
        if (loading || ready) return;
        loading = true;
        new Thread(() -> {
            try (InputStream input = context.getAssets().open("obd_titles_v1.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] scratch = new byte[8192];
                int read;
                while ((read = input.read(scratch)) != -1) output.write(scratch, 0, read);
                JSONArray rows = new JSONArray(output.toString("UTF-8"));
                Map<String, String> loaded = new HashMap<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    loaded.put(row.getString("code"), row.getString("title"));
                }
                // The map is published in one volatile write, so title sees either the empty map
                // or the full one.
                titles = Collections.unmodifiableMap(loaded);
            } catch (Exception error) {
                Log.w("MyCarHealth", "Generic titles unavailable");
            } finally {
                ready = true;
            }
        }, "MyCar-DTC-labels").start();
    }

    static String title(String code) {
        // Unknown codes, and every code before a successful load, get this fallback text.
        return titles.getOrDefault(code, "وصف هذا الكود غير متاح في الدليل المحلي");
    }
}
