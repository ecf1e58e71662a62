/*
 * Drives the vehicle features through their own screens in a 1280x720 landscape Robolectric run:
 * an OBD adapter precheck over Bluetooth and a USB serial line, tire receiver frames, maintenance
 * reminders with backup and restore, and GPS trip recording. Each test builds views through the
 * app's entry points, taps them by key with Views, and runs the main looper until background work
 * posts back. The SerialLine shadow replaces USB bulk transfers and keeps static state, a chunk
 * queue and a socket, that outlives a test, so the OBD test clears its socket when done. Actions
 * behind the licence are checked to end at the activation dialog or to do nothing.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.dialog;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.in;
import static com.brarifen.pro.Views.shown;
import static com.brarifen.pro.Views.tap;
import static com.brarifen.pro.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brarifen.elm.ElmAdapterStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** OBD-II without the licence, tire pressure, maintenance and trips, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class VehicleJobsTest {
    /**
     * The Robolectric application, whose shadowed system services let the tests add USB devices,
     * Bluetooth bonds, permissions and locations.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before public void english() {
        // English is stored before any screen is built, without marking setup done, so every
        // asserted English string holds; the bare activity only hosts the dialogs.
        Views.english(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A USB serial chip on the bus: its IN endpoint gives the queued chunks, or, while an ELM327
     * stand-in is plugged in, the bridge carries both directions to it.
     */
    @Implements(UsbDeviceConnection.class)
    public static class SerialLine extends ShadowUsbDeviceConnection {
        /**
         * Chunks the IN endpoint hands out, one per transfer in queue order; being static,
         * anything left over carries into the next test that uses this shadow.
         */
        static final ConcurrentLinkedQueue<byte[]> chunks = new ConcurrentLinkedQueue<>();
        /**
         * While set, every transfer goes to this socket instead of the queue, so it must be closed
         * and set back to null after use.
         */
        static Socket elm;

        /**
         * Copies the requested slice and passes it to the four-argument form; offset 4 with length
         * 8, for example, hands on bytes 4 to 11.
         */
        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return bulkTransfer(endpoint, Arrays.copyOfRange(buffer, offset, offset + length), length, timeout);
        }

        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
            if (elm != null) try {
                if (!in) { elm.getOutputStream().write(buffer, 0, length); return length; }
                // In Java a socket timeout of 0 means waiting forever, so a zero USB timeout is
                // raised to 1 ms to keep each read bounded; a timeout then reads as 0 bytes and
                // any other socket error as -1.
                elm.setSoTimeout(Math.max(1, timeout));
                return elm.getInputStream().read(buffer, 0, length);
            } catch (SocketTimeoutException quiet) { return 0; } catch (IOException lost) { return -1; }
            // Without a socket, an IN transfer takes the next queued chunk and an OUT transfer
            // reports its whole buffer as written; an empty queue reads as 0 bytes.
            byte[] next = in ? chunks.poll() : buffer;
            if (next == null) return 0;
            // The chunk lands at the start of the caller's buffer, so it must be no longer than
            // that buffer.
            if (in) System.arraycopy(next, 0, buffer, 0, next.length);
            return next.length;
        }
    }

    /** A CH340 serial chip (the TPMS007 receiver's, and common on OBD cables) with permission granted. */
    private UsbDevice ch340() {
        // A vendor-specific interface (class 0xFF) with two bulk endpoints, encoded as USB
        // descriptors are: 0x82 has the direction bit set, so it is IN, and 0x02 is OUT, each of
        // type 2 (bulk) with 32-byte packets.
        UsbInterface serial = new UsbInterface(0, 0, null, 0xFF, 1, 2);
        serial.setEndpoints(new Parcelable[] {new UsbEndpoint(0x82, 2, 32, 0), new UsbEndpoint(0x02, 2, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, "QinHeng",
                "USB Serial", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        // Passing true attaches the device with permission already granted, so no permission
        // prompt interrupts the flow.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static boolean activationShown() {
        // Runs the looper, then matches the latest dialog by a heading in its text.
        return shown(dialog()).contains("Activate MyCar VIP");
    }

    @Test @Config(shadows = SerialLine.class)
    public void obdAdapterPickerReachesTheCarOverUsbWhileLicensedPagesStopAtActivation() throws Exception {
        // Bluetooth lists the adapters paired with the head unit.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A single bonded device with a fixed address is enough to check that the classic picker
        // lists it by that address.
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("00:1D:A5:68:98:8B")));
        ObdPrecheck.show(activity);
        // The returned precheck dialog stays open behind the method and device pickers and is
        // reused for the USB run below.
        Dialog precheck = tap("obd_precheck_start", 0);
        tap("obd_method_classic", 0);
        assertTrue(shown(in(ShadowDialog.getLatestDialog(), "obd_bluetooth_device_0")).contains("00:1D:A5:68:98:8B"));
        tap("obd_picker_cancel", 0);

        // A USB cable to the car: the precheck finds the protocol through the serial chip.
        try (ElmAdapterStandIn car = ElmAdapterStandIn.start(0)) {
            // The USB line is connected to the adapter's port before the device is picked, so the
            // first bytes of the probe already reach it.
            SerialLine.elm = new Socket(InetAddress.getLoopbackAddress(), car.port());
            ch340();
            in(precheck, "obd_precheck_start").performClick();
            tap("obd_method_usb", 0);
            tap("obd_usb_device_0", 0);
            tap("obd_usb_baud_38400", 0);
            // The status starts with Testing while the probe runs off the main thread; await runs
            // the looper until that changes, and the result must then be a pass.
            await(() -> !text(in(precheck, "obd_precheck_status")).startsWith("Testing"));
            assertTrue(text(in(precheck, "obd_precheck_status")).startsWith("Connection passed"));
        } finally {
            // Closed and cleared even when the precheck fails, since the static socket would
            // otherwise carry the next test's USB traffic.
            SerialLine.elm.close();
            SerialLine.elm = null;
        }

        // The sensor card's readings include the transmission temperature.
        LinearLayout cards = CarUi.column(activity);
        // Adds the card settings row to cards; the empty callback ignores any change it reports.
        ObdCardPanel.entry(activity, cards, () -> { });
        find(cards, "card_layout_sensors").performClick();
        tap("obd_card_readings", 0);
        // The pin key ends in the reading's id written in decimal, which is how Java concatenates
        // an int onto a string.
        tap("sensor_pin_" + 0x221E1C, 0);
        tap("sensor_pins_save", 0);
        // Saving pins needs no licence and is read back from SensorCard's store.
        assertTrue(SensorCard.pins(activity).contains(0x221E1C));

        // Live readings, fault codes, the adapter choice and the VIN report ask for the licence.
        LinearLayout page = CarUi.column(activity);
        VehicleSettingsPage.arrange(activity, page, null);
        find(page, "vehicle_faults_open").performClick();
        Dialog faults = ShadowDialog.getLatestDialog();
        // Without the licence the fault dialog shows an activate button and no scan button.
        assertNotNull(in(faults, "health_activate"));
        assertNull(find(faults.getWindow().getDecorView(), "health_faults_scan"));
        // The fourth tab, index 3, holds the adapter choice, which also stops at activation.
        in(faults, "vehicle_health_tabs_3").performClick();
        in(faults, "health_adapter_choose").performClick();
        assertTrue(activationShown());
        VehicleHealthDashboard.settingsEntry(activity, page, "");
        find(page, "vehicle_health_dashboard").performClick();
        tap("health_report", 0);
        assertTrue(activationShown());
        ObdMonitorService.start(activity, () -> null, "OBD");
        // With no licence the monitor is refused: no service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test @Config(shadows = SerialLine.class)
    public void tireReceiverTestReadsASensorFrameWhileMonitoringStaysLocked() throws Exception {
        // Sync bytes 0x55 0xAA lead the frame; the other values are what the parser turns into the
        // front-left, 240.8 kPa, 25 °C leak reading asserted below.
        byte[] frame = {0x55, (byte) 0xAA, 8, 0, 70, 75, 0x08, 0};
        // The last byte is the XOR of the seven before it: 0xFF after the sync bytes, then 0xF7,
        // 0xF7, 0xB1, 0xFA and finally 0xF2.
        for (int i = 0; i < 7; i++) frame[7] ^= frame[i];
        // Frames arrive split anywhere and after noise; a bad checksum drops the frame.
        List<Tpms007Frames.Reading> readings = new ArrayList<>();
        // Twenty bytes: a lone 0x55 as noise, the frame at 1 to 8, a second copy at 9 to 16, and
        // three zero bytes.
        byte[] stream = new byte[20];
        stream[0] = 0x55;
        System.arraycopy(frame, 0, stream, 1, 8);
        System.arraycopy(frame, 0, stream, 9, 8);
        // Flipping the low bit of byte 16, the second copy's checksum, makes that copy fail, so
        // exactly one reading is expected.
        stream[16] ^= 1;
        Tpms007Frames parser = new Tpms007Frames();
        // The first call passes five bytes, splitting the first frame after its fourth byte, so
        // the parser must keep the partial frame between calls.
        parser.append(stream, 0, 5, readings::add);
        parser.append(stream, 5, 15, readings::add);
        assertEquals(1, readings.size());
        assertEquals(Tpms007Frames.Wheel.FRONT_LEFT, readings.get(0).wheel);
        assertEquals(240.8, readings.get(0).pressureKpa, 0.01);
        assertEquals(25, readings.get(0).degreesCelsius);
        assertTrue(readings.get(0).leak);

        // Without the licence the tire screen offers the receiver test instead.
        LinearLayout page = CarUi.column(activity);
        VehicleSettingsPage.arrange(activity, page, null);
        find(page, "tpms_open").performClick();
        Dialog test = tap("tpms_test_start", 0);
        // With no USB device attached the test ends at once with this status.
        assertEquals("No compatible receiver is available", text(in(test, "tpms_test_status")));
        ch340();
        // The frame is queued as three bytes then five, so the receiver test must join two reads
        // into one frame.
        SerialLine.chunks.add(Arrays.copyOfRange(frame, 0, 3));
        SerialLine.chunks.add(Arrays.copyOfRange(frame, 3, 8));
        tap("tpms_test_start", 0);
        // Waits until the status starts with Test, then requires the exact pass message.
        await(() -> text(in(test, "tpms_test_status")).startsWith("Test"));
        assertEquals("Test passed. A sensor reading was received", text(in(test, "tpms_test_status")));
        TpmsMonitor.enable(activity, true);
        // Enabling monitoring is ignored without the licence.
        assertFalse(TpmsMonitor.enabled(activity));
    }

    @Test public void maintenanceRemindersComeDueByDistanceAndDateAndTheBackupRoundTrips() throws Exception {
        // A vehicle of its own, so the process-wide maintenance cache starts empty.
        app.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit().putString("vehicle_model", "jobs_car").commit();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        LinearLayout page = CarUi.column(activity);
        VehicleMaintenanceEntry.add(activity, page);
        find(page, "vehicle_maintenance_open").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        in(sheet, "maintenance_quick_mileage").performClick();
        ((EditText) in(ShadowDialog.getLatestDialog(), "maintenance_mileage_input")).setText("120000");
        tap("maintenance_mileage_save", 0);
        in(sheet, "maintenance_add").performClick();
        in(sheet, "maintenance_kind_oil").performClick();
        ((EditText) in(sheet, "maintenance_target")).setText("120501");
        in(sheet, "maintenance_save").performClick();
        assertEquals(0, shadowOf(notifications).size());
        // Driving brings the odometer within the 500 km notice.
        OilDistance.accept(activity, 600f);
        // Two readings of 600 raise the stored odometer to 120001, as the backup shows below,
        // leaving 120501 − 120001 = 500 km and posting the oil notice.
        OilDistance.accept(activity, 600f);
        Notification oil = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Engine oil and filter", oil.extras.getString(Notification.EXTRA_TITLE));
        // The number is wrapped in U+2066 and U+2069, the Unicode left-to-right isolate marks,
        // which keep its digits in order inside right-to-left text.
        assertEquals("Remaining: \u2066500\u2069 km · oil change", oil.extras.getString(Notification.EXTRA_TEXT));

        // Tab index 2 is where the date-based insurance reminder is added.
        in(sheet, "maintenance_tab_2").performClick();
        in(sheet, "maintenance_add").performClick();
        in(sheet, "maintenance_kind_insurance").performClick();
        in(sheet, "maintenance_date").performClick();
        // Applying the date picker unchanged keeps its starting date, which the entry shows as due
        // today, so a second notification is posted.
        tap("reminder_date_apply", 0);
        in(sheet, "maintenance_save").performClick();
        List<String> titles = new ArrayList<>();
        for (Notification posted : shadowOf(notifications).getAllNotifications())
            titles.add(posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(titles.toString(), titles.size() == 2 && titles.contains("Insurance"));
        assertTrue(shown(in(sheet, "maintenance_entry_insurance")).contains("Due today"));

        // Export writes the profile to the picked document; restoring it previews and merges it.
        String vehicle = MaintenanceStore.vehicle(activity);
        in(sheet, "maintenance_quick_history").performClick();
        in(sheet, "maintenance_export").performClick();
        Uri file = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registered before the picker result arrives, since the save writes to that URI once the
        // result is delivered.
        shadowOf(app.getContentResolver()).registerOutputStream(file, saved);
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        // Answers the create-document intent as if the user picked file.
        shadowOf(activity).receiveResult(export, Activity.RESULT_OK, new Intent().setData(file));
        // The write finishes off the main thread; the toast marks that it is done.
        await(() -> "Backup saved".equals(ShadowToast.getTextOfLatestToast()));
        String exported = saved.toString("UTF-8");
        // The saved JSON reads back with the odometer and both reminders.
        MaintenanceStore.Profile backup = MaintenanceStore.Profile.read(new org.json.JSONObject(exported));
        assertEquals(120001, backup.reading());
        assertEquals(2, backup.entries.size());
        // A completed export records when it ran as lastBackup.
        assertTrue(MaintenanceStore.load(activity).lastBackup > 0);

        in(sheet, "maintenance_quick_history").performClick();
        in(sheet, "maintenance_import").performClick();
        // Registered before the open-document result so the restore reads the saved bytes.
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(saved.toByteArray()));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        await(() -> find(dialog(), "maintenance_confirm_restore") != null);
        String preview = shown(dialog());
        // The preview shows the odometer and reminder count before anything is merged.
        assertTrue(preview, preview.contains("Odometer: 120001\nReminders: 2"));
        tap("maintenance_confirm_restore", 0);
        assertEquals("Maintenance data restored", ShadowToast.getTextOfLatestToast());
        // After the restore, a fresh export must reproduce the saved file once any backup stamp in
        // it is set to 0, because that stamp changes between exports.
        assertEquals(exported, MaintenanceStore.export(activity, vehicle).replaceAll("\"backup\":\\d+", "\"backup\":0"));
    }

    @Test public void tripRecordedFromFixesIsArchivedAndShownInTheHistory() throws Exception {
        // Fine location is granted first so tracking can receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard starts background tracking once setup is done.
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(TripTrackingService.class.getName(), tracking.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is built from it and sent
        // one start command.
        ServiceController<TripTrackingService> service =
                Robolectric.buildService(TripTrackingService.class, tracking).create().startCommand(0, 1);
        try {
            assertTrue(TripTrackingService.tracking());
            // Waits until TripSession has loaded its stored state; metres may already hold an
            // earlier distance, so the trip is measured as a difference.
            await(() -> TripSession.loaded);
            double before = TripSession.metres;
            LocationManager location = app.getSystemService(LocationManager.class);
            // Half a minute north at 22 m/s, one fix a second.
            for (int i = 0; i < 30; i++) {
                idle(1000);
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                // Each fix moves 0.0002 degrees of latitude, about 22.2 m, matching 22 m/s over
                // the one-second gap.
                fix.setLatitude(24.7 + i * 0.0002);
                fix.setLongitude(46.67);
                fix.setAccuracy(5);
                fix.setSpeed(22);
                fix.setTime(1_700_000_000_000L + i * 1000L);
                // The elapsed-realtime stamp follows the clock that idle advanced, so consecutive
                // fixes are one second apart.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(location).simulateLocation(fix);
            }
            idle();
            // Thirty fixes give 29 steps of about 22.2 m, roughly 644 m, within 40 m of 640.
            assertEquals(640, TripSession.metres - before, 40);

            // The trip card's menu starts a new trip, which archives this one.
            CardTouchActions.tap(main, "trip", () -> { });
            Dialog menu = tap("trip_quick_start", 0);
            // The menu closes once the new trip has started and the old one is archived.
            await(() -> !menu.isShowing());
            CardTouchActions.tap(main, "trip", () -> { });
            tap("trip_quick_history", 0);
            // The archived trip lists as 0.6 km, about 644 m rounded to one decimal.
            assertTrue(shown(in(ShadowDialog.getLatestDialog(), "trip_recent_0")).contains("0.6 km"));
            tap("trip_recent_0", 0);
            Dialog details = ShadowDialog.getLatestDialog();
            assertEquals("0.6 km", text(in(details, "driving_value_distance")));
            // 22 m/s times 3.6 is 79.2 km/h, shown as 79.
            assertEquals("79 km/h", text(in(details, "driving_value_average")));
        } finally {
            // Destroying the service even when an assertion fails keeps tracking from running into
            // later tests.
            service.destroy();
        }
    }
}
