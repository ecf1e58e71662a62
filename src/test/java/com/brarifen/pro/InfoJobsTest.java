/*
 * Each test starts from Riyadh stored through choose and English preferences, then drives
 * MainActivity and SettingsActivity by taps, long presses and dialog clicks. A card change is
 * checked by cropping rendered screens to that card's rectangle and comparing bitmaps, and saved
 * state by reading preferences and card models. press and card both take the rectangles from
 * CardQuickSwitch.regions under the dashboard's dash view. Prayer instants are checked against
 * times computed separately with the adhan library. Clock jumps through ShadowSystemClock drive
 * the stall watchdog and the adhan timing.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.forget;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.screen;
import static com.brarifen.pro.Views.shown;
import static com.brarifen.pro.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/** Weather, prayer, qibla and crash reports, used from the dashboard and settings as a driver would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoJobsTest {
    /**
     * Application context, set in riyadh before each test and used by choose.
     */
    private Context app;
    /**
     * Preferences returned by Views.english, read back to check what the weather and prayer
     * dialogs saved.
     */
    private SharedPreferences prefs;

    /**
     * Runs before each test, so every test starts with Riyadh as the chosen city unless it calls
     * choose again.
     */
    @Before public void riyadh() throws Exception {
        // The freeze watch installs once per process: start as a fresh one, whatever ran before.
        forget(FreezeDiagnostics.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        prefs = Views.english(true);
        choose("Riyadh", 24.7136, 46.6753);
    }

    /** Stores a chosen city as the city picker does. */
    private void choose(String name, double lat, double lon) throws Exception {
        // Builds the same JSON fields the picker stores: name, tz, country, lat and lon. tz stays
        // Asia/Riyadh for every city passed here, including Jeddah and Madinah.
        CityDirectory.select(app, new CityDirectory.City(new JSONObject().put("name", name).put("tz", "Asia/Riyadh")
                .put("country", "SA").put("lat", lat).put("lon", lon)));
    }

    /**
     * Crops a freshly drawn dashboard to one card's rectangle. The float edges are cut down to
     * int, so a left edge of 10.7 starts at pixel 10. Comparing two crops with sameAs shows
     * whether a setting redrew that card.
     */
    private static Bitmap card(MainActivity dashboard, String region) {
        Bitmap screen = screen(dashboard);
        RectF r = CardQuickSwitch.regions.get(dashboard.dash).get(region);
        return Bitmap.createBitmap(screen, (int) r.left, (int) r.top, (int) r.width(), (int) r.height());
    }

    /** A tap on a dashboard card, or a long press with hold set. */
    private static void press(MainActivity dashboard, String region, boolean hold) {
        // The dashboard is drawn through screen before regions is read, as card also does.
        screen(dashboard);
        RectF r = CardQuickSwitch.regions.get(dashboard.dash).get(region);
        long t = SystemClock.uptimeMillis();
        // Down and up share downTime t and land on the card's centre, so the view sees one
        // gesture; the up is stamped 50 ms later.
        dashboard.dash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // For a long press the looper idles 1000 between down and up, so a long-press timeout can
        // fire before the finger lifts.
        if (hold) idle(1000);
        dashboard.dash.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        // Runs whatever the up event posted, such as opening a dialog, before the caller looks for
        // it.
        idle();
    }

    @Test public void forecastFillsTheWeatherCardOfEachChosenCityAndItsDialogShowsMore() throws Exception {
        Online.start();
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the forecast; riyadh keeps its Celsius value to tell a later city's forecast
        // apart.
        await(() -> dashboard.weather != null);
        float riyadh = dashboard.weather.tempC;
        assertTrue(OfflineForecast.status(dashboard).startsWith("Saved forecast"));
        Bitmap compact = card(dashboard, "left");

        press(dashboard, "left", false);
        View weather = dialog();
        find(weather, "weather_detail_mode_1").performClick();
        find(weather, "temp_f").performClick();
        assertEquals("full", prefs.getString("weather_detail_mode", ""));
        assertTrue(prefs.getBoolean("temp_f", false));
        // The compact crop taken before the dialog must differ from the card now, so full mode and
        // Fahrenheit reached the drawing.
        assertFalse(compact.sameAs(card(dashboard, "left")));

        // Another city, picked in the location settings, brings its own forecast to the card.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        tap(settings, "settings_tab_3", 0);
        tap(settings, "location_source_1", 0);
        View picker = dialog();
        ((EditText) find(picker, "city_query")).setText("Abha");
        ListView cities = (ListView) find(picker, "city_results");
        // Waits for at least two results, so that position 1, clicked next, exists.
        await(() -> cities.getAdapter().getCount() > 1, 20);
        cities.performItemClick(null, 1, 1);
        // A new dashboard reads the stored city; the await passes only once its temperature
        // differs from Riyadh's.
        MainActivity abha = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> abha.weather != null && abha.weather.tempC != riyadh);
        assertEquals("Abha", abha.cityName());
    }

    @Test public void stallAndCrashAreRecordedAndTheCrashReportedFromSettings() throws Exception {
        // One-slot array so the lambda can record what reached this handler.
        Throwable[] handedOn = new Throwable[1];
        // The platform's own handler, which the app chains to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        try {
            MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
            // The watchdog's probe waits on a main thread that stays busy for eight seconds at a time.
            for (int i = 0; i < 20 && FreezeDiagnostics.recent(dashboard, System.currentTimeMillis()) == null; i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
                Thread.sleep(500);
            }
            assertEquals("stall", FreezeDiagnostics.recent(dashboard, System.currentTimeMillis()).getString("kind"));
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls whichever handler is installed now, which the app set after setup; assertSame
            // checks that the very same throwable reached the handler set above.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
            assertSame(crash, handedOn[0]);
        } finally {
            // Clears the handler so later tests in the process don't run into this one's lambda.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        find(root, "settings_tab_5").performClick();
        idle();
        find(root, "crash_report").performClick();
        View report = dialog();
        await(() -> find(report, "crash_send") != null);
        String shown = shown(report);
        assertTrue(shown, shown.contains("App crash"));
        assertTrue(shown, shown.contains("Error captured by MyCar\nMainActivity"));
        // The crash was raised and handed over from this method, so its frame is in the captured
        // stack trace.
        assertTrue(shown, shown.contains("com.brarifen.pro.InfoJobsTest#stallAndCrashAreRecordedAndTheCrashReportedFromSettings"));
    }

    /** Jeddah's prayers, yesterday's to tomorrow's, as the prayer-time library works them out by Umm al-Qura (to the minute). */
    private static List<Long> jeddahPrayers() {
        // Starts a day back and adds five prayers per day until there are 15. That is exactly
        // three days, yesterday, today and tomorrow, in time order, so a previous and a next
        // prayer exist at any time of day.
        List<Long> times = new ArrayList<>();
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));
        for (day.add(Calendar.DATE, -1); times.size() < 15; day.add(Calendar.DATE, 1)) {
            PrayerTimes prayers = new PrayerTimes(new Coordinates(21.5433, 39.1728), new DateComponents(day.get(Calendar.YEAR),
                    day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)), CalculationMethod.UMM_AL_QURA.getParameters());
            for (Date time : new Date[] {prayers.fajr, prayers.dhuhr, prayers.asr, prayers.maghrib, prayers.isha})
                times.add(time.getTime() / 60_000 * 60_000);
        }
        return times;
    }

    @Test public void prayerCardShowsTheCitysNextPrayerAndItsEditorSaves() throws Exception {
        choose("Jeddah", 21.5433, 39.1728);
        Online.start();
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A long press on the right card opens the card chooser. Choosing prayer puts it in some
        // slot, and owner reports which, giving the region key used by press and details.
        press(dashboard, "right", true);
        dialog().findViewWithTag("card_choice_prayer").performClick();
        String slot = "placement_" + CardPlacement.current(dashboard).owner("prayer");
        await(() -> PrayerCard.model(dashboard).next != null && PrayerCard.model(dashboard).previous != null);
        PrayerCard.Model shown = PrayerCard.model(dashboard);
        assertEquals("Jeddah", shown.place);
        assertNotNull(shown.today);
        long now = System.currentTimeMillis();
        List<Long> library = jeddahPrayers();
        // next is the first library time after now. previous, through reduce keeping the later
        // element, is the last time at or before now.
        assertEquals(library.stream().filter(time -> time > now).findFirst().get().longValue(), shown.next.instant);
        assertEquals(library.stream().filter(time -> time <= now).reduce((a, b) -> b).get().longValue(), shown.previous.instant);

        press(dashboard, slot, false);
        dialog().findViewWithTag("card_choice_next").performClick();
        assertEquals("next", CardPlacement.current(dashboard).cards[0]);
        // Opens the card's editor directly, with an empty callback, rather than through a tap.
        CardQuickSwitch.details(dashboard, slot, () -> {});
        View editor = dialog();
        find(editor, "prayer_editor_dhikr").performClick();
        // The editor's dhikr choice rewrites the same first card entry that the chooser set to
        // next.
        assertEquals("dhikr", CardPlacement.current(dashboard).cards[0]);
        find(editor, "card_edit_next_dua").performClick();
        assertEquals(1, prefs.getInt("dua_offset", 0));
        find(editor, "prayer_editor_done").performClick();
        // Done must close the editor, which is the latest dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void qiblaCardPointsFromTheChosenCity() throws Exception {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        press(dashboard, "right", true);
        dialog().findViewWithTag("card_choice_qibla").performClick();
        String slot = "placement_" + CardPlacement.current(dashboard).owner("qibla");
        // Crop of the compass before a shape is chosen, for comparison afterwards.
        Bitmap compass = card(dashboard, slot);
        press(dashboard, slot, false);
        View options = dialog();
        // The bearing is read from Riyadh, the city stored before each test.
        assertTrue(shown(options), shown(options).contains("244° Approx. from north"));
        options.findViewWithTag("qibla_shape_5").performClick();
        assertFalse(compass.sameAs(card(dashboard, slot)));
    }

    @Test public void adhanPlaysAtTheNextPrayerOnceTheMonthHasLoaded() throws Exception {
        choose("Madinah", 24.4686, 39.6142);
        // The adhan is switched on before the dashboard starts, so it is armed at launch.
        prefs.edit().putBoolean("prayer_adhan_on", true).commit();
        List<MediaPlayer> players = new ArrayList<>();
        // Every media player reports a 600000 ms length, and each one created is collected, so the
        // test can count how many the adhan started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Online.start();
        // The dashboard arms the adhan as it comes to the front, before the month has loaded, and looks again a minute on.
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> PrayerCard.model(dashboard).next != null);
        // Runs the look a minute on that the dashboard posts, by which time the month has loaded.
        idle(60_000);
        long next = PrayerCard.model(dashboard).next.instant;
        // Moves the clock to two seconds before the next prayer, so nothing may play yet.
        // idle(3000) then carries it one second past that instant, where exactly one player must
        // have started and be playing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(next - System.currentTimeMillis() - 2000));
        idle();
        assertTrue(players.isEmpty());
        idle(3000);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }
}
