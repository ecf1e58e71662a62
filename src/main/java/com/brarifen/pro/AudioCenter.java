/*
 * Bridges the launcher's music and radio screens to a Radio object that it reaches only by
 * reflection, through its static get(Context), private fields such as mp, state, ctx, localTracks
 * and localIndex, and methods such as play, playLocal, prev, next and stop. sample() copies the
 * radio's state, title, track path and position into static fields, at most once every 200 ms.
 * requestCover and scan do their slow work on the single IO thread and post the results back to
 * the UI handler. Session is the player dialog with device, USB and internet tabs, refreshed every
 * 500 ms while it shows. The background tasks touch only locals and hand results back through
 * UI.post.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioCenter {
    /**
     * Main-thread handler. Background results, the session tick and the delayed qa readout all run
     * through it.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Because there is one worker thread, cover loads and library scans run one at a time in the
     * order they are submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    // Reflection lookups are cached by class, member name and parameter types.
    static final Map<String, Method> METHODS = new HashMap<>();
    /**
     * Keyed by class name followed by field name. Like METHODS, lookups use getDeclared* on the
     * exact runtime class, so inherited members are not found.
     */
    static final Map<String, Field> FIELDS = new HashMap<>();
    /**
     * Cleaned tracks from the last finished scan, one per path. scan replaces the whole list on
     * the main thread, and populate prunes it.
     */
    static final List<RadioSupport.AudioItem> library = new ArrayList<>();
    /**
     * Set once the first scan finishes. Until then, populate starts a scan on every call that
     * finds none running.
     */
    static boolean loaded;
    static boolean scanning;
    /**
     * Set when a scan is requested while another is running. That collapses any number of such
     * requests into one follow-up scan.
     */
    private static boolean scanAgain;
    /**
     * While this is set and the radio reports state 0, sample reports state 1 to MediaControls.
     * The next finished scan clears it and starts local playback.
     */
    static boolean pendingLocal;
    static long lastScan;
    static final int PICK = 586;
    /**
     * path, title and artist are the snapshot from the last sample. coverKey is the source whose
     * cover and tags are current, and coverPending is the source still being loaded.
     */
    static String path = "", title = "", artist = "", coverKey = "", coverPending = "";
    static String metadataTitle = "";
    static String metadataArtist = "";
    static boolean local;
    /**
     * Copied from the radio's state field. The code treats 1 as loading, 2 as playing, 3 as failed
     * and 4 as paused.
     */
    static int state;
    /**
     * Both are in milliseconds. They are nonzero only for a local source whose player is in state
     * 2 or 4.
     */
    static int position;
    static int duration;
    static Bitmap cover;
    /**
     * Uptime of the last sample. Commands reset it to 0 so the next sample skips the 200 ms
     * throttle and shows their effect at once.
     */
    static long sampledAt;
    /**
     * Weak, so a dismissed dialog and its activity are not kept alive by this static field. The
     * dialog's dismiss listener clears it.
     */
    static WeakReference<Session> session = new WeakReference<>(null);

    /**
     * The cache key joins the class name, the method name and Arrays.toString(args), so overloads
     * that differ only in parameters get separate entries. A missing method throws
     * NoSuchMethodException, which every caller here swallows.
     */
    static Method method(Class<?> type, String name, Class<?>... args) throws Exception {
        String key = type.getName() + name + Arrays.toString(args);
        Method result = METHODS.get(key);
        if (result == null) {
            result = type.getDeclaredMethod(name, args);
            result.setAccessible(true);
            METHODS.put(key, result);
        }
        return result;
    }

    static Field field(Class<?> type, String name) throws Exception {
        String key = type.getName() + name;
        Field result = FIELDS.get(key);
        if (result == null) {
            result = type.getDeclaredField(name);
            result.setAccessible(true);
            FIELDS.put(key, result);
        }
        return result;
    }

    /**
     * Returns null on any failure, including a null object, because getClass() then throws inside
     * the try. Chained calls such as get(get(a, "x"), "y") therefore give null instead of
     * throwing.
     */
    static Object get(Object object, String name) {
        try { return field(object.getClass(), name).get(object); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Calls a no-argument method. It returns null if the target is null, the method is missing, or
     * the method itself throws.
     */
    static Object call(Object object, String name) {
        try { return method(object.getClass(), name).invoke(object); }
        catch (Exception ignored) { return null; }
    }

    static void command(Object object, String name) {
        try { method(object.getClass(), name).invoke(object); }
        catch (Exception ignored) { }
    }

    /**
     * Calls a method that takes one int, such as play with a station index or playLocal with a
     * track index. Failures are ignored.
     */
    static void index(Object object, String name, int value) {
        try { method(object.getClass(), name, int.class).invoke(object, value); }
        catch (Exception ignored) { }
    }

    /**
     * Looks up Radio by class name each time and calls its static get(Context). It returns null on
     * failure, which the helpers above tolerate.
     */
    static Object radio(Context context) {
        try { return method(Class.forName("com.brarifen.pro.Radio"), "get", Context.class).invoke(null, context); }
        catch (Exception ignored) { return null; }
    }

    static MediaPlayer player(Object radio) {
        Object value = get(radio, "mp");
        return value instanceof MediaPlayer ? (MediaPlayer) value : null;
    }

    /**
     * A missing field or a non-Integer value reads as 0, so an unreachable radio looks idle.
     */
    static int number(Object radio, String name) {
        Object value = get(radio, name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * Writes the field directly, bypassing any logic Radio attaches to state changes.
     */
    static void state(Object radio, int value) {
        try { field(radio.getClass(), "state").setInt(radio, value); } catch (Exception ignored) { }
    }

    static String str(Object value) { return value == null ? "" : String.valueOf(value); }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", 0);
    }

    static String tr(Context context, String ar, String en) { return CarUi.tr(context, ar, en); }

    /**
     * A non-null PlaybackSourceMode.localSource wins. Otherwise the stored preference is used, and
     * any value other than local_files or internet is overwritten with internet: a stored "usb" is
     * saved and returned as "internet".
     */
    public static String source(Context context) {
        String source = PlaybackSourceMode.localSource(context);
        if (source != null) return source;
        String value = prefs(context).getString("audio_source", "internet");
        if (!"local_files".equals(value) && !"internet".equals(value)) {
            prefs(context).edit().putString("audio_source", "internet").apply();
            return "internet";
        }
        return value;
    }

    /**
     * Does nothing when MediaPreference is disabled. A null radio throws inside the try and is
     * ignored. The second setSource argument is always false here.
     */
    static void source(Context context, String source) {
        if (!MediaPreference.enabled(context)) return;
        Object radio = radio(context);
        try { method(radio.getClass(), "setSource", String.class, boolean.class).invoke(radio, source, false); }
        catch (Exception ignored) { }
        sampledAt = 0L;
    }

    /**
     * Anything other than local_files, including null, maps to internet.
     */
    public static String cleanSource(String source) {
        return "local_files".equals(source) ? source : "internet";
    }

    /**
     * Id 5 toggles, id 4 steps back and any other id steps forward. LibraryPlayback.relative gets
     * the first chance with -1 or +1, and the radio's prev or next runs only when it returns
     * false.
     */
    public static void action(Context context, int id) {
        if (!MediaPreference.enabled(context)) return;
        Object radio = radio(context);
        if (radio == null) return;
        if (id == 5) toggle(radio);
        else if (!LibraryPlayback.relative(context, radio, id == 4 ? -1 : 1))
            command(radio, id == 4 ? "prev" : "next");
        sampledAt = 0L;
    }

    /**
     * Transitions: state 2 pauses into 4, state 4 ducks and resumes into 2, and state 1 stops the
     * load. Anything else asks the radio to play its current source. When starting from 0, 3 or 4
     * with a Context in ctx, a failed MediaControls.activate aborts before any of this.
     */
    public static void toggle(Object radio) {
        MediaPlayer player = player(radio);
        int value = number(radio, "state");
        Object context = get(radio, "ctx");
        if ((value == 0 || value == 3 || value == 4) && context instanceof Context
                && !MediaControls.activate((Context) context)) return;
        try {
            if (value == 2 && player != null) {
                player.pause();
                state(radio, 4);
            } else if (value == 4 && player != null) {
                MediaDucking.apply(player);
                player.start();
                state(radio, 2);
            } else if (value == 1) command(radio, "stop");
            else command(radio, "playCurrentSource");
        } catch (Exception e) {
            // A player call that throws, for example from a bad player state, stops the radio and
            // marks it failed. status then shows the error text.
            command(radio, "stop");
            state(radio, 3);
        }
        sampledAt = 0L;
    }

    static void sample(Context context) {
        // Runs on every call, before the throttle below.
        LibraryPlayback.progress(context);
        long now = SystemClock.uptimeMillis();
        // With calls at 1000, 1150 and 1250 ms uptime, the second returns here because 150 < 200
        // and the third runs because 250 >= 200.
        if (now - sampledAt < 200L) return;
        sampledAt = now;
        Object radio = radio(context);
        if (radio == null) return;
        state = number(radio, "state");
        MediaControls.update(pendingLocal && state == 0 ? 1 : state);
        local = "local_files".equals(source(context));
        title = str(call(radio, "displayTitle"));
        // Cleared on every sample so values from a previous source never carry over. An internet
        // source always leaves path and artist empty and position 0.
        artist = path = "";
        duration = position = 0;
        if (local) {
            // With no current track, get returns null and str turns it into "", so path stays
            // empty.
            Object track = call(radio, "currentLocalTrack");
            path = str(get(track, "uriOrPath"));
            artist = str(get(track, "sub"));
        }
        MediaPlayer player = player(radio);
        // The player is queried only while playing or paused. Any exception leaves both values at
        // 0.
        if (local && player != null && (state == 2 || state == 4)) {
            try { position = player.getCurrentPosition(); duration = player.getDuration(); }
            catch (Exception ignored) { }
        }
        requestCover(context, path);
        MyCarSessionMetadata.publish();
    }

    /**
     * Turning off the album-art preference drops the cover and both keys. A source that is already
     * current or already loading is not reloaded. The old cover is cleared at once, so nothing
     * stale shows while the new one loads.
     */
    static void requestCover(Context context, String source) {
        if (!prefs(context).getBoolean("audio_album_art", true)) {
            cover = null; coverKey = coverPending = ""; return;
        }
        if (source.equals(coverKey) || (!source.isEmpty() && source.equals(coverPending))) return;
        coverPending = source;
        cover = null;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            Bitmap loaded = null;
            String title = "";
            String artist = "";
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (!source.isEmpty()) {
                    // content: and file: sources go through Uri with the application context, and
                    // anything else is passed as a filesystem path.
                    if (source.startsWith("content:") || source.startsWith("file:"))
                        retriever.setDataSource(app, Uri.parse(source));
                    else retriever.setDataSource(source);
                    title = str(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    artist = str(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    byte[] data = retriever.getEmbeddedPicture();
                    // Embedded pictures larger than 8 MiB are skipped, leaving no cover.
                    if (data != null && data.length <= 8 * 1024 * 1024) {
                        // Decode bounds first, then downsample so the longer side is at most 384 px.
                        BitmapFactory.Options probe = new BitmapFactory.Options();
                        probe.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, probe);
                        probe.inSampleSize = 1;
                        // Only powers of two are tried. For a 1500×1500 picture, 1500/1 and
                        // 1500/2=750 are above 384 but 1500/4=375 is not, so inSampleSize becomes
                        // 4.
                        while (Math.max(probe.outWidth, probe.outHeight) / probe.inSampleSize > 384)
                            probe.inSampleSize *= 2;
                        probe.inJustDecodeBounds = false;
                        loaded = BitmapFactory.decodeByteArray(data, 0, data.length, probe);
                    }
                }
            } catch (Exception ignored) {}
            finally { try { retriever.release(); } catch (Exception ignored) { } }
            // Effectively final copies, because the UI lambda can only capture those.
            Bitmap bitmap = loaded;
            String metadataTitle = title;
            String metadataArtist = artist;
            UI.post(() -> {
                // Only the newest request is applied. If A is requested and then B, A's result
                // sees coverPending equal to B and is dropped.
                if (source.equals(coverPending)) {
                    coverKey = source; coverPending = ""; cover = bitmap;
                    AudioCenter.metadataTitle = metadataTitle.isEmpty() ? "" : metadataTitle;
                    AudioCenter.metadataArtist = metadataArtist;
                    MyCarSessionMetadata.publish();
                    Session open = session.get();
                    if (open != null) open.refresh();
                }
            });
        });
    }

    /**
     * Priority: PlaybackSourceMode's idle title, then the embedded tag title when it belongs to
     * the current local path, then the radio's displayTitle, then a generic label.
     */
    static String displayTitle(Context context) {
        String idle = PlaybackSourceMode.idleTitle(context);
        if (idle != null) return idle;
        if (local && !path.isEmpty() && path.equals(coverKey)
                && !metadataTitle.isEmpty()) return metadataTitle;
        return title.isEmpty() ? tr(context, "مشغّل الصوت", "Audio player") : title;
    }

    /**
     * An internet source defers wholly to RadioProgramming. Otherwise loading, failure and paused
     * states get fixed text. A local source shows the tag artist when the tags match the current
     * path, and falls back to the track's sub field.
     */
    static String status(Context context) {
        if ("internet".equals(source(context))) {
            return RadioProgramming.playerStatus(context);
        }
        if (state == 1) return tr(context, "جارٍ التحميل…", "Loading…");
        if (state == 3) return local
                ? tr(context, "تعذّر فتح الملف؛ أعد اختياره", "Unable to open file; choose it again")
                : tr(context, "تعذّر الاتصال؛ اختر محطة أخرى أو أعد المحاولة", "Connection failed; retry or select another station");
        if (state == 4) return tr(context, "متوقف مؤقتًا", "Paused");
        if (local) {
            String file = path.equals(coverKey) && !metadataArtist.isEmpty() ? metadataArtist : artist;
            // The placeholders "<unknown>" and "unknown" count as no artist, so the generic
            // device/USB label shows instead.
            if (file.equalsIgnoreCase("<unknown>") || file.equalsIgnoreCase("unknown")) file = "";
            return file.isEmpty()
                ? tr(context, "ملفات الجهاز / USB", "Device / USB files")
                : file;
        }
        // Reached only when the source is not internet and the last sample saw no local source.
        if (state == 2) return tr(context, "بث مباشر عبر الإنترنت", "Live internet radio");
        return tr(context, "راديو الإنترنت", "Internet radio");
    }

    /**
     * Converts milliseconds to mm:ss. 125000 gives "02:05"; minutes are not capped, so 3725000
     * gives "62:05".
     */
    static String time(int ms) { return String.format(Locale.US, "%02d:%02d", ms / 60000, (ms / 1000) % 60); }

    /**
     * Adds the current library to target, skipping paths target already holds. A scan starts when
     * none is running and the library has never loaded or was scanned over 30 s ago. The first
     * call may add nothing, because the scan's results land later.
     */
    public static void populate(Context context, List<Object> target) {
        UsbPlayback.install(context);
        UsbAutoLibrary.prune(context, library);
        appendTracks(target, library);
        if (!scanning && (!loaded || SystemClock.uptimeMillis() - lastScan > 30_000L)) scan(context);
    }

    /**
     * Builds Radio$AudioTrack rows through its private (title, artist, path) constructor. The set
     * is seeded with target's paths, so an item is added only if its path is in neither target nor
     * an earlier item. A reflection failure stops the loop, keeping rows already added.
     */
    static void appendTracks(List<Object> target, List<RadioSupport.AudioItem> items) {
        try {
            Class<?> type = Class.forName("com.brarifen.pro.Radio$AudioTrack");
            Constructor<?> constructor = type.getDeclaredConstructor(String.class, String.class, String.class);
            constructor.setAccessible(true);
            HashSet<String> duplicate = new HashSet<>();
            for (Object row : target) duplicate.add(str(get(row, "uriOrPath")));
            for (RadioSupport.AudioItem item : items) {
                if (duplicate.add(item.path))
                    target.add(constructor.newInstance(item.title, item.artist, item.path));
            }
        } catch (Exception ignored) { }
    }

    public static void refreshLibrary(Context context) { scan(context); }

    static void scan(Context context) {
        // Requests made during a scan only set scanAgain, so the running scan is never duplicated.
        if (scanning) { scanAgain = true; return; }
        scanning = true;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            // Saved picks, device files and removable volumes are gathered and cleaned on the IO
            // thread. The shared library is touched only in the posted block.
            List<RadioSupport.AudioItem> found = saved(app);
            found.addAll(UsbAutoLibrary.deviceFiles(app));
            found.addAll(UsbAutoLibrary.discover(app));
            List<RadioSupport.AudioItem> cleaned = AudioLibrary.clean(app, found);
            UI.post(() -> {
                library.clear();
                HashSet<String> seen = new HashSet<>();
                for (RadioSupport.AudioItem item : cleaned) {
                    String key = item.path;
                    // Keeps only paths UsbAutoLibrary still reports as available, and only the
                    // first occurrence of each.
                    if (UsbAutoLibrary.available(app, key) && seen.add(key)) library.add(item);
                }
                loaded = true; scanning = false; lastScan = SystemClock.uptimeMillis();
                Object radio = radio(app);
                Object tracks = get(radio, "localTracks");
                if (tracks instanceof List) {
                    // Rebuild the player's track list and keep the current track selected.
                    List<?> current = (List<?>) tracks;
                    int index = number(radio, "localIndex");
                    // An out-of-range localIndex keeps nothing, so the selection is not restored.
                    String keep = index >= 0 && index < current.size() ? str(get(current.get(index), "uriOrPath")) : "";
                    // The radio's own list object is cleared and refilled in place, so the radio
                    // keeps the same reference.
                    current.clear();
                    appendTracks((List<Object>) current, library);
                    // If the kept track moves, for example from index 3 to 1, localIndex and the
                    // local_index preference both become 1. If it is gone, localIndex is left
                    // unchanged.
                    for (int i = 0; i < current.size(); i++) {
                        if (keep.equals(str(get(current.get(i), "uriOrPath")))) {
                            try {
                                field(radio.getClass(), "localIndex").setInt(radio, i);
                                prefs(app).edit().putInt("local_index", i).apply();
                            } catch (Exception ignored) { }
                            break;
                        }
                    }
                }
                // A pending local request is honoured only now, when tracks exist; otherwise
                // UsbAudioSwitch is told that a scan finished.
                if (pendingLocal) {
                    pendingLocal = false; playLibrary(app);
                } else UsbAudioSwitch.scanned(app);
                // Runs after scanning was cleared above, so the follow-up really starts instead of
                // setting scanAgain again.
                if (scanAgain) {
                    scanAgain = false;
                    scan(app);
                }
                // Forces a fresh sample and rebuilds the open dialog's list and the media choices
                // from the new library.
                sampledAt = 0L;
                Session open = session.get();
                if (open != null) open.list();
                MediaChoices.libraryChanged();
            });
        });
    }

    static void saveSelected(Context context, List<Uri> uris, int grant) {
        List<RadioSupport.AudioItem> added = new ArrayList<>();
        JSONArray selected;
        try { selected = new JSONArray(prefs(context).getString("audio_selected_v2", "[]")); }
        catch (Exception ignored) { selected = new JSONArray(); }
        HashSet<String> known = new HashSet<>();
        for (int index = 0; index < selected.length(); index++) known.add(selected.optJSONObject(index).optString("uri"));
        for (Uri uri : uris) {
            if (grant != 0) try { context.getContentResolver().takePersistableUriPermission(uri, grant); } catch (Exception ignored) { }
            String name = tr(context, "ملف صوتي", "Audio file");
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            } catch (Exception ignored) { }
            added.add(new RadioSupport.AudioItem(name, "", uri.toString()));
            if (known.add(uri.toString())) try {
                JSONObject row = new JSONObject();
                row.put("title", name); row.put("uri", uri.toString());
                row.put("usb", prefs(context).getBoolean("audio_pick_usb", false));
                selected.put(row);
            } catch (Exception ignored) { }
        }
        prefs(context).edit().putString("audio_selected_v2", selected.toString()).apply();
        UI.post(() -> {
            Object tracks = get(radio(context), "localTracks");
            if (tracks instanceof List) appendTracks((List<Object>) tracks, added);
            sampledAt = 0L;
            Session open = session.get();
            if (open != null) {
                open.tab = prefs(context).getBoolean("audio_pick_usb", false) ? 1 : 0;
                open.list(); open.refresh();
            }
            MediaChoices.libraryChanged();
        });
    }

    // Debug builds only: drives the player from intent extras and writes its state to app files.
    public static boolean qa(Activity activity, Intent intent) {
        // Returns false in non-debuggable builds and for actions not starting with audio_. A true
        // result tells the caller the intent was consumed.
        if ((activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return false;
        String action = intent.getStringExtra("qa_action");
        if (action == null || !action.startsWith("audio_")) return false;
        // The checks are independent ifs, but each action string matches at most one of them.
        if ("audio_open".equals(action)) show(activity);
        if ("audio_command".equals(action)) action(activity, intent.getIntExtra("audio_id", 5));
        if ("audio_station_test".equals(action)) {
            int index = intent.getIntExtra("station_index", 6);
            if (index >= 0 && index < RadioSupport.STATIONS.length) {
                source(activity, "internet"); index(radio(activity), "play", index);
            }
        }
        if ("audio_seek_test".equals(action)) {
            MediaPlayer player = player(radio(activity));
            if (player != null && local && duration > 0)
                try { player.seekTo(Math.max(0, Math.min(duration - 1_000, intent.getIntExtra("test_position", 30_000)))); }
                catch (Exception ignored) { }
        }
        if ("audio_source_test".equals(action)) {
            source(activity, "internet".equals(intent.getStringExtra("source")) ? "internet" : "local_files");
            Session open = session.get();
            if (open != null) {
                open.tab = "internet".equals(source(activity)) ? 2 : 0;
                open.list(); open.refresh();
            }
        }
        if ("audio_stop_test".equals(action)) command(radio(activity), "stop");
        if ("audio_mount_test".equals(action)) {
            try { method(radio(activity).getClass(), "onUsbMounted", String.class).invoke(radio(activity), ""); }
            catch (Exception e) { Log.e("AudioReviewQa", "USB", e); }
        }
        if ("audio_close".equals(action)) close(activity);
        // The 600 ms delay lets the commands above take effect. The readout then forces a sample
        // and writes display fields to audio-state.json in app-private storage.
        UI.postDelayed(() -> {
            try {
                sampledAt = 0L; sample(activity);
                JSONObject readout = new JSONObject();
                readout.put("title", displayTitle(activity)); readout.put("status", status(activity));
                readout.put("state", state); readout.put("local", local); readout.put("position", position);
                readout.put("duration", duration); readout.put("path", path); readout.put("cover", cover != null);
                readout.put("coverWidth", cover != null ? cover.getWidth() : 0);
                Object tracks = get(radio(activity), "localTracks");
                readout.put("tracks", tracks instanceof List ? ((List<?>) tracks).size() : 0);
                // Reads the activity's private dash field and records the bounds of hit areas with
                // ids 4–7, 44 and 45.
                Object hits = get(get(activity, "dash"), "hits");
                JSONArray targets = new JSONArray();
                if (hits instanceof List) for (Object hit : (List<?>) hits) {
                    int id = number(hit, "id");
                    if ((id >= 4 && id <= 7) || id == 44 || id == 45) {
                        RectF bounds = (RectF) get(hit, "r"); JSONObject target = new JSONObject();
                        target.put("id", id); target.put("left", bounds.left); target.put("top", bounds.top);
                        target.put("right", bounds.right); target.put("bottom", bounds.bottom); targets.put(target);
                    }
                }
                readout.put("targets", targets);
                Session open = session.get();
                // Only when the dialog is showing is its decor view drawn into a bitmap and saved
                // as audio-render.png. The bitmap is recycled after saving.
                if (open != null && open.dialog.isShowing()) {
                    View root = open.dialog.getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = activity.openFileOutput("audio-render.png", Context.MODE_PRIVATE)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    bitmap.recycle();
                    readout.put("tab", open.tab); readout.put("artRunning", open.art.running);
                }
                try (FileOutputStream output = activity.openFileOutput("audio-state.json", Context.MODE_PRIVATE)) {
                    output.write(readout.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) { Log.e("AudioReviewQa", "render", e); }
        }, 600L); return true;
    }

    /**
     * Ignores calls from any activity other than the session's. Removing the tick before any
     * restart prevents two 500 ms chains running at once.
     */
    public static void visibility(Activity activity, boolean foreground) {
        Session open = session.get();
        if (open == null || open.activity != activity) return;
        UI.removeCallbacks(open.tick);
        open.art.stop();
        if (foreground && open.dialog.isShowing()) open.tick.run();
    }

    /**
     * Only dismisses the dialog owned by the given activity. The dismiss listener then clears the
     * session.
     */
    public static void close(Activity activity) {
        Session open = session.get();
        if (open != null && open.activity == activity) open.dialog.dismiss();
    }

    /**
     * Handlers are tried in order and the first to return true consumes the click, so an earlier
     * handler can claim any id before the checks below.
     */
    public static boolean cardClick(View owner, int id) {
        if (TripControls.handle(owner, id)) return true;
        if (SensorCard.open(owner, id)) return true;
        if (CardQuickSwitch.handle(owner, id)) return true;
        if (DashboardAlerts.handle(owner, id)) return true;
        if (CenterDisplay.handle(owner, id)) return true;
        if (ExternalAudio.handle(owner, id)) return true;
        // Id 24 is consumed with no action.
        if (id == 24) return true;
        if (id == 58 && owner.getContext() instanceof Activity) {
            PrayerDetails.open(owner);
            return true;
        }
        if (id == 31 && owner.getContext() instanceof Activity) {
            SetupLinks.bluetooth((Activity) owner.getContext());
            return true;
        }
        if (id == 57 && owner.getContext() instanceof Activity) {
            LocationControls.open((Activity) owner.getContext());
            return true;
        }
        // Ids 2, 3 and 56 are acted on only while ReadyThemes is active and the view's context is
        // an Activity. Otherwise they fall through.
        if ((id == 2 || id == 3)
                && ReadyThemes.active(owner.getContext())
                && owner.getContext() instanceof Activity) {
            owner.getContext().startActivity(new Intent()
                    .setClassName(owner.getContext().getPackageName(), "com.brarifen.pro.SettingsActivity")
                    .putExtra("settings_section", 1));
            return true;
        }
        if (id == 56
                && ReadyThemes.active(owner.getContext())
                && owner.getContext() instanceof Activity) {
            Activity activity = (Activity) owner.getContext();
            CarUi.confirm(activity,
                    CarUi.tr(activity, "ملخص الرحلة", "Trip summary"),
                    CarUi.tr(activity,
                    "هل تريد بدء رحلة جديدة وتصفير المسافة ومدة القيادة؟",
                    "Start a new trip and reset distance and driving duration?"),
                    CarUi.tr(activity, "بدء رحلة جديدة", "Start new trip"),
                    () -> {
                        TripSession.reset();
                        owner.invalidate();
                    });
            return true;
        }
        // Ids 4–6 go to action. Id 45 starts the internet source and id 44 the local one.
        if (id >= 4 && id <= 6) {
            action(owner.getContext(), id); return true;
        }
        if (id == 44 || id == 45) {
            startSource(owner.getContext(), id == 45); return true;
        }
        // Unhandled ids return false so the caller can deal with them.
        return false;
    }

    /**
     * Stores the current track's path as audio_last_path only when it is non-empty and
     * LibraryPlayback.rememberOnDevice approves it.
     */
    public static void rememberLocal(Object radio) {
        Object track = call(radio, "currentLocalTrack");
        Object context = get(radio, "ctx");
        if (context instanceof Context) {
            String item = str(get(track, "uriOrPath"));
            if (!item.isEmpty() && LibraryPlayback.rememberOnDevice((Context) context, item)) {
                prefs((Context) context).edit().putString("audio_last_path", item).apply();
            }
        }
    }

    /**
     * With an unreachable radio, get returns null, so the "no music" toast is shown rather than a
     * crash.
     */
    static void playLibrary(Context context) {
        if (!MediaPreference.enabled(context)) return;
        Object radio = radio(context);
        Object tracks = get(radio, "localTracks");
        if (tracks instanceof List && !((List<?>) tracks).isEmpty()) {
            // LibraryPlayback chooses which track index to start from.
            index(radio, "playLocal", LibraryPlayback.preferredIndex(context, radio));
            sampledAt = 0L;
        } else Toast.makeText(context, tr(context, "لم يتم العثور على مقاطع موسيقية؛ تحقق من إذن الملفات وتوصيل USB", "No music found; check audio permission and USB connection"), Toast.LENGTH_LONG).show();
    }

    public static void choose(Activity activity, boolean internet) {
        MediaChoices.open(activity, internet);
    }

    static void pick(Activity activity, boolean usbMode) {
        DirectAudio.choose(activity, usbMode);
    }

    public static void result(Activity activity, int code, int result, Intent data) {
        DirectAudio.result(activity, code, result, data);
    }

    static List saved(Context context) {
        return DirectAudio.saved(context);
    }

    public static void show(Activity activity) {
        MediaChoices.showCurrent(activity);
    }

    public static void startSource(Context context, boolean internet) {
        MediaChoices.open(context, internet);
    }

    /**
     * Session.list uses this to split tracks between the device tab and the USB tab.
     */
    static boolean usb(Context context, String path) {
        return DirectAudio.removable(context, path);
    }

    /**
     * Draws the cover area. While animation runs it redraws about every 100 ms, but only while the
     * view is shown.
     */
    static final class CoverView extends View {
        final AudioArt art = new AudioArt();
        boolean running;
        /**
         * Stops rescheduling itself once running is cleared or the view is no longer shown, so the
         * loop ends without an explicit cancel.
         */
        final Runnable frame = () -> {
            if (running && isShown()) {
                invalidate();
                schedule();
            }
        };

        CoverView(Context context) { super(context); }

        /**
         * Repeated calls with the same value do nothing. Pending frames are removed before
         * scheduling, so one chain runs at most.
         */
        void animate(boolean enabled) {
            if (running == enabled) return;
            running = enabled;
            removeCallbacks(frame);
            if (enabled && isShown()) schedule();
        }

        void schedule() { postDelayed(frame, 100L); }

        void stop() {
            running = false;
            removeCallbacks(frame);
        }

        @Override protected void onDetachedFromWindow() {
            stop();
            super.onDetachedFromWindow();
        }

        /**
         * Resumes the loop when the window becomes visible again, provided animation is still
         * wanted.
         */
        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            removeCallbacks(frame);
            if (visibility == VISIBLE && running) schedule();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The square takes 72% of the width or 88% of the height, whichever is smaller. For
            // 500×300 px, side = min(360, 264) = 264, so x = 118 and y = 18.
            float side = Math.min(getWidth() * 0.72f, getHeight() * 0.88f);
            if (side <= 0) return;
            float x = (getWidth() - side) / 2;
            float y = (getHeight() - side) / 2;
            // The first flag is playing, from state 2; the second marks a non-local source.
            art.cover(canvas, new RectF(x, y, x + side, y + side),
                    state == 2, !local);
        }
    }

    private static void dismissAndPick(Dialog[] dialogs, Activity activity) {
        dialogs[0].dismiss(); pick(activity, false);
    }

    private static void chooseItem(List<Integer> rows, Activity activity, boolean internet,
                                   Object radio, Dialog[] dialogs, AdapterView<?> parent,
                                   View row, int position, long id) {
        if (position >= rows.size()) return;
        source(activity, internet ? "internet" : "local_files");
        index(radio, internet ? "play" : "playLocal", rows.get(position));
        sampledAt = 0L; dialogs[0].dismiss();
    }

    /**
     * One player dialog bound to an activity. refresh pulls a new sample into the views, and list
     * rebuilds the tab's rows. Both read the static snapshot shared with the rest of AudioCenter.
     */
    final static class Session {
        final Activity activity;
        final Dialog dialog;
        final LinearLayout root, body, playerBox, listBox;
        final TextView heading, sub, clock;
        final CoverView art;
        final SeekBar seek;
        final Button play, browse, tabs[] = new Button[3];
        final ListView items;
        int tab;
        boolean dragging;
        String artState = "";
        /**
         * Repeats every 500 ms until the dialog is hidden. Whoever restarts it must remove pending
         * callbacks first.
         */
        final Runnable tick = new Runnable() { @Override public void run() {
            if (!dialog.isShowing()) return;
            refresh();
            UI.postDelayed(this, 500L);
        }};

        Session(Activity owner) {
            // Sampling first makes local valid for choosing the tab. A local source opens the
            // saved tab (USB when it is 1, device otherwise), and any other source opens the
            // internet tab.
            activity = owner; sampledAt = 0L; sample(owner);
            tab = local ? (prefs(owner).getInt("audio_tab", 0) == 1 ? 1 : 0) : 2;
            dialog = new Dialog(owner); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = CarUi.column(owner); root.setPadding(dp(14), dp(10), dp(14), dp(10));
            root.setBackground(CarUi.bg(owner, false));
            LinearLayout head = row();
            head.addView(CarUi.text(owner, tr(owner, "الموسيقى والراديو", "Music & radio"), 19, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            head.addView(button(tr(owner, "إغلاق", "Close"), () -> dialog.dismiss()),
                new LinearLayout.LayoutParams(dp(84), dp(44)));
            root.addView(head);
            LinearLayout tabRow = row();
            String[] labels = {
                tr(owner, "ملفات الجهاز", "Device files"), "USB",
                tr(owner, "راديو الإنترنت", "Internet radio")
            };
            for (int index = 0; index < 3; index++) {
                final int target = index;
                tabs[index] = button(labels[index], () -> {
                    tab = target; prefs(activity).edit().putInt("audio_tab", tab).apply();
                    source(activity, tab == 2 ? "internet" : "local_files");
                    list(); refresh();
                });
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, dp(48), 1);
                parameters.setMargins(dp(3), dp(6), dp(3), dp(6));
                tabRow.addView(tabs[index], parameters);
            }
            root.addView(tabRow);
            boolean wide = owner.getResources().getDisplayMetrics().widthPixels
                    > owner.getResources().getDisplayMetrics().heightPixels;
            body = new LinearLayout(owner); body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            body.setLayoutDirection(root.getLayoutDirection());
            // Screens under 360 dp tall get a fixed 300 dp body, so the content can scroll inside
            // the ScrollView that show() adds.
            root.addView(body, owner.getResources().getDisplayMetrics().heightPixels /
                            owner.getResources().getDisplayMetrics().density < 360f
                    ? new LinearLayout.LayoutParams(-1, dp(300))
                    : new LinearLayout.LayoutParams(-1, 0, 1));
            playerBox = CarUi.column(owner); playerBox.setPadding(dp(10), 0, dp(10), 0);
            listBox = CarUi.column(owner); listBox.setPadding(dp(6), 0, dp(6), 0);
            body.addView(playerBox, wide ? new LinearLayout.LayoutParams(0, -1, 1.15f)
                    : new LinearLayout.LayoutParams(-1, 0, 1.3f));
            body.addView(listBox, wide ? new LinearLayout.LayoutParams(0, -1, 1)
                    : new LinearLayout.LayoutParams(-1, 0, 1));
            heading = CarUi.text(owner, "", 19, true); heading.setMaxLines(2);
            heading.setEllipsize(android.text.TextUtils.TruncateAt.END); playerBox.addView(heading);
            sub = CarUi.text(owner, "", 12, false); sub.setMaxLines(2); sub.setTextColor(0xFF9EB4BF);
            playerBox.addView(sub);
            art = new CoverView(owner);
            art.setContentDescription(tr(owner, "غلاف الألبوم وحالة التشغيل", "Album art and playback status"));
            playerBox.addView(art, new LinearLayout.LayoutParams(-1, 0, 1));
            seek = new SeekBar(owner); seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            seek.setProgressTintList(ColorStateList.valueOf(0xFF347DFF));
            playerBox.addView(seek, new LinearLayout.LayoutParams(-1, dp(32)));
            clock = CarUi.text(owner, "", 11, false); clock.setGravity(Gravity.CENTER);
            clock.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); clock.setTextDirection(View.TEXT_DIRECTION_LTR);
            playerBox.addView(clock);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // While the user drags, only the clock follows the thumb. Seeking waits until
                // release.
                @Override public void onProgressChanged(SeekBar value, int progress, boolean user) {
                    if (user) clock.setText(time(progress) + " / " + time(duration)); }
                @Override public void onStartTrackingTouch(SeekBar value) { dragging = true; }
                // A seek is sent only for a local source with a known duration. dragging is
                // cleared afterwards so refresh resumes updating the bar.
                @Override public void onStopTrackingTouch(SeekBar value) {
                    MediaPlayer player = player(radio(owner));
                    if (local && player != null && duration > 0)
                        try { player.seekTo(value.getProgress()); } catch (Exception ignored) { }
                    dragging = false; sampledAt = 0L;
                }
            });
            // Forced left-to-right so previous, play and next keep their order in right-to-left
            // layouts.
            LinearLayout controls = row(); controls.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            Button prev = button("|◀", () -> { action(owner, 4); refresh(); });
            prev.setContentDescription(tr(owner, "السابق", "Previous"));
            play = button("▶", () -> { action(owner, 5); refresh(); });
            play.setTextSize(24); android.graphics.drawable.GradientDrawable hero = new android.graphics.drawable.GradientDrawable();
            hero.setColor(CarUi.color("BLUE", 0xFF347DFF)); hero.setCornerRadius(dp(14)); play.setBackground(hero);
            Button next = button("▶|", () -> { action(owner, 6); refresh(); });
            next.setContentDescription(tr(owner, "التالي", "Next"));
            for (Button entry : new Button[]{prev, play, next}) {
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, dp(48), 1);
                parameters.setMargins(dp(4), dp(4), dp(4), dp(4)); controls.addView(entry, parameters);
            }
            playerBox.addView(controls);
            items = new ListView(owner);
            browse = button("", () -> {
                // On the internet tab the button scrolls the station list to the top. The file
                // tabs open the picker, passing USB mode for tab 1.
                if (tab == 2) { items.smoothScrollToPosition(0); return; }
                pick(owner, tab == 1);
            });
            listBox.addView(browse, new LinearLayout.LayoutParams(-1, dp(48)));
            items.setDividerHeight(dp(6)); listBox.addView(items, new LinearLayout.LayoutParams(-1, 0, 1));
            dialog.setOnDismissListener(open -> {
                UI.removeCallbacks(tick); art.stop();
                // Clears the static reference only if it still points here, so a dismissed older
                // dialog cannot clear a newer one.
                if (session.get() == this) session.clear();
            });
        }

        int dp(float value) { return CarUi.dp(activity, value); }

        LinearLayout row() { LinearLayout result = new LinearLayout(activity); result.setGravity(Gravity.CENTER_VERTICAL); return result; }

        Button button(String label, Runnable action) { Button result = CarUi.button(activity, label, action); result.setTextSize(13); return result; }

        /**
         * Content must be set before dialog.show(). The window size is applied after showing,
         * capped at 1040 dp wide with 20 dp and 24 dp margins.
         */
        void show() {
            // Short screens get the whole dialog inside a scroll view.
            if (activity.getResources().getDisplayMetrics().heightPixels
                    / activity.getResources().getDisplayMetrics().density < 360f) {
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(root, new ScrollView.LayoutParams(-1, -2));
                dialog.setContentView(scroll);
            } else dialog.setContentView(root);
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                window.setLayout(Math.min(dp(1040), metrics.widthPixels - dp(20)), metrics.heightPixels - dp(24));
            }
            // Fills the list, starts the 500 ms tick and begins a library scan.
            list(); tick.run(); scan(activity);
        }

        void bind(TextView view, String text) {
            // Setting only changed text avoids a relayout on every 500 ms tick.
            if (!text.contentEquals(view.getText())) view.setText(text);
        }

        void refresh() {
            sample(activity);
            bind(heading, displayTitle(activity));
            bind(sub, status(activity));
            // The button shows × to cancel while loading (1), a pause sign while playing (2), and
            // play otherwise.
            bind(play, state == 1 ? "×" : state == 2 ? "Ⅱ" : "▶");
            play.setContentDescription(state == 1
                    ? tr(activity, "إلغاء التحميل", "Cancel loading")
                    : (state == 2 ? tr(activity, "إيقاف مؤقت", "Pause")
                    : tr(activity, "تشغيل", "Play")));
            seek.setVisibility(local ? View.VISIBLE : View.GONE);
            clock.setVisibility(local ? View.VISIBLE : View.GONE);
            // Skipped while dragging so the tick does not snap the thumb back. A max of at least 1
            // keeps an unknown duration from giving a zero-length bar.
            if (local && !dragging) {
                seek.setEnabled(duration > 0);
                seek.setMax(Math.max(1, duration)); seek.setProgress(position);
                bind(clock, duration > 0 ? time(position) + " / " + time(duration) : "--:-- / --:--");
            }
            art.animate(state == 2 && prefs(activity).getBoolean("audio_visual_motion", true));
            // The cover view is redrawn only when this key changes, for example from
            // "2:song.mp3:false:true" to "2:song.mp3:true:true" once the cover arrives.
            String next = state + ":" + coverKey + ":" + (cover != null) + ":" + local;
            if (!next.equals(artState)) { artState = next; art.invalidate(); }
        }

        void list() {
            for (int index = 0; index < 3; index++) tabs[index].setBackground(CarUi.selectable(activity, index == tab));
            browse.setText(tab == 2 ? tr(activity, "المحطات • بث عبر الإنترنت", "Stations • internet stream")
                    : (tab == 1 ? tr(activity, "اختيار ملفات من USB", "Choose USB files")
                    : tr(activity, "اختيار ملفات من الجهاز", "Choose device files")));
            List<String> labels = new ArrayList<>();
            List<Integer> rows = new ArrayList<>();
            Object radio = radio(activity);
            if (tab == 2) for (int index = 0; index < RadioSupport.STATIONS.length; index++) {
                labels.add(RadioSupport.STATIONS[index].name); rows.add(index);
            } else {
                Object value = get(radio, "localTracks");
                if (value instanceof List) {
                    List<?> raw = (List<?>) value;
                    for (int index = 0; index < raw.size(); index++) {
                        Object item = raw.get(index);
                        String itemPath = str(get(item, "uriOrPath"));
                        // Maps list positions to the radio's indices. Tracks [device a, usb b,
                        // device c] give rows [0, 2] on the device tab and [1] on the USB tab.
                        if (usb(activity, itemPath) == (tab == 1)) {
                            labels.add(str(get(item, "title"))); rows.add(index);
                        }
                    }
                }
            }
            // A single hint row fills an empty list. It has no entry in rows, so the click guard
            // below ignores it.
            if (labels.isEmpty()) labels.add(scanning ? tr(activity, "جارٍ البحث عن الملفات…", "Looking for files…")
                    : (tab == 1 ? tr(activity, "اختر ملفات USB من الزر أعلاه", "Choose USB files above")
                    : tr(activity, "اختر ملفات صوتية من الزر أعلاه", "Choose audio files above")));
            boolean internet = tab == 2;
            items.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(CarUi.color("TEXT", 0xFFEDF5FA)); view.setTextSize(14);
                    view.setMaxLines(2); view.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    view.setMinHeight(dp(52)); view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    view.setBackground(CarUi.selectable(activity, false));
                    return view;
                }
            });
            ActionInk.list(items);
            items.setOnItemClickListener((parent, view, position, id) -> {
                if (position >= rows.size()) return;
                source(activity, internet ? "internet" : "local_files");
                // Uses the radio captured when the list was built. The source is switched first so
                // the index is read in the matching list.
                index(radio, internet ? "play" : "playLocal", rows.get(position));
                sampledAt = 0L; refresh();
            });
        }
    }
}
