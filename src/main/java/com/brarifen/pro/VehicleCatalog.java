/*
 * Loads bundled vehicle pack indexes from two asset files into static maps and combines them with
 * downloaded "vehicles" rows from RemoteLibrary. load() reads the files once until invalidate()
 * empties the maps. read() fills packs by pack id, files by asset name, and owners from asset name
 * to pack id. brands() and merge() build ordered lists in which downloaded rows override bundled
 * entries with the same key, and pack() looks up the pack that owns an asset.
 */
package com.brarifen.pro;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VehicleCatalog {
    /**
     * Set before the files are read, so a failed read is not repeated until invalidate().
     */
    static boolean loaded;
    /**
     * Insertion order follows the asset files and decides the order of the output from brands()
     * and merge().
     */
    static final Map<String, JSONObject> packs = new LinkedHashMap<>();
    static final Map<String, JSONObject> files = new HashMap<>();
    static final Map<String, String> owners = new HashMap<>();

    /**
     * Returns {id, Arabic name, English name} rows keyed by brand id. A downloaded row replaces a
     * bundled brand with the same id but keeps that brand's original position, because put on an
     * existing LinkedHashMap key keeps its order.
     */
    static List<String[]> brands(Context context) {
        load(context);
        Map<String, String[]> found = new LinkedHashMap<>();
        for (JSONObject pack : packs.values()) {
            String id = pack.optString("brand_id", pack.optString("id"));
            found.put(id, new String[]{id, pack.optString("name_ar"), pack.optString("name_en")});
        }
        JSONArray downloaded = RemoteLibrary.rows(context, "vehicles");
        for (int index = 0; index < downloaded.length(); index++) {
            JSONObject row = downloaded.optJSONObject(index);
            found.put(row.optString("brand"), new String[]{
                    row.optString("brand"),
                    row.optString("brand_ar"),
                    row.optString("brand_en")
            });
        }
        return new ArrayList<>(found.values());
    }

    /**
     * Synchronized with load(), so clearing cannot interleave with a read in progress.
     */
    static synchronized void invalidate() {
        loaded = false;
        packs.clear();
        files.clear();
        owners.clear();
    }

    /**
     * v2 is read after v1, so a v2 pack with the same id replaces the v1 record, and assets listed
     * in both files end up owned by the v2 pack.
     */
    static synchronized void load(Context context) {
        if (loaded) {
            return;
        }
        loaded = true;
        read(context, "vehicle_catalogue_v1.json");
        read(context, "vehicle_catalogue_v2.json");
    }

    /**
     * Rows use the layout {brand id, brand English, brand Arabic, model id, model name, model
     * Arabic, asset} and are keyed by index 3. A bundled model is added only when its id is
     * absent, while a downloaded row always overrides.
     */
    static String[][] merge(Context context, String[][] standard) {
        load(context);
        Map<String, String[]> byId = new LinkedHashMap<>();
        for (String[] row : standard) {
            byId.put(row[3], row);
        }
        // A missing field stops merging at that point; the rows collected so far are still
        // returned.
        try {
            for (JSONObject pack : packs.values()) {
                JSONArray models = pack.getJSONArray("models");
                for (int index = 0; index < models.length(); index++) {
                    JSONObject model = models.getJSONObject(index);
                    if (!byId.containsKey(model.getString("id"))) {
                        byId.put(model.getString("id"), new String[]{
                                pack.optString("brand_id", pack.getString("id")),
                                pack.getString("name_en"),
                                pack.getString("name_ar"),
                                model.getString("id"),
                                model.getString("name"),
                                model.getString("name_ar"),
                                model.getString("asset")
                        });
                    }
                }
            }
            JSONArray downloaded = RemoteLibrary.rows(context, "vehicles");
            for (int index = 0; index < downloaded.length(); index++) {
                JSONObject row = downloaded.getJSONObject(index);
                byId.put(row.getString("id"), new String[]{
                        row.getString("brand"),
                        row.getString("brand_en"),
                        row.getString("brand_ar"),
                        row.getString("id"),
                        row.getString("name_en"),
                        row.getString("name_ar"),
                        row.getString("asset")
                });
            }
        } catch (Exception e) {
            Log.w("MyCarVehicles", "Optional vehicle list deferred");
        }
        return byId.values().toArray(new String[0][]);
    }

    static String normalized(String value) {
        // Lowercases in the root locale, folds three hamza or madda alef forms to bare alef and
        // alef maqsura to ya, so differently spelled names compare equal.
        return value.toLowerCase(Locale.ROOT)
                .replace("أ", "ا").replace("إ", "ا").replace("آ", "ا").replace("ى", "ي");
    }

    static JSONObject pack(Context context, String vehicleAsset) {
        load(context);
        return packs.get(owners.get(vehicleAsset));
    }

    /**
     * Each pack needs an id accepted by packName, a sha256 accepted by sha256, and a size of 1 to
     * 8,388,608 bytes; each file name must pass vehicleName. The first failure ends this file, but
     * records stored before it remain in the maps.
     */
    static void read(Context context, String name) {
        try (InputStream input = context.getAssets().open(name)) {
            JSONArray brands = new JSONObject(new String(
                    RemoteLibrary.read(input, 700_000), "UTF-8")).getJSONArray("brands");
            for (int brandIndex = 0; brandIndex < brands.length(); brandIndex++) {
                JSONObject pack = brands.getJSONObject(brandIndex);
                String packId = pack.getString("id");
                if (!AssetPatterns.packName(packId) || !AssetPatterns.sha256(pack.getString("sha256"))
                        || pack.getLong("bytes") <= 0 || pack.getLong("bytes") > 8_388_608) {
                    throw new IOException("pack record");
                }
                packs.put(packId, pack);
                JSONArray models = pack.getJSONArray("models");
                for (int modelIndex = 0; modelIndex < models.length(); modelIndex++) {
                    JSONArray modelFiles = models.getJSONObject(modelIndex).getJSONArray("files");
                    for (int fileIndex = 0; fileIndex < modelFiles.length(); fileIndex++) {
                        JSONObject file = modelFiles.getJSONObject(fileIndex);
                        String asset = file.getString("name");
                        if (!AssetPatterns.vehicleName(asset)) {
                            throw new IOException("asset name");
                        }
                        // A later file with the same name overwrites the earlier entry and its
                        // owner.
                        files.put(asset, file);
                        owners.put(asset, packId);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("MyCarVehicles", "Bundled optional index unavailable");
        }
    }

}
