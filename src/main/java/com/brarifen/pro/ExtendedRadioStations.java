/*
 * Holds a fixed catalogue of extra internet radio stations and appends it to a station list
 * supplied by the caller. Each row has four strings: a two-letter country code, the Arabic name,
 * the English name and the stream URL. append never changes either input. It returns a new outer
 * array with the caller's rows first and the catalogue rows after them. Whoever reads the merged
 * array must expect this same column order in every row, including the caller's rows.
 */
package com.brarifen.pro;

import java.util.Arrays;

final class ExtendedRadioStations {
  /**
   * Rows are grouped by country code. A URL split over two literals joined with + is one constant
   * string. Adding a row needs all four columns, or readers indexing column 3 will fail.
   */
  private static final String[][] STATIONS = {
      {"SA", "العربية FM", "Al Arabiya FM",
          "https://fm.alarabiya.net/fm/myStream/playlist.m3u8"},
      {"SA", "ألف ألف FM", "Alif Alif FM",
          "https://alifalifjobs.com/radio/8000/AlifAlifLive.mp3"},
      {"SA", "يو إف إم الرياضية", "UFM Sports",
          "http://stream.ufmradio.com:8000/;"},
      {"SA", "إذاعة الرياض", "Riyadh Radio",
          "https://live.kwikmotion.com/sbrksariyadhradiolive/"
          + "ksariyadhradio/chunks.m3u8"},
      {"SA", "إذاعة جدة", "Jeddah Radio",
          "https://live.kwikmotion.com/sbrksajeddahradiolive/"
          + "ksajeddahradio/chunks.m3u8"},
      {"SA", "إذاعة خزامى", "Khuzama Radio",
          "https://live.kwikmotion.com/sbrksakhuzamaradiolive/"
          + "khuzama/chunks.m3u8"},
      {"QA", "إذاعة قطر", "Qatar Radio",
          "https://live.kwikmotion.com/qmcqatarradiolive/"
          + "qatarradio/playlist.m3u8"},
      {"QA", "إذاعة قطر الإنجليزية", "QBS Radio",
          "https://live.kwikmotion.com/qmcqbsradiolive/"
          + "qbsradio/playlist.m3u8"},
      {"OM", "هلا FM عُمان", "Hala FM Oman",
          "https://listen-halafm.sharp-stream.com/halafmlow.mp3"},
      {"OM", "إذاعة عُمان الإنجليزية", "Oman English Radio",
          "https://partwota.cdn.mgmlcdn.com/omengrdoorg/"
          + "omengrdo.stream_aac/chunklist.m3u8"},
      {"OM", "مسقط FM", "Muscat FM",
          "https://stream.aiir.com/r9fyk1khuywtv"},
      {"OM", "إذاعة الشبيبة", "Shabiba FM",
          "https://stream.shabiba.fm:9010/shabiba"},
      {"BH", "إذاعة البحرين FM", "Bahrain FM",
          "https://5c7b683162943.streamlock.net/live/"
          + "ngrp:radio-93-3_all/playlist.m3u8"},
      {"BH", "راديو البحرين 102.3", "Radio Bahrain",
          "https://5c7b683162943.streamlock.net/live/"
          + "ngrp:radio-102-3_all/playlist.m3u8"},
      {"KW", "إذاعة الكويت · البرنامج العام", "Kuwait General Radio",
          "https://kwtkrdota.cdn.mangomolo.com/k1rdo/"
          + "k1rdo.stream_aac/chunklist.m3u8"},
      {"JO", "حياة FM الأردن", "Hayat FM Jordan",
          "https://dc1.serverse.com/proxy/kjxwtpdt/stream"},
      {"JO", "إذاعة القرآن الكريم الأردنية", "Jordan Quran Radio",
          "https://jrtv-live.ercdn.net/jrradio/quranradio.m3u8"},
      {"JO", "إذاعة جامعة اليرموك", "Yarmouk University FM",
          "https://yufm.yu.edu.jo/broadwave.mp3"},
      {"JO", "راديو هلا الأردن", "Radio Hala Jordan",
          "https://hala-alrayamedia.radioca.st/;"},
      {"EG", "الراديو 9090", "Radio 9090 Egypt",
          "https://9090streaming.mobtada.com/9090FMEGYPT"},
      {"EG", "أون سبورت FM", "On Sport FM",
          "https://carina.streamerr.co:2020/stream/OnSportFM"},
      {"MA", "راديو مارس المغرب", "Radio Mars Morocco",
          "https://radiomars.ice.infomaniak.ch/radiomars-128.mp3"},
      {"MA", "إذاعة أصوات", "Aswat FM",
          "https://broadcast.ice.infomaniak.ch/aswat-high.mp3"},
      {"TN", "ديوان FM", "Diwan FM Tunisia",
          "https://streaming.diwanfm.net/stream"},
      {"TN", "موزاييك FM", "Mosaique FM",
          "https://radio.mosaiquefm.net/mosalive"},
      {"DZ", "إذاعة البهجة", "El Bahdja Radio",
          "https://webradio3.tda.dz:8001/ElBahdja_64K.mp3"},
      {"DZ", "الإذاعة الجزائرية الأولى", "Algeria Radio Channel One",
          "https://webradio1.tda.dz:8001/Chaine1_64K.mp3"},
      {"DZ", "إذاعة وهران", "Oran Radio",
          "https://webradio2.tda.dz:8001/Oran_64K.mp3"},
      {"IQ", "إذاعة سومر FM", "Sumer FM Iraq",
          "https://l3.itworkscdn.net/itwaudio/9012/stream"},
      {"IQ", "راديو شفق العراق", "Shafaq Radio Iraq",
          "https://radio.shafaq.com/radio"},
      {"AE", "إذاعة بيغ FM دبي", "Big FM Dubai",
          "https://funasia.streamguys1.com/live4"}
  };

  private ExtendedRadioStations() {
  }

  /**
   * Arrays.copyOf copies only the outer array, so the row arrays in the result are the same
   * objects as in current and STATIONS. For example, 10 incoming rows give 10 + 31 = 41 rows, with
   * the catalogue at indexes 10 to 40. A null current throws. Passing a list that already went
   * through append adds the 31 rows again.
   */
  static String[][] append(String[][] current) {
    String[][] merged = Arrays.copyOf(
        current, current.length + STATIONS.length);
    System.arraycopy(STATIONS, 0, merged, current.length, STATIONS.length);
    return merged;
  }
}
