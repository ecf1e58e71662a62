package com.brarifen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarifen.radio.RadioPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Internet radio through RadioPlayer over the playback engine stand-in (which fetches no stream). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the main looper until done holds; the engine answers from its own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aStationPreparesThenPlaysAndStopsOnRelease() throws Exception {
        List<String> told = new ArrayList<>();
        // As Radio.create builds it: prepared starts playback, as PlaybackStart.prepared does.
        RadioPlayer player = new RadioPlayer(context, "https://qurango.net/radio/mix",
                mp -> { told.add("prepared"); mp.start(); },
                (mp, what, extra) -> told.add("error " + what + "/" + extra));
        player.prepareAsync();
        assertFalse(player.isPlaying());
        await(() -> !told.isEmpty());
        assertEquals("[prepared]", told.toString());
        assertTrue(player.isPlaying());
        // Callers off the main looper read the snapshot the engine's events keep.
        assertTrue(player.playing);
        assertEquals(0, player.getDuration());
        player.pause();
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());
        player.release();
        assertFalse(player.isPlaying());
        assertEquals("[prepared]", told.toString());
    }
}
