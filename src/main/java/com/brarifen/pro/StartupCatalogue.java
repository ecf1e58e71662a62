/*
 * Merges records the user has selected back into a catalogue from a newer catalogue and from
 * archived snapshot files. schedule works on a string copy of the current catalogue on a
 * background thread. retain collects the selected vehicle model, the remote theme and the
 * wallpaper file names from preferences, then merges matching records into that copy.
 * gainedSelection checks whether anything was added, and only then is the copy installed and
 * refresh clears caches and updates the activity if it is still open.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class StartupCatalogue {
    /**
     * The read cap passed to RemoteLibrary.read for each snapshot file.
     */
    private static final int LIMIT = 1700000;
    private static final Pattern PIN = Pattern.compile("pin-[0-9]+\\.json");
    private static final Pattern REVISION = Pattern.compile(
            "revision-[0-9]+\\.json");

    private static boolean gainedSelection(JSONObject current, JSONObject combined)
            throws Exception {
        // True when any of the vehicles, themes or assets collections has more entries after
        // merging. A missing key makes getJSONArray or getJSONObject throw.
        return combined.getJSONArray("vehicles").length()
                > current.getJSONArray("vehicles").length()
                || combined.getJSONArray("themes").length()
                > current.getJSONArray("themes").length()
                || combined.getJSONObject("assets").length()
                > current.getJSONObject("assets").length();
    }

    /**
     * Copies the selected model, the theme if there is one, and each asset from source into
     * target, changing target in place.
     */
    private static void merge(JSONObject target, JSONObject source, String model,
                              String theme, Set<String> assets) throws Exception {
        RemoteLibrary.retainRecord(target, source, "vehicles", model);
        if (theme != null) RemoteLibrary.retainRecord(target, source, "themes", theme);
        for (String asset : assets) RemoteLibrary.retainAsset(target, source, asset);
    }

    private static void refresh(WeakReference<Activity> active) {
        // Clears the catalogue caches and VehicleSupport's cachedModels field first, so the next
        // read rebuilds from the installed catalogue.
        AssetLibrary.invalidate();
        VehicleCatalog.invalidate();
        VehiclePaint.invalidate();
        try {
            Field field = VehicleSupport.class
                    .getDeclaredField("cachedModels");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException error) {
            Log.w("MyCarLibrary", "Vehicle catalogue refresh deferred", error);
        }
        WallpaperStore.cache.evictAll();
        VehiclePacks.images.evictAll(); ThemePacks.images.evictAll();
        // UI updates run on the main thread and are dropped if the activity was released, is
        // finishing, or was destroyed.
        AssetLibrary.MAIN.post(() -> {
            Activity activity = active.get();
            if (activity == null || activity.isFinishing()
                    || activity.isDestroyed()) return;
            VehicleSupport.refresh(activity);
            ThemeGallery.remoteChanged(activity);
            SettingsLayout.requestPreview(activity);
            activity.getWindow().getDecorView().invalidate();
        });
    }

    static JSONObject retain(Context context, JSONObject current,
                             JSONObject newerCurrent, byte[] currentBytes)
            throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(
                "mycar_pro", Context.MODE_PRIVATE);
        String model = preferences.getString("vehicle_model", "taurus_2015");
        String readyTheme = preferences.getString("ready_theme", "");
        // Only themes prefixed "remote_" are kept, with the seven-character prefix removed. Any
        // other theme gives null and no theme record is merged.
        String theme = readyTheme.startsWith("remote_")
                ? readyTheme.substring(7) : null;
        Set<String> assets = new LinkedHashSet<>();
        // Every string preference is treated as a possible wallpaper name, and both the .webp name
        // and the wp_-prefixed .jpg name are kept when AssetLibrary accepts them.
        for (Object value : preferences.getAll().values()) {
            if (!(value instanceof String)) continue;
            String day = RoadScenes.resolve((String) value);
            String stable = day + ".webp", legacy = "wp_" + day + ".jpg";
            if (AssetLibrary.safe(stable)) assets.add(stable);
            if (AssetLibrary.safe(legacy)) assets.add(legacy);
        }
        if (newerCurrent != null) merge(current, newerCurrent, model, theme, assets);
        File[] entries = RemoteLibrary.history(context).listFiles();
        // Without a readable history directory, only the newer catalogue's records are merged.
        if (entries == null) return current;
        // Pinned snapshots first; only unpinned revisions count towards the cap.
        Arrays.sort(entries, (first, second) -> Boolean.compare(
                second.getName().startsWith("pin-"),
                first.getName().startsWith("pin-")));
        int revisions = 0;
        for (File entry : entries) {
            String name = entry.getName();
            boolean pinned = PIN.matcher(name).matches();
            if (!entry.isFile() || (!pinned && !REVISION.matcher(name).matches()))
                continue;
            // Pinned files are never capped. Arrays.sort keeps ties in listing order, so the first
            // 40 revisions as listed are merged and any after them are skipped.
            if (!pinned && ++revisions > 40) continue;
            JSONObject archived;
            try {
                byte[] bytes;
                try (FileInputStream input = new FileInputStream(entry)) {
                    bytes = RemoteLibrary.read(input, LIMIT);
                }
                // A snapshot identical to the current bytes adds nothing, so it is skipped. A file
                // that fails to read or verify is also skipped instead of ending the merge.
                if (Arrays.equals(bytes, currentBytes)) continue;
                archived = RemoteLibrary.verify(bytes);
            } catch (Exception ignored) {
                continue;
            }
            merge(current, archived, model, theme, assets);
        }
        return current;
    }

    /**
     * Holds the activity only weakly, so the background task does not keep it alive. The reference
     * is empty when context is not an Activity.
     */
    static void schedule(Context context, JSONObject current, byte[] bytes) {
        android.content.Context application = context.getApplicationContext();
        WeakReference<Activity> active = new WeakReference<>(
                context instanceof Activity ? (Activity) context : null);
        AssetLibrary.IO.execute(() -> {
            int thread = android.os.Process.myTid();
            int priority = android.os.Process.getThreadPriority(thread);
            try {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                JSONObject combined = retain(application,
                        new JSONObject(current.toString()), null, bytes);
                if (gainedSelection(current, combined)
                        && RemoteLibrary.installRecovered(current, combined))
                    refresh(active);
            } catch (Exception error) {
                Log.w("MyCarLibrary", "Archived selections deferred: "
                        + error.getClass().getSimpleName());
            } finally {
                // Puts the pool thread back to the priority it had before the task, even when the
                // task fails.
                android.os.Process.setThreadPriority(thread, priority);
            }
        });
    }

    private static final java.util.regex.Pattern ID = java.util.regex.Pattern
            .compile("[a-z0-9_]{1,64}");
    private static final java.util.regex.Pattern COLOR = java.util.regex.Pattern
            .compile("#[A-Fa-f0-9]{6}");
    static boolean validId(String value) {
        return ID.matcher(value).matches();
    }
    static boolean validColor(String value) {
        return COLOR.matcher(value).matches();
    }
}
