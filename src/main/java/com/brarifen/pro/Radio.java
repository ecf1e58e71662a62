/*
 * Holds the launcher's single audio-playback state across three sources (internet stations, the
 * car's FM and local audio files) and routes play, stop, skip and display requests to whichever
 * source is saved in preferences. The selected index for each source is loaded from Prefs at
 * construction and written back whenever it changes, so the choice survives restarts. Internet
 * stations play through a MediaPlayer built by create, whose prepared and error callbacks hand
 * control to PlaybackStart. Local playback, toggling and library refresh are delegated to
 * LibraryPlayback and AudioCenter, which receive this instance. Callers share one instance, and so
 * one player, through get.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import com.brarifen.radio.RadioPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Radio {
    static final String SRC_INTERNET = "internet";
    static final String SRC_CAR_FM = "car_fm";
    static final String SRC_LOCAL = "local_files";

    /** Known car-maker FM packages, tried when the configured package cannot be launched. */
    static final String[] KNOWN_CAR_RADIO_PKGS = {
            "com.syu.radio",
            "com.ts.MainUI",
            "com.tw.radio",
            "com.microntek.radio",
            "com.fyt.radio",
            "com.android.fmradio",
            "com.caf.fmradio",
            "com.sec.android.app.fm",
            "com.miui.fm",
            "com.huawei.android.FMRadio"
    };

    /** Playback states. */
    static final int IDLE = 0, LOADING = 1, PLAYING = 2, ERROR = 3;

    /**
     * Immutable description of a playable item; uriOrPath is the key containsTrack compares to
     * reject duplicates, and it is empty in the placeholder that currentLocalTrack returns when
     * there are no tracks.
     */
    static final class AudioTrack {
        final String title, sub, uriOrPath;
        AudioTrack(String title, String sub, String uriOrPath) {
            this.title = title; this.sub = sub; this.uriOrPath = uriOrPath;
        }
    }

    /**
     * One of IDLE, LOADING, PLAYING or ERROR; play sets LOADING before preparing and ERROR if that
     * throws, and stop returns it to IDLE.
     */
    int state = IDLE;
    /**
     * These mirror the prefs keys "station", "fm_index" and "local_index"; readers clamp
     * out-of-range values to 0 instead of failing.
     */
    int index;
    int fmIndex;
    int localIndex;

    /**
     * Set true by onUsbMounted; here it only changes the local subtitle and icon.
     */
    boolean usbConnected = false;

    private final Context ctx;

    private static Radio I;

    private MediaPlayer mp;

    private final List<AudioTrack> localTracks = new ArrayList<>();

    /**
     * Lazily creates the shared instance from the application context, so no Activity is kept
     * alive; synchronized so concurrent first calls build only one.
     */
    static synchronized Radio get(Context c) {
        if (I == null) I = new Radio(c.getApplicationContext());
        return I;
    }

    Radio(Context app) {
        ctx = app.getApplicationContext();
        RadioSupport.migrateStations(ctx);
        index = Prefs.i(ctx, "station", 0);
        fmIndex = Prefs.i(ctx, "fm_index", 1);
        localIndex = Prefs.i(ctx, "local_index", 0);
        // A Radio built directly still registers itself when none exists yet, while later
        // instances leave the first one in place.
        if (I == null) I = this;
        // Fills the local list at startup so currentLocalTrack and displayTitle have data before
        // any source switch.
        scanLocalAudio();
    }

    String source() {
        return AudioCenter.source(ctx);
    }

    /**
     * The source is normalized first, and the old playback stops and the new source is saved only
     * on a real change, so choosing the current source again goes straight to autoplay.
     */
    void setSource(String source, boolean autoplay) {
        String s = AudioCenter.cleanSource(source);
        if (!s.equals(source())) {
            stop();
            Prefs.put(ctx, "audio_source", s);
        }
        // Choosing local files always rescans, which picks up files added since the last scan.
        if(SRC_LOCAL.equals(s)) scanLocalAudio();
        if (autoplay) playCurrentSource();
    }

    List<Data.Station> list() {
        return Data.stations(ctx);
    }

    Data.Station current() {
        List<Data.Station> stations = list();
        // Resets a stale index, for example 7 after the station list shrinks to 5 entries, to the
        // first station.
        if (index < 0 || index >= stations.size()) index = 0;
        return stations.get(index);
    }

    /**
     * Returns silently when playback is not allowed, media is disabled or the list is empty;
     * otherwise it forces the internet source and saves the index after
     * RadioProgramming.initialIndex has adjusted it.
     */
    void play(int i) {
        if(!PlaybackSourceMode.radioAllowed(ctx)) return;
        if (!MediaPreference.enabled(ctx)) return;
        Prefs.put(ctx, "audio_source", SRC_INTERNET);
        List<Data.Station> stations = list();
        if (stations.isEmpty()) return;
        index = RadioProgramming.initialIndex(stations, i);
        Prefs.put(ctx, "station", index);
        // The previous player is released first so only one MediaPlayer exists; prepareAsync
        // returns at once and the state stays LOADING until a PlaybackStart callback runs.
        stopPlayer();
        state = LOADING;
        try {
            mp = create(this, stations.get(index).url);
            mp.prepareAsync();
        } catch (Throwable t) {
            // Any throwable from building or preparing marks ERROR and releases the partly built
            // player.
            state = ERROR;
            stopPlayer();
        }
    }

    /**
     * Rereads the pref on every call, so changes saved elsewhere are seen; the default is 1, and a
     * value outside FM_NAMES falls back to 0, which currentFmFreq then uses to index FM_FREQS as
     * well.
     */
    int currentFmIndex() {
        fmIndex = Prefs.i(ctx, "fm_index", 1);
        if (fmIndex < 0 || fmIndex >= Data.FM_NAMES.length) fmIndex = 0;
        return fmIndex;
    }

    String currentFmName() {
        return Data.FM_NAMES[currentFmIndex()];
    }

    float currentFmFreq() {
        return Data.FM_FREQS[currentFmIndex()];
    }

    /** Best-effort: resolve which car-radio package to launch ("" -> unknown). */
    String resolveCarRadioPackage() {
        String configured = Prefs.s(ctx, "car_radio_pkg", "");
        PackageManager pm = ctx.getPackageManager();
        if (!configured.isEmpty()
                && pm.getLaunchIntentForPackage(configured) != null) return configured;
        for (String pkg : KNOWN_CAR_RADIO_PKGS) {
            if (pm.getLaunchIntentForPackage(pkg) != null) return pkg;
        }
        return configured;
    }

    /** Launching the car-maker's radio app is not supported; always false. */
    boolean openCarRadioApp(Context from) {
        return false;
    }

    /** Tuning the car's FM tuner is not supported; does nothing. */
    void playFm(int i) {
    }

    private void sendCarFmCommand(float freq, boolean on) {
    }

    /**
     * An empty library is rescanned on every call; the live list is returned, so callers see later
     * rescans.
     */
    List<AudioTrack> localTracks() {
        if (localTracks.isEmpty()) scanLocalAudio();
        return localTracks;
    }

    void scanLocalAudio() {
        // populate fills the shared list in place, so references from localTracks() stay valid.
        AudioCenter.populate(ctx, (List) localTracks);
    }

    /**
     * Walks at most maxDepth directory levels below dir and skips hidden folders; maxDepth 0 reads
     * only dir's own files. Titles drop the last extension, so "song.live.mp3" becomes
     * "song.live", and paths already listed are skipped.
     */
    private void scanFolderRecursive(File dir, String sub, int maxDepth) {
        if (dir == null || maxDepth < 0 || !dir.isDirectory()) return;
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory() && maxDepth > 0 && !f.getName().startsWith(".")) {
                scanFolderRecursive(f, sub, maxDepth - 1);
            } else if (f.isFile() && AudioFiles.isAudioName(f.getName().toLowerCase(Locale.US))) {
                String p = f.getAbsolutePath();
                if (!containsTrack(p)) {
                    String title = f.getName().replaceFirst("[.][^.]+$", "");
                    localTracks.add(new AudioTrack(title, sub, p));
                }
            }
        }
    }

    /**
     * Linear scan by exact uriOrPath match.
     */
    private boolean containsTrack(String uriOrPath) {
        for (AudioTrack t : localTracks) if (t.uriOrPath.equals(uriOrPath)) return true;
        return false;
    }

    /**
     * Picked files are stored as newline-separated "title|uri" rows with the newest first; pipes
     * and newlines are stripped from the title so each row stays parseable, and a blank title gets
     * a default label. The list is then rescanned and index 0 played.
     */
    void addPickedAudioFile(String title, String uri) {
        String clean = (title == null || title.trim().isEmpty()) ? "ملف صوتي مختار" : title;
        clean = clean.replace("|", " ").replace("\n", " ").trim();
        String old = Prefs.s(ctx, "custom_audio_files", "");
        String row = clean + "|" + uri;
        String fresh = old.isEmpty() ? row : row + "\n" + old;
        Prefs.put(ctx, "custom_audio_files", fresh);
        scanLocalAudio();
        playLocal(0);
    }

    /**
     * Copies the bundled asset into files/tracks once; an existing copy of at least 1000 bytes is
     * reused, a smaller one is overwritten, and any failure yields null.
     */
    private File ensureSampleTrack() {
        try {
            File tracksDir = new File(ctx.getFilesDir(), "tracks");
            if (!tracksDir.exists()) tracksDir.mkdirs();
            File wav = new File(tracksDir, "sample_drive.wav");
            if (wav.exists() && wav.length() >= 1000) return wav;
            InputStream in = ctx.getAssets().open("sample_drive.wav");
            FileOutputStream out = new FileOutputStream(wav);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.close();
            in.close();
            return wav;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Rereads and clamps local_index like currentFmIndex; with no tracks it returns a placeholder
     * whose path is empty.
     */
    AudioTrack currentLocalTrack() {
        List<AudioTrack> tracks = localTracks();
        if (tracks.isEmpty()) {
            return new AudioTrack("لا توجد ملفات صوتية", "اختر ملفاً من الإعدادات", "");
        }
        localIndex = Prefs.i(ctx, "local_index", 0);
        if (localIndex < 0 || localIndex >= tracks.size()) localIndex = 0;
        return tracks.get(localIndex);
    }

    void playCurrentSource() {
        // handleLocalPlay gets the first chance and ends the call when it returns true; any source
        // other than car FM or local falls through to internet play.
        if (PlaybackSourceMode.handleLocalPlay(ctx, this, localIndex)) return;
        String source = source();
        if (SRC_CAR_FM.equals(source)) playFm(currentFmIndex());
        else if (SRC_LOCAL.equals(source)) playLocal(localIndex);
        else play(index);
    }

    void stop() {
        // For car FM the off command is sent with the current frequency before the player is
        // released.
        if (SRC_CAR_FM.equals(source())) sendCarFmCommand(currentFmFreq(), false);
        stopPlayer();
        state = IDLE;
    }

    private void stopPlayer() {
        MediaPlayer player = mp;
        // LibraryPlayback is notified even when there is no player; release errors are swallowed
        // so mp is always cleared.
        LibraryPlayback.closing(player);
        if (player != null) {
            try { player.release(); } catch (Throwable ignored) {}
            mp = null;
        }
    }

    /**
     * LOADING counts as active, so skipping while a stream is buffering resumes playback on the
     * new item.
     */
    boolean active() {
        return state == PLAYING || state == LOADING;
    }

    String displayTitle() {
        String source = source();
        if (SRC_CAR_FM.equals(source)) return currentFmName();
        if (SRC_LOCAL.equals(source)) return currentLocalTrack().title;
        return current().name;
    }

    String displaySub() {
        String source = source();
        if (SRC_CAR_FM.equals(source)) {
            return active() ? "راديو السيارة الداخلي (FM نشط)" : "راديو السيارة (FM / AM)";
        }
        if (SRC_LOCAL.equals(source)) {
            if (state == ERROR) return "تعذر قراءة الملف الصوتي";
            return active() ? ("مشغل الموسيقى • " + currentLocalTrack().sub) : (usbConnected ? "الموسيقى والمقاطع الصوتية (فلاشة USB متصلة)" : "الموسيقى والمقاطع الصوتية (الجهاز / USB)");
        }
        return RadioProgramming.status(ctx, index, state);
    }

    void next() { selectRelative(1); }
    void prev() { selectRelative(-1); }

    /**
     * Static with an explicit instance so the listener lambdas bind to that Radio; the error
     * listener returns whatever PlaybackStart.failed reports.
     */
    public static MediaPlayer create(Radio radio, String url) {
        Context ctx = radio.ctx;
        return new RadioPlayer(
                ctx,
                url,
                mp -> PlaybackStart.prepared(radio, mp),
                (mp, what, extra) -> PlaybackStart.failed(radio, mp));
    }
    private void selectRelative(int direction) {
        // Captured before stop, which resets state to IDLE and would otherwise hide that playback
        // was running.
        boolean wasPlaying = active();
        AudioCenter.pendingLocal = false;
        stop();
        String source = source();
        boolean local = SRC_LOCAL.equals(source);
        List values;
        int currentIndex;
        String key;
        if (local) {
            values = localTracks();
            currentIndex = localIndex;
            key = "local_index";
        } else if (SRC_INTERNET.equals(source)) {
            values = list();
            currentIndex = index;
            key = "station";
        } else {
            MediaControls.update(state);
            return;
        }

        int newIndex;
        if (!local) {
            newIndex = RadioProgramming.relativeIndex(values, currentIndex, direction);
            index = newIndex;
        } else {
            int size = values.size();
            if (size == 0) {
                MediaControls.update(state);
                return;
            }
            // Wraps in both directions: with 5 tracks, index 0 and direction -1 gives 4, and index
            // 4 and +1 gives 0.
            newIndex = Math.floorMod(currentIndex + direction, size);
            localIndex = newIndex;
        }

        // Saved under the key of the active source; playback restarts only if it was running
        // before the skip.
        Prefs.put(ctx, key, newIndex);
        if (local) AudioCenter.rememberLocal(this);
        if (wasPlaying) playCurrentSource();
        MediaControls.update(state);
    }

    private void onLocalPrepared(MediaPlayer player) { PlaybackStart.prepared(this, player); }

    private void onLocalCompleted(MediaPlayer player) { PlaybackStart.completed(this, player); }

    private boolean onLocalError(MediaPlayer player, int what, int extra) { return PlaybackStart.failed(this, player); }

    void playLocal(int i) {
        LibraryPlayback.play(this, i);
    }

    void toggle() {
        AudioCenter.toggle(this);
    }

    /** Icon id for the current audio source. */
    int modeIcon() {
        String source = source();
        if (SRC_CAR_FM.equals(source)) return 11;
        // usbConnected changes the icon only for the local source.
        if (SRC_LOCAL.equals(source)) return usbConnected ? 42 : 10;
        return 2;
    }

    void release() {
        // Stops playback and releases the player; the instance stays registered for get.
        stop();
    }

    void onUsbMounted(String mountPoint) {
        usbConnected = true;
        AudioCenter.refreshLibrary(ctx);
    }
}
