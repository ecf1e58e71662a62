/*
 * Builds the list of podcast episodes and extra stations that the radio catalogue adds after its
 * built-in stations. Each entry is a name and a stream URL taken from three tables: this class's
 * own episodes, GulfNews.STATIONS and RegionalRadio.ADDED. append adds them as Data.Station
 * objects created by reflection, and appendToPicker adds them as RadioSupport.Station objects.
 * Both use the same table order, so an entry sits at the same position in either list.
 */
package com.brarifen.pro;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.List;

/** Podcast episodes shown in the radio picker. */
final class RadioEpisodes {
    /**
     * Each row holds the Arabic display name and then the stream URL. Row i pairs with ENGLISH[i],
     * so both arrays must keep the same length and order.
     */
    private static final String[][] ENTRIES = {
            {"أخبار · بعد أمس · أفريقيا في الصين.. تنمية أم مصيدة ديون؟",
                    "https://traffic.omny.fm/d/clips/9c074afa-3313-47e8-b802-a9f900789975/e54931fc-28a8-4b63-85fa-ab05007b29a8/8ae8954d-20b6-49db-b928-b25a00b4fb70/audio.mp3?utm_source=Podcast&in_playlist=13f1f6de-b3cf-436f-adce-ab0500824437"},
            {"أخبار · بعد أمس · البتكوين… ما الذي يخبئه المستقبل؟",
                    "https://traffic.omny.fm/d/clips/9c074afa-3313-47e8-b802-a9f900789975/e54931fc-28a8-4b63-85fa-ab05007b29a8/b8437d1f-177b-46f5-b5a6-b257013b78a4/audio.mp3?utm_source=Podcast&in_playlist=13f1f6de-b3cf-436f-adce-ab0500824437"},
            {"قصص · رموز · المراوغ البرازيلي",
                    "https://traffic.omny.fm/d/clips/9c074afa-3313-47e8-b802-a9f900789975/3eff11f3-e4ef-4a6f-9716-aa0f008bb0e8/873cc3cc-fef8-4226-917e-af6b00ef49f0/audio.mp3?utm_source=Podcast&in_playlist=0fd96dfb-9a95-4297-9405-aa0f008cba64"},
            {"قصص · رموز · الجناح الطائر",
                    "https://traffic.omny.fm/d/clips/9c074afa-3313-47e8-b802-a9f900789975/3eff11f3-e4ef-4a6f-9716-aa0f008bb0e8/6cbd3c7e-229a-45a2-82f6-af64012d0d7e/audio.mp3?utm_source=Podcast&in_playlist=0fd96dfb-9a95-4297-9405-aa0f008cba64"},
            {"قصص · أثر الفراشة · الدكتور عمر نشّابة: هل يوجد عدالة في عالمنا؟",
                    "https://traffic.omny.fm/d/clips/9c074afa-3313-47e8-b802-a9f900789975/bcc0e758-b6f1-444f-9b6d-adaa00e06444/652a65b7-30f3-48c8-9e98-afd20162c055/audio.mp3?utm_source=Podcast&in_playlist=08af6145-33c1-4351-8aa8-adaa00e35dd9"},
            {"قصص · أثر الفراشة · ديانا كرزون: هل أخذت حقها من الفن؟",
                    "https://traffic.omny.fm/d/clips/9c074afa-3313-47e8-b802-a9f900789975/bcc0e758-b6f1-444f-9b6d-adaa00e06444/41716f3a-e027-480e-a507-afc700e4e620/audio.mp3?utm_source=Podcast&in_playlist=08af6145-33c1-4351-8aa8-adaa00e35dd9"},
    };
    /** English display names in the same order as the entries. */
    static final String[] ENGLISH = {
            "After Yesterday · Africa in China: Development or a Debt Trap?",
            "After Yesterday · What Lies Ahead for Bitcoin?",
            "Icons · The Brazilian Dribbler", "Icons · The Flying Winger",
            "The Butterfly Effect · Omar Nashabe: Is There Justice in Our World?",
            "The Butterfly Effect · Diana Karazon: Did She Receive Her Due in Music?"
    };

    /** Adds the episodes and extra stations to a list as Data.Station instances, created by reflection. */
    static void append(List<Object> target) {
        // Every reflective step shares one catch. If the constructor cannot be found or a call
        // fails, the entries added so far stay in target and the rest are skipped.
        try {
            // Looks up the nested Station class of Data and its two-String constructor, which is
            // called as (name, url).
            Constructor<?> constructor =
                    Class.forName("com.brarifen.pro.Data$Station")
                            .getDeclaredConstructor(String.class, String.class);
            // Lets newInstance call the constructor even when it is not accessible from this
            // class.
            constructor.setAccessible(true);
            for (String[] entry : ENTRIES)
                target.add(constructor.newInstance(entry[0], entry[1]));
            for (String[] entry : GulfNews.STATIONS)
                target.add(constructor.newInstance(entry[0], entry[1]));
            // Rows of RegionalRadio.ADDED are read at positions 1 and 3, not 0 and 1.
            for (String[] entry : RegionalRadio.ADDED)
                target.add(constructor.newInstance(entry[1], entry[3]));
        } catch (ReflectiveOperationException e) {
            Log.w("MyCarRadio", "Unable to list podcast episodes", e);
        }
    }

    /**
     * Adds the same entries as append, in the same order, without reflection. RadioProgramming
     * builds its catalogue from this list, so reordering these loops changes every stored station
     * index.
     */
    static void appendToPicker(List<RadioSupport.Station> target) {
        for (String[] entry : ENTRIES) target.add(new RadioSupport.Station(entry[0], entry[1]));
        for (String[] entry : GulfNews.STATIONS) target.add(new RadioSupport.Station(entry[0], entry[1]));
        for (String[] entry : RegionalRadio.ADDED)
            target.add(new RadioSupport.Station(entry[1], entry[3]));
    }

    /**
     * Looks for the row whose second element (the URL) equals the argument and returns its
     * position, which indexes ENGLISH. Returns -1 when no row matches.
     */
    static int englishIndex(String arabicName) {
        for (int i = 0; i < ENTRIES.length; i++)
            if (ENTRIES[i][1].equals(arabicName)) return i;
        return -1;
    }
}
