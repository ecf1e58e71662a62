/*
 * Extends a radio station list with a fixed set of Arabic-labelled streams.
 */
package com.brarifen.pro;

import java.util.Arrays;

final class SaudiRadioStations {
    /**
     * Each label follows a "category · name" pattern and is shown as written. It is paired with
     * its stream address.
     */
    private static final RadioSupport.Station[] ADDITIONS = {
            new RadioSupport.Station("برامج دينية · إذاعة نداء الإسلام",
                    "https://live.kwikmotion.com/sbrksanedaradiolive/ksanedaradio/playlist.m3u8"),
            new RadioSupport.Station("قرآن · إذاعة MBC للقرآن الكريم",
                    "https://radio-quraanfm.mbc.net/radio-quraanfm.m3u8"),
            new RadioSupport.Station("قرآن · أحمد العجمي", "https://qurango.net/radio/ahmad_alajmy"),
            new RadioSupport.Station("قرآن · سعد الغامدي", "https://backup.qurango.net/radio/saad_alghamdi"),
            new RadioSupport.Station("قرآن · سعود الشريم", "https://qurango.net/radio/saud_alshuraim"),
            new RadioSupport.Station("قرآن · صلاح البدير", "https://qurango.net/radio/salah_albudair"),
            new RadioSupport.Station("قرآن · عبدالرحمن السديس", "https://qurango.net/radio/abdulrahman_alsudaes"),
            new RadioSupport.Station("قرآن · عبدالله عواد الجهني", "https://qurango.net/radio/abdullah_aljohany"),
            new RadioSupport.Station("قرآن · عبدالمحسن القاسم", "https://qurango.net/radio/abdulmohsen_alqasim"),
            new RadioSupport.Station("قرآن · محمد اللحيدان", "https://qurango.net/radio/mohammed_allohaidan"),
            new RadioSupport.Station("قرآن · خالد الجليل", "https://qurango.net/radio/khalid_aljileel"),
            new RadioSupport.Station("قرآن · بندر بليلة", "https://qurango.net/radio/bandar_balilah"),
            new RadioSupport.Station("أذكار · أذكار الصباح", "https://qurango.net/radio/athkar_sabah"),
            new RadioSupport.Station("أذكار · أذكار المساء", "https://qurango.net/radio/athkar_masa")
    };

    static RadioSupport.Station[] append(RadioSupport.Station[] base) {
        // Returns a new array holding base followed by the fourteen additions in listed order, and
        // leaves base unchanged. Calling it on its own output appends the additions a second time,
        // and a null base throws NullPointerException.
        final RadioSupport.Station[] stations = Arrays.copyOf(base, base.length + ADDITIONS.length);
        System.arraycopy(ADDITIONS, 0, stations, base.length, ADDITIONS.length);
        return stations;
    }
}
