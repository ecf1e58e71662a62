package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.forget;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.screen;
import static com.brarifen.pro.Views.shown;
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

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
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
    private Context app;
    private SharedPreferences prefs;

    @Before public void riyadh() throws Exception {
        // The freeze watch installs once per process: start as a fresh one, whatever ran before.
        forget(FreezeDiagnostics.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        prefs = Views.english(true);
        choose("Riyadh", 24.7136, 46.6753);
    }

    /** Stores a chosen city as the city picker does. */
    private void choose(String name, double lat, double lon) throws Exception {
        CityDirectory.select(app, new CityDirectory.City(new JSONObject().put("name", name).put("tz", "Asia/Riyadh")
                .put("country", "SA").put("lat", lat).put("lon", lon)));
    }

    private static Bitmap card(MainActivity dashboard, String region) {
        Bitmap screen = screen(dashboard);
        RectF r = CardQuickSwitch.regions.get(dashboard.dash).get(region);
        return Bitmap.createBitmap(screen, (int) r.left, (int) r.top, (int) r.width(), (int) r.height());
    }

    /** A tap on a dashboard card, or a long press with hold set. */
    private static void press(MainActivity dashboard, String region, boolean hold) {
        screen(dashboard);
        RectF r = CardQuickSwitch.regions.get(dashboard.dash).get(region);
        long t = SystemClock.uptimeMillis();
        dashboard.dash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        if (hold) idle(1000);
        dashboard.dash.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        idle();
    }

    @Test public void forecastFillsTheWeatherCardAndItsDialogShowsMore() throws Exception {
        // Ten days of Open-Meteo hours, kept for the city's grid cell as the city sync keeps them.
        long hour = System.currentTimeMillis() / 3_600_000L * 3600L;
        JSONArray time = new JSONArray(), temperature = new JSONArray(), code = new JSONArray(), day = new JSONArray(),
                humidity = new JSONArray(), wind = new JSONArray();
        for (int i = -1; i < 240; i++) {
            time.put(hour + i * 3600L); temperature.put(31.4); code.put(61); day.put(1); humidity.put(40); wind.put(12);
        }
        String reply = new JSONObject().put("hourly", new JSONObject().put("time", time).put("temperature_2m", temperature)
                .put("weather_code", code).put("is_day", day).put("relative_humidity_2m", humidity).put("wind_speed_10m", wind)).toString();
        OfflineForecast.records.put(OfflineForecast.key(24.7136, 46.6753),
                OfflineForecast.validate(reply, 24.7136, 46.6753, System.currentTimeMillis()));

        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(31.4f, dashboard.weather.tempC, 0.01f);
        assertEquals(61, dashboard.weather.code);
        assertTrue(OfflineForecast.status(dashboard).startsWith("Saved forecast"));
        Bitmap compact = card(dashboard, "left");

        press(dashboard, "left", false);
        View weather = dialog();
        find(weather, "weather_detail_mode_1").performClick();
        find(weather, "temp_f").performClick();
        assertEquals("full", prefs.getString("weather_detail_mode", ""));
        assertTrue(prefs.getBoolean("temp_f", false));
        assertFalse(compact.sameAs(card(dashboard, "left")));
    }

    @Test public void stallAndCrashAreRecordedAndTheCrashReportedFromSettings() throws Exception {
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
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
            assertSame(crash, handedOn[0]);
        } finally {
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
        assertTrue(shown, shown.contains("com.brarifen.pro.InfoJobsTest#stallAndCrashAreRecordedAndTheCrashReportedFromSettings"));
    }

    /**
     * Saves this month for the chosen city as the card saves what the prayer service sends: every
     * day at the given times, and all of today's at the instant today when given.
     */
    private void saveMonth(String[] times, String today) throws Exception {
        double[] point = PrayerOptions.point(app);
        Calendar now = PrayerOptions.calendar(app, point, PrayerCard.calendar(app));
        JSONArray month = new JSONArray();
        int year = now.get(Calendar.YEAR), number = now.get(Calendar.MONTH) + 1;
        for (int d = 1; d <= now.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            JSONObject timings = new JSONObject();
            for (int i = 0; i < times.length; i++)
                timings.put(PrayerCard.KEYS[i], String.format(Locale.US, "%04d-%02d-%02dT%s:00+03:00", year, number, d, times[i]));
            for (int i = 0; today != null && d == now.get(Calendar.DAY_OF_MONTH) && i < times.length; i++)
                timings.put(PrayerCard.KEYS[i], today);
            month.put(new JSONObject().put("timings", timings).put("meta", new JSONObject().put("timezone", "Asia/Riyadh"))
                    .put("date", new JSONObject().put("gregorian", new JSONObject().put("year", year)
                            .put("month", new JSONObject().put("number", number))
                            .put("date", String.format(Locale.US, "%02d-%02d-%04d", d, number, year)))));
        }
        PrayerCard.saveCalendar(app.getSharedPreferences("mycar_prayers", 0), PrayerCard.cacheKey(app, point, now), month, 0);
    }

    @Test public void prayerCardShowsTheCitysTimesAndItsEditorSaves() throws Exception {
        choose("Jeddah", 21.5433, 39.1728);
        String[] times = {"04:50", "11:50", "14:50", "17:10", "18:40"};
        saveMonth(times, null);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        press(dashboard, "right", true);
        dialog().findViewWithTag("card_choice_prayer").performClick();
        String slot = "placement_" + CardPlacement.current(dashboard).owner("prayer");
        await(() -> PrayerCard.model(dashboard).next != null);
        PrayerCard.Model shown = PrayerCard.model(dashboard);
        assertEquals("Jeddah", shown.place);
        assertNotNull(shown.today);
        assertTrue(shown.next.time, Arrays.asList(times).contains(shown.next.time));
        assertTrue(shown.previous.time, Arrays.asList(times).contains(shown.previous.time));

        press(dashboard, slot, false);
        dialog().findViewWithTag("card_choice_next").performClick();
        assertEquals("next", CardPlacement.current(dashboard).cards[0]);
        CardQuickSwitch.details(dashboard, slot, () -> {});
        View editor = dialog();
        find(editor, "prayer_editor_dhikr").performClick();
        assertEquals("dhikr", CardPlacement.current(dashboard).cards[0]);
        find(editor, "card_edit_next_dua").performClick();
        assertEquals(1, prefs.getInt("dua_offset", 0));
        find(editor, "prayer_editor_done").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void qiblaCardPointsFromTheChosenCity() throws Exception {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        press(dashboard, "right", true);
        dialog().findViewWithTag("card_choice_qibla").performClick();
        String slot = "placement_" + CardPlacement.current(dashboard).owner("qibla");
        Bitmap compass = card(dashboard, slot);
        press(dashboard, slot, false);
        View options = dialog();
        assertTrue(shown(options), shown(options).contains("244° Approx. from north"));
        options.findViewWithTag("qibla_shape_5").performClick();
        assertFalse(compass.sameAs(card(dashboard, slot)));
    }

    @Test public void adhanPlaysAtTheNextPrayerOnceTheMonthHasLoaded() throws Exception {
        choose("Madinah", 24.4686, 39.6142);
        prefs.edit().putBoolean("prayer_adhan_on", true).commit();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00+03:00", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("Asia/Riyadh"));
        saveMonth(new String[]{"04:50", "11:50", "14:50", "17:10", "18:40"}, iso.format(new Date(System.currentTimeMillis() + 120_000)));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The dashboard arms the adhan as it comes to the front, before the month has loaded.
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> PrayerCard.model(dashboard).next != null);
        assertTrue(players.isEmpty());
        idle(210_000);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }
}
