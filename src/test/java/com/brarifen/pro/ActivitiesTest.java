package com.brarifen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowPackageManager;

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

    @Before public void english() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        prefs.edit().putString("lang", "en").putBoolean("setup_done", true).commit();
    }

    private static View find(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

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

        settings.onBackPressed();
        find(root, "settings_tab_2").performClick();
        boolean before = prefs.getBoolean("audio_album_art", true);
        find(root, "album_art").performClick();
        assertEquals(!before, prefs.getBoolean("audio_album_art", true));
    }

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
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        Uri uri = Uri.parse("content://photos/road");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(image.toByteArray()));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        for (int i = 0; i < 100 && !"custom".equals(prefs.getString("wallpaper", "none")); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("custom", prefs.getString("wallpaper", "none"));
        assertTrue(Ui.customWallpaperFile(settings).length() > 0);
    }

    private static void register(ShadowPackageManager pm, String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        android.content.pm.ActivityInfo info = pm.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
    }

    @Test public void drawerListsFiltersHidesAndLaunches() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        register(pm, "com.example.maps", "Maps");
        register(pm, "com.example.music", "Music");
        register(pm, "com.example.phone", "Phone");
        prefs.edit().putStringSet("apps_drawer_hidden", new HashSet<>(Arrays.asList("com.example.phone")))
                .putString("apps_drawer_order", "[\"com.example.music\"]").commit();
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.openApps();
        AppsActivity drawer = opened(dashboard, AppsActivity.class);
        View root = drawer.getWindow().getDecorView();
        GridView grid = findGrid(root);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("com.example.music", ((AppsActivity.App) grid.getAdapter().getItem(0)).pkg);
        ((EditText) find(root, "apps_search")).setText("MAP");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent launched = shadowOf(drawer).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), launched.getComponent());
        assertFalse(drawer.isFinishing());
    }

    private static GridView findGrid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
