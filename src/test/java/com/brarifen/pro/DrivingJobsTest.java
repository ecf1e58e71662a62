/*
 * Plays out driving jobs the way a driver meets them, on a 1280×720 landscape screen under
 * Robolectric. GPS fixes go in through the shadow LocationManager, and the dashboard's frames are
 * drawn between fixes. Settings pages and dialogs are reached by tapping views by tag. The tests
 * cover the GPS speed source and its calibration, the chosen and road speed alerts, the road
 * monitor service's WebView bridge, automatic and picked cities, a world city search, place search
 * handed to a maps app, and route display. Tests whose lookups go online call Online.start()
 * before building the dashboard.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.tap;
import static com.brarifen.pro.Views.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Driving jobs as a driver meets them: GPS speed, alerts, road limits, city and map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DrivingJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preference file the mph switch is written to and the stored city choice is read
     * from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    /**
     * One shared off-screen canvas; the dashboard is drawn into it only so its per-frame code
     * runs, and its pixels are never read.
     */
    private static final Canvas FRAME = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));

    @Before public void driverReady() {
        Views.english(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Alert limits and the last GPS fix are process state; another test's must not carry over.
        DriveAlerts.reloadLimits(app);
        LocationState.gps = null;
    }

    /** A GPS fix as the receiver gives it, heading north at the given speed. */
    private static Location fix(double lat, double lon, float metresPerSecond) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Bearing 1 points almost due north, and an accuracy of 5 metres marks the fix as precise.
        l.setLatitude(lat); l.setLongitude(lon); l.setSpeed(metresPerSecond); l.setAccuracy(5); l.setBearing(1);
        // Both the wall-clock time and the elapsed-realtime stamp follow the Robolectric clock, so
        // each fix is later than the one before as idle() moves time on.
        l.setTime(1_700_000_000_000L + SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Keeps longitude at 46.67, so successive calls that raise the latitude move the car due
     * north.
     */
    private static void drive(Activity activity, double lat, float metresPerSecond) { drive(activity, lat, 46.67, metresPerSecond); }

    /** One second of driving: a fix through the location manager, then the dashboard's frames. */
    private static void drive(Activity activity, double lat, double lon, float metresPerSecond) {
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lon, metresPerSecond));
        // 63 frames of 16 ms add up to 1008 ms, so each call moves the clock on by about a second
        // after the fix. A settings activity gets the same idle time without any drawing.
        for (int frame = 0; frame < 63; frame++) {
            idle(16);
            if (activity instanceof MainActivity) ((MainActivity) activity).dash.draw(FRAME);
        }
    }

    private MainActivity dashboard() { return Robolectric.buildActivity(MainActivity.class).setup().visible().get(); }

    private SettingsActivity settings(int section) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        tap(settings, "settings_tab_" + section, 0);
        return settings;
    }

    @Test public void gpsSpeedSourceTestAndCalibrationReachTheDashboard() {
        SettingsActivity settings = settings(3);
        View page = settings.getWindow().getDecorView();
        tap(page, "speed_source_row", 0);
        // speed_source_2 selects DrivingSpeed.GPS, and the choice is checked before the dialog
        // closes.
        tap(dialog(), "speed_source_2", 0);
        assertEquals(DrivingSpeed.GPS, DrivingSpeed.source(settings));
        tap(dialog(), "speed_source_done", 0);

        tap(page, "location_diagnostics", 0);
        View test = dialog();
        tap(test, "gps_test_start", 0);
        drive(settings, 24.7000, 25f);
        // The two fixes are 0.0002° of latitude apart, about 22 m. At 25 m/s the raw speed is 25 ×
        // 3.6 = 90 km/h, shown wrapped in Unicode directional isolate marks.
        drive(settings, 24.7002, 25f);
        assertEquals("GPS connected", text(find(test, "gps_test_status")));
        assertEquals("\u206690.0\u2069 km/h", text(find(test, "gps_test_raw_speed")));
        // Two taps on balance plus raise the calibrated reading from 90 to 92 km/h, which works
        // out to 1 km/h per tap.
        tap(test, "gps_balance_plus", 0);
        tap(test, "gps_balance_plus", 0);
        assertEquals("\u206692.0\u2069 km/h", text(find(test, "gps_test_calibrated_speed")));

        MainActivity dash = dashboard();
        // Four seconds at 25 m/s let the displayed speed settle at 92, so the calibration set in
        // the test dialog reaches the dashboard and its speed text.
        for (int second = 0; second < 4; second++) drive(dash, 24.7 + second * 0.0002, 25f);
        assertEquals(92f, dash.dispKmh, 0.01f);
        assertEquals("92", HereBridge.speedText(dash.dash, Math.round(dash.dispKmh)));
    }

    @Test public void speedAlertFiresAboveTheChosenLimit() {
        View alerts = settings(7).getWindow().getDecorView();
        tap(alerts, "maintenance_open", 0);
        // The speed limit buttons may not be on the maintenance dialog's open tab, so tab 0 is
        // tapped only when they are missing.
        if (find(dialog(), "speed_limit_80") == null) tap(dialog(), "maintenance_tab_0", 0);
        tap(dialog(), "speed_limit_80", 0);

        MainActivity dash = dashboard();
        // 20 m/s is 72 km/h, under the 80 limit, so no exceeded notice appears yet. The 25 m/s
        // fixes that follow are 90 km/h, over the limit.
        drive(dash, 24.7000, 20f);
        drive(dash, 24.7002, 20f);
        assertTrue(DriveAlerts.notice == null || !"Selected speed limit exceeded".equals(DriveAlerts.notice.title));
        drive(dash, 24.7004, 25f);
        drive(dash, 24.7006, 25f);
        assertEquals("Selected speed limit exceeded", DriveAlerts.notice.title);
        assertEquals("Limit 80 km/h", DriveAlerts.notice.detail);
    }

    @Test public void roadMonitorServiceLooksUpTheLimitAndTheDashboardAnnouncesIt() throws Exception {
        View page = settings(3).getWindow().getDecorView();
        tap(page, "road_alerts", 0);
        tap(dialog(), "road_background", 0);
        // Robolectric only records service starts, so the test takes the started intent and builds
        // RoadMonitorService from it by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RoadMonitorService.class.getName(), started.getComponent().getClassName());
        AlertDelivery.set(app, AlertDelivery.ROAD, AlertDelivery.VISUAL);
        MainActivity dash = dashboard();
        ServiceController<RoadMonitorService> service =
                Robolectric.buildService(RoadMonitorService.class, started).create().startCommand(0, 1);
        // roadWeb is private, so reflection reaches the WebView that the service loads its road
        // script into.
        Field transport = RoadMonitorService.class.getDeclaredField("roadWeb");
        transport.setAccessible(true);
        WebView roads = (WebView) transport.get(service.get());
        assertTrue(shadowOf(roads).getLastLoadDataWithBaseURL().data.contains("function requestRoads"));
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself to mark the page ready.
        shadowOf(roads).getWebViewClient().onPageFinished(roads, "https://mycar.invalid/road-monitor/");
        // The service spaces its road requests 30 s apart, counted from the device's start.
        idle(31_000);

        drive(dash, 24.70000, 25f);
        // The request carries id 1 and the fix's coordinates to seven decimal places.
        assertEquals("requestRoads(1,24.7000000,46.6700000)", shadowOf(roads).getLastEvaluatedJavascript());
        Object bridge = shadowOf(roads).getJavascriptInterface("RoadBridge");
        // The bridge's result method is called with id 1 and a JSON answer: one primary way with
        // maxspeed 80 whose geometry runs north past the car's latitude.
        bridge.getClass().getMethod("result", int.class, String.class).invoke(bridge, 1,
                "{\"elements\":[{\"type\":\"way\",\"tags\":{\"highway\":\"primary\",\"name\":\"King Fahd Road\","
                + "\"maxspeed\":\"80\"},\"geometry\":[{\"lat\":24.695,\"lon\":46.67},{\"lat\":24.72,\"lon\":46.67}]}]}");
        // Polls up to 50 times, sleeping 20 ms and driving slightly further north each round,
        // until latest.limit stops being negative.
        for (int wait = 0; wait < 50 && RoadMonitorService.latest.limit < 0; wait++) {
            Thread.sleep(20);
            drive(dash, 24.70005 + wait * 0.00005, 25f);
        }
        drive(dash, 24.7004, 25f);
        // After one more second of driving, the dashboard holds the service's limit and road name,
        // shows the limit sign, and posts a road notice naming the road.
        assertEquals(80, dash.limitKmh);
        assertEquals("King Fahd Road", dash.currentRoadName);
        assertTrue(RoadLimitDisplay.visible(dash.dash));
        assertEquals("Road limit 80 km/h", DriveAlerts.notice.title);
        assertEquals("King Fahd Road", DriveAlerts.notice.detail);
        service.destroy();
    }

    @Test public void roadEntryNoticeShowsInMph() throws Exception {
        Online.start();
        prefs.edit().putBoolean("mph", true).commit();
        AlertDelivery.set(app, AlertDelivery.ROAD, AlertDelivery.VISUAL);
        MainActivity dash = dashboard();
        // Drives north-west at 15 m/s for at most 30 seconds until a limit is known. With mph on,
        // the road notice gives that limit in mph.
        for (int second = 0; dash.limitKmh < 0 && second < 30; second++) drive(dash, 24.6905 + 0.000208 * second, 46.686 - 0.00011 * second, 15f);
        assertEquals("road", DriveAlerts.notice.kind);
        assertEquals("Road limit 50 mph", DriveAlerts.notice.title);
    }

    @Test public void automaticCityFollowsTheCarAndThePickerFixesAnotherOne() throws Exception {
        MainActivity dash = dashboard();
        drive(dash, 24.7136, 10f);
        // The automatic city name arrives asynchronously, so await polls until it reads Riyadh.
        await(() -> "Riyadh".equals(dash.autoCityName), 20);
        assertEquals("Riyadh", dash.autoCityName);

        View page = settings(3).getWindow().getDecorView();
        tap(page, "location_source_1", 0);
        View picker = dialog();
        ((EditText) find(picker, "city_query")).setText("Jeddah");
        ListView cities = (ListView) find(picker, "city_results");
        await(() -> cities.getAdapter().getCount() > 1, 20);
        // Position 1 picks the second result, which the later latitude check of 21.4858 confirms
        // is the searched city.
        cities.performItemClick(null, 1, 1);
        assertEquals("custom", prefs.getString("city", "auto"));
        // The dashboard reads the chosen city back when it starts again.
        MainActivity again = dashboard();
        assertEquals("Jeddah", again.cityName());
        assertEquals(21.4858, again.activeCity().lat, 1e-4);
    }

    @Test public void worldSearchFindsACityAbroadAndWeatherAndPrayerMoveThere() throws Exception {
        Online.start();
        View page = settings(3).getWindow().getDecorView();
        tap(page, "location_source_1", 0);
        View picker = dialog();
        tap(picker, "city_world", 0);
        ((EditText) find(picker, "city_query")).setText("Doha");
        tap(picker, "city_search", 0);
        ListView cities = (ListView) find(picker, "city_results");
        await(() -> cities.getAdapter().getCount() > 0);
        assertEquals(1, cities.getAdapter().getCount());
        // The single world result reads as two lines: a name, then the area and the country
        // separated by a middle dot.
        assertEquals("الدوحة\nبلدية الدوحة · قطر", text(cities.getAdapter().getView(0, null, cities)));
        cities.performItemClick(null, 0, 0);
        assertEquals("custom", prefs.getString("city", "auto"));
        // Weather and prayer times are now asked for Doha, in Qatar's zone.
        MainActivity dash = dashboard();
        assertEquals("Asia/Qatar", dash.activeCity().tz);
        // There is no fix in this test, because @Before cleared LocationState.gps, so both points
        // come from the picked city.
        assertArrayEquals(new double[]{25.2854, 51.531}, MapSupport.weatherPoint(dash), 1e-4);
        assertArrayEquals(new double[]{25.2854, 51.531}, PrayerOptions.point(dash), 1e-4);
        await(() -> dash.weather != null && PrayerCard.model(dash).next != null);
        assertEquals("Asia/Qatar", PrayerCard.model(dash).today.getJSONObject("meta").getString("timezone"));
    }

    @Test public void mapTapFindsAPlaceTheMapsAppNavigatesToAndARouteIsDrawn() throws Exception {
        // Registers an exported activity that filters VIEW intents with the geo scheme, giving the
        // app a navigation target whose package the started intent must name.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Navigate");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        info.exported = true;
        info.nonLocalizedLabel = "Maps";
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        Online.start();
        MainActivity dash = dashboard();
        drive(dash, 24.7000, 10f);
        dash.showDestinationDialog();
        ListView results = (ListView) find(dialog(), "place_search_results");
        await(() -> results.getAdapter().getCount() > 0);
        // Places of every kind around the car, nearest first.
        assertEquals(8, results.getAdapter().getCount());
        View nearest = results.getAdapter().getView(0, null, results);
        assertEquals("Al Baik Tahlia Al Olaya", nearest.getContentDescription());
        assertEquals("Imam Turki bin Abdullah Grand Mosque Qasr Al Hokm",
                results.getAdapter().getView(7, null, results).getContentDescription());
        nearest.performClick();
        Intent navigation = shadowOf(dash).getNextStartedActivity();
        assertEquals("com.example.maps", navigation.getPackage());
        // The geo URI carries the place's coordinates to seven decimals twice: once as the point
        // and once in q=, followed by the name URL-encoded with %20 for spaces.
        assertEquals("geo:24.6955000,46.6810000?q=24.6955000,46.6810000(Al%20Baik%20Tahlia)", navigation.getDataString());

        // The route is built by hand and applied directly, so this part checks only that
        // applyRoute puts the route, its distance and its minutes onto the dashboard.
        Net.RouteData route = new Net.RouteData();
        route.destName = "Al Baik Tahlia";
        route.points.add(new double[]{24.7000, 46.6700});
        route.points.add(new double[]{24.6955, 46.6810});
        route.destLat = 24.6955; route.destLon = 46.681; route.distanceKm = 1.6; route.durationMin = 4;
        MapSupport.applyRoute(dash, route, null);
        assertEquals(route, dash.activeRoute);
        assertEquals(1.6, dash.remainKm, 1e-9);
        assertEquals(4, dash.remainMin);
    }

    @Test public void drivingAlongARoadShowsItsLimitSignAndWarnsOverIt() throws Exception {
        Online.start();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity dash = launcher.get();
        // Over-limit alerts are off out of the box: the driver turns on the road limits' banner.
        launcher.pause();
        View alerts = settings(7).getWindow().getDecorView();
        tap(alerts, "maintenance_open", 0);
        if (find(dialog(), "alert_delivery_road") == null) tap(dialog(), "maintenance_tab_0", 0);
        tap(dialog(), "alert_delivery_road", 0);
        tap(dialog(), "alert_mode_road_1", 0);
        // Resuming the launcher brings the dashboard back after the road alert delivery was turned
        // on in settings.
        launcher.resume();
        // King Fahd Road in Riyadh, north from Al Faisaliah (24.6905, 46.6860) towards Kingdom Centre at 90 km/h.
        int second = 0;
        // Each second moves 0.000208° north and 0.00011° west at 25 m/s for up to 30 seconds until
        // a limit is known. The counter lives outside the loop so the next loop carries on along
        // the same path.
        for (; dash.limitKmh < 0 && second < 30; second++) drive(dash, 24.6905 + 0.000208 * second, 46.686 - 0.00011 * second, 25f);
        assertEquals(80, dash.limitKmh);
        // This name comes from the online map data in its local form, unlike the English name in
        // the service test's hand-made answer.
        assertEquals("طريق الملك فهد", dash.currentRoadName);
        assertTrue(RoadLimitDisplay.visible(dash.dash));
        // The dashboard times an overspeed on the wall clock, so from here each second of driving takes a second.
        for (; (DriveAlerts.notice == null || !"Road speed limit exceeded".equals(DriveAlerts.notice.title)) && second < 40; second++) {
            Thread.sleep(1000);
            drive(dash, 24.6905 + 0.000208 * second, 46.686 - 0.00011 * second, 25f);
        }
        assertEquals("Road speed limit exceeded", DriveAlerts.notice.title);
        assertEquals("Limit 80 km/h", DriveAlerts.notice.detail);
    }
}
