package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.first;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.labelled;
import static com.brarifen.pro.Views.shown;
import static com.brarifen.pro.Views.tap;
import static com.brarifen.pro.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarifen.web.CrashReports;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Wi-Fi and Bluetooth controls, the VIP lock, updates and app storage, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SystemJobsTest {
    private Context app;
    private SharedPreferences prefs;

    @Before public void english() {
        app = RuntimeEnvironment.getApplication();
        prefs = Views.english(true);
    }

    private static void press(View dash, float x, float y, long hold) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        dash.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold > 0) Thread.sleep(hold);
        dash.dispatchTouchEvent(MotionEvent.obtain(time, time + hold, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private SettingsActivity settings(int section) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("settings_section", section)).setup().get();
        idle();
        return settings;
    }

    /** J22: the header's Wi-Fi button; a long press opens the connectivity dialog. */
    @Test public void wifiAndBluetoothQuickControls() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        // Drawing the dashboard lays out its touch targets, as on screen.
        main.dash.draw(new Canvas(Bitmap.createBitmap(main.dash.getWidth(), main.dash.getHeight(), Bitmap.Config.ARGB_8888)));
        press(main.dash, 640, 300, 0);  // the first touch ends the logo motion
        // Header slot 1 is Wi-Fi (66..114, 10..58 at this size): a short tap opens the system panel.
        press(main.dash, 90, 34, 0);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(main).getNextStartedActivity().getAction());
        press(main.dash, 90, 34, 600);
        View root = dialog();
        assertNotNull(labelled(root, "البلوتوث مغلق حالياً"));
        assertNotNull(labelled(root, "الواي فاي متصل ومفعّل (للخرائط والطقس والراديو)"));
        // Bluetooth with its permission granted asks the system to switch the adapter on.
        shadowOf(main).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        labelled(root, "تفعيل البلوتوث").performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        // Reopened after the radios changed, the rows follow the system managers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        ShadowDialog.getLatestDialog().dismiss();
        press(main.dash, 90, 34, 600);
        root = dialog();
        assertNotNull(labelled(root, "مفعّل ✓"));
        labelled(root, "تفعيل الواي فاي").performClick();
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(main).getNextStartedActivity().getAction());
        ((View) labelled(root, "تلقائي: مفعّل ✓").getParent()).performClick();
        assertFalse(prefs.getBoolean("auto_wifi", true));
    }

    /** J23: activation from the settings card is refused and the VIP designs stay locked. */
    @Test public void vipStaysLockedWhenActivationIsRefused() throws Exception {
        SettingsActivity settings = settings(5);
        View page = settings.getWindow().getDecorView();
        assertNotNull(find(page, "vip_status_free"));
        find(page, "vip_edition_activate").performClick();
        View sheet = dialog();
        EditText key = first(sheet, EditText.class);
        Button submit = first(sheet, Button.class);
        key.setText("12345");
        submit.performClick();
        assertNotNull(labelled(sheet, "صيغة المفتاح غير صحيحة. تحقق من الحروف والأرقام"));
        key.setText("ABCDE-FGH23");
        submit.performClick();
        await(submit::isEnabled);
        // The service cannot be reached here: the attempt ends in the connection message.
        assertNotNull(labelled(sheet, "تعذر الاتصال بخدمة التفعيل. حاول مجددًا"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(CarLicense.active(settings));
        assertNotNull(find(page, "vip_status_free"));
        // Its host has no fixed-address way round: without DNS the request fails.
        try {
            LibraryConnection.redeem(new byte[0], "redeem");
            throw new AssertionError("reached the licence service");
        } catch (IOException expected) { }

        // A locked VIP player design opens the activation sheet instead of being chosen.
        SettingsActivity audio = settings(2);
        Dialog before = ShadowDialog.getLatestDialog();
        find(audio.getWindow().getDecorView(), "player_design_" + PlayerVip.IDS[0]).performClick();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertNotNull(labelled(dialog(), "Activate MyCar VIP"));
        assertFalse(prefs.contains("vip_player_design"));
    }

    /** J24: "Check now" finds the published release and its notes; its download stops at the signer check; the provider serves an APK. */
    @Test public void updateCheckDownloadAndInstall() throws Exception {
        Online.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View page = settings.getWindow().getDecorView();
        tap(page, "settings_tab_5", 0);
        tap(page, "updates_check_now", 0);
        TextView state = (TextView) find(page, "updates_state");
        await(() -> text(state).startsWith("New update available · 1.1.0"));
        assertEquals("Published version  1.1.0", text(find(page, "updates_published")));
        state.performClick();
        assertNotNull(labelled(dialog(), "Version 1.1.0"));
        assertNotNull(labelled(dialog(), "Quicker dashboard at start"));
        assertNotNull(labelled(dialog(), "A shorter, slightly louder chime when passing the road limit"));
        labelled(dialog(), "Download update").performClick();
        await(() -> text(state).startsWith("Could not complete the update"));
        // The served file has the listed size and hash; unsigned, it is refused by the identity check.
        assertEquals("APK identity or version mismatch", last(ShadowLog.getLogsForTag("MyCarUpdates")).throwable.getMessage());

        File apk = new File(app.getCacheDir(), "MyCar-1.1.0.apk");
        try (FileOutputStream output = new FileOutputStream(apk)) { output.write("PK-apk".getBytes()); }
        // Without the install permission the user is sent to allow it first.
        assertFalse(UpdateDownload.install(settings, apk));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(settings).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(UpdateDownload.install(settings, apk));
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpdateApkProvider.MIME, view.getType());
        // The installer finds the downloaded file through the provider's authority.
        try (Cursor file = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("MyCar-1.1.0.apk", file.getString(0));
            assertEquals(6, file.getLong(1));
        }
        try {
            app.getContentResolver().query(Uri.parse("content://com.brarifen.pro.updates/notes.apk"), null, null, null, null);
            throw new AssertionError("served a file that is no update");
        } catch (IllegalArgumentException expected) { }
    }

    /** J25: a crash report sent from the system page is received, and its reference shown. */
    @Test public void crashReportIsSentWithItsReference() throws Exception {
        Online.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View page = settings.getWindow().getDecorView();
        tap(page, "settings_tab_5", 0);
        tap(page, "crash_report", 0);
        View report = dialog();
        await(() -> find(report, "crash_send") != null);
        tap(report, "crash_send", 0);
        await(() -> shown(report).contains("Reference "));
        JSONObject received = last(CrashReports.received());
        assertTrue(shown(report), shown(report).contains("Reference " + received.getString("id")));
        assertEquals("1.0.0", received.getString("app"));
    }

    private static <T> T last(List<T> items) { return items.get(items.size() - 1); }

    /** J24: the dashboard offers what's new once per installed version. */
    @Test public void whatsNewOncePerVersion() {
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        dashboard.windowFocusChanged(true);
        idle();
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        labelled(dialog(), "Done").performClick();
        assertFalse(note.isShowing());
        dashboard.windowFocusChanged(false).windowFocusChanged(true);
        idle();
        assertSame(note, ShadowDialog.getLatestDialog());
    }

    /** J27: the downloads page's storage card opens the saved-files manager. */
    @Test public void storageCardManagesSavedFiles() throws Exception {
        File quran = new File(app.getFilesDir(), "saved-music/quran");
        assertTrue(quran.mkdirs());
        try (FileOutputStream output = new FileOutputStream(new File(quran, "12.mp3"))) { output.write(new byte[3000]); }
        try (FileOutputStream output = new FileOutputStream(new File(quran, "13.part"))) { output.write(new byte[2000]); }
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 250_000, 250_000);
        SettingsActivity settings = settings(2);
        View page = settings.getWindow().getDecorView();
        find(page, "audio_tab_downloads").performClick();
        idle(1600);
        assertNotNull(labelled(page, "1.02"));  // GB free: 250,000 blocks of 4 KiB
        find(page, "manage_downloads").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(labelled(dialog(), "Clean incomplete downloads · 2.00 kB"));
        assertNotNull(labelled(dialog(), "Delete saved files · 3.00 kB"));
    }

    /** J27: cleanup removes old installers and broken downloads, keeps a newer release and other files. */
    @Test public void cleanupKeepsWhatIsStillNeeded() throws Exception {
        long stale = System.currentTimeMillis() - 2 * DownloadCleanup.STALE_MILLIS;
        String[] names = {"MyCar-0.9.0.apk", "MyCar-1.3.0.apk.part", "MyCar-2.0.0.apk", "notes.txt"};
        for (String name : names) {
            File file = new File(app.getCacheDir(), name);
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(new byte[1000]); }
            assertTrue(file.setLastModified(stale));
        }
        SettingsActivity settings = settings(5);
        find(settings.getWindow().getDecorView(), "asset_files").performClick();
        find(dialog(), "asset_files_clean").performClick();
        await(() -> find(dialog(), "download_cleanup_clean").isEnabled());
        View cleanup = dialog();
        assertEquals("1,000 B", ((TextView) find(cleanup, "download_cleanup_size_installers")).getText().toString());
        find(cleanup, "download_cleanup_clean").performClick();
        find(dialog(), "download_cleanup_confirm").performClick();
        await(() -> ((TextView) find(cleanup, "download_cleanup_result")).getText().toString().startsWith("Freed"));
        assertFalse(new File(app.getCacheDir(), names[0]).exists());
        assertFalse(new File(app.getCacheDir(), names[1]).exists());
        assertTrue(new File(app.getCacheDir(), names[2]).exists());
        assertTrue(new File(app.getCacheDir(), names[3]).exists());
    }
}
