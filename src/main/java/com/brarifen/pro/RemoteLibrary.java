package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verified remote theme catalogue and its background sync. */
final class RemoteLibrary {
    static final String URL = "https://library.example/api/mycar-library/catalogue";
    static final ThreadLocal<int[]> PREVIEW = new ThreadLocal<>();
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArqT6fCTMRT4l0dc5SY3ONBjWql7efyfChzXMe3AT9Vpb7y5cjJXthhJFZVcNuaIkL20AlrlIcOFLheYBO6oOuAqqGuleWDJ+YgEFYJsd1TCF+IxyCm9ZOuQKo1CpJzyjLw9GlmiWPns2Pinvfov50QPurqg+YR2+BFe7vJJ115UHC+MtsUpsrhAuRlh9uKVAoWW+ikp4WUV5SbN5iVO9bB/4ZI8sDRbbrTfNneZGlpSfAz/zJJrT29T6/CLfA72fQedsAAOuEg0mpCfjcRm/z6JqouQ8XIl43bdELdB3givJOJ4Y9MtdDVqB3lLNNhd69gT+BUD+D3zZq5sryaPcoQIDAQAB";
    private static final String[] PALETTE = {"accent", "buttons", "line"};
    private static final String[] SAVED_PALETTE = {
            "remote_theme_accent", "remote_theme_buttons", "remote_theme_line"};
    private static volatile JSONObject currentData;
    private static volatile ThemeSelection cachedSelection;
    private static boolean diskRead;
    private static volatile long lastAttempt;
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private static final class ThemeSelection {
        final JSONObject catalogue;
        final String id;
        final String asset;
        final int[] colors = new int[PALETTE.length];

        ThemeSelection(JSONObject catalogue, String id) {
            this.catalogue = catalogue;
            this.id = id;
            JSONObject theme = theme(catalogue, id.substring("remote_".length()));
            asset = theme == null ? null : theme.optString("asset");
            if (theme == null)
                return;
            for (int index = 0; index < colors.length; index++)
                colors[index] = Color.parseColor(theme.optString(PALETTE[index]));
        }
    }

