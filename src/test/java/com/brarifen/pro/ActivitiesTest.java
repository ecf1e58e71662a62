/*
 * Robolectric tests that drive the dashboard, the settings screen and the app drawer on a
 * landscape 1280×720 screen, starting each screen from the actions a user would take rather than
 * launching it directly. Each test begins with English preferences from the setup method. The
 * opened helper follows the activity that one screen started and brings it up, so the later checks
 * run against the real started screen. The checks cover settings navigation, search and saving,
 * which section a settings shortcut opens, wallpaper import from a device image, and the drawer's
 * order, hiding, filtering and launching.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.first;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** The settings screen and the app drawer, opened from the dashboard's own actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ActivitiesTest {
    private Context app;
    private SharedPreferences prefs;

    /**
     * Runs before every test, so each one starts from the same English-language preferences, which
     * the assertions read back.
     */
    @Before public void english() {
        app = RuntimeEnvironment.getApplication();
        prefs = Views.english(true);
    }

    /**
     * Fails unless the last started intent targets the expected class, then creates and fully sets
     * up that class from the same intent, so any extras it carries, such as a section, take
     * effect.
     */
    private <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test public void settingsHomeSectionsSearchAndSave() throws Exception {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.openSettings();
        SettingsActivity settings = opened(dashboard, SettingsActivity.class);
        View root = settings.getWindow().getDecorView();
        assertEquals(-1, UnifiedSettings.tab(settings));
        // Each section is checked from the home view: the tab is selected, search is hidden and
        // the scroll view is tagged with the section, and Back returns to home at -1.
        for (int section : new int[]{0, 2, 3, 4, 7, 5}) {
            find(root, "settings_tab_" + section).performClick();
            idle();
            assertEquals(section, UnifiedSettings.tab(settings));
            assertEquals(View.GONE, find(root, "settings_search").getVisibility());
            assertEquals(section, SettingsLayout.scrollView((FrameLayout) SettingsHub.get(settings, "main")).getTag());
            settings.onBackPressed();
            assertEquals(-1, UnifiedSettings.tab(settings));
        }
        ((EditText) find(root, "settings_search")).setText("navigation app");
        find(root, "settings_result_map_app").performClick();
        idle();
        assertEquals(3, UnifiedSettings.tab(settings));
        assertNotNull(find(root, "map_app"));

        // Back returns to the home view first, so the audio tab can be opened from its own button.
        settings.onBackPressed();
        find(root, "settings_tab_2").performClick();
        boolean before = prefs.getBoolean("audio_album_art", true);
        find(root, "album_art").performClick();
        // Only the flip of the stored value is checked, so the test holds whatever the default is.
        assertEquals(!before, prefs.getBoolean("audio_album_art", true));
    }

    /**
     * Each entry point names its section: the dock shortcut opens 4, the update screen opens 5.
     */
    @Test public void settingsExtrasPickTheSection() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        DockApps.shortcutSettings(from);
        assertEquals(4, UnifiedSettings.tab(opened(from, SettingsActivity.class)));
        UpdateOpenActivity updates = Robolectric.buildActivity(UpdateOpenActivity.class).setup().get();
        assertEquals(5, UnifiedSettings.tab(opened(updates, SettingsActivity.class)));
    }

    @Test public void deviceImageBecomesTheWallpaper() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.pickWallpaperFromDevice();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A real 64×36 PNG is served for the content URI, so the import has actual image bytes to
        // decode.
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        Uri uri = Uri.parse("content://photos/road");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(image.toByteArray()));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The test waits for the preference instead of checking it at once, so the wallpaper may
        // finish saving after the result is delivered.
        await(() -> "custom".equals(prefs.getString("wallpaper", "none")));
        assertEquals("custom", prefs.getString("wallpaper", "none"));
        assertTrue(Ui.customWallpaperFile(settings).length() > 0);
    }

    @Test public void drawerListsFiltersHidesAndLaunches() throws Exception {
        launcher("com.example.maps", "Maps", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        launcher("com.example.music", "Music", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        launcher("com.example.phone", "Phone", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // Phone is hidden and Music is put first in the saved order, so two apps remain and Music
        // leads.
        prefs.edit().putStringSet("apps_drawer_hidden", new HashSet<>(Arrays.asList("com.example.phone")))
                .putString("apps_drawer_order", "[\"com.example.music\"]").commit();
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.openApps();
        AppsActivity drawer = opened(dashboard, AppsActivity.class);
        View root = drawer.getWindow().getDecorView();
        GridView grid = first(root, GridView.class);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("com.example.music", ((AppsActivity.App) grid.getAdapter().getItem(0)).pkg);
        ((EditText) find(root, "apps_search")).setText("MAP");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent launched = shadowOf(drawer).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), launched.getComponent());
        // Launching an app leaves the drawer open.
        assertFalse(drawer.isFinishing());
    }
}
