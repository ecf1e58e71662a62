/*
 * Runs QA checks chosen by the "qa_action" intent extra, and only in debuggable builds. Each check
 * writes a JSON or PNG report into the app's private files with openFileOutput mode 0, replacing
 * any earlier report. Checks that install theme packs or decode wallpapers run on named background
 * threads. The others run on the calling thread. The checks touch theme packs, control colours,
 * prayer timing, brand artwork, wallpaper caching and theme application.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Debug-only QA checks triggered by intent extras. */
final class ThemeQa {
    static void run(Activity activity, Intent intent) {
        // Release builds return here, before any extra is read.
        if ((activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return;
        // A missing action matches none of the branches and ends at the final theme_pack_check
        // test, which returns.
        String action = intent.getStringExtra("qa_action");
        if ("road_pack_check".equals(action)) {
            new Thread(() -> {
                JSONObject report = new JSONObject();
                try {
                    // An exception on any key stops the loop; keys already checked stay in the
                    // report beside the "error" entry, and the file is still written.
                    for (String key : new String[]{"road_forest", "road_coast", "road_autumn"}) {
                        String asset = "theme_" + key + ".webp";
                        JSONObject pack = ThemePacks.pack(activity, asset);
                        // A fresh, unset AtomicBoolean means the install is never cancelled, and
                        // the progress callback is ignored; the result is whether the bitmap then
                        // loads.
                        ThemePacks.install(activity, pack, new AtomicBoolean(), ignored -> {});
                        report.put(key, ThemePacks.bitmap(activity, asset) != null);
                    }
                } catch (Exception error) {
                    try { report.put("error", error.toString()); } catch (Exception ignored) {}
                }
                try (FileOutputStream output = activity.openFileOutput("road-pack-check.json", 0)) {
                    output.write(report.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
            }, "road-pack-qa").start();
            return;
        } else if ("controls_check".equals(action)) {
            try {
                // Built on the calling thread. The prayer entries sample remaining at 0, 59, 60,
                // 125 and 1440 minutes and at -1, probing both sides of the hour and day
                // boundaries.
                JSONObject report = new JSONObject()
                        .put("theme", ControlColors.theme(activity))
                        .put("playerStyle", ThemePlayer.style(activity))
                        .put("prayer0", PrayerCard.remaining(activity, 0))
                        .put("prayer59", PrayerCard.remaining(activity, 59))
                        .put("prayer60", PrayerCard.remaining(activity, 60))
                        .put("prayer125", PrayerCard.remaining(activity, 125))
                        .put("prayer1440", PrayerCard.remaining(activity, 1440))
                        .put("prayerNegative", PrayerCard.remaining(activity, -1))
                        .put("buttons", ControlColors.buttons(activity))
                        .put("line", SpeedLine.color(activity))
                        .put("globalDay", AppAppearance.day(activity))
                        .put("background", CarUi.color("BG_TOP", 0))
                        .put("foreground", CarUi.color("TEXT", 0))
                        .put("autoBoundaryPass", !AppAppearance.dayAt("auto", 5)
                                && AppAppearance.dayAt("auto", 6)
                                && AppAppearance.dayAt("auto", 17)
                                && !AppAppearance.dayAt("auto", 18))
                        .put("buttonPreference", activity.getSharedPreferences("mycar_pro",
                                Activity.MODE_PRIVATE).getString("controls_color", "auto"));
                // Any failure while building the report is logged and no file is written.
                try (FileOutputStream output = activity.openFileOutput("controls-check.json", 0)) {
                    output.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception error) {
                Log.e("MyCarControlsQA", "check", error);
            }
            return;
        } else if ("dock_open_check".equals(action)) {
            // Slot 4 is used when the intent gives none.
            DockSupport.open(activity, intent.getIntExtra("slot", 4));
            return;
        } else if ("large_wallpaper_check".equals(action)) {
            checkWallpaper(activity);
            return;
        } else if ("brand_check".equals(action)) {
            checkBrands(activity);
            return;
        } else if ("theme_apply".equals(action)) {
            // A missing "family" extra gives null, which apply treats as invalid, so only the
            // glass theme is refreshed; "index" defaults to 0.
            ThemeProfiles.apply(activity, intent.getStringExtra("family"), intent.getIntExtra("index", 0));
            return;
        } else if (!"theme_pack_check".equals(action)) return;
        String requestedBase = intent.getStringExtra("base");
        // Stored synchronously, before the worker thread starts.
        if (requestedBase != null) activity.getSharedPreferences(
                "mycar_qa", Activity.MODE_PRIVATE).edit().putString(
                "theme_base", requestedBase).apply();
        new Thread(() -> {
            JSONObject report = new JSONObject();
            try {
                for (String key : ReadyThemes.KEYS) {
                    JSONObject pack = ThemePacks.pack(activity, "theme_" + key + ".webp");
                    boolean visible;
                    if (intent.getBooleanExtra("local", false)) {
                        // Local mode verifies the zip in the cache directory and, if the install
                        // directory is missing, unpacks it into a temporary folder that is then
                        // renamed into place.
                        ThemePacks.verifyLocal(activity, pack,
                                new File(activity.getCacheDir(), "qa-" + key + ".zip"),
                                new AtomicBoolean());
                        File installed = ThemePacks.directory(activity, pack);
                        if (!installed.isDirectory()) {
                            File temporary = new File(activity.getFilesDir(),
                                    "theme-packs/qa-" + key);
                            temporary.mkdirs();
                            ThemePacks.unpack(new File(activity.getCacheDir(), "qa-" + key + ".zip"),
                                    temporary, pack, new AtomicBoolean());
                            // A failed rename throws, which ends the loop for all remaining keys
                            // and is recorded as "error".
                            if (!temporary.renameTo(installed)) throw new IOException("install");
                        }
                        visible = ThemePacks.bitmap(activity, "theme_" + key + ".webp") != null;
                    } else {
                        ThemePacks.install(activity, pack, new AtomicBoolean(), ignored -> {});
                        visible = ThemePacks.bitmap(activity, "theme_" + key + ".webp") != null;
                    }
                    report.put(key, visible);
                }
                // Parsing the JSON text builds a separate object, so putting the replacement hash
                // does not change the emerald pack descriptor itself.
                JSONObject bad = new JSONObject(ThemePacks.pack(activity,
                        "theme_emerald.webp").toString());
                bad.put("sha256", new String(new char[64]).replace('\0', '0'));
                // rejected stays true unless the verify or install call returns normally.
                boolean rejected = true;
                try {
                    if (intent.getBooleanExtra("local", false))
                        ThemePacks.verifyLocal(activity, bad,
                                new File(activity.getCacheDir(), "qa-emerald.zip"),
                                new AtomicBoolean());
                    else
                        ThemePacks.install(activity, bad, new AtomicBoolean(), ignored -> {});
                    rejected = false;
                } catch (Exception ignored) {}
                report.put("badHashRejected", rejected);
                boolean cancelled = true;
                try {
                    // The AtomicBoolean starts as true, so the install begins already cancelled;
                    // "cancelled" is reported true only if the call throws.
                    ThemePacks.install(activity, ThemePacks.pack(activity, "theme_ocean.webp"),
                            new AtomicBoolean(true), ignored -> {});
                    cancelled = false;
                } catch (Exception ignored) {}
                report.put("cancelled", cancelled);
            } catch (Exception error) {
                try { report.put("error", error.toString()); } catch (Exception ignored) {}
            }
            try (FileOutputStream output = activity.openFileOutput("theme-pack-check.json", 0)) {
                output.write(report.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }, "theme-qa").start();
    }

    static void checkBrands(Activity activity) {
        JSONArray proof = new JSONArray();
        try {
            // Runs on the calling thread; any exception aborts the whole check before
            // brand-check.json is written.
            for (String[] brand : VehicleCatalog.brands(activity)) {
                Bitmap bitmap = BrandArtwork.bitmap(activity, brand[0]);
                JSONObject item = new JSONObject().put("id", brand[0])
                        .put("present", bitmap != null);
                if (bitmap != null) {
                    // Counts distinct brightness bins among mostly opaque pixels
                    // in the upper 70% of the emblem.
                    Set<Integer> visibleTones = new HashSet<>();
                    for (int y = 0; y < bitmap.getHeight() * 0.7f; y++)
                        for (int x = 0; x < bitmap.getWidth(); x++) {
                            int pixel = bitmap.getPixel(x, y);
                            if (Color.alpha(pixel) >= 200)
                                visibleTones.add((Color.red(pixel) + Color.green(pixel)
                                        + Color.blue(pixel)) / 48);
                        }
                    item.put("emblemToneBins", visibleTones.size());
                    // Only these two brand ids also have their full emblem saved as PNG.
                    if (brand[0].equals("ram") || brand[0].equals("cadillac"))
                        try (FileOutputStream output = activity.openFileOutput(
                                "badge-review-" + brand[0] + ".png", 0)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        }
                }
                proof.put(item);
            }
            try (FileOutputStream output = activity.openFileOutput("brand-check.json", 0)) {
                output.write(proof.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            Log.e("MyCarBrandQA", "check", error);
        }
    }

    /** Checks that a large custom wallpaper decodes and is served from the cache. */
    static void checkWallpaper(Activity activity) {
        new Thread(() -> {
            JSONObject report = new JSONObject();
            try {
                // Redirect the files directory so the check never touches the
                // real custom wallpaper.
                File directory = new File(activity.getCacheDir(), "qa-wallpaper-isolated");
                directory.mkdirs();
                ContextWrapper context = new ContextWrapper(activity) {
                    @Override public File getFilesDir() { return directory; }
                };
                // 1600 × 1600 pixels at 4 bytes each is 10,240,000 bytes, more than the reported
                // budget of 8,388,608; the report lets the decoded allocationBytes be compared
                // with that budget.
                Bitmap source = Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888);
                source.eraseColor(0xFF31574B);
                try (FileOutputStream output = new FileOutputStream(new File(
                        directory, "ready_custom_wallpaper.jpg"))) {
                    source.compress(Bitmap.CompressFormat.JPEG, 90, output);
                }
                source.recycle();
                // The custom-wallpaper cache is invalidated both before the two reads and in
                // finally, so the check is bracketed on both sides.
                WallpaperStore.invalidateCustom();
                Bitmap first = WallpaperStore.bitmap(context, "ready_custom");
                // Two back-to-back reads; sameCachedBitmap compares them by identity, not by
                // content.
                Bitmap second = WallpaperStore.bitmap(context, "ready_custom");
                report.put("decoded", first != null)
                        .put("sameCachedBitmap", first == second)
                        .put("allocationBytes", first == null ? 0 : first.getAllocationByteCount())
                        .put("budgetBytes", 8388608);
            } catch (Exception error) {
                try { report.put("error", error.toString()); } catch (Exception ignored) {}
            } finally {
                WallpaperStore.invalidateCustom();
            }
            try (FileOutputStream output = activity.openFileOutput("wallpaper-check.json", 0)) {
                output.write(report.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }, "wallpaper-qa").start();
    }
}
