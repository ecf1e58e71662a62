/*
 * Drives the media features through their real dialogs and lists: the radio picker, the local
 * music library and saved audio picks. Each test clears the shared Radio instance and the
 * library's scanning flag before building a fresh activity, and stops the radio afterwards,
 * because that static state otherwise carries from one test into the next. Connecting and scanning
 * finish later than the click that starts them, so tests poll with await for the radio's state or
 * the scan flags before asserting.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.forget;
import static com.brarifen.pro.Views.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.brarifen.radio.RadioPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Internet radio (RadioPlayer over the engine stand-in, which fetches no stream) and the local library. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The Robolectric application; Radio.get and the preference helpers are looked up with it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before public void english() throws Exception {
        // The shared Radio and library state outlive a test's application and main looper (a scan
        // whose answer was dropped stays "scanning"); each test starts afresh.
        forget(Radio.class, "I", null);
        AudioCenter.scanning = false;
        Views.english(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Stops whatever the test started so playback on the shared Radio does not run on into the
     * next test.
     */
    @After public void stop() {
        Radio.get(context).stop();
    }

    @Test
    public void aStationChosenInTheRadioPickerConnectsThenPlays() throws Exception {
        MediaChoices.open(activity, true);
        View picker = dialog();
        ListView stations = (ListView) find(picker, "media_choices_list");
        // Position 1 selects the list's second station; the play button below then starts it.
        stations.performItemClick(null, 1, 1);
        find(picker, "media_list_play").performClick();
        Radio radio = Radio.get(context);
        assertTrue(AudioCenter.player(radio) instanceof RadioPlayer);
        // Right after play the radio is still LOADING with the connecting subtitle; PLAYING and
        // the live subtitle only follow once the player reports it has started.
        assertEquals(Radio.LOADING, radio.state);
        assertEquals("Connecting to live radio…", radio.displaySub());
        await(() -> radio.state == Radio.PLAYING);
        assertEquals("Live radio", radio.displaySub());
        assertTrue(AudioCenter.player(radio).isPlaying());
        // The player's play/pause button.
        AudioCenter.toggle(radio);
        assertEquals(4, radio.state);
        assertFalse(AudioCenter.player(radio).isPlaying());
    }

    @Test
    public void aFileChosenInTheLibraryPlaysThroughLibraryPlayback() throws Exception {
        // The library scans external storage, so the song is placed under its Music folder.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File song = new File(music, "Drive.mp3");
        // 4096 zero bytes give the file a non-zero size; no real audio is needed because playback
        // runs on Robolectric's shadow player.
        try (FileOutputStream out = new FileOutputStream(song)) { out.write(new byte[4096]); }
        // The shadow player needs media info for each source; here every source gets 180000 ms of
        // length and no preparation delay, so preparing succeeds at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        MediaChoices.open(activity, false);
        AudioCenter.Session library = AudioCenter.session.get();
        // The scan ends asynchronously; idling the main looper afterwards lets the list adapter
        // take the result before item 0 is read.
        await(() -> AudioCenter.loaded && !AudioCenter.scanning);
        idle();
        assertEquals("Drive.mp3", library.items.getAdapter().getItem(0));
        // Clicking the row hands the file to LibraryPlayback, and it plays through the same player
        // that AudioCenter.player(radio) returns.
        library.items.performItemClick(null, 0, 0);
        Radio radio = Radio.get(context);
        await(() -> radio.state == Radio.PLAYING);
        assertEquals(song.getAbsolutePath(), LibraryPlayback.activePath());
        assertTrue(AudioCenter.player(radio).isPlaying());
    }

    @Test
    public void picksAreListedMarkedAndCleaned() throws Exception {
        File kept = new File(context.getFilesDir(), "kept.mp3");
        kept.createNewFile();
        String document = "content://com.android.externalstorage.documents/document/primary%3AMusic%2Fa.mp3";
        // Two stores are seeded: a JSON list with one pick made in USB mode, and newline-separated
        // title|path lines for B and C.
        AudioCenter.prefs(context).edit()
                .putString("audio_selected_v2", "[{\"title\":\"A\",\"uri\":\"content://media/external/audio/media/7\",\"usb\":true}]")
                .putString("custom_audio_files", "B|" + kept.getAbsolutePath() + "\nC|" + document).commit();
        // saved merges both stores with the JSON picks first, giving A, B, C: three items with B
        // at index 1.
        List<RadioSupport.AudioItem> saved = DirectAudio.saved(context);
        assertEquals(3, saved.size());
        assertEquals("B", saved.get(1).title);
        // A pick made in USB mode counts as removable though its uri names no volume.
        assertTrue(DirectAudio.removable(context, "content://media/external/audio/media/7"));
        // A plain file inside the app's own files directory is not on removable storage.
        assertFalse(DirectAudio.removable(context, kept.getAbsolutePath()));
        // A document whose permission was not kept and a file that is gone are dropped.
        saved.add(new RadioSupport.AudioItem("D", "", new File(context.getFilesDir(), "gone.mp3").getAbsolutePath()));
        List<RadioSupport.AudioItem> cleaned = DirectAudio.clean(context, saved);
        List<String> paths = new ArrayList<>();
        for (RadioSupport.AudioItem item : cleaned) paths.add(item.path);
        // Of A, B, C and D only the media-store uri and the existing file remain, in their
        // original order.
        assertEquals(Arrays.asList("content://media/external/audio/media/7", kept.getAbsolutePath()), paths);
    }
}
