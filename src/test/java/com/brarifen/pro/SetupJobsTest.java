/*
 * Drives the app's activities under Robolectric on a 1280x720 landscape mdpi screen, acting as a
 * user would through the static Views helpers (tap, find, dialog, await, idle). Each test then
 * checks the shared preferences the app wrote and the intents it started. Every test starts from
 * the state set by the @Before method, which keeps the application context and the preferences
 * returned by Views.english. Most tests first store setup_done so that the dashboard does not send
 * them into the wizard. Dashboard internals such as the dash view and its hit list are reached
 * through MapSupport.get, and dock taps are sent as touch events at the centre of a hit rectangle.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.labelled;
import static com.brarifen.pro.Views.launcher;
import static com.brarifen.pro.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** First-run setup, the settings scale and search, dock, phone and projection apps, permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SetupJobsTest {
    /**
     * Application context from Robolectric, fetched again before each test.
     */
    private Context app;
    /**
     * Preferences returned by Views.english; tests write setup_done here and read back the keys
     * the app saves.
     */
    private SharedPreferences prefs;

    /**
     * Runs before every test, so app and prefs always belong to the current test's application.
     */
    @Before public void english() {
        app = RuntimeEnvironment.getApplication();
        prefs = Views.english(false);
    }

    /**
     * Without setup_done the dashboard hands off to OnboardingActivity; the test walks each wizard
     * page (skipping location, picking a city and a car, finishing) and then checks that the
     * dashboard stays put.
     */
    @Test public void firstRunSetupEndsOnTheDashboard() throws Exception {
        // setup() runs create, start, resume and visible, so the dashboard's own first-run check
        // has already run by the next line.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity dashboard = controller.get();
        // Lets queued main-looper work run for a second, so that any posted start of the wizard is
        // recorded.
        idle(1000);
        // getNextStartedActivity removes and returns the oldest recorded intent, so this is the
        // first activity the dashboard started.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // The wizard is built from the very intent the dashboard sent, so it keeps any extras that
        // intent carried.
        OnboardingActivity setup = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        tap(setup, "setup_next", 200);
        // Pressing Next on this page without location produces the toast checked below.
        tap(setup, "setup_next", 200);
        assertEquals("Enable precise location and GPS, or choose Skip to continue without them",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Skip moves past the location page without any permission being granted.
        tap(setup, "setup_skip_location", 200);
        tap(setup, "setup_row_building_City", 200);
        android.widget.ListView cities = (android.widget.ListView) find(dialog(), "city_results");
        // City results arrive asynchronously, so the test waits until there is more than one row
        // before clicking position 1.
        await(() -> cities.getAdapter().getCount() > 1, 20);
        // Clicks position 1 with a null view; the assert below pins that row to Riyadh.
        cities.performItemClick(null, 1, 1);
        assertEquals("Riyadh", prefs.getString("city_custom_name", ""));
        tap(setup, "setup_next", 200);
        tap(setup, "setup_row_car_Brand", 200);
        find(dialog(), "Toyota").performClick();
        find(dialog(), "vehicle_model_camry_2023").performClick();
        // The apply button is polled until it exists and is enabled, because the paint step
        // becomes ready only after a model is chosen.
        await(() -> find(dialog(), "vehicle_paint_apply") != null && find(dialog(), "vehicle_paint_apply").isEnabled(), 20);
        find(dialog(), "vehicle_paint_apply").performClick();
        idle(200);
        assertEquals("toyota", prefs.getString("brand", ""));
        // The wizard row must show the chosen brand label as well as storing it in the
        // preferences.
        assertNotNull(labelled(find(setup.getWindow().getDecorView(), "setup_row_car_Brand"), "Toyota"));
        tap(setup, "setup_next", 200);
        // The theme page must come to mark emerald as selected before Finish is tapped.
        await(() -> find(setup.getWindow().getDecorView(), "setup_theme_emerald").isSelected(), 20);
        assertTrue(find(setup.getWindow().getDecorView(), "setup_theme_emerald").isSelected());
        tap(setup, "setup_finish", 200);
        assertTrue(prefs.getBoolean("setup_done", false));
        assertTrue(setup.isFinishing());

        // Pausing and resuming runs the dashboard's resume path again; with setup_done now true it
        // must not start the wizard, and its dash view must still be attached.
        controller.pause().resume();
        idle(1000);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertTrue(((View) MapSupport.get(dashboard, "dash")).isAttachedToWindow());
    }

    /**
     * Choosing size preset 2 is saved and makes SettingsActivity rebuild itself at 1.12 times the
     * old density, so mdpi 1.0 becomes 1.12.
     */
    @Test public void largerSettingsScaleRebuildsTheScreen() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        float density = settings.getResources().getDisplayMetrics().density;
        // Switches the unified settings to tab index 5 before its appearance entry is tapped.
        UnifiedSettings.show(settings, 5);
        tap(settings, "unified_appearance_menus", 200);
        find(dialog(), "unified_size_preset_2").performClick();
        find(dialog(), "unified_appearance_save").performClick();
        idle(200);
        assertEquals(2, prefs.getInt("unified_appearance_preset", -1));
        // The original instance is destroyed, which shows the new size took effect by rebuilding
        // the activity rather than by changing it in place.
        assertTrue(settings.isDestroyed());
        assertEquals(density * 1.12f, controller.get().getResources().getDisplayMetrics().density, .01f);
        // The saved sizes are cached for the whole process; the next test starts from the defaults.
        prefs.edit().clear().commit();
        // Saving what read returns after the clear writes the default sizes back into the
        // process-wide cache.
        AppearanceProfile.save(app, AppearanceProfile.read(app));
    }

    /**
     * Each search result must lead to its target: a row on a tab, a tab that opens the alerts
     * sheet, or a row whose dialog holds the oil panel.
     */
    @Test public void searchResultsReachRowsOnTabsAndTheAlertsSheet() {
        prefs.edit().putBoolean("setup_done", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        ((EditText) find(root, "settings_search")).setText("Icon size");
        // Result ids are settings_result_ followed by the target's id, so this result lands on
        // shortcut_icon_style_0.
        tap(settings, "settings_result_shortcut_icon_style_0", 200);
        assertTrue(find(root, "shortcut_icon_style_0").isShown());

        // Back leaves the previous result, so the search field can take the next query.
        settings.onBackPressed();
        ((EditText) find(root, "settings_search")).setText("Speed alert thresholds");
        tap(settings, "settings_result_speed_alert_limits", 200);
        // This result switches to tab index 7 and opens the speed alert sheet as a dialog.
        assertEquals(7, UnifiedSettings.tab(settings));
        assertNotNull(find(dialog(), "speed_alert_limits"));
        ShadowDialog.getLatestDialog().dismiss();

        settings.onBackPressed();
        ((EditText) find(root, "settings_search")).setText("Oil reminder");
        tap(settings, "settings_result_oil_reminder", 200);
        find(dialog(), "oil_reminder").performClick();
        assertNotNull(find(dialog(), "oil_service_panel"));
    }

    /**
     * Returns the screen rectangle of the dashboard hit with the given id. Drawing into a bitmap
     * first makes the dash view fill its hits list; each hit is then scanned by reflection for a
     * RectF field, and an id with no hit ends in an AssertionError.
     */
    private RectF dockSlot(MainActivity dashboard, int id) throws Exception {
        View dash = (View) MapSupport.get(dashboard, "dash");
        // The bitmap takes the view's current size, so the dashboard must already be laid out with
        // a nonzero width and height.
        dash.draw(new Canvas(Bitmap.createBitmap(dash.getWidth(), dash.getHeight(), Bitmap.Config.ARGB_8888)));
        for (Object hit : (List<?>) MapSupport.get(dash, "hits"))
            for (java.lang.reflect.Field field : hit.getClass().getDeclaredFields())
                if (field.getType() == RectF.class && (Integer) MapSupport.get(hit, "id") == id) {
                    field.setAccessible(true);
                    return (RectF) field.get(hit);
                }
        throw new AssertionError("no dock slot " + id);
    }

    /**
     * Sends one touch at the slot's centre; passing the same down time to a DOWN and an UP makes
     * them one gesture.
     */
    private static void touch(View view, int action, RectF at, long down) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.centerX(), at.centerY(), 0));
    }

    /**
     * Holding dock slot 11 opens the shortcut picker, and choosing Music stores it as dock_1; a
     * later short tap on that slot launches the app's main activity.
     */
    @Test public void dockSlotTakesAnAppAndLaunchesIt() throws Exception {
        prefs.edit().putBoolean("setup_done", true).commit();
        launcher("com.example.music", "Music", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle(1000);
        View dash = (View) MapSupport.get(dashboard, "dash");
        RectF slot = dockSlot(dashboard, 11);
        long down = SystemClock.uptimeMillis();
        touch(dash, MotionEvent.ACTION_DOWN, slot, down);
        // Idling a second with the finger still down lets the long press fire and open the picker.
        idle(1000);
        find(dialog(), "shortcut_pick_app").performClick();
        find(dialog(), "shortcut_app_com.example.music").performClick();
        // This UP ends the long-press gesture begun above, after the app has been picked.
        touch(dash, MotionEvent.ACTION_UP, slot, down);
        assertEquals("com.example.music", prefs.getString("dock_1", ""));
        ShadowDialog.getLatestDialog().dismiss();
        // Clears the intents recorded so far, so the next check sees only the launch caused by the
        // short tap.
        shadowOf(dashboard).clearNextStartedActivities();

        down = SystemClock.uptimeMillis();
        touch(dash, MotionEvent.ACTION_DOWN, slot, down);
        touch(dash, MotionEvent.ACTION_UP, slot, down);
        assertEquals(new ComponentName("com.example.music", "com.example.music.Main"),
                shadowOf(dashboard).getNextStartedActivity().getComponent());
    }

    /**
     * A search with no hits shows the empty label; changing the text must bring the matching apps
     * back instead of leaving the list empty.
     */
    @Test public void appPickerSearchFindsAppsAgainAfterNoMatch() {
        prefs.edit().putBoolean("setup_done", true).commit();
        launcher("com.example.music", "Music", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "settings_tab_2", 200);
        tap(settings, "settings_group_shortcuts", 200);
        tap(settings, "dock_shortcuts", 200);
        tap("dock_0", 200);
        View picker = dialog();
        // The picker's search box is taken as its first EditText.
        EditText search = Views.first(picker, EditText.class);
        search.setText("zzz");
        assertNotNull(labelled(picker, "No matching apps"));
        search.setText("mus");
        assertTrue(find(picker, "shortcut_app_com.example.music").isShown());
    }

    /**
     * With setup already done, the open_setup extra still starts the wizard, and exactly once: a
     * second pop finds no further intent.
     */
    @Test public void openSetupExtraStartsTheWizardOnce() {
        prefs.edit().putBoolean("setup_done", true).commit();
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("open_setup", true)).setup().get();
        idle(1000);
        assertEquals(OnboardingActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    /**
     * Covers three choosers: the phone app (saved as phone_package and used for dialing), the
     * default home (which records the current default before opening the system home settings) and
     * the projection app.
     */
    @Test public void phoneProjectionAndHomeAppsInSettings() throws Exception {
        prefs.edit().putBoolean("setup_done", true).commit();
        // The dialer answers ACTION_DIAL in the default category, which is how it appears in the
        // phone app list.
        launcher("com.example.dialer", "Dialer", Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT);
        launcher("com.example.carplay", "CarPlay", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "settings_tab_2", 200);
        tap(settings, "settings_group_shortcuts", 200);
        tap(settings, "phone_app", 200);
        labelled(dialog(), "Dialer").performClick();
        assertEquals("com.example.dialer", prefs.getString("phone_package", ""));
        // Opening AppDock entry 3 must send ACTION_DIAL to the chosen dialer package.
        AppDock.open(settings, 3);
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("com.example.dialer", dial.getComponent().getPackageName());

        launcher("com.example.home", "Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName device = new ComponentName("com.example.home", "com.example.home.Main");
        // Makes com.example.home the preferred choice between it and this app, so another launcher
        // is the current default home.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{device, new ComponentName(app, MainActivity.class)}, device);
        UnifiedSettings.show(settings, 5);
        tap(settings, "default_home", 200);
        // The previous default is stored in flattened form in the separate mycar_home preferences
        // file.
        assertEquals(device.flattenToString(), app.getSharedPreferences("mycar_home", 0).getString("previous_home", ""));
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
        tap(settings, "projection_select", 200);
        // Item 0 of the projection list is the CarPlay app registered above, which is saved as its
        // flattened component.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("com.example.carplay/com.example.carplay.Main", prefs.getString("projection_app_component", ""));
        assertNotNull(labelled(find(settings.getWindow().getDecorView(), "projection_select"), "CarPlay"));
    }

    /**
     * The audio row starts at Allow and requests READ_MEDIA_AUDIO when tapped; once the permission
     * is granted it shows Allowed and then opens the app's system details page, and row 4 opens
     * the notification listener settings.
     */
    @Test public void permissionsPageAsksThenShowsTheGrant() {
        prefs.edit().putBoolean("setup_done", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        ((EditText) find(root, "settings_search")).setText("Permissions");
        tap(settings, "settings_result_settings_group_permissions", 200);
        TextView audio = (TextView) find(root, "permission_status_2");
        assertEquals("Allow", audio.getText().toString());
        audio.performClick();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The row reads the permission again on a focus change, so the grant is shown only after
        // this call.
        audio.onWindowFocusChanged(true);
        assertEquals("Allowed", audio.getText().toString());
        audio.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        find(root, "permission_status_4").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }
}
