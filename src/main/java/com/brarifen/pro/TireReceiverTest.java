/*
 * Runs a bounded tire-pressure receiver check from a settings dialog. Pressing the test button
 * picks the first attached USB device that TpmsMonitor accepts and that is neither set up for OBD
 * nor reserved. If the app lacks permission for it, a one-off broadcast receiver waits for the
 * permission reply. The device is then read on a worker thread for up to 15 seconds, and the
 * result is posted back to the main thread for display. Dismissing the dialog clears running,
 * drops queued main-thread posts and removes any pending receiver, so late work has no visible
 * effect.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Bounded USB TPMS receiver smoke test in local service settings. */
final class TireReceiverTest {
    private final Activity activity;
    private final UsbManager usb;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cleared only on dismiss; the worker's continue condition and finish both poll it, so an
     * in-flight test stops reading and never writes into a closed dialog.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private BroadcastReceiver permissionReply;
    private Dialog dialog;
    private TextView status;
    /**
     * Blocks a second test while one is pending; set once a device is chosen and cleared only in
     * finish, and it is read and written on the main thread only.
     */
    private boolean busy;

    private TireReceiverTest(Activity activity) {
        this.activity = activity;
        usb = activity.getSystemService(UsbManager.class);
    }

    /**
     * Each call builds a fresh instance, so no busy, running or receiver state carries over
     * between dialogs.
     */
    static void open(Activity activity) { new TireReceiverTest(activity).show(); }

    private void show() {
        LinearLayout root = ServiceSettingsUi.panel(activity, "معاينة واختبار الكفرات",
                "Tire receiver preview and test", "tire");
        ServiceSettingsUi.note(activity, root,
                "يعرض المشترك الضغط والحرارة لكل كفر. وصّل مستقبل USB وحساساتك لاختبار وصول قراءة قبل الاشتراك.",
                "Members can monitor pressure and temperature for each tire. Connect your USB receiver and sensors to test a reading.");

        status = UnifiedSettings.text(activity, "", 16, true);
        status.setContentDescription("tpms_test_status");
        root.addView(status);
        root.addView(ServiceSettingsUi.button(activity, tr("اختبر المستقبل", "Test receiver"),
                "tpms_test_start", true, this::select));
        root.addView(ServiceSettingsUi.button(activity, tr("رجوع", "Back"), "tpms_test_close",
                false, () -> dialog.dismiss()));

        dialog = MaintenancePanel.dialog(activity, root, 560);
        dialog.setOnDismissListener(value -> {
            running.set(false);
            main.removeCallbacksAndMessages(null);
            unregister();
        });
    }

    private void select() {
        if (busy) return;
        if (usb != null) {
            // Only the first eligible device is tried, and every path inside returns, so the "no
            // receiver" message shows only when usb is null or nothing qualifies.
            for (UsbDevice device : usb.getDeviceList().values()) {
                if (!TpmsMonitor.supported(device) || TpmsMonitor.configuredForObd(activity, device)
                        || TpmsMonitor.reserved(device)) {
                    continue;
                }
                busy = true;
                if (usb.hasPermission(device)) {
                    read(device);
                    return;
                } else {
                    // A random suffix makes each request's action unique, so a reply to an earlier
                    // request cannot reach this receiver; onReceive also checks the action.
                    String action = activity.getPackageName() + ".TIRE_TEST_" + UUID.randomUUID();
                    permissionReply = new BroadcastReceiver() {
                        @Override public void onReceive(Context context, Intent intent) {
                            if (!action.equals(intent.getAction())) return;
                            // Unregistering first makes the receiver handle one reply only.
                            unregister();
                            if (usb.hasPermission(device)) read(device);
                            else finish(tr("يلزم السماح باتصال USB للاختبار",
                                    "USB permission is required"));
                        }
                    };
                    try {
                        // From API 33 a runtime receiver must declare its export state; with
                        // setPackage on the intent, delivery stays inside this app.
                        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(permissionReply,
                                new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                        else activity.registerReceiver(permissionReply, new IntentFilter(action));
                        usb.requestPermission(device, PendingIntent.getBroadcast(activity, 0,
                                new Intent(action).setPackage(activity.getPackageName()),
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
                    } catch (RuntimeException e) {
                        // If registration or the request throws, the receiver is removed and
                        // finish clears busy, so the button works again.
                        unregister();
                        finish(tr("تعذّر طلب إذن USB", "Could not request USB permission"));
                    }
                    return;
                }
            }
        }
        status.setText(tr("لم يظهر مستقبل متوافق متاح للاختبار",
                "No compatible receiver is available"));
    }

    private void read(UsbDevice device) {
        status.setText(tr("المستقبل متصل، بانتظار قراءة لمدة ١٥ ثانية…",
                "Receiver connected. Waiting up to 15 seconds for a reading…"));
        new Thread(() -> {
            AtomicBoolean received = new AtomicBoolean();
            // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the
            // 15-second window.
            long deadline = SystemClock.elapsedRealtime() + 15_000L;
            String result;
            try {
                // The condition ends the read when the dialog closes, a usable reading arrives, or
                // the deadline passes.
                TpmsUsbReader.read(usb, device, () ->
                        running.get() && !received.get()
                                && SystemClock.elapsedRealtime() < deadline,
                        reading -> {
                            // A reading flagged lostSignal does not count as a pass.
                            if (!reading.lostSignal) received.set(true);
                        });
                result = tr(received.get()
                                ? "نجح الاختبار ووصلت قراءة حساس"
                                : "اتصل المستقبل ولم تصل قراءة خلال الاختبار",
                        received.get()
                                ? "Test passed. A sensor reading was received"
                                : "Receiver connected. No sensor reading arrived during the test");
            } catch (Exception e) {
                result = tr("تعذّرت قراءة المستقبل", "Could not read from the receiver");
            }
            String finalResult = result;
            // Views must be touched on the main thread; if the dialog is dismissed first,
            // removeCallbacksAndMessages drops this post.
            main.post(() -> finish(finalResult));
        }, "TPMS-compatibility").start();
    }

    private void finish(String message) {
        busy = false;
        // Guards against a dismissed dialog or destroyed activity, but busy is cleared either way.
        if (running.get() && !activity.isDestroyed()) status.setText(message);
    }

    private void unregister() {
        if (permissionReply != null) {
            try { activity.unregisterReceiver(permissionReply); }
            catch (IllegalArgumentException ignored) { }
            permissionReply = null;
        }
    }

    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }
}
