/*
 * The bundled adhan voices and the stored prayer audio choices. Each Voice names a short and a
 * full recording under assets/prayer-audio/. Options holds one copy of every choice, read from the
 * "mycar_pro" preferences when it is built and written back only by save, so a settings dialog
 * can edit it as a draft.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

final class PrayerVoices {
    private static final String FOLDER = "prayer-audio/";

    private PrayerVoices() {}

    static final class Voice {
        /** Stored in the preferences and part of the asset names. */
        final String id;
        private final String arabic;
        private final String english;

        Voice(String id, String arabic, String english) {
            this.id = id;
            this.arabic = arabic;
            this.english = english;
        }

        String name(Context context) { return CarUi.tr(context, arabic, english); }

        /** For example "prayer-audio/makkah_full.wav". */
        String asset(boolean full) { return FOLDER + id + (full ? "_full.wav" : "_short.wav"); }
    }

    /** Voices for Dhuhr, Asr, Maghrib and Isha; the first is the default. */
    static final Voice[] ADHANS = {
            new Voice("makkah", "الحرم المكي", "Makkah"),
            new Voice("madinah", "المسجد النبوي", "Madinah"),
            new Voice("aqsa", "المسجد الأقصى", "Al-Aqsa"),
    };

    /** Fajr voices, whose adhan carries the extra Fajr phrase; the first is the default. */
    static final Voice[] FAJR = {
            new Voice("makkah_fajr", "فجر الحرم المكي", "Makkah Fajr"),
            new Voice("madinah_fajr", "فجر المسجد النبوي", "Madinah Fajr"),
    };

    /** The stored id's voice, or the list's first voice when the id is unknown. */
    private static Voice find(Voice[] voices, String id) {
        for (Voice voice : voices) if (voice.id.equals(id)) return voice;
        return voices[0];
    }

    static final class Options {
        boolean adhanOn;
        Voice adhan;
        Voice fajr;
        boolean adhanFull;
        /** Bit i set means prayer i (Fajr, Dhuhr, Asr, Maghrib, Isha) plays the adhan. */
        int prayers;
        /** 0 to 100. */
        int adhanVolume;
        boolean duaOn;
        /** True: the riding supplication waits for the first phone connection; false: app start. */
        boolean duaOnBluetooth;
        boolean duaFull;
        int duaVolume;

        Options(Context context) {
            SharedPreferences p = prefs(context);
            adhanOn = p.getBoolean("prayer_adhan_on", false);
            adhan = find(ADHANS, p.getString("prayer_adhan_voice", ADHANS[0].id));
            fajr = find(FAJR, p.getString("prayer_fajr_voice", FAJR[0].id));
            adhanFull = p.getBoolean("prayer_adhan_full", false);
            prayers = p.getInt("prayer_adhan_prayers", 0b11111) & 0b11111;
            adhanVolume = clamp(p.getInt("prayer_adhan_volume", 70));
            duaOn = p.getBoolean("prayer_dua_on", false);
            duaOnBluetooth = p.getBoolean("prayer_dua_bluetooth", false);
            duaFull = p.getBoolean("prayer_dua_full", false);
            duaVolume = clamp(p.getInt("prayer_dua_volume", 60));
        }

        boolean includes(int prayer) { return (prayers & (1 << prayer)) != 0; }

        /** index 0 is the Fajr voice and any other index the general adhan voice. */
        String adhanAsset(int index) { return (index == 0 ? fajr : adhan).asset(adhanFull); }

        String duaAsset() { return FOLDER + (duaFull ? "dua_full.wav" : "dua_short.wav"); }

        void save(Context context) {
            prefs(context).edit()
                    .putBoolean("prayer_adhan_on", adhanOn)
                    .putString("prayer_adhan_voice", adhan.id)
                    .putString("prayer_fajr_voice", fajr.id)
                    .putBoolean("prayer_adhan_full", adhanFull)
                    .putInt("prayer_adhan_prayers", prayers & 0b11111)
                    .putInt("prayer_adhan_volume", clamp(adhanVolume))
                    .putBoolean("prayer_dua_on", duaOn)
                    .putBoolean("prayer_dua_bluetooth", duaOnBluetooth)
                    .putBoolean("prayer_dua_full", duaFull)
                    .putInt("prayer_dua_volume", clamp(duaVolume))
                    .apply();
        }

        private static int clamp(int volume) { return Math.max(0, Math.min(100, volume)); }

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        }
    }
}
