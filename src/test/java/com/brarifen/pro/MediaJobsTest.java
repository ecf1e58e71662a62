/*
 * Drives the audio features under Robolectric on a 1280×720 landscape screen. The tests cover the
 * radio region picker, stepping stations from the dashboard strip, picking and launching the head
 * unit's FM app, indexing and resuming music from a mounted USB volume, saving a downloaded
 * recitation, following another app's media session, pausing for phone audio over Bluetooth, and
 * redrawing the strip after a style change. english resets static state in Radio, UsbAutoLibrary,
 * PhoneAudioConnection and AudioCenter before each test. stop halts the radio and clears external
 * audio afterwards, so nothing carries into the next test.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.forget;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.launcher;
import static com.brarifen.pro.Views.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Radio regions and skips, the car FM app, USB music, other apps' sessions, phone audio and the player strip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
    /**
     * Application context used by every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Audio preferences read after clicks, such as radio_list_region, station, local_index and
     * vehicle_fm_component.
     */
    private final SharedPreferences prefs = AudioCenter.prefs(app);

    @Before public void english() throws Exception {
        forget(Radio.class, "I", null);
        forget(UsbAutoLibrary.class, "app", null);
        forget(PhoneAudioConnection.class, "installed", false);
        AudioCenter.scanning = false;
        AudioCenter.sampledAt = 0L;
        Views.english(true);
        // Every shadow media player reports a 180000 ms length, so players can prepare and a play
        // position can advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    @After public void stop() {
        // Radio.get returns the one shared radio, so it is stopped here to keep its playback out
        // of the next test.
        Radio.get(app).stop();
        ExternalAudio.clearForSourceMode();
    }

    @Test public void aRegionChosenInTheRadioPickerListsThatCountrysStations() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaChoices.open(activity, true);
        View picker = dialog();
        ListView stations = (ListView) find(picker, "media_choices_list");
        // Station count before the region change; it must differ afterwards.
        int before = stations.getAdapter().getCount();
        find(picker, "radio_region_selector").performClick();
        find(dialog(), "radio_region_AE").performClick();
        idle();
        assertEquals("AE", prefs.getString("radio_list_region", ""));
        assertTrue(stations.getAdapter().getCount() > 0);
        assertNotEquals(before, stations.getAdapter().getCount());
        // Each listed station's key must map to country AE, so the list holds only that region.
        for (int i = 0; i < stations.getAdapter().getCount(); i++)
            assertEquals("AE", RegionalRadio.country(AudioCenter.str(AudioCenter.get(stations.getAdapter().getItem(i), "key"))));
        assertTrue(((TextView) find(picker, "radio_region_selector")).getText().toString().contains("United Arab Emirates"));
    }

    @Test public void theStripsNextAndPreviousStepThroughTheRegionsStations() throws Exception {
        prefs.edit().putString("radio_list_region", "SA").commit();
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        Radio radio = Radio.get(app);
        // The region's starting index in the station list, which is then played.
        int first = RadioProgramming.initialIndex(RadioProgramming.stations(), 0);
        radio.play(first);
        await(() -> radio.state == Radio.PLAYING);
        // Tap 6 must move one station on: relativeIndex with step 1 gives the expected stored
        // index, still an SA station.
        Views.tap(dashboard, 6);
        int next = prefs.getInt("station", -1);
        assertEquals(RadioProgramming.relativeIndex(RadioProgramming.stations(), first, 1), next);
        assertEquals("SA", RegionalRadio.country(RadioProgramming.stations().get(next).url));
        // Waits for the new station to play before stepping back, so tap 4 returns to first.
        await(() -> radio.state == Radio.PLAYING);
        Views.tap(dashboard, 4);
        assertEquals(first, prefs.getInt("station", -1));
    }

    @Test public void theHeadUnitsFmAppIsChosenOnceThenOpens() throws Exception {
        // Registers a launcher app labelled FM Radio for the picker to list.
        ComponentName fm = launcher("com.example.tuner", "FM Radio", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        find(root, "settings_tab_2").performClick();
        idle();
        find(root, "vehicle_fm_open").performClick();
        // With no app chosen yet, the first click shows this toast and opens a picker.
        assertEquals("Select the head unit's FM app", ShadowToast.getTextOfLatestToast());
        View picker = dialog();
        ArrayList<View> found = new ArrayList<>();
        picker.findViewsWithText(found, "FM Radio", View.FIND_VIEWS_WITH_TEXT);
        // The last view carrying the label is clicked, and the app's flattened component is
        // stored.
        found.get(found.size() - 1).performClick();
        assertEquals(fm.flattenToString(), prefs.getString("vehicle_fm_component", ""));
        Radio radio = Radio.get(app);
        // The radio plays when the FM app is opened; the second click starts that component and
        // leaves the radio IDLE.
        radio.play(0);
        find(settings.getWindow().getDecorView(), "vehicle_fm_open").performClick();
        assertEquals(fm, shadowOf(settings).getNextStartedActivity().getComponent());
        assertEquals(Radio.IDLE, radio.state);
    }

    @Test public void musicOnAMountedUsbStickIsListedPlayedAndResumed() throws Exception {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> AudioCenter.loaded && !AudioCenter.scanning);
        // The stick's folder sits beside the app's files directory and is named after the volume's
        // fsUuid.
        File stick = new File(app.getFilesDir().getParentFile(), "ABCD-1234");
        File song = new File(stick, "Music/Road/Desert.mp3");
        song.getParentFile().mkdirs();
        // 8192 zero bytes under Music/Road give the file a size to index.
        try (FileOutputStream out = new FileOutputStream(song)) { out.write(new byte[8192]); }
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("public:8,1", stick, "USB drive", Process.myUserHandle(), "mounted")
                        .setIsPrimary(false).setIsRemovable(true).setFsUuid("ABCD-1234").build());
        // Mounting is announced by broadcast. The app then indexes the stick, switches its source
        // to local_files and makes the song the current track.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
        // The stick is indexed and becomes the source.
        await(() -> "local_files".equals(AudioCenter.source(app)));
        Radio radio = Radio.get(app);
        assertEquals(song.getAbsolutePath(), radio.currentLocalTrack().uriOrPath);
        // The library's USB tab lists the stick's song.
        MediaChoices.open(dashboard, false);
        AudioCenter.Session library = AudioCenter.session.get();
        // tabs[1] is the USB tab.
        library.tabs[1].performClick();
        assertEquals("Desert.mp3", library.items.getAdapter().getItem(0));
        library.items.performItemClick(null, 0, 0);
        await(() -> radio.state == Radio.PLAYING);
        assertEquals(song.getAbsolutePath(), LibraryPlayback.activePath());
        // After 42000 of idling, the position must be at least 40000 ms.
        idle(42_000);
        int heard = AudioCenter.player(radio).getCurrentPosition();
        assertTrue(heard >= 40_000);
        radio.stop();
        // Replaying the stored local_index after stop must resume at or beyond the position heard,
        // not from zero.
        radio.playLocal(prefs.getInt("local_index", -1));
        await(() -> radio.state == Radio.PLAYING);
        assertTrue(AudioCenter.player(radio).getCurrentPosition() >= heard);
    }

    @Test public void aRecitationDownloadedInSettingsIsSavedAndListedInTheLibrary() throws Exception {
        Online.start();
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get().getWindow().getDecorView();
        Views.tap(page, "settings_tab_2", 0);
        Views.tap(page, "audio_tab_downloads", 0);
        Views.tap(page, "content_section_quran", 0);
        TextView state = (TextView) find(page, "content_download_1");
        assertEquals("Download", state.getText().toString());
        state.performClick();
        // The row reads Saved ✓ once the download completes; the file under saved-music/quran must
        // then be larger than 8000 bytes.
        await(() -> "Saved ✓".contentEquals(state.getText()), 100);
        File saved = new File(app.getFilesDir(), "saved-music/quran/001 - سورة الفاتحة.mp3");
        assertTrue(saved.length() > 8000);
        // The library's device files list the saved recitation, which then plays.
        MediaChoices.open(dashboard, false);
        AudioCenter.Session library = AudioCenter.session.get();
        // tabs[0] lists device files, where the saved recitation must come first.
        library.tabs[0].performClick();
        await(() -> "001 - سورة الفاتحة.mp3".equals(library.items.getAdapter().getItem(0)));
        library.items.performItemClick(null, 0, 0);
        Radio radio = Radio.get(app);
        await(() -> radio.state == Radio.PLAYING);
        assertEquals(saved.getAbsolutePath(), radio.currentLocalTrack().uriOrPath);
    }

    /**
     * Another app's playing session, as the session manager hands it to the listener. Its token
     * carries a stand-in session binder that writes each transport call to sent.
     */
    private static MediaController session(String pkg, String title, long actions, List<String> sent) throws Exception {
        // The controller interface is hidden, so it is loaded by name and implemented with a
        // dynamic proxy.
        Class<?> type = Class.forName("android.media.session.ISessionController");
        Binder binder = new Binder();
        Object controls = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // asBinder returns a real Binder for the token to wrap.
            if (method.getName().equals("asBinder")) return binder;
            // equals, hashCode and toString go to the binder, so the proxy compares and prints
            // like it.
            if (method.getDeclaringClass() == Object.class) return method.invoke(binder, args);
            // Every other call is recorded by method name, such as next and pause in the session
            // test.
            sent.add(method.getName());
            Class<?> result = method.getReturnType();
            // Primitive returns need a value of their own type, because a null would fail to
            // unbox. boolean gets false, long 0L, int 0 and other types null.
            return result == boolean.class ? (Object) false : result == long.class ? (Object) 0L : result == int.class ? (Object) 0 : null;
        });
        // The Token constructor taking an int and the controller is not public, so it is opened by
        // reflection.
        Constructor<MediaSession.Token> token =
                MediaSession.Token.class.getDeclaredConstructor(int.class, type);
        token.setAccessible(true);
        MediaController session = new MediaController(
                RuntimeEnvironment.getApplication(), token.newInstance(10123, controls));
        shadowOf(session).setPackageName(pkg);
        // Reports the session as playing, with the given actions and title, for the strip to read.
        shadowOf(session).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).setActions(actions).build());
        shadowOf(session).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        // Adds the session to the session manager's list of controllers.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class)).addController(session);
        return session;
    }

    @Test public void anotherAppsSessionIsShownOnTheStripAndObeysItsButtons() throws Exception {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> sent = new ArrayList<>();
        // Only pause and skip-to-next are offered.
        session("com.example.podcasts", "Episode 12", PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT, sent);
        ExternalAudio listener = Robolectric.buildService(ExternalAudio.class).create().get();
        // Connecting the listener lets it pick up the session just added.
        listener.onListenerConnected();
        idle();
        assertTrue(ExternalAudio.active());
        assertEquals("Episode 12", ExternalAudio.playerTitle(app));
        Views.tap(dashboard, 64);
        Views.tap(dashboard, 63);
        idle();
        // Taps 64 then 63 must have sent next, then pause, as the last two recorded calls.
        assertEquals(Arrays.asList("next", "pause"), sent.subList(sent.size() - 2, sent.size()));
        listener.onDestroy();
    }

    @Test public void aPhoneStreamingOverBluetoothPausesTheRadioUntilItLeaves() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, "android.permission.BLUETOOTH_PRIVILEGED");
        Robolectric.buildActivity(MainActivity.class).setup();
        Radio radio = Radio.get(app);
        radio.play(0);
        await(() -> radio.state == Radio.PLAYING);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Playing-state broadcast from the A2DP sink for the phone, carrying state 10.
        Intent streaming = new Intent("android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, phone).putExtra(BluetoothProfile.EXTRA_STATE, 10);
        app.sendBroadcast(streaming);
        idle();
        assertTrue(ExternalAudio.fromPhone());
        assertEquals("Bluetooth audio", ExternalAudio.playerTitle(app));
        // While the phone streams, the radio leaves PLAYING for state 4.
        assertEquals(4, radio.state);
        // The same intent with state 11 leaves the phone shown as connected.
        app.sendBroadcast(streaming.putExtra(BluetoothProfile.EXTRA_STATE, 11));
        idle();
        assertEquals("Phone connected", ExternalAudio.playerSource(app));
        // A sink disconnect ends phone audio; after idle(1000) the radio must be playing again.
        app.sendBroadcast(new Intent(PhoneAudioConnection.SINK_STATE).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle(1000);
        assertFalse(ExternalAudio.active());
        assertEquals(Radio.PLAYING, radio.state);
    }

    @Test public void aSurfaceChosenInPlayerSettingsRedrawsTheStrip() throws Exception {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Colour of one strip pixel under the default style, compared after clear is chosen.
        int glass = screen(dashboard).getPixel(420, 512);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        find(root, "settings_tab_2").performClick();
        idle();
        find(root, "player_style_clear").performClick();
        assertEquals("clear", prefs.getString("player_style", ""));
        Bitmap clear = screen(dashboard);
        // The dashboard redraws the strip in the new style, so the same pixel must change.
        assertNotEquals(glass, clear.getPixel(420, 512));
    }
}
