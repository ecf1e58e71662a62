/*
 * Plays the prayer audio: the adhan when a chosen prayer's time comes while the app runs, the
 * riding supplication once per start or wake from sleep (when MyCar opens or at the first phone
 * connection, as chosen), and the previews of the settings dialog. Everything runs on the main thread. Other
 * media is ducked through MediaDucking while the adhan or supplication plays, and the
 * supplication waits while a call or the adhan is going on.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.lang.ref.WeakReference;

final class PrayerSound {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    /** How long a waiting supplication sleeps before it looks again. */
    private static final long RETRY_MS = 5_000L;

    private static MediaPlayer preview;
    private static Runnable previewDone;
    /** The adhan or supplication now playing, and whether it is the adhan. */
    private static MediaPlayer playing;
    private static boolean playingAdhan;
    private static Context playingContext;
    /** Set once the supplication has started; cleared when the receiver goes to sleep. */
    private static boolean duaDone;
    private static boolean sleepWatched;
    private static boolean duaWaiting;
    private static WeakReference<Activity> host = new WeakReference<>(null);
    private static Runnable adhanAlarm;

    private PrayerSound() {}

    /** Adds the prayer audio settings row. */
    static void settings(Activity activity, LinearLayout parent) {
        PrayerAudioSettings.add(activity, parent);
    }

    /** Wraps an editor page so that it scrolls when it is taller than its window. */
    static View scrollEditor(Activity activity, LinearLayout page) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(page);
        return scroll;
    }

    /**
     * The home screen came to the front: arm the adhan for the next prayer and, when chosen, play
     * the supplication of this start.
     */
    static void resume(Activity activity) {
        host = new WeakReference<>(activity);
        watchSleep(activity.getApplicationContext());
        PrayerVoices.Options options = new PrayerVoices.Options(activity);
        arm(activity, options);
        if (options.duaOn && !options.duaOnBluetooth) dua(activity.getApplicationContext());
    }

    /** A phone joined or left; the first connection may start the supplication. */
    static void phoneConnection(Context context, boolean connected) {
        if (!connected) return;
        PrayerVoices.Options options = new PrayerVoices.Options(context);
        if (options.duaOn && options.duaOnBluetooth) dua(context.getApplicationContext());
    }

    /** Saved settings take effect at once: volume, a switched-off adhan, and the next alarm. */
    static void settingsChanged(PrayerVoices.Options options) {
        if (playing != null) {
            if (playingAdhan && !options.adhanOn) finish();
            else {
                float level = (playingAdhan ? options.adhanVolume : options.duaVolume) / 100f;
                playing.setVolume(level, level);
            }
        }
        Activity activity = host.get();
        if (activity != null) arm(activity, options);
    }

    /**
     * Plays one asset for the settings dialog at volume percent. done runs when it ends or is
     * stopped. Returns false, without calling done, when the asset cannot be played.
     */
    static boolean preview(Activity activity, String asset, int volume, Runnable done) {
        stopPreview();
        MediaPlayer player = open(activity, asset, volume);
        if (player == null) return false;
        preview = player;
        previewDone = done;
        player.setOnCompletionListener(ignored -> stopPreview());
        player.start();
        return true;
    }

    static void stopPreview() {
        MediaPlayer player = preview;
        Runnable done = previewDone;
        preview = null;
        previewDone = null;
        if (player == null) return;
        try { player.stop(); } catch (IllegalStateException ignored) {}
        player.release();
        if (done != null) done.run();
    }

    /** Posts the adhan for the next prayer, replacing any earlier alarm; nothing when it is off. */
    private static void arm(Activity activity, PrayerVoices.Options options) {
        if (adhanAlarm != null) MAIN.removeCallbacks(adhanAlarm);
        adhanAlarm = null;
        if (!options.adhanOn || options.prayers == 0) return;
        PrayerSchedule.Next next = null;
        try {
            next = PrayerCard.model(activity).next;
        } catch (Exception error) {
            Log.w("MyCarPrayerSound", "No prayer times yet: " + error);
        }
        // The month loads in the background after a start, so without a next prayer yet this
        // looks again in a minute.
        if (next == null) {
            adhanAlarm = PrayerSound::rearm;
            MAIN.postDelayed(adhanAlarm, 60_000L);
            return;
        }
        Context app = activity.getApplicationContext();
        int index = next.index;
        adhanAlarm = () -> {
            adhanAlarm = null;
            PrayerVoices.Options now = new PrayerVoices.Options(app);
            if (now.adhanOn && now.includes(index)) {
                if (playing != null) finish();
                play(app, now.adhanAsset(index), now.adhanVolume, true);
            }
            // Re-arms a minute later, once the model has moved on to the following prayer.
            MAIN.postDelayed(PrayerSound::rearm, 60_000L);
        };
        MAIN.postDelayed(adhanAlarm, Math.max(0, next.instant - System.currentTimeMillis()));
    }

    private static void rearm() {
        Activity current = host.get();
        if (current != null && !current.isDestroyed()) arm(current, new PrayerVoices.Options(current));
    }

    /** The screen going off means the receiver sleeps, so its next wake plays the supplication again. */
    private static void watchSleep(Context app) {
        if (sleepWatched) return;
        sleepWatched = true;
        BroadcastReceiver sleep = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { duaDone = false; }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(sleep, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(sleep, filter);
    }

    /** Starts the supplication once per start or wake, after any call or adhan has ended. */
    private static void dua(Context app) {
        if (duaDone || duaWaiting) return;
        AudioManager audio = app.getSystemService(AudioManager.class);
        boolean call = audio != null && (audio.getMode() == AudioManager.MODE_IN_CALL
                || audio.getMode() == AudioManager.MODE_IN_COMMUNICATION
                || audio.getMode() == AudioManager.MODE_RINGTONE);
        if (call || playing != null) {
            duaWaiting = true;
            MAIN.postDelayed(() -> {
                duaWaiting = false;
                PrayerVoices.Options options = new PrayerVoices.Options(app);
                if (options.duaOn) dua(app);
            }, RETRY_MS);
            return;
        }
        PrayerVoices.Options options = new PrayerVoices.Options(app);
        duaDone = true;
        play(app, options.duaAsset(), options.duaVolume, false);
    }

    private static void play(Context app, String asset, int volume, boolean adhan) {
        if (volume <= 0) return;
        MediaPlayer player = open(app, asset, volume);
        if (player == null) return;
        playing = player;
        playingAdhan = adhan;
        playingContext = app;
        MediaDucking.alert(app, true);
        player.setOnCompletionListener(ignored -> finish());
        player.start();
    }

    private static void finish() {
        MediaPlayer player = playing;
        playing = null;
        if (player == null) return;
        try { player.stop(); } catch (IllegalStateException ignored) {}
        player.release();
        MediaDucking.alert(playingContext, false);
    }

    /** A prepared player for the asset at volume percent, or null when it cannot be played. */
    private static MediaPlayer open(Context context, String asset, int volume) {
        MediaPlayer player = new MediaPlayer();
        try (AssetFileDescriptor file = context.getAssets().openFd(asset)) {
            player.setAudioAttributes(ATTRIBUTES);
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            float level = Math.max(0, Math.min(100, volume)) / 100f;
            player.setVolume(level, level);
            player.prepare();
            return player;
        } catch (IOException | RuntimeException error) {
            Log.w("MyCarPrayerSound", "Cannot play " + asset + ": " + error);
            player.release();
            return null;
        }
    }
}
