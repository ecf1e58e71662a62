/*
 * Lets the user export one vehicle's maintenance data to a JSON document or import one, using the
 * system file picker. pick() attaches a headless fragment under a fixed tag so the picker result
 * comes back to onActivityResult(), which moves file work to a single background thread. Exports
 * write the file and refresh the caller; imports are parsed, checked against the expected vehicle
 * and shown in a preview dialog before merge() applies them. Both directions cap the file at 512
 * KiB.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MaintenanceBackup extends Fragment {
    private static final String TAG = "mycar_maintenance_backup";
    private static final int EXPORT = 1;
    private static final int IMPORT = 2;
    private static final int MAX_BYTES = 512 * 1024;
    /**
     * One worker thread for the whole process, so exports and imports run one at a time in request
     * order.
     */
    private static final ExecutorService io =
            Executors.newSingleThreadExecutor();
    private String model;
    /**
     * Callback run after a successful export or restore; it is not saved in the instance state,
     * and refresh() skips it when null.
     */
    private Runnable refreshed;

    static void pick(Activity parent, String vehicle, boolean backup, Runnable refresh) {
        // Reuses the fragment already attached under TAG, so repeated picks do not add duplicates.
        MaintenanceBackup anchor = (MaintenanceBackup)
                parent.getFragmentManager().findFragmentByTag(TAG);
        if (anchor == null) {
            anchor = new MaintenanceBackup();
            // commitNow attaches the fragment before startActivityForResult below, which needs it
            // to be attached to its activity.
            parent.getFragmentManager().beginTransaction().add(anchor, TAG).commitNow();
        }
        anchor.model = vehicle;
        anchor.refreshed = refresh;
        // Export creates a JSON document with a suggested name from the vehicle; import accepts
        // any type because the content is validated later by parsing.
        Intent request = new Intent(backup ? Intent.ACTION_CREATE_DOCUMENT
                : Intent.ACTION_OPEN_DOCUMENT).setType(backup ? "application/json" : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (backup) {
            request.putExtra(Intent.EXTRA_TITLE, "MyCar-Maintenance-" + vehicle + ".json");
        }
        try {
            anchor.startActivityForResult(request, backup ? EXPORT : IMPORT);
        } catch (RuntimeException e) {
            tell(parent, "متصفح الملفات غير متاح", "File picker unavailable");
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the vehicle after the activity was recreated while the picker was open, so the
        // result still has a target.
        if (state != null) {
            model = state.getString("vehicle");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("vehicle", model);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Activity host = getActivity();
        // Ignores cancelled picks, unknown request codes and results arriving with no host or no
        // vehicle.
        if (host == null || result != Activity.RESULT_OK || data == null || model == null
                || request != EXPORT && request != IMPORT) {
            return;
        }
        Uri file = data.getData();
        // Only content URIs are accepted, as the content resolver is what reads and writes them
        // below.
        if (file == null || !"content".equals(file.getScheme())) {
            return;
        }
        Context app = host.getApplicationContext();
        // The application context and vehicle are captured here so the background task does not
        // read fields that a later pick() may change.
        String expectedVehicle = model;
        io.execute(() -> {
            try {
                if (request == EXPORT) {
                    write(app, expectedVehicle, file);
                    host.runOnUiThread(() -> {
                        tell(host, "تم حفظ النسخة الاحتياطية", "Backup saved");
                        refresh();
                    });
                } else {
                    MaintenanceStore.Profile profile = read(app, file);
                    // A backup saved for another vehicle is rejected; the exception lands in the
                    // catch below, so the user sees the same generic failure toast.
                    if (!expectedVehicle.equals(profile.vehicle)) {
                        throw new IOException("Wrong vehicle");
                    }
                    host.runOnUiThread(() -> preview(host, profile));
                }
            } catch (Exception e) {
                host.runOnUiThread(() -> tell(host, "تعذّر فتح أو حفظ هذه النسخة للسيارة",
                        "Unable to read or save this vehicle backup"));
            }
        });
    }

    /**
     * Skips the dialog when the activity is closing, since the background result can arrive after
     * that.
     */
    private void preview(Activity host, MaintenanceStore.Profile imported) {
        if (host.isFinishing() || host.isDestroyed()) {
            return;
        }
        // Open entries (done == 0) count as reminders and completed ones as service records.
        int reminders = 0, records = 0;
        for (MaintenanceStore.Entry entry : imported.entries) {
            if (entry.done == 0L) {
                reminders++;
            } else {
                records++;
            }
        }
        MaintenanceStore.Profile review = imported;
        long reading = review.reading();
        String details = CarUi.tr(host, "قراءة العداد: ", "Odometer: ")
                + (reading < 0L ? "—" : reading) + "\n"
                + CarUi.tr(host, "التذكيرات: ", "Reminders: ") + reminders + "\n"
                + CarUi.tr(host, "سجل الصيانة: ", "Service entries: ") + records;
        LinearLayout root = MaintenancePanel.create(host,
                "معاينة النسخة الاحتياطية", "Backup preview", "calendar");
        root.addView(UnifiedSettings.text(host, details, 17, false));
        // The buttons are created before the dialog exists, so a one-slot array carries the dialog
        // into their click handlers once it is assigned below.
        Dialog[] shown = new Dialog[1];
        root.addView(ServiceSettingsUi.button(host,
                CarUi.tr(host, "دمج واستعادة", "Merge and restore"),
                "maintenance_confirm_restore", true, () -> {
            try {
                // Alarms are rescheduled only after the merge succeeds; if merge throws, the
                // dialog stays open and only the failure toast is shown.
                MaintenanceStore.merge(host, review);
                MaintenanceAlerts.refresh(host);
                shown[0].dismiss();
                refresh();
                tell(host, "تمت استعادة المعلومات", "Maintenance data restored");
            } catch (RuntimeException e) {
                tell(host, "تعذّر استعادة النسخة", "Could not restore backup");
            }
        }));
        root.addView(ServiceSettingsUi.button(host,
                CarUi.tr(host, "إلغاء", "Cancel"), "maintenance_cancel_restore",
                false, () -> shown[0].dismiss()));
        shown[0] = MaintenancePanel.dialog(host, root, 540);
    }

    static void write(Context context, String vehicle, Uri file) throws Exception {
        byte[] data = MaintenanceStore.export(context, vehicle).getBytes(StandardCharsets.UTF_8);
        // The size is checked after UTF-8 encoding, the same limit the import reader applies.
        if (data.length > MAX_BYTES) {
            throw new IOException("Backup too large");
        }
        try (OutputStream out =
                     context.getContentResolver().openOutputStream(file, "wt")) {
            if (out == null) {
                throw new IOException("File unavailable");
            }
            out.write(data);
        }
        // The save is recorded only after the stream closes without error.
        MaintenanceStore.backupSaved(context, vehicle);
    }

    static MaintenanceStore.Profile read(Context context, Uri file) throws Exception {
        try (InputStream input =
                     context.getContentResolver().openInputStream(file)) {
            if (input == null) {
                throw new IOException("File unavailable");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads in 8 KiB chunks and stops before the buffer passes the cap: a file of exactly
            // 524288 bytes is accepted, while one more byte throws.
            for (int read; (read = input.read(chunk)) != -1;) {
                if (bytes.size() + read > MAX_BYTES) {
                    throw new IOException("Backup too large");
                }
                bytes.write(chunk, 0, read);
            }
            return MaintenanceStore.Profile.read(new JSONObject(
                    new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        }
    }

    private static void tell(Context context, String arabic, String english) {
        Toast.makeText(context, CarUi.tr(context, arabic, english),
                Toast.LENGTH_SHORT).show();
    }

    private void refresh() {
        if (refreshed != null) {
            refreshed.run();
        }
    }
}
