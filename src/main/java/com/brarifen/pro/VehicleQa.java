/*
 * Runs a one-off self-check of the vehicle catalog on the VehiclePacks.io executor and saves the
 * outcome as JSON in the app-private file vehicle-review.json. It records catalog counts and then
 * builds one row per pack with badge and image results. When binaryDownloads is set, it also
 * checks that a pack with an altered checksum and an install that is already cancelled both fail,
 * and it installs every pack. All exceptions are caught, so a summary is written even when a step
 * fails.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehicleQa {
    static void review(Activity activity, boolean binaryDownloads) {
        VehiclePacks.io.execute(() -> {
            JSONObject summary = new JSONObject();
            JSONArray rows = new JSONArray();
            try {
                VehicleCatalog.load(activity);
                String selected = VehicleSupport.asset(activity);
                summary.put("models", VehicleSupport.models(activity).length);
                summary.put("brands", VehicleCatalog.brands(activity).size());
                summary.put("packs", VehicleCatalog.packs.size());
                // The negative install checks run only when downloads are allowed and at least one
                // pack exists; they use whichever pack the values iterator yields first.
                if (binaryDownloads && !VehicleCatalog.packs.isEmpty()) {
                    JSONObject first = VehicleCatalog.packs.values().iterator().next();
                    // Re-parsing the serialized pack gives an independent copy, so overwriting its
                    // sha256 leaves the catalog entry unchanged for the real installs further
                    // down.
                    JSONObject corrupt = new JSONObject(first.toString());
                    corrupt.put("sha256", String.format("%064d", 0));
                    // The flag starts true and is cleared only if install returns normally. A
                    // thrown exception of any type therefore counts as a rejection.
                    boolean hashBlocked = true;
                    try {
                        VehiclePacks.install(activity, corrupt, new AtomicBoolean(),
                                state -> {
                                });
                        hashBlocked = false;
                    } catch (Exception ignored) {
                    }
                    summary.put("badChecksumRejected", hashBlocked);
                    // This call passes an AtomicBoolean that is already true, so it checks that
                    // install refuses to finish when cancellation is set before it starts.
                    boolean cancelBlocked = true;
                    try {
                        VehiclePacks.install(activity, first, new AtomicBoolean(true),
                                state -> {
                                });
                        cancelBlocked = false;
                    } catch (Exception ignored) {
                    }
                    summary.put("cancellationRejected", cancelBlocked);
                }
                // A failure inside one pack is caught at the row level, which records ok=false and
                // the exception's simple class name, and then moves on to the next pack.
                for (JSONObject group : VehicleCatalog.packs.values()) {
                    JSONObject row = new JSONObject();
                    String packId = group.getString("id");
                    row.put("brand", packId);
                    try {
                        Bitmap badge = BrandArtwork.bitmap(activity,
                                group.optString("brand_id", packId));
                        row.put("badge", badge != null);
                        row.put("badgeWidth", badge == null ? 0 : badge.getWidth());
                        if (binaryDownloads) {
                            VehiclePacks.install(activity, group, new AtomicBoolean(),
                                    state -> {
                                    });
                        }
                        JSONArray models = group.getJSONArray("models");
                        int images = 0;
                        for (int modelIndex = 0; modelIndex < models.length(); modelIndex++) {
                            JSONArray files = models.getJSONObject(modelIndex).getJSONArray("files");
                            for (int image = 0; image < files.length(); image++) {
                                String name = files.getJSONObject(image).getString("name");
                                // With downloads, each file is loaded by its own name. Without
                                // downloads, the model's preview asset is loaded once per file, so
                                // the count still equals the number of files. A null or recycled
                                // bitmap aborts the row with an IOException.
                                Bitmap bitmap = binaryDownloads
                                        ? VehiclePacks.bitmap(activity, name)
                                        : VehiclePacks.preview(activity,
                                        models.getJSONObject(modelIndex).getString("asset"));
                                if (bitmap == null || bitmap.isRecycled()) {
                                    throw new IOException("missing image");
                                }
                                images++;
                            }
                        }
                        row.put("images", images);
                        // ok depends only on the badge, because any missing image has already
                        // thrown and sent the row into the catch block.
                        row.put("ok", badge != null);
                    } catch (Exception exception) {
                        row.put("ok", false);
                        row.put("error", exception.getClass().getSimpleName());
                    }
                    rows.put(row);
                }
                // Compares the selected asset read before the run with the current one, to show
                // that installing packs did not change the user's selection.
                summary.put("selectionUnchanged",
                        selected.equals(VehicleSupport.asset(activity)));
                summary.put("rows", rows);
                summary.put("bitmapCacheBytes", VehiclePacks.images.size());
                summary.put("badgeCacheBytes", BrandArtwork.cache.size());
            } catch (Exception exception) {
                try {
                    summary.put("error", exception.getClass().getSimpleName());
                } catch (Exception ignored) {
                }
            }
            // This write runs even after the outer catch, so a partial summary with an error key
            // is still saved; write failures are ignored.
            try (FileOutputStream output = activity.openFileOutput("vehicle-review.json",
                    Context.MODE_PRIVATE)) {
                output.write(summary.toString().getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        });
    }
}
