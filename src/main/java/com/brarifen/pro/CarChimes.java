/*
 * Plays alert sounds on one background thread. forAlert reads per-alert settings (tone, repeat
 * count, spoken flag) from AlertDelivery.prefs, then enqueue hands a job to the executor. That job
 * ducks other media through MediaDucking, tries a bundled voice clip first and otherwise
 * synthesizes and plays a chime. Every stored tone name passes through availableTone, so it always
 * resolves to one of TONES. Volume comes from preferences and is checked both when the job is
 * queued and when it runs.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class CarChimes {
    /**
     * availableTone returns entries by index, so reordering this array changes which tone each
     * name selects.
     */
    static final String[] TONES = { "cabin", "cabin_echo", "steady", "arrival", "soft_cabin" };
    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    static final int RATE = 22_050;
    /**
     * One worker and four queued slots. When the queue is full, the oldest waiting job is dropped
     * so a burst keeps the newest alerts. The idle worker ends after 20 s.
     */
    private static final ThreadPoolExecutor AUDIO = new ThreadPoolExecutor(
            1, 1, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
            new ThreadPoolExecutor.DiscardOldestPolicy()); static { AUDIO.allowCoreThreadTimeOut(true);
    }

    private CarChimes() {}

    /**
     * Any name not listed, including an empty one, resolves to "cabin".
     */
    private static String availableTone(String stored) {
        switch (stored) {
            case "cabin_echo":
            case "fall":
                return TONES[1];
            case "steady":
            case "warning":
            case "pulse":
                return TONES[2];
            case "arrival":
            case "steps":
            case "rise":
                return TONES[3];
            case "soft_cabin":
            case "soft":
            case "metal":
                return TONES[4];
            default:
                return TONES[0];
        }
    }

    private static void enqueue(Context c, String tone, int tones, String voiceAsset) {
        // At zero volume nothing is queued.
        if (volume(c) == 0) return;
        Context app = c.getApplicationContext();
        // A job still waiting 6.5 s after it was queued is skipped when it finally runs.
        long deadline = SystemClock.elapsedRealtime() + 6_500L;
        AUDIO.execute(() -> {
            if (SystemClock.elapsedRealtime() > deadline) return;
            float level = volume(app) / 100f; if (level <= 0) return;
            // Ducking is switched on before any sound and always off in finally, even after a
            // voice clip, an interrupt or a RuntimeException, which is only logged.
            try { MediaDucking.alert(app, true); Thread.sleep(105);
                // A clip that plays replaces the chime. A clip that fails falls through to the
                // synthesized tone.
                if (voiceAsset != null && playVoice(app, voiceAsset, level)) return;
                playTone(tone, tones, level);
            }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            catch (RuntimeException e) { Log.w("MyCarAlertAudio", "Alert output unavailable"); }
            finally { MediaDucking.alert(app, false); }
        });
    }

    static void forAlert(Context c, String id) { forAlert(c, id, null); }

    static void forAlert(Context c, String id, String detail) {
        SharedPreferences p = AlertDelivery.prefs(c);
        String voice = spoken(c, id) ? voiceAsset(c, id, detail) : null;
        // The repeat count comes from "tones_" plus the id, with a default of 1.
        enqueue(c, tone(c, id), p.getInt("tones_" + id, 1), voice);
    }

    private static short[] melody(double dur, double gap, double decay, double... freqs) {
        // note is the number of samples per note and pitch is the distance between note starts.
        // For "steady", note = 4851 and pitch = 6615, so three notes need 6615 × 2 + 4851 = 18081
        // samples.
        int note = (int) (RATE * dur), pitch = (int) (RATE * (dur + gap));
        short[] out = new short[pitch * (freqs.length - 1) + note];
        for (int n = 0; n < freqs.length; n++) for (int i = 0; i < note; i++) {
            double t = i / (double) RATE;
            // A linear attack over 11 ms, an exponential decay and a linear release over the last
            // 68 ms. Each note starts and ends at zero.
            double env = Math.min(1, t / .011) * Math.exp(-decay * t) * Math.min(1, (dur - t) / .068);
            double ph = 2 * Math.PI * freqs[n] * t;
            // The fundamental plus second and third harmonics peak at 15570 together. Since env
            // never exceeds 1, the short cast cannot overflow.
            double v = env * (Math.sin(ph) * 14500 + Math.sin(2 * ph) * 780 + Math.sin(3 * ph) * 290);
            out[n * pitch + i] = (short) v;
        }
        return out;
    }

    /** Synthesizes the 16-bit mono samples for the given tone. */
    static short[] pcm(String stored) {
        switch (availableTone(stored)) {
            case "steady": return melody(.22, .08, 10.0, 660, 660, 660);
            case "arrival": return melody(.26, .07, 9.0, 494, 587, 740);
            case "cabin_echo": return melody(.32, .12, 8.3, 587, 494);
            case "soft_cabin": return melody(.48, 0, 7.0, 523);
            default: return melody(.40, .08, 7.5, 587, 587);
        }
    }

    static void play(Context c) { play(c, selected(c), 1); }

    static void play(Context c, String tone, int tones) {
        enqueue(c, tone, tones, null);
    }

    private static void playTone(String tone, int tones, float level) throws InterruptedException {
        // Repeats are clamped to 1..3, and RATE/5 gives 4410 samples (200 ms) of silence between
        // copies.
        short[] src = pcm(tone); int count = Math.max(1, Math.min(3, tones));
        int pause = RATE / 5, n = src.length * count + pause * (count - 1);
        short[] pcm = new short[n];
        for (int i = 0; i < count; i++) System.arraycopy(src, 0, pcm, i * (src.length + pause), src.length);
        // A static track sized at 2 bytes per 16-bit mono sample holds the whole sound.
        AudioTrack t = new AudioTrack.Builder().setAudioAttributes(ATTRIBUTES)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(n * 2).build();
        try {
            t.setVolume(level);
            // Plays only if the whole buffer was written, then waits until the play head reaches
            // the end or the sound length plus 450 ms passes. 22050 samples allow 1450 ms. release
            // always runs.
            if (t.write(pcm, 0, n) == n) { t.play(); long deadline = SystemClock.elapsedRealtime() +
                    n * 1_000L / RATE + 450L;
                while (t.getPlaybackHeadPosition() < n && SystemClock.elapsedRealtime() < deadline)
                    Thread.sleep(20); }
        } finally { t.release(); }
    }

    /** Returns false if the voice asset cannot be played or its length is out of range. */
    static boolean playVoice(Context c, String asset, float level) throws InterruptedException {
        // Any IOException or RuntimeException while opening, preparing or playing returns false,
        // and the player is always released.
        MediaPlayer player = null;
        try (AssetFileDescriptor afd = c.getAssets().openFd(asset);) {
            player = new MediaPlayer(); player.setAudioAttributes(ATTRIBUTES);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setVolume(level, level); player.prepare();
            // Clips under 120 ms or over 5 s, including an unknown duration of -1, return false
            // before starting, so the caller plays the tone instead. Playback cut off by the
            // deadline still returns true.
            int dur = player.getDuration(); if (dur < 120 || dur > 5_000) return false;
            player.start(); long deadline = SystemClock.elapsedRealtime() + dur + 800L;
            while (player.isPlaying() && SystemClock.elapsedRealtime() < deadline)
                Thread.sleep(25); return true;
        } catch (IOException | RuntimeException e) { return false; }
        finally { if (player != null) player.release(); }
    }

    static String selected(Context c) {
        return availableTone(
                AlertDelivery.prefs(c).getString("alert_chime", TONES[0]));
    }

    static void setSpoken(Context c, String alertId, boolean enabled) {
        AlertDelivery.prefs(c).edit().putBoolean("spoken_alert_" + alertId, enabled).apply();
    }

    static boolean spoken(Context c, String alertId) {
        return AlertDelivery.prefs(c).getBoolean("spoken_alert_" + alertId, false);
    }

    static String tone(Context c, String alertId) {
        // With no per-alert tone stored, the globally selected chime is used.
        return availableTone(AlertDelivery.prefs(c).getString("tone_" + alertId, selected(c)));
    }

    static String voiceAsset(Context c, String alertId, String detail) {
        AlertSpeech line = AlertSpeech.forAlert(alertId, detail); if (line == null) return null;
        // Only "en" selects English. Any other value, including the default, selects "ar".
        String lang = "en".equals(AlertDelivery.prefs(c).getString("lang", "ar")) ? "en" : "ar";
        return "alert-voice/" + lang + "_" + line.asset + ".mp3";
    }

    static int volume(Context c) {
        // The volume is clamped to 0..100 with a default of 55, which enqueue turns into a gain of
        // 0.55.
        return Math.max(0, Math.min(100,
                AlertDelivery.prefs(c).getInt("alert_chime_volume", 55)));
    }
}
