/*
 * Runs a one-shot adapter-and-vehicle test from a settings dialog and reports one of four
 * outcomes, or a timeout. show builds the panel, and picking a connection in ObdAdapterPicker
 * starts a Run. The Run opens the transport on the shared IO pool, calls probe (ELM
 * initialization, then ObdReadCheck) and posts the verdict to the main thread. A 45-second
 * deadline on the main handler races that post, and the volatile done flag lets only the first of
 * the two reach the completion. Dismissing the dialog closes the picker and cancels any run in
 * flight.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirato.core.Elm;
import com.prirato.core.Transport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * OBD adapter compatibility check: plug the adapter in and the ignition on,
 * pick the connection type, and {@link ObdReadCheck} tells whether the vehicle
 * answers a basic read over that adapter. The verdict is shown in the
 * Arabic-first UI and delivered on the main thread.
 */
final class ObdPrecheck {

    /**
     * Outcomes of probe, each mapped to one message by message(). The completion handler in show
     * also receives null, which stands for the 45-second deadline and is never one of these
     * constants.
     */
    enum Result {
        /** The vehicle answered the basic read request. */
        OK,
        /** The adapter talked but the vehicle did not answer. */
        NO_VEHICLE_REPLY,
        /** The adapter never sent a well-formed reply. */
        NO_ADAPTER_REPLY,
        /** The channel itself could not be opened. */
        UNREACHABLE,
    }

    // Cached threads: the probe runs on demand from UI.
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    private ObdPrecheck() {}

    /**
     * Picks an Arabic and an English sentence for the result and lets CarUi.tr choose between them
     * for the activity.
     */
    private static String message(Activity activity, Result result) {
        String ar, en;
        switch (result) {
            case OK:
                ar = "نجح الاتصال · السيارة ردّت على طلب القراءة الأساسي. توفر الحساسات يعتمد على السيارة.";
                en = "Connection passed. The vehicle answered the basic read request. "
                        + "Available sensors depend on the vehicle.";
                break;
            case NO_VEHICLE_REPLY:
                ar = "القطعة متصلة لكن السيارة ما ردّت. تأكد من السويتش وتوافق القطعة والسيارة.";
                en = "Adapter connected, but the vehicle did not answer. "
                        + "Check the ignition and vehicle compatibility.";
                break;
            case NO_ADAPTER_REPLY:
                ar = "لم تصل استجابة سليمة من القطعة. تحقق من نوعها وإعداد الاتصال.";
                en = "The adapter did not send a valid reply. "
                        + "Check the adapter type and connection settings.";
                break;
            // Reached only by UNREACHABLE, the one constant without its own case.
            default:
                ar = "تعذّر الاتصال بالقطعة. تحقق من توصيلها وإذن الاتصال.";
                en = "Could not connect to the adapter. Check its connection and permissions.";
        }
        return CarUi.tr(activity, ar, en);
    }

    /** ELM bring-up, then the vehicle-responds read. */
    static Result probe(Transport link) {
        // Two stages map to different results. Any RuntimeException from initialize means the
        // adapter never gave a usable reply. A RuntimeException during the reads counts as the
        // vehicle not answering. The link is not closed here; Run closes it after probe returns.
        Elm elm = new Elm(link);
        try {
            elm.initialize();
        } catch (RuntimeException ignored) {
            return Result.NO_ADAPTER_REPLY;
        }
        try {
            return ObdReadCheck.vehicleResponds(elm)
                    ? Result.OK : Result.NO_VEHICLE_REPLY;
        } catch (RuntimeException lost) {
            return Result.NO_VEHICLE_REPLY;
        }
    }