    static void applyTheme(Activity activity, JSONObject theme) {
        SharedPreferences preferences = activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE);
        String id = "remote_" + theme.optString("id");
        String preferredWallpaper = preferences.getString("gallery_background_" + id,
                theme.optString("asset").replace(".webp", ""));
        ThemeProfiles.apply(activity, "driving", 0);
        preferences.edit().putString("ready_theme", id)
                .putString("ready_wallpaper", preferredWallpaper)
                .putInt(SAVED_PALETTE[0], Color.parseColor(theme.optString("accent")))
                .putInt(SAVED_PALETTE[1], Color.parseColor(theme.optString("buttons")))
                .putInt(SAVED_PALETTE[2], Color.parseColor(theme.optString("line"))).commit();
        ReadyThemes.palette(activity);
    }

    static int previewAccent(View view, int fallback) {
        int published = color(view.getContext(), 0);
        return published == 0 ? fallback : published;
    }

    static int color(Context context, int index) {
        int[] preview = PREVIEW.get();
        if (preview != null)
            return preview[index];
        SharedPreferences preferences = context.getSharedPreferences(
            "mycar_pro", Activity.MODE_PRIVATE);
        if (!"ready".equals(preferences.getString("style", "classic"))
                || Customization.active(context))
            return 0;
        String id = preferences.getString("ready_theme", "");
        if (!id.startsWith("remote_"))
            return 0;
        ThemeSelection selection = selection(snapshot(context), id);
        return selection.asset == null ? preferences.getInt(SAVED_PALETTE[index], 0)
                : selection.colors[index];
    }

    private static boolean followsTheme(SharedPreferences preferences, String theme, String current) {
        return theme.startsWith("remote_") && !preferences.getBoolean("custom_layout", false)
                && !preferences.contains("gallery_background_" + theme)
                && !"none".equals(current) && !"ready_custom".equals(current)
                && !current.startsWith("gallery_photo_");
    }

    static JSONObject verify(byte[] wrapperBytes) throws Exception {
        JSONObject object = signedObject(wrapperBytes, 1700000, 1200000);
        if (object.getInt("schema") != 1 || object.getLong("epoch") < 1)
            throw new IOException("catalogue schema");
        JSONObject assets = object.getJSONObject("assets");
        JSONObject groups = object.getJSONObject("groups");
        if (assets.length() > 4000 || groups.length() > 1600)
            throw new IOException("catalogue count");
        for (Iterator<String> keys = assets.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONObject asset = assets.getJSONObject(name);
            String hash = asset.getString("sha256");
            if (!AssetLibrary.safe(name) || !AssetPatterns.sha256(hash) || asset.getLong("bytes") < 1
                || asset.getLong("bytes") > 2097152L || asset.getInt("width") < 1
                || asset.getInt("height") < 1 || asset.getInt("width") > 4096
                || asset.getInt("height") > 4096)
                throw new IOException("asset shape");
            String extension = name.substring(name.lastIndexOf('.'));
            String folder = asset.optString("path").startsWith("dynamic/") ? "dynamic/" : "blobs/";
            String expected = folder + hash + extension;
            if (!asset.getString("path").equals(expected) || !groups.has(asset.getString("group")))
                throw new IOException("asset path");
        }
        for (Iterator<String> keys = groups.keys(); keys.hasNext(); ) {
            JSONArray group = groups.getJSONArray(keys.next());
            if (group.length() > 8)
                throw new IOException("group bounds");
            for (int index = 0; index < group.length(); index++)
                if (!assets.has(group.getString(index)))
                    throw new IOException("group member");
        }
        JSONArray vehicles = object.getJSONArray("vehicles");
        if (vehicles.length() > 1500)
            throw new IOException("vehicle bounds");
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < vehicles.length(); index++) {
            JSONObject vehicle = vehicles.getJSONObject(index);
            String id = vehicle.getString("id");
            if (!StartupCatalogue.validId(id) || !identities.add(id)
                    || !StartupCatalogue.validId(vehicle.getString("brand")) || !assets.has(vehicle.getString("asset")))
                throw new IOException("vehicle record");
            for (String field : new String[] {"name_ar", "name_en", "brand_ar", "brand_en"}) {
                if (vehicle.getString(field).length() > 200 || vehicle.getString(field).contains("\u0000"))
                    throw new IOException("vehicle label");
            }
            if (vehicle.has("paint_mask") && (!assets.has(vehicle.getString("paint_mask"))
                    || vehicle.optInt("paint_reference") < 80 || vehicle.optInt("paint_reference") > 235))
                throw new IOException("paint metadata");
        }
        for (String key : new String[] {"themes", "backgrounds"}) {
            JSONArray records = object.optJSONArray(key);
            if (records == null || records.length() > 200)
                throw new IOException("theme bounds");
            identities.clear();
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                if (!StartupCatalogue.validId(record.getString("id")) || !identities.add(record.getString("id"))
                        || !assets.has(record.getString("asset")))
                    throw new IOException("theme record");
                if (record.getString("name_ar").length() > 200 || record.getString("name_en").length() > 200)
                    throw new IOException("theme label");
                if (key.equals("themes")) {
                    for (String field : new String[] {"accent", "buttons", "line"}) {
                        if (!StartupCatalogue.validColor(record.getString(field)))
                            throw new IOException("theme palette");
                    }
                }
            }
        }
        return object;
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > limit)
                throw new IOException("read bounds");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static String photoSuffix(Context context) {
        String theme = context.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE)
                .getString("ready_theme", "");
        if (!theme.startsWith("remote_"))
            return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(theme.getBytes("UTF-8"));
            return "remote_" + VehiclePacks.hex(hash).substring(0, 24);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void archive(Context context, JSONObject previous) throws Exception {
        File current = cache(context);
        if (!current.isFile())
            return;
        byte[] raw;
        try (InputStream input = new java.io.FileInputStream(current)) {
            raw = read(input, 1700000);
        }
        JSONObject archived;
        try {
            archived = verify(raw);
        } catch (Exception invalidCache) {
            // A cache that no longer verifies is not archived.
            return;
        }
        File folder = history(context);
        folder.mkdirs();
        writeProof(new File(folder, "revision-" + archived.getLong("epoch") + ".json"), raw);
        if (needsProof(context, archived, previous))
            writeProof(new File(folder, "pin-" + archived.getLong("epoch") + ".json"), raw);
    }

    private static void writeProof(File target, byte[] raw) throws Exception {
        if (target.isFile())
            return;
        android.util.AtomicFile output = new android.util.AtomicFile(target);
        java.io.FileOutputStream stream = null;
        try {
            stream = output.startWrite();
            stream.write(raw);
            stream.getFD().sync();
            output.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null)
                output.failWrite(stream);
            throw error;
        }
    }

    static void pruneHistory(Context context) throws Exception {
        JSONObject current;
        try (InputStream input = new java.io.FileInputStream(cache(context))) {
            current = verify(read(input, 1700000));
        } catch (FileNotFoundException noCurrentCatalogue) {
            return;
        }
        File[] files = history(context).listFiles();
        if (files == null)
            return;
        java.util.Arrays.sort(files, (left, right) -> Long.compare(
                right.lastModified(), left.lastModified()));
        int retainedRevisions = 0;
        for (File file : files) {
            boolean pinned = file.getName().matches("pin-[0-9]+\\.json");
            boolean revision = file.getName().matches("revision-[0-9]+\\.json");
            if (!file.isFile() || (!pinned && !revision))
                continue;
            if (revision && ++retainedRevisions <= 20)
                continue;
            try (InputStream input = new java.io.FileInputStream(file)) {
                byte[] raw = read(input, 1700000);
                JSONObject catalogue = verify(raw);
                boolean proofRequired = needsProof(context, catalogue, current);
                if (proofRequired && revision)
                    writeProof(new File(history(context), "pin-"
                            + catalogue.getLong("epoch") + ".json"), raw);
                if (!proofRequired || revision)
                    file.delete();
            }
        }
    }

    private static boolean needsProof(Context context, JSONObject catalogue,
                                      JSONObject previous) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE);
        String model = preferences.getString("vehicle_model", "taurus_2015");
        String theme = preferences.getString("ready_theme", "");
        if (!hasId(catalogue, "vehicles", model) && hasId(previous, "vehicles", model))
            return true;
        if (theme.startsWith("remote_") && !hasId(catalogue, "themes", theme.substring(7))
                && hasId(previous, "themes", theme.substring(7)))
            return true;
        for (Object raw : preferences.getAll().values()) {
            if (!(raw instanceof String))
                continue;
            String scene = RoadScenes.resolve((String) raw);
            for (String name : new String[] {scene + ".webp", "wp_" + scene + ".jpg"}) {
                if (!catalogue.getJSONObject("assets").has(name)
                        && previous.getJSONObject("assets").has(name))
                    return true;
            }
        }
        return false;
    }

    private static boolean hasId(JSONObject catalogue, String key, String id)
            throws Exception {
        JSONArray records = catalogue.getJSONArray(key);
        for (int index = 0; index < records.length(); index++)
            if (id.equals(records.getJSONObject(index).optString("id")))
                return true;
        return false;
    }

    static boolean publishedModel(String modelId) {
        JSONObject data = currentData;
        if (data == null)
            return false;
        JSONArray vehicles = data.optJSONArray("vehicles");
        if (vehicles != null)
            for (int index = 0; index < vehicles.length(); index++) {
                JSONObject vehicle = vehicles.optJSONObject(index);
                if (modelId.equals(vehicle.optString("id")))
                    return vehicle.optBoolean("remote");
            }
        return false;
    }

    static JSONObject theme(Context context, String id) {
        return theme(snapshot(context), id);
    }

    private static JSONObject theme(JSONObject data, String id) {
        JSONArray themes = data == null ? null : data.optJSONArray("themes");
        if (themes == null)
            return null;
        for (int index = 0; index < themes.length(); index++) {
            JSONObject candidate = themes.optJSONObject(index);
            if (candidate != null && id.equals(candidate.optString("id")))
                return candidate;
        }
        return null;
    }

    static String wallpaper(Context context, String current) {
        SharedPreferences preferences = context.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE);
        String theme = preferences.getString("ready_theme", "");
        if (!followsTheme(preferences, theme, current))
            return current;
        String asset = selection(snapshot(context), theme).asset;
        return asset == null ? current : asset.replace(".webp", "");
    }

    static JSONObject signedObject(byte[] wrapperBytes, int wrapperLimit, int payloadLimit)
            throws Exception {
        if (wrapperBytes.length > wrapperLimit)
            throw new IOException("signed index bounds");
        JSONObject wrapper = new JSONObject(new String(wrapperBytes, "UTF-8"));
        if (wrapper.getInt("schema") != 1)
            throw new IOException("wrapper schema");
        byte[] payload = Base64.decode(wrapper.getString("payload"), Base64.DEFAULT);
        if (payload.length > payloadLimit)
            throw new IOException("payload bounds");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(
                        Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
        signature.update(payload);
        if (!signature.verify(Base64.decode(wrapper.getString("signature"), Base64.DEFAULT)))
            throw new IOException("catalogue signature");
        return new JSONObject(new String(payload, "UTF-8"));
    }

    /** Reads and verifies the cached catalogue on first use. */
    static synchronized JSONObject snapshot(Context context) {
        if (diskRead)
            return currentData;
        diskRead = true;
        try (InputStream input = new android.util.AtomicFile(cache(context)).openRead()) {
            byte[] bytes = read(input, 1700000);
            JSONObject candidate = verify(bytes);
            long installedEpoch = context.getSharedPreferences(
                    "asset_library_state", Context.MODE_PRIVATE).getLong("epoch", 0L);
            if (candidate.getLong("epoch") < installedEpoch)
                throw new IOException("disk rollback");
            currentData = candidate;
            StartupCatalogue.schedule(context, candidate, bytes);
        } catch (Exception invalidCache) {
            // A missing, invalid or rolled-back cache is ignored.
        }
        return currentData;
    }

    private static ThemeSelection selection(JSONObject data, String id) {
        ThemeSelection cached = cachedSelection;
        if (cached != null && cached.catalogue == data && cached.id.equals(id))
            return cached;
        ThemeSelection fresh = new ThemeSelection(data, id);
        if (data == currentData)
            cachedSelection = fresh;
        return fresh;
    }

    static File cache(Context context) {
        return new File(context.getFilesDir(), "remote-library/catalogue.json");
    }

    static File history(Context context) {
        return new File(context.getFilesDir(), "remote-library/history");
    }

    static void start(Activity activity) {
        sync(activity, false, null);
    }

    static void sync(Activity activity, boolean force, Runnable done) {
        Context context = activity.getApplicationContext();
        snapshot(context);
        long now = SystemClock.elapsedRealtime();
        if ((!force && System.currentTimeMillis() - context.getSharedPreferences(
                "asset_library_state", Context.MODE_PRIVATE).getLong("last_sync", 0)
                < 14400000L) || lastAttempt > 0
                && now - lastAttempt < 30_000 || !BUSY.compareAndSet(false, true)) {
            if (done != null)
                done.run();
            return;
        }
        lastAttempt = now;
        AssetLibrary.IO.execute(() -> {
            boolean changed = false;
            HttpURLConnection connection = null;
            update:
            try {
                connection = LibraryConnection.get(URL + (force
                        ? "?after=" + (snapshot(context) == null ? 0 : snapshot(context).optLong("epoch")) : ""),
                        "MyCarPro/RemoteLibrary1", "application/json", null);
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    context.getSharedPreferences("asset_library_state", Context.MODE_PRIVATE)
                            .edit().putLong("last_sync", System.currentTimeMillis()).apply();
                    AssetLibrary.prepareAndClean(context);
                    break update;
                } else if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("catalogue status");
                }
                byte[] bytes;
                try (InputStream input = connection.getInputStream()) {
                    bytes = read(input, 1700000);
                }
                JSONObject catalogue = verify(bytes);
                JSONObject previousCatalogue = snapshot(context);
                long current = previousCatalogue == null ? 0 : previousCatalogue.getLong("epoch");
                int requiredCode = catalogue.optInt("minimum_app_code", 0);
                if (requiredCode > context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode)
                    throw new IOException("newer app required");
                if (catalogue.getLong("epoch") < current)
                    throw new IOException("catalogue rollback");
                if (catalogue.getLong("epoch") > current) {
                    catalogue = withRetained(context, catalogue,
                            previousCatalogue, bytes);
                    java.util.Set<String> required =
                            new java.util.HashSet<>(AssetLibrary.protectedAssets(context));
                    PublishedFlags.required(context, catalogue, required);
                    SharedPreferences preferences = context.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE);
                    String selectedTheme = preferences.getString("ready_theme", "");
                    if (followsTheme(preferences, selectedTheme,
                            preferences.getString("ready_wallpaper", ""))) {
                        String themeAsset = selection(catalogue, selectedTheme).asset;
                        if (themeAsset != null)
                            required.add(themeAsset);
                    }
                    String selectedModel = preferences.getString("vehicle_model", "taurus_2015");
                    JSONArray vehicles = catalogue.getJSONArray("vehicles");
                    for (int index = 0; index < vehicles.length(); index++) {
                        JSONObject vehicle = vehicles.getJSONObject(index);
                        if (selectedModel.equals(vehicle.getString("id")))
                            required.add(vehicle.getString("asset"));
                    }
                    JSONObject assets = catalogue.getJSONObject("assets");
                    JSONObject groups = catalogue.getJSONObject("groups");
                    java.util.Set<String> siblings = new java.util.HashSet<>();
                    for (String name : required) {
                        JSONObject asset = assets.optJSONObject(name);
                        if (asset == null)
                            continue;
                        JSONArray group = groups.getJSONArray(asset.getString("group"));
                        for (int index = 0; index < group.length(); index++)
                            siblings.add(group.getString(index));
                    }
                    for (String name : siblings)
                        AssetLibrary.prepareRecord(context, name, assets.getJSONObject(name));
                    for (Iterator<String> keys = assets.keys(); keys.hasNext(); ) {
                        String name = keys.next();
                        JSONObject asset = assets.getJSONObject(name);
                        if ("thumbnail".equals(asset.optString("kind"))) {
                            try {
                                AssetLibrary.prepareRecord(context, name, asset);
                            } catch (Exception ignored) {
                                // Thumbnails are prepared on a best-effort basis.
                            }
                        }
                    }
                    archive(context, verify(bytes));
                    android.util.AtomicFile output = new android.util.AtomicFile(cache(context));
                    output.getBaseFile().getParentFile().mkdirs();
                    java.io.FileOutputStream stream = null;
                    try {
                        stream = output.startWrite();
                        stream.write(bytes);
                        stream.getFD().sync();
                        output.finishWrite(stream);
                    } catch (Exception error) {
                        if (stream != null)
                            output.failWrite(stream);
                        throw error;
                    }
                    synchronized (RemoteLibrary.class) {
                        currentData = catalogue;
                        diskRead = true;
                    }
                    context.getSharedPreferences("asset_library_state", Context.MODE_PRIVATE).edit()
                            .putLong("epoch", catalogue.getLong("epoch")).commit();
                    AssetLibrary.invalidate();
                    VehicleCatalog.invalidate();
                    VehiclePaint.invalidate();
                    VipClubCatalogue.catalogChanged();
                    CountryMotifs.catalogChanged();
                    RearFit.invalidate();
                    try {
                        // Clears VehicleSupport's private model cache.
                        java.lang.reflect.Field field = VehicleSupport.class.getDeclaredField("cachedModels");
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (Exception ignored) {
                    }
                    WallpaperStore.cache.evictAll();
                    VehiclePacks.images.evictAll();
                    ThemePacks.images.evictAll();
                    changed = true;
                }
                context.getSharedPreferences("asset_library_state", Context.MODE_PRIVATE).edit()
                        .putLong("last_sync", System.currentTimeMillis()).apply();
                AssetLibrary.prepareAndClean(context);
            } catch (Exception ignored) {
                // Only the error type is logged; the verified cache stays in use.
                Log.w("MyCarLibrary", "Library update deferred: "
                        + ignored.getClass().getSimpleName());
            } finally {
                if (connection != null)
                    connection.disconnect();
                BUSY.set(false);
            }
            boolean updated = changed;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing())
                    return;
                if (updated) {
                    ThemeGallery.remoteChanged(activity);
                    SettingsLayout.requestPreview(activity);
                    activity.getWindow().getDecorView().invalidate();
                }
                if (done != null)
                    done.run();
            });
        });
    }

    @SneakyThrows
    private static JSONObject withRetained(Context context, JSONObject next,
            JSONObject previous, byte[] digestSource) {
        return StartupCatalogue.retain(context, next, previous, digestSource);
    }

    /**
     * Puts the copy with the recovered selections in place of the catalogue it was made from,
     * unless a sync has installed another one meanwhile. The verified file on disk is kept.
     */
    static boolean installRecovered(JSONObject current, JSONObject combined) {
        synchronized (RemoteLibrary.class) {
            if (currentData != current)
                return false;
            currentData = combined;
            return true;
        }
    }

    static JSONArray rows(Context context, String key) {
        JSONObject catalogue = snapshot(context);
        return catalogue == null ? new JSONArray() : catalogue.optJSONArray(key);
    }

    static void retainRecord(JSONObject next, JSONObject previous, String key, String id)
            throws Exception {
        JSONArray records = next.getJSONArray(key);
        for (int index = 0; index < records.length(); index++)
            if (id.equals(records.getJSONObject(index).optString("id")))
                return;
        JSONArray previousRecords = previous.getJSONArray(key);
        for (int index = 0; index < previousRecords.length(); index++) {
            JSONObject record = previousRecords.getJSONObject(index);
            if (id.equals(record.optString("id"))) {
                records.put(record);
                retainAsset(next, previous, record.getString("asset"));
                return;
            }
        }
    }

    static void retainAsset(JSONObject next, JSONObject previous, String imageName) throws Exception {
        JSONObject assets = next.getJSONObject("assets");
        if (assets.has(imageName))
            return;
        JSONObject oldAsset = previous.getJSONObject("assets").optJSONObject(imageName);
        if (oldAsset == null)
            return;
        JSONArray oldGroup = previous.getJSONObject("groups").getJSONArray(oldAsset.getString("group"));
        next.getJSONObject("groups").put(oldAsset.getString("group"), oldGroup);
        for (int index = 0; index < oldGroup.length(); index++) {
            String name = oldGroup.getString(index);
            if (!assets.has(name))
                assets.put(name, previous.getJSONObject("assets").getJSONObject(name));
        }
    }
}
