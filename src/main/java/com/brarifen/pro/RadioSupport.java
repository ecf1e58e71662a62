/*
 * Keeps the built-in radio catalogue, moves a saved station choice from the old catalogue onto the
 * current one, and finds local audio files. The catalogue is extended by SaudiRadioStations and
 * turned into other classes' station objects by reflection, then RadioEpisodes appends more. Local
 * audio comes from MediaStore first and then from a recursive walk of storage roots. Both phases
 * share one static deadline of 2.5 seconds and a cap of 1000 items, so a slow device returns a
 * partial list rather than blocking.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** Station catalogue, station migration and local-audio lookup. */
public final class RadioSupport {
    /**
     * Immutable display name and stream URL pair.
     */
    public static final class Station { public final String name, url; public Station(String n, String u) { name = n; url = u; } }
    /**
     * After migration, the "station" preference stores a position in this array, so reordering or
     * inserting entries changes which station a saved index selects.
     */
    public static final Station[] STATIONS = SaudiRadioStations.append(new Station[]{
            new Station("قرآن · إذاعة القرآن الكريم (السعودية)", "https://stream.radiojar.com/8s5u5tpdtwzuv"),
            new Station("قرآن · إذاعة السنة النبوية الشريفة", "http://andromeda.shoutca.st:8189/stream"),
            new Station("قرآن · تلاوات وتراتيل خاشعة", "https://qurango.net/radio/tarateel"),
            new Station("قرآن · إذاعة القرآن الكريم العامة", "https://qurango.net/radio/mix"),
            new Station("قرآن · الشيخ مشاري راشد العفاسي", "https://backup.qurango.net/radio/mishary_alafasi"),
            new Station("قرآن · الشيخ ماهر المعيقلي", "https://qurango.net/radio/maher"),
            new Station("قرآن · الشيخ عبدالباسط عبدالصمد", "https://qurango.net/radio/abdulbasit_abdulsamad_mojawwad"),
            new Station("قرآن · الشيخ علي بن عبدالرحمن الحذيفي", "https://qurango.net/radio/ali_alhuthaifi_qalon"),
            new Station("قرآن · بث الحرم المكي الشريف", "http://n01.radiojar.com/0tpy1h0kxtzuv?rj-ttl=5"),
            new Station("قرآن · ياسر الدوسري", "https://qurango.net/radio/yasser_aldosari"),
            new Station("قرآن · ناصر القطامي", "https://qurango.net/radio/nasser_alqatami"),
            new Station("قرآن · فارس عباد", "https://qurango.net/radio/fares_abbad"),
            new Station("قرآن · محمد صديق المنشاوي", "https://qurango.net/radio/mohammed_siddiq_alminshawi"),
            new Station("قرآن · محمود خليل الحصري", "https://qurango.net/radio/mahmoud_khalil_alhussary"),
            new Station("قرآن · إدريس أبكر", "https://qurango.net/radio/idrees_abkr"),
            new Station("أحاديث · الأربعون النووية", "https://serverkw.quran-uni.com:8302/;"),
            new Station("أحاديث · الأربعون النووية بالإنجليزية", "https://serverkw.quran-uni.com:8304/;"),
            new Station("سيرة وتفسير · إذاعة سيرة الصحابة الكرام", "https://qurango.net/radio/sahabah"),
            new Station("سيرة وتفسير · المختصر في السيرة النبوية", "https://qurango.net/radio/almukhtasar_fi_alsiyra"),
            new Station("سيرة وتفسير · المختصر في تفسير القرآن الكريم", "https://qurango.net/radio/mukhtasartafsir"),
            new Station("سيرة وتفسير · الرقية الشرعية", "https://qurango.net/radio/roqiah"),
            new Station("أخبار · BBC World Service", "https://stream.live.vc.bbcmedia.co.uk/bbc_world_service"),
            new Station("أخبار · الجزيرة الإنجليزية", "https://live-hls-audio-web-aje.getaj.net/VOICE-AJE/01.m3u8"),
            new Station("أخبار · الجزيرة العربية", "https://live-hls-audio-web-aja.getaj.net/VOICE-AJA/index.m3u8"),
            new Station("أخبار · BBC عربي", "https://stream.live.vc.bbcmedia.co.uk/bbc_arabic_radio"),
            new Station("رياضة · Radio Marca", "https://playerservices.streamtheworld.com/api/livestream-redirect/RADIOMARCA_NACIONAL_SC"),
            new Station("رياضة · RMC Info Talk Sport", "https://audio.bfmtv.com/rmcradio_128.mp3?aw_0_1st.playerId=RMC_audio_web&aggregator=RMC_audio_web"),
            new Station("رياضة · أون سبورت إف إم", "https://carina.streamerr.co:2020/stream/OnSportFM")});
    /**
     * Stream URLs of the earlier catalogue in their old index order, used only to interpret a
     * "station" index saved before catalogue version 2.
     */
    private static final String[] OLD_URLS = {"https://stream.radiojar.com/8s5u5tpdtwzuv", "https://stream-154.zeno.fm/pdeizhgrtrstv", "http://philae.shoutca.st:8250/stream", "https://alifalifjobs.com/radio/8000/AlifAlifLive.mp3", "http://andromeda.shoutca.st:8189/stream", "https://qurango.net/radio/tarateel", "https://qurango.net/radio/mix", "https://backup.qurango.net/radio/mishary_alafasi", "https://qurango.net/radio/maher", "https://qurango.net/radio/abdulbasit_abdulsamad_mojawwad", "https://qurango.net/radio/ali_alhuthaifi_qalon", "https://qurango.net/radio/sahabah", "https://qurango.net/radio/almukhtasar_fi_alsiyra", "http://stream.live.vc.bbcmedia.co.uk/bbc_world_service", "http://n01.radiojar.com/0tpy1h0kxtzuv?rj-ttl=5", "https://backup.qurango.net/radio/adhkar_sabah_masaa"};