    /** Show the pre-check flow, or the health page when the feature is already available. */
    static void show(Activity activity) {
        // When the feature is already available, the health page opens at index 0 instead, and no
        // dialog is built.
        if (VipFeatureAccess.existingFeature(activity)) {
            VehicleHealthUi.showPage(activity, 0);
            return;
        }
        LinearLayout panel = ServiceSettingsUi.panel(activity,
                "توافق قطعة الفحص OBD",
                "OBD adapter compatibility",
                "health");
        panel.setContentDescription("obd_precheck_dialog");
        ServiceSettingsUi.note(activity, panel,
                "وصّل القطعة بالسيارة وافتح السويتش، ثم اختر نوع اتصالها. "
                        + "الاختبار يتحقق من استجابة السيارة لطلب قراءة أساسي.",
                "Plug in the adapter and switch the ignition on. Choose its connection type. "
                        + "The test checks whether the car answers a basic read request.");

        // Preview of the sensor card with sample values.
        ServiceSettingsUi.note(activity, panel,
                "معاينة بطاقة الحساسات · مثال توضيحي\n"
                        + "دوران المحرك  ٨٠٠ د/د     •     حرارة المحرك  ٨٥ °م",
                "Sensor card preview · sample values\n"
                        + "Engine speed  800 rpm     •     Coolant  85 °C");

        // The status line stays hidden until a test starts. The polite live region makes
        // accessibility services announce each later setText.
        TextView status = UnifiedSettings.text(activity, "", 17, true);
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setContentDescription("obd_precheck_status");
        status.setVisibility(android.view.View.GONE);
        CarUi.add(panel, status);

        // One-element arrays let lambdas refer to objects created after them. The start button's
        // action needs the picker built on the next statement, and the Back button and dismiss
        // listener need the dialog built at the end.
        Dialog[] dialogRef = {null};
        ObdAdapterPicker[] pickerRef = {null};
        Run[] runRef = {null};
        TextView start = ServiceSettingsUi.button(activity,
                CarUi.tr(activity, "اختبار توافق القطعة", "Test adapter compatibility"),
                "obd_precheck_start", true, () -> pickerRef[0].show());
        // Only the connection factory is used from the picker's selection. A selection that
        // arrives while a run is still in flight is ignored, so at most one Run exists per dialog.
        pickerRef[0] = new ObdAdapterPicker(activity, (factory, pair, deny, detail, color) -> {
            if (runRef[0] != null) {
                return;
            }
            start.setEnabled(false);
            status.setVisibility(android.view.View.VISIBLE);
            status.setText(CarUi.tr(activity,
                    "جارٍ اختبار الاتصال بالقطعة والسيارة…",
                    "Testing the adapter and vehicle connection…"));
            status.setTextColor(ThemeProfiles.ink(activity));
            // The dialog is refitted with the same 620 used when it was created, because the
            // status line has just become visible.
            MaintenancePanel.fit(activity, dialogRef[0], panel, 620);
            runRef[0] = new Run();
            // The completion runs on the main thread, either from the worker's post or from the
            // timeout. Clearing runRef first lets the user start another test.
            runRef[0].start(factory, result -> {
                runRef[0] = null;
                // If the activity is going away, the views are left alone.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A null result means the deadline fired before the worker reported.
                status.setText(result == null
                        ? CarUi.tr(activity,
                        "انتهت مهلة الفحص. تأكد من اتصال القطعة والسويتش وأعد الاختبار.",
                        "The test timed out. Check the connection and ignition, then try again.")
                        : message(activity, result));
                // Accent tones follow the day/night theme.
                if (result == ObdPrecheck.Result.OK) {
                    // Only OK changes the colour. Every other outcome keeps the ink colour set
                    // when the run started.
                    status.setTextColor(ThemeProfiles.day(activity) ? 0xFF176B4B : 0xFF96E1CE);
                }
                // The button is re-enabled and the panel refitted for the longer verdict text.
                start.setEnabled(true);
                MaintenancePanel.fit(activity, dialogRef[0], panel, 620);
            });
        });
        CarUi.add(panel, start);
        CarUi.add(panel, ServiceSettingsUi.button(activity,
                CarUi.tr(activity, "رجوع", "Back"),
                "obd_precheck_close", false,
                () -> dialogRef[0].dismiss()));
        // The dialog is created only after every child is in the panel. Its dismiss listener is
        // what stops background work when the user leaves.
        dialogRef[0] = MaintenancePanel.dialog(activity, panel, 620);
        dialogRef[0].setOnDismissListener(ignored -> {
            // Closing the dialog also closes the picker and cancels a pending run, which closes
            // its transport. The completion is not called in that case.
            pickerRef[0].close();
            if (runRef[0] != null) {
                runRef[0].cancel();
            }
        });
    }

    /**
     * One bounded probe run. The worker reports on the main thread; the
     * timeout cancels the worker and closes the channel so a blocked read
     * ends instead of holding the outcome.
     */
    private static final class Run {
        /**
         * Posts the verdict and schedules the deadline on the main looper, so both reach onDone on
         * the same thread.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Holds the open transport so that cancel, called from the main thread, can close a link
         * the worker thread is blocked on.
         */
        private final AtomicReference<Transport> wire = new AtomicReference<>();
        private Future<?> worker;
        private Runnable timeout;
        /**
         * Written on the main thread and read by the worker after the channel opens, so the field
         * must be volatile for the worker to see cancellation.
         */
        private volatile boolean done;

        /**
         * getAndSet(null) makes the close happen once, even when the worker's finally block and
         * cancel race. Close failures are swallowed because the run is already over.
         */
        private void closeWire() {
            Transport link = wire.getAndSet(null);
            if (link != null) {
                try {
                    link.close();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * done is set first, so the worker's pending post and its post-open check both give up.
         * The deadline is then removed, the worker interrupted, and the close handed to the IO
         * pool rather than done on the calling thread.
         */
        void cancel() {
            done = true;
            main.removeCallbacks(timeout);
            worker.cancel(true);
            IO.execute(this::closeWire);
        }

        void start(ObdConnections.Factory factory, Consumer<Result> onDone) {
            worker = IO.submit(() -> {
                Result result;
                try {
                    // factory.open may block. The link is stored before done is checked: if cancel
                    // ran during the open, its closeWire found nothing, and the finally below
                    // closes this link instead.
                    Transport link = factory.open();
                    wire.set(link);
                    if (done) {
                        // No verdict is posted on this path, but the finally block still closes
                        // the link.
                        return; // cancelled while the channel was opening
                    }
                    result = probe(link);
                } catch (Exception unreachable) {
                    // Any failure to open, or any checked exception, is reported as UNREACHABLE.
                    result = Result.UNREACHABLE;
                } finally {
                    // The link is always closed before the verdict is posted, so the transport is
                    // released whichever way the worker ends.
                    closeWire();
                }
                // An effectively final copy is needed for the lambda.
                Result verdict = result;
                main.post(() -> {
                    // If the deadline or a dismissal got there first, the late verdict is dropped.
                    // Otherwise the deadline is removed, so onDone runs exactly once.
                    if (done) {
                        return;
                    }
                    done = true;
                    main.removeCallbacks(timeout);
                    onDone.accept(verdict);
                });
            });
            // The deadline closes the channel, which unblocks whatever the worker is stuck on.
            timeout = () -> {
                // cancel marks the run done and closes the channel, so a worker blocked on a read
                // ends. A verdict it later posts is discarded.
                cancel();
                onDone.accept(null);
            };
            // The deadline is 45 seconds from start, covering the channel open, ELM initialization
            // and up to three reads.
            main.postDelayed(timeout, 45_000);
        }
    }
}
