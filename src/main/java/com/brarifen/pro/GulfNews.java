/*
 * Holds a fixed table of news streams, each a pair of display label and HLS playlist URL, and
 * answers whether a given URL is one of them.
 */
package com.brarifen.pro;

/** Embedded Arabic news streams. */
final class GulfNews {
    static final String[][] STATIONS = {
        {"أخبار · الكويت الإخبارية",
         "https://cdn-globecast.akamaized.net/live/eds/ktv_al_akhbar/hls_roku/ktv_al_akhbar-avc1_249984=1-mp4a_145600_ara=3.m3u8"},
        {"أخبار · العربية",
         "https://live.alarabiya.net/alarabiapublish/alarabiya.smil/alarabiapublish/alarabiya_360p/chunks.m3u8"},
        {"أخبار · الحدث",
         "https://live.alarabiya.net/alarabiapublish/alhadath.smil/alarabiapublish/alhadath_360p/chunks.m3u8"},
        {"أخبار · سكاي نيوز عربية",
         "https://live-stream.skynewsarabia.com/c-horizontal-channel/horizontal-stream/index__1.m3u8"}
    };
    private GulfNews() {}
    /**
     * Compares the URL against each entry in order with equals. A null argument matches nothing
     * and returns false.
     */
    static boolean includes(String url) {
        for (String[] station : STATIONS) if (station[1].equals(url)) return true;
        return false;
    }
}
