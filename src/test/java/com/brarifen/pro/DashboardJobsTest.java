package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.forget;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The dashboard and its styles, themes and appearance, and screen sleep, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardJobsTest {
    private Context app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> dashboard;

    @Before public void english() {
        app = RuntimeEnvironment.getApplication();
        prefs = Views.english(true);
        dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
    }

    /** A focused dashboard installs the process's freeze watch once, and fixes stay as the last GPS fix: start other tests as a fresh process. */
    @After public void freshProcess() throws Exception {
        forget(FreezeDiagnostics.class, "instance", null);
        LocationState.gps = null;
    }

    /** Draws the dashboard as on screen (which lays out its touch targets) and returns the frame. */
    private Bitmap frame() {
        DashView dash = dashboard.get().dash;
        Bitmap bitmap = Bitmap.createBitmap(dash.getWidth(), dash.getHeight(), Bitmap.Config.ARGB_8888);
        dash.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void touch(float x, float y) {
        frame();
        long time = SystemClock.uptimeMillis();
        dashboard.get().dash.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        dashboard.get().dash.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Settings opened from the dashboard header's settings button, on its interface page. */
    private ActivityController<SettingsActivity> interfaceSettings() {
        touch(640, 300);  // the first touch ends the logo motion
        while (shadowOf(dashboard.get()).getNextStartedActivity() != null) { }
        touch(34, 34);
        Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        idle(300);
        tap(settings.get(), "settings_tab_0", 300);
        return settings;
    }

    private void backToDashboard(ActivityController<SettingsActivity> settings) {
        settings.pause().stop().destroy();
        dashboard.pause().resume();
        idle(500);
    }

    /** J1: each interface mode chosen on the settings mode cards is what the dashboard draws. */
    @Test public void stylesChosenInSettingsReachTheDashboard() {
        String[][] modes = {{"mode_focus", "focus"}, {"mode_ready", "ready"}, {"mode_custom", "ready"}, {"mode_sport", "sport"}};
        for (String[] mode : modes) {
            ActivityController<SettingsActivity> settings = interfaceSettings();
            tap(settings.get(), mode[0], 300);
            backToDashboard(settings);
            assertEquals(mode[1], dashboard.get().style);
            assertEquals("mode_custom".equals(mode[0]), Customization.active(app));
            frame();
            DashView dash = dashboard.get().dash;
            // Every style keeps the header's settings button; focus leaves out the cards and the
            // app bar, the others draw the clock card top left and the dock along the bottom.
            boolean focus = "focus".equals(mode[1]);
            assertEquals(1, dash.sleepHit(34, 34));
            assertEquals(focus ? -1 : 2, dash.sleepHit(170, 180));
            assertEquals(focus ? -1 : 12, dash.sleepHit(640, 690));
        }
        // The dock's Settings tile opens settings, and its add button offers the shortcut picker.
        touch(140, 650);
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard.get()).getNextStartedActivity().getComponent().getClassName());
        touch(46, 652);
        assertNotNull(find(dialog(), "shortcut_original_home"));
        // A stored classic style is carried over to sport when the dashboard loads.
        prefs.edit().putString("style", "classic").commit();
        dashboard.pause().resume();
        assertEquals("sport", dashboard.get().style);
    }

    /** J19: a gallery theme and road, day mode, a card surface and an accent colour, all applied. */
    @Test public void themesAndAppearanceApply() {
        ActivityController<SettingsActivity> settings = interfaceSettings();
        tap(settings.get(), "theme_gallery_open", 300);
        tap("theme_driving_ocean", 300);
        tap("theme_gallery_apply", 300);
        assertEquals("ready", prefs.getString("style", ""));
        assertEquals("ocean", prefs.getString("ready_theme", ""));
        assertEquals("scene_bridge", ReadyThemes.wallpaper(app));
        tap(settings.get(), "theme_gallery_open", 300);
        tap("theme_gallery_roads", 300);
        tap("gallery_road_scene_winter", 300);
        tap("theme_gallery_apply", 300);
        assertEquals("scene_winter", ReadyThemes.wallpaper(app));

        tap(settings.get(), "dashboard_appearance_mode", 300);
        tap("dashboard_appearance_day", 300);
        assertTrue(ThemeProfiles.day(app));
        tap(settings.get(), "unified_appearance_open", 300);
        tap("unified_color_2", 300);
        tap("#E5322D", 300);
        tap("unified_appearance_save", 300);
        tap(settings.get(), "interface_tab_cards", 300);
        tap(settings.get(), "dashboard_card_finish_1", 300);
        assertEquals("glass", prefs.getString(CardSurfaces.FINISH, ""));
        backToDashboard(settings);
        assertEquals("ready", dashboard.get().style);
        assertEquals(0xFFE5322D, ReadyThemes.accent(app));
    }

    /** A photo chosen in the sport wallpaper gallery is what the sport dashboard shows. */
    @Test public void sportGalleryPhotoBecomesTheWallpaper() throws Exception {
        ActivityController<SettingsActivity> settings = interfaceSettings();
        tap(settings.get(), "sport_wallpaper", 300);
        tap("theme_gallery_upload", 300);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFCC3366);
        photo.compress(Bitmap.CompressFormat.PNG, 100, image);
        Uri uri = Uri.parse("content://photos/evening");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image.toByteArray()));
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> find(dialog(), "gallery_road_photo_draft") != null, 20);
        tap("theme_gallery_apply", 300);
        await(() -> prefs.getString("sport_wallpaper", "").startsWith("gallery_photo_"), 20);
        backToDashboard(settings);
        int backdrop = frame().getPixel(640, 150);
        assertTrue(Integer.toHexString(backdrop), Color.red(backdrop) > Color.blue(backdrop) + 15);
    }

    /** White typed into the colour page's hex field moves its sliders to white. */
    @Test public void typedWhiteMovesTheColourSliders() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        UnifiedSettings.show(settings, 13);
        View page = settings.getWindow().getDecorView();
        EditText hex = (EditText) find(page, "custom_color_hex");
        hex.setText("#3366CC");
        hex.setText("#FFFFFF");
        assertEquals(Color.WHITE, ((ColorEditor) find(page, "color_editor_hex_sliders")).color());
    }

    private void stillFixes(int seconds) {
        for (int i = 0; i < seconds; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(24.71);
            fix.setLongitude(46.67);
            fix.setAccuracy(5);
            fix.setSpeed(0);
            fix.setSpeedAccuracyMetersPerSecond(0.3f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            dashboard.get().onLocationChanged(fix);
            idle(1000);
        }
    }

    private View sleepFace() { return dashboard.get().getWindow().getDecorView().findViewWithTag("screen_sleep_active"); }

    private void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 640, 200, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 640, 200, 0));
            idle(100);
        }
    }

    /** The header's map button puts the map in the middle, drawn from the map tiles around the car until the map page is up. */
    @Test public void theMapButtonShowsTheMapTilesAroundTheCar() throws Exception {
        Online.start();
        Views.tap(dashboard.get(), 60);
        await(() -> {
            int land = frame().getPixel(500, 200);
            return Color.red(land) > 200 && Color.green(land) > 200 && Color.blue(land) > 180;
        }, 100);
    }

    /** J21: automatic sleep after standing still for the chosen delay; a double tap wakes. */
    @Test public void screenSleepsWhenStoppedAndWakesOnDoubleTap() {
        ActivityController<SettingsActivity> settings = interfaceSettings();
        tap(settings.get(), "screen_sleep", 300);
        tap("screen_sleep_mode_2", 300);
        tap("screen_sleep_delay_0", 300);
        tap("screen_sleep_save", 300);
        backToDashboard(settings);
        dashboard.windowFocusChanged(true);
        stillFixes(20);
        assertNull(sleepFace());
        stillFixes(12);
        View face = sleepFace();
        assertNotNull(face);
        assertEquals(View.INVISIBLE, dashboard.get().dash.getVisibility());
        doubleTap(face);
        assertNull(sleepFace());
        assertEquals(View.VISIBLE, dashboard.get().dash.getVisibility());
    }

    /** "Sleep now" in the sleep settings brings the dashboard back asleep; a double tap on an empty spot also enters. */
    @Test public void sleepNowAndDoubleTapEnter() {
        ActivityController<SettingsActivity> settings = interfaceSettings();
        tap(settings.get(), "screen_sleep", 300);
        tap("screen_sleep_now", 300);
        Intent home = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        backToDashboard(settings);
        dashboard.windowFocusChanged(true);
        idle(500);
        doubleTap(sleepFace());
        assertNull(sleepFace());
        frame();
        doubleTap(dashboard.get().dash);
        idle(500);
        assertNotNull(sleepFace());
    }
}
