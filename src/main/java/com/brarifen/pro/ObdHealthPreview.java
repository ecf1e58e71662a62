/*
 * Runs a one-off background probe over an adapter connection to preview vehicle data before the
 * connection is chosen. start submits probe to a single worker thread and posts the result to the
 * main looper. A generation token there discards results from probes that were paused, restarted
 * or closed. State moves from IDLE to READING and then to READY, NO_DATA or FAILED, and the
 * changed callback runs on each move. takeReady hands the probed Selection back only once.
 */
package com.brarifen.pro;

import android.os.Handler;
import android.os.Looper;

import com.prirato.core.EcuDiscovery;
import com.prirato.core.EcuUnavailableException;
import com.prirato.core.Elm;
import com.prirato.core.Obd;
import com.prirato.core.Transport;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.Unit;

final class ObdHealthPreview implements AutoCloseable {
    enum State { IDLE, READING, READY, NO_DATA, FAILED }

    static final class Selection {
        final ObdConnections.Factory factory;
        final String label;
        final ObdPickerUi.Method method;

        Selection(ObdConnections.Factory factory, String label,
                  ObdPickerUi.Method method) {
            this.factory = factory;
            this.label = label;
            this.method = method;
        }
    }

    static final class Sample {
        final String vin;
        final int pid;
        final Double value;

        Sample(String vin, int pid, Double value) {
            this.vin = vin;
            this.pid = pid;
            this.value = value;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Runnable changed;
    /**
     * Incremented by both start and pause. A posted result applies only while its captured token
     * still equals this value.
     */
    private long generation;
    private Future<?> request;
    private Selection selection;
    State state = State.IDLE;
    Sample sample;
    private boolean closed;

    ObdHealthPreview(Runnable changed) {
        this.changed = changed;
    }

    /**
     * Turns the interrupt from Future.cancel(true) into an unchecked exception. start catches it,
     * and the bumped generation makes the resulting null ignored.
     */
    private static void checkCanceled() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
    }

    /**
     * Any runtime failure becomes an empty reply, so one unsupported command does not abort the
     * probe.
     */
    private static String optional(Elm commander, String command) {
        try {
            return commander.ask(command);
        } catch (RuntimeException unsupported) {
            return "";
        }
    }

    /**
     * Discovery's second callback waits 250 ms between attempts and honors cancellation. If no ECU
     * answers, protocols "2" and then "1" are tried, and an empty Sample results when neither
     * works, which start maps to NO_DATA. Otherwise the VIN is read, then PIDs 0x05, 0x42 and 0x2F
     * in order, returning the first finite value. The transport is closed on every path.
     */
    static Sample probe(ObdConnections.Factory factory) throws Exception {
        try (Transport value = factory.open()) {
            Elm commander = new Elm(value);
            commander.initialize();
            try {
                EcuDiscovery.INSTANCE.discover(commander, _discovered -> {
                    checkCanceled();
                    return Unit.INSTANCE;
                }, () -> {
                    // Restoring the interrupt flag lets the checkCanceled call below see the
                    // cancellation.
                    try { Thread.sleep(250L); } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    checkCanceled();
                    return Unit.INSTANCE;
                });
            } catch (EcuUnavailableException primaryLinkFailure) {
                String selected = null;
                for (String protocol : new String[]{"2", "1"}) {
                    checkCanceled();
                    if (ObdCompatibility.probeProtocol(protocol, commander, value) != null) {
                        selected = protocol;
                        break;
                    }
                }
                if (selected == null) return new Sample("", 0, null);
            }

            checkCanceled();
            String vin = HealthVinReport.normalizeVin(Obd.INSTANCE.vin(optional(commander, "0902")));
            for (int pid : new int[]{0x05, 0x42, 0x2F}) {
                checkCanceled();
                String response = optional(commander, String.format(Locale.US, "01%02X", pid));
                Double value2 = Obd.INSTANCE.value(pid, Obd.INSTANCE.payload(response, 0x41, pid));
                if (value2 != null && Double.isFinite(value2)) return new Sample(vin, pid, value2);
            }
            return new Sample(vin, 0, null);
        }
    }

    @Override
    public void close() {
        // Setting closed first makes any result already posted to the main looper return without
        // effect. shutdownNow then interrupts the worker.
        closed = true;
        pause();
        work.shutdownNow();
    }

    /**
     * Acts only while reading. Bumping the generation invalidates the in-flight result, even if it
     * is already queued on the main looper.
     */
    void pause() {
        if (state != State.READING) return;
        generation++;
        if (request != null) request.cancel(true);
        request = null;
        selection = null;
        state = State.IDLE;
    }

    /**
     * Ignored while closed or already reading. changed runs at once to show READING and again when
     * the result lands. A null result means FAILED. An empty VIN with no value means NO_DATA, and
     * anything else, even a VIN alone, means READY.
     */
    void start(ObdConnections.Factory factory, String label,
               ObdPickerUi.Method method) {
        if (closed || state == State.READING) return;
        final long token = ++generation;
        selection = new Selection(factory, label, method);
        sample = null;
        state = State.READING;
        request = work.submit(() -> {
            Sample result = null;
            try {
                result = probe(factory);
            } catch (Exception ignored) {
                // A connection failure is treated like an unavailable probe.
            }
            Sample finalResult = result;
            main.post(() -> {
                if (closed || token != generation) return;
                request = null;
                sample = finalResult;
                state = finalResult == null ? State.FAILED
                        : finalResult.vin.isEmpty() && finalResult.value == null ? State.NO_DATA
                        : State.READY;
                changed.run();
            });
        });
        changed.run();
    }

    /**
     * Returns the selection only in READY and only on the first call. The state stays READY
     * afterwards.
     */
    Selection takeReady() {
        if (state != State.READY) return null;
        Selection result = selection;
        selection = null;
        return result;
    }
}