    /**
     * Remaps the saved station index once, then marks the catalogue version so later calls skip
     * straight to the live-selection migration.
     */
    public static void migrateStations(Context c) {
        SharedPreferences p = c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        if (p.getInt("radio_catalogue_version", 0) >= 2) { RadioProgramming.migrateLiveSelection(p); return; }
        int i = p.getInt("station", 0); String old = i >= 0 && i < OLD_URLS.length ? OLD_URLS[i].replace("http://", "https://").replace("backup.qurango.net", "qurango.net") : "";
        // Only the backup host is stripped on the catalogue side, and the first match wins; with
        // no match the index falls back to 0.
        int n = 0; for (int j = 0; j < STATIONS.length; j++) if (STATIONS[j].url.replace("backup.qurango.net", "qurango.net").equals(old)) { n = j; break; }
        // Writing version 2 in the same edit as the new index keeps a later call from remapping an
        // already remapped index.
        p.edit().putInt("station", n).putInt("radio_catalogue_version", 2).apply();
        RadioProgramming.migrateLiveSelection(p);
    }

    /**
     * Wraps each scanned file as a Radio$AudioTrack built reflectively from title, artist and
     * path. Any reflection failure silently stops adding, possibly after some tracks were already
     * appended. A null context or list does nothing.
     */
    public static void populateLocalTracks(Context c, List<Object> out) {
        if (c == null || out == null) return; List<AudioItem> scanned = scanAllAudioFiles(c);
        try { Class<?> cls = Class.forName("com.brarifen.pro.Radio$AudioTrack"); Constructor<?> ctor = cls.getDeclaredConstructor(String.class, String.class, String.class); ctor.setAccessible(true); for (AudioItem t : scanned) out.add(ctor.newInstance(t.title, t.artist, t.path)); } catch (Exception ignored) {}
    }

    /**
     * Builds Data$Station objects reflectively from the catalogue; if that fails the list holds no
     * built-in stations, but RadioEpisodes.append still runs on it.
     */
    public static List<Object> defaultStations(Context c) {
        List<Object> out = new ArrayList<Object>();
        try { Class<?> cls = Class.forName("com.brarifen.pro.Data$Station"); Constructor<?> ctor = cls.getDeclaredConstructor(String.class, String.class); ctor.setAccessible(true);
            for (Station s : STATIONS) out.add(ctor.newInstance(s.name, s.url)); } catch (Exception ignored) {}
        RadioEpisodes.append(out); return out;
    }

    public static final class AudioItem { public final String title, artist, path; public AudioItem(String t, String a, String p) { title = t; artist = a; path = p; } }
    /**
     * Absolute uptime limit shared by scanAllAudioFiles and scanDirectoryRecursive; each scan
     * resets it at its start.
     */
    private static long scanDeadline;
    /**
     * Returns at most 1000 items, stopping early once the deadline passes; items found earlier
     * take precedence over later duplicates.
     */
    public static List<AudioItem> scanAllAudioFiles(Context c) {
        List<AudioItem> out = new ArrayList<AudioItem>(); scanDeadline = SystemClock.uptimeMillis() + 2500L;
        // Rows are sorted by title; rows without a path or whose file no longer exists are
        // skipped, and missing title or artist columns get fixed fallback labels.
        try { Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; String[] proj = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA}; Cursor cursor = c.getContentResolver().query(uri, proj, null, null, MediaStore.Audio.Media.TITLE + " ASC"); if (cursor != null) try { if (cursor.moveToFirst()) { int tc = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE), ac = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST), dc = cursor.getColumnIndex(MediaStore.Audio.Media.DATA); do { String title = tc >= 0 ? cursor.getString(tc) : "مقطع صوتي", artist = ac >= 0 ? cursor.getString(ac) : "محلي", path = dc >= 0 ? cursor.getString(dc) : null; if (path != null && new File(path).exists()) out.add(new AudioItem(title, artist, path)); } while (out.size() < 1000 && SystemClock.uptimeMillis() < scanDeadline && cursor.moveToNext()); } } finally { cursor.close(); } } catch (Exception ignored) {}
        List<File> usbSearchPaths = new ArrayList<File>();
        // Climbs from each app-specific external directory to the child of /storage, e.g.
        // /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated, so each volume is
        // walked from its root.
        try { File[] externalDirs = c.getExternalFilesDirs(null); if (externalDirs != null) for (File path : externalDirs) if (path != null) { File root = path; while (root != null && root.getParentFile() != null) { if (root.getParentFile().getAbsolutePath().equals("/storage")) break; root = root.getParentFile(); } if (root != null && !usbSearchPaths.contains(root)) usbSearchPaths.add(root); } } catch (Exception ignored) {}
        String[] manualPaths = {"/storage", "/mnt/media_rw", "/mnt/usb_storage", "/sdcard/Music", "/sdcard/Download"};
        // Fixed locations are added only if they exist as directories and are not already listed;
        // /storage itself covers volumes found above a second time.
        for (String path : manualPaths) { File f = new File(path); if (f.exists() && f.isDirectory() && !usbSearchPaths.contains(f)) usbSearchPaths.add(f); }
        // Each root gets depth limit 6 and only the remaining time and item budget.
        for (File searchPath : usbSearchPaths) { if (out.size() >= 1000 || SystemClock.uptimeMillis() >= scanDeadline) break; scanDirectoryRecursive(searchPath, out, 0, 6); }
        return out;
    }
    /**
     * Depth counts from 0, so seven directory levels are read. AudioLibrary.folder is given the
     * path with a trailing slash and can veto any folder.
     */
    private static void scanDirectoryRecursive(File dir, List<AudioItem> results, int depth, final int maxDepth) {
        if (dir == null || !AudioLibrary.folder(dir.getAbsolutePath() + "/") || !dir.exists() || !dir.canRead() || depth > maxDepth) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (results.size() >= 1000 || SystemClock.uptimeMillis() >= scanDeadline) break;
            // Hidden and dot-prefixed directories are not entered, but hidden files are still
            // considered.
            if (file.isDirectory() && !file.isHidden() && !file.getName().startsWith(".")) scanDirectoryRecursive(file, results, depth + 1, maxDepth);
            else if (file.isFile() && isAudioFile(file.getName())) {
                // Strips the last extension, e.g. "track.mp3" becomes "track"; a name like ".mp3"
                // stays whole because the dot must not be first.
                String title = file.getName(); int dot = title.lastIndexOf('.'); if (dot > 0) title = title.substring(0, dot);
                // The containing folder name serves as the artist.
                String artist = file.getParentFile() != null ? file.getParentFile().getName() : "USB";
                // Linear scan over everything collected, MediaStore results included, so a file
                // already listed under the same absolute path is not added twice.
                boolean exists = false; for (AudioItem item : results) if (item.path.equals(file.getAbsolutePath())) { exists = true; break; }
                if (!exists) results.add(new AudioItem(title, artist, file.getAbsolutePath()));
            }
        }
    }
    private static boolean isAudioFile(String name) { return AudioFiles.isAudioName(name); }
}
