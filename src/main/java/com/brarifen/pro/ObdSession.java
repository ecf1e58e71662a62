/*
 * Runs one OBD-II session over an adapter transport on a single background worker thread. connect
 * resets the published state, then on the worker opens and initialises the adapter, finds the
 * vehicle protocol and the supported PIDs, and starts a poll loop that reschedules itself. That
 * loop fills the shared volatile fields the UI reads: readings, fault codes, VIN, protocol and
 * status. Every queued task keeps the epoch value from when it was created and stops once epoch
 * moves on, so disconnect, a new connect or fail cancel in-flight work without joining threads.
 * The busy flag keeps user scans and code clears apart from detail polling.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.prirato.core.DtcReply;
import com.prirato.core.EcuDiscovery;
import com.prirato.core.EcuUnavailableException;
import com.prirato.core.Elm;
import com.prirato.core.Obd;
import com.prirato.core.Transport;
import com.prirato.core.Trouble;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable fields that are not volatile are touched only by tasks on the single worker thread, so
 * they need no locks. The identify thread writes only volatile fields.
 */
final class ObdSession {
    /**
     * Gets kind "fault" from readCodes, or a category of "temperature", "fuel" or "battery" from
     * evaluate, together with localized title and text. It is always called on the worker thread.
     */
    interface Events { void alert(String kind, String title, String text); }

    /**
     * Minimum spacing between engine RPM reads, and the target round length while no fresh speed
     * reading exists.
     */
    private static final long LIVE_ROUND_MS = 320L;
    /**
     * Target round length while a fresh vehicle speed reading exists, so speed updates faster.
     */
    private static final long SPEED_ROUND_MS = 180L;
    /**
     * Interval between slow rounds. Only slow rounds read the non-priority basic PIDs, probe
     * unadvertised PIDs and query adapter voltage.
     */
    private static final long SLOW_ROUND_MS = 1100L;
    /**
     * Standard OBD-II mode 01 PIDs for vehicle speed, engine RPM, coolant temperature, control
     * module voltage and fuel level. Poll reads them in this order. They are left out of the
     * detail rotation and the pinned loop.
     */
    private static final List<Integer> BASIC_PIDS = Arrays.asList(0x0D, 0x0C, 0x05, 0x42, 0x2F);

    /**
     * Immutable sample stamped with SystemClock.elapsedRealtime, so wall-clock changes never
     * affect freshness.
     */
    static final class Reading {
        final double value; final long time;
        Reading(double value, long time) { this.value = value; this.time = time; }
        boolean fresh() { return fresh(10_000L); }
        /**
         * A negative age counts as stale. Example: with time 1000, a check at 11000 is fresh under
         * the default 10 s limit, and a check at 11001 is not.
         */
        boolean fresh(long maxAgeMs) {
            long age = SystemClock.elapsedRealtime() - time;
            return age >= 0 && age <= maxAgeMs;
        }
    }

    /**
     * Debounces one threshold alarm. threshold starts as NaN, so evaluate's first comparison
     * always differs and resets the alarm.
     */
    static final class Alarm {
        double threshold = Double.NaN;
        long since, last, sample; boolean active;
        /**
         * Returns true once per episode. The condition must hold for 5 s without a break, the
         * alarm must be inactive, and 60 s must have passed since the last firing. Example: over
         * at 0, 2 s and 5 s fires at 5 s. If it resolves at 20 s and is over again from 30 s, the
         * 60 s gap blocks firing until the first over sample at or after 65 s.
         */
        boolean update(boolean over, boolean clear, long now) {
            // A gap of more than 10 s between samples restarts both the debounce and the active
            // state.
            if (sample != 0 && now - sample > 10_000L) { since = 0L; active = false; }
            sample = now;
            // Any sample under the threshold restarts the 5 s wait.
            if (!over) since = 0L;
            if (clear) active = false;
            if (over && !active) {
                if (since == 0L) since = now;
                if (now - since >= 5_000L && (last == 0L || now - last >= 60_000L)) {
                    active = true; last = now; return true;
                }
            }
            return false;
        }
    }

    /**
     * PID to latest reading, read from other threads. The 0x42 entry may come from the ECU or from
     * ATRV, and voltageSource records which.
     */
    final ConcurrentHashMap<Integer, Reading> values = new ConcurrentHashMap<>();
    /**
     * Always replaced by a new unmodifiable set and never mutated, so readers can iterate without
     * locking.
     */
    volatile Set<Integer> supported = Collections.emptySet();
    volatile List<Trouble> codes = Collections.emptyList();
    // False when Mode 03 could not complete; such an empty list must not clear anything.
    volatile boolean codesValid;
    /**
     * busy is true during connect setup, a scan or a clear. Detail and transmission polling skip
     * while it is set, and scan and clear refuse to start.
     */
    volatile boolean connected, busy;
    /**
     * User-facing texts. vin stays empty until a 0902 reply decodes. vehicle is set first by
     * connect, then by refreshMetadata, then by identify.
     */
    volatile String status = "\u0627\u0644\u0642\u0637\u0639\u0629 \u063a\u064a\u0631 \u0645\u062a\u0635\u0644\u0629", vin = "", vehicle = "", adapter = "",
            protocol = "", clearResult = "", voltageSource = "";
    /**
     * Turns on the rotation through detailPids in pollDetails. It also feeds
     * TransmissionTemperature.requested.
     */
    private volatile boolean detailedReadingsEnabled;
    // null = unknown, TRUE = CAN protocol, FALSE = non-CAN protocol. Reset on each
    // connection and set again from the protocol the adapter reports.
    private Boolean can;
    /**
     * Created on first use in pollTransmissionTemperature.
     */
    private TransmissionTemperature transmissionTemperature;
    /**
     * Protocol number from ATDPN, or provenProtocol as a fallback. It is passed to the
     * transmission temperature poller.
     */
    private String transmissionWireProtocol;

    private final Context context;
    private final Events events;
    /**
     * One thread, so connect, poll, scan and clear tasks never run at the same time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Generation counter. A task whose captured value no longer matches epoch returns without
     * touching state.
     */
    private final AtomicLong epoch = new AtomicLong();
    private volatile Transport transport;
    private Elm elm;
    /**
     * An expiry time in elapsedRealtime that also serves as the clear token. 0 means no
     * authorization.
     */
    private volatile long clearToken;
    private volatile ObdDiagnostics.Trace diagnostics;
    /**
     * Captured at each connect as the diagnostics session id. It is kept across reconnects until
     * newDiagnosticRun replaces it.
     */
    private volatile String diagnosticRun =
            java.util.UUID.randomUUID().toString();
    /**
     * A differing VIN seen once and waiting for confirmation. Empty means none is pending.
     */
    private String identityCandidate = "";
    /**
     * metadataStep counts refreshMetadata stages 0 to 2 and stops at 3. The two cursors index
     * BASIC_PIDS and detailPids.
     */
    private int metadataStep, basicProbeCursor, detailCursor;
    /**
     * All elapsedRealtime milliseconds.
     */
    private long nextMetadata, nextRpmRound, nextSlowRound, lastCodes, lastVin, lastAdapterVoltage;
    /**
     * PID to the earliest elapsedRealtime at which it may be requested again after a failed read.
     */
    private final Map<Integer, Long> skip = new HashMap<>();
    private final List<com.prirato.core.PidDefinition> detailPids = new ArrayList<>();
    /**
     * Replaced as a whole by setPinnedReadings. Insertion order sets the order of pinned reads.
     */
    private volatile Set<Integer> pinnedReadings = Collections.emptySet();
    /**
     * Keyed by the decimal PIDs 5, 47 and 66 used in evaluate.
     */
    private final Map<Integer, Alarm> alarms = new HashMap<>();
    /**
     * kind plus code strings already alerted in this connection, so each code alerts once. Cleared
     * on connect.
     */
    private final Set<String> notifiedCodes = new HashSet<>();

    /** Signals that a different vehicle answered on this session. */
    static final class VehicleIdentityChanged extends IllegalStateException { }

    // A different VIN must be read twice in a row before it counts as a vehicle change.
    private void checkIdentity(String decoded) {
        String candidate = decoded == null ? "" : decoded;
        // Example: with vin "A", reading "B" stores it as the candidate. A second "B" in a row
        // throws. An "A" or an empty reading in between drops the candidate.
        if (candidate.isEmpty() || vin.equals(candidate)) {
            identityCandidate = "";
        } else if (candidate.equals(identityCandidate)) {
            // Propagates out of poll into fail, which ends the session.
            throw new VehicleIdentityChanged();
        } else {
            identityCandidate = candidate;
        }
    }

    /**
     * Close errors are swallowed so teardown always continues.
     */
    private static void closeTransport(Transport value) {
        if (value != null) try { value.close(); } catch (Exception ignored) {}
    }

    ObdSession(Context context, Events events) {
        // Keeps the application context rather than the caller's, because the session uses it from
        // background threads.
        this.context = context.getApplicationContext();
        this.events = events;
    }

    /**
     * Resets published state at once on the caller's thread, so the UI sees a connecting state,
     * then queues the blocking work on the worker.
     */
    void connect(ObdConnections.Factory factory) {
        if (!VipFeatureAccess.existingFeature(context)) { disconnect(); return; }
        // Invalidates any poll, scan or clear task left from the previous connection.
        long generation = epoch.incrementAndGet();
        String sessionId = diagnosticRun;
        connected = false; busy = true; status = "\u062c\u0627\u0631\u064d \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0642\u0637\u0639\u0629\u2026"; clearToken = 0L;
        values.clear(); supported = Collections.emptySet(); codes = Collections.emptyList();
        codesValid = false; vin = ""; vehicle = ""; protocol = ""; clearResult = "";
        // The old transport is closed here, but the field is only replaced later by openAdapter.
        closeTransport(transport);
        worker.execute(() -> {
            try {
                // Another connect or disconnect may have run before this task started.
                if (generation != epoch.get()) return;
                // Cleared on the worker because only worker tasks touch these maps.
                skip.clear(); alarms.clear(); notifiedCodes.clear();
                if (!VipFeatureAccess.existingFeature(context)) {
                    disconnect();
                    return;
                }
                diagnostics = ObdDiagnostics.begin(context, sessionId);
                // Stops a protocol proven for a previous connection from being shown or reused.
                provenProtocol = "";
                identityCandidate = "";
                if (!openAdapter(factory, generation)) return;
                // The returned reply is parsed below as the answer for range 0x00, so no separate
                // 0100 request is sent.
                String responses = discover(factory, generation);
                if (generation != epoch.get()) return;
                if (diagnostics != null) diagnostics.stage = "capabilities";

                Set<Integer> ids = new HashSet<>();
                // Each 01xx request returns a bitmap for the 32 PIDs after base.
                for (int base = 0; ; base += 0x20) {
                    try {
                        String response = base == 0 ? responses
                                : elm.ask(String.format(Locale.US, "01%02X", base));
                        ids.addAll(Obd.INSTANCE.supported(response, base));
                    } catch (Exception e) {
                        // If even the first range cannot be parsed the session fails. A later
                        // range that fails just ends the list.
                        if (base == 0) throw e;
                        break;
                    }
                    // The last PID of each range advertises whether the next range exists.
                    if (base + 0x20 > 0xE0 || !ids.contains(base + 0x20)) break;
                }
                supported = Collections.unmodifiableSet(ids);
                if (diagnostics != null) {
                    StringBuilder supportedHex = new StringBuilder();
                    // A sorted copy gives a stable string: {0x0D, 0x05} becomes "050D".
                    for (Integer pid : new java.util.TreeSet<>(ids)) supportedHex.append(String.format(Locale.ROOT, "%02X", pid));
                    diagnostics.capabilities = supportedHex.toString();
                }
                // Per-connection cursors and timers start over for the new PID set.
                detailPids.clear(); detailCursor = 0; basicProbeCursor = 0; nextRpmRound = 0L; nextSlowRound = 0L; lastAdapterVoltage = 0L; lastVin = 0L;
                // Unknown until refreshMetadata stage 0 reads the protocol. readCodes passes this
                // value to the DTC parser.
                can = null;
                voltageSource = "";
                for (com.prirato.core.PidDefinition item : com.prirato.core.PidsKt.getLivePids()) {
                    int pid = item.getId();
                    // Keeps the advertised live PIDs in getLivePids order. Basic PIDs are left out
                    // because poll already reads them.
                    if (ids.contains(pid) && !BASIC_PIDS.contains(pid)) detailPids.add(item);
                }
                if (generation != epoch.get()) return;
                long now = SystemClock.elapsedRealtime();
                // The first metadata stage runs 1.6 s after connect. Setting lastCodes 55 s in the
                // past makes the first code read due about 125 s after connect, instead of 180 s.
                metadataStep = 0; nextMetadata = now + 1_600L; lastCodes = now - 55_000L;
                vehicle = "\u062a\u0639\u0631\u064a\u0641 \u0627\u0644\u0633\u064a\u0627\u0631\u0629 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d";
                // ATDP output in metadata stage 1 can replace this later.
                if (!provenProtocol.isEmpty()) protocol = "OBD " + provenProtocol;
                connected = true; busy = false; status = "\u0627\u0644\u0642\u0637\u0639\u0629 \u0645\u062a\u0635\u0644\u0629";
                if (diagnostics != null) diagnostics.stage = "polling";
                // Runs the first round directly on the worker. Later rounds schedule themselves.
                poll(generation);
            } catch (Exception e) {
                // Any failure during setup, discovery included, ends the session.
                fail(generation, e);
            }
        });
    }

    /** Opens and initialises the adapter; false when the session changed meanwhile. */
    private boolean openAdapter(ObdConnections.Factory factory, long generation) throws Exception {
        Transport opened = factory.open();
        // Shares the monitor with disconnect. Either disconnect sees the new transport and closes
        // it, or this block sees the new epoch and closes it itself.
        synchronized (this) {
            if (generation != epoch.get()) { opened.close(); return false; }
            transport = opened;
        }
        if (diagnostics != null) diagnostics.stage = "adapter";
        // When a trace exists, adapter traffic goes through it so it gets recorded.
        elm = new Elm(diagnostics == null ? opened : diagnostics.wrap(opened));
        status = "\u062c\u0627\u0631\u064d \u062a\u0647\u064a\u0626\u0629 \u0627\u0644\u0642\u0637\u0639\u0629\u2026";
        adapter = elm.initialize();
        if (diagnostics != null) {
            diagnostics.adapter = ObdDiagnostics.Trace.adapterFamily(adapter);
            diagnostics.stage = "ecu";
        }
        // initialize may block for some time, so the generation is checked again.
        return generation == epoch.get();
    }

    /**
     * Tries a matching compatibility profile first. If its probe fails, the
     * adapter is reopened and the full protocol discovery runs.
     */
    private String discover(ObdConnections.Factory factory, long generation)
            throws Exception {
        ObdCompatibility.Catalogue catalogue = ObdCompatibility.snapshot();
        // The method chosen by the monitor service wins, and ObdAuto is the fallback.
        ObdPickerUi.Method method = ObdMonitorService.adapterMethod();
        if (method == null) method = ObdAuto.method(context);
        // The profile is matched on method name and adapter family.
        ObdCompatibility.Profile profile = catalogue.match("*",
                method == null ? "" : method.name(),
                ObdDiagnostics.Trace.adapterFamily(adapter));
        if (diagnostics != null) diagnostics.catalogueRevision = catalogue.revision;
        if (profile != null) {
            if (diagnostics != null) {
                diagnostics.profile = profile.id;
                diagnostics.route = "profile";
            }
            String verified;
            try {
                verified = ObdCompatibility.probe(profile, elm, diagnostics == null
                        ? transport : diagnostics.wrap(transport));
            } catch (RuntimeException ignored) { verified = null; }
            // Also reached when openAdapter returns false below. In both cases null means only
            // that the session was superseded.
            if (generation != epoch.get()) return null;
            if (verified != null) {
                provenProtocol = profile.protocol;
                return verified;
            }
            if (diagnostics != null) diagnostics.route = "fallback";
            // Full discovery starts from a freshly opened and initialised adapter, not from the
            // state the failed probe left behind.
            closeTransport(transport);
            if (!openAdapter(factory, generation)) return null;
        }
        status = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0639\u0631\u0641 \u0639\u0644\u0649 \u0628\u0631\u0648\u062a\u0648\u0643\u0648\u0644 \u0627\u0644\u0633\u064a\u0627\u0631\u0629\u2026";
        try {
            return EcuDiscovery.INSTANCE.discover(
                    elm,
                    ignored -> {
                        status = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0633\u062a\u062c\u0627\u0628\u0629 \u0627\u0644\u0633\u064a\u0627\u0631\u0629\u2026";
                        return kotlin.Unit.INSTANCE;
                    },
                    () -> {
                        try { Thread.sleep(300L); }
                        catch (InterruptedException interrupt) {
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(interrupt);
                        }
                        return kotlin.Unit.INSTANCE;
                    });
        } catch (EcuUnavailableException ecuUnavailable) {
            // Fall back to probing the legacy protocols 2 and 1 directly.
            for (String legacy : new String[]{"2", "1"}) {
                // Tries protocol "2" first, then "1". Exceptions from probeProtocol propagate. If
                // both return null, the original EcuUnavailableException is rethrown.
                if (generation != epoch.get()) return null;
                if (diagnostics != null) diagnostics.route = "legacy";
                String verified = ObdCompatibility.probeProtocol(legacy, elm,
                        diagnostics == null ? transport : diagnostics.wrap(transport));
                if (verified != null) {
                    provenProtocol = legacy;
                    return verified;
                }
            }
            throw ecuUnavailable;
        }
    }

    /**
     * Protocol number confirmed by a profile or legacy probe. It stays empty when EcuDiscovery
     * found the route.
     */
    private String provenProtocol = "";

    /**
     * One polling round: basic PIDs, then probing, voltage, one metadata, code or VIN task,
     * details and transmission. It then schedules the next round unless the generation changed.
     */
    private void poll(long generation) {
        if (generation != epoch.get() || !connected) return;
        if (!VipFeatureAccess.existingFeature(context)) { disconnect(); return; }
        try {
            // The round start time drives both the slow-round decision and every time budget
            // below.
            long slowRound = SystemClock.elapsedRealtime();
            boolean slow = slowRound >= nextSlowRound;
            if (slow) nextSlowRound = slowRound + SLOW_ROUND_MS;
            for (int pid : BASIC_PIDS) {
                if (generation != epoch.get()) return;
                // Fast rounds read only speed and RPM.
                if (!slow && !priority(pid)) continue;
                if (!supported.contains(pid) || skip.getOrDefault(pid, 0L) > SystemClock.elapsedRealtime()) continue;
                // RPM is limited to one read per LIVE_ROUND_MS. Example: with rounds every 180 ms,
                // speed is read each round and RPM about every other round.
                if (pid == 0x0C) { if (slowRound < nextRpmRound) continue; nextRpmRound = slowRound + LIVE_ROUND_MS; }
                // Transport errors throw into fail. A null value is handled by updateBasicSample.
                Double value = read(pid);
                if (generation != epoch.get()) return;
                updateBasicSample(pid, value, SystemClock.elapsedRealtime());
            }
            // Probes only when the slow round's basic reads took under 230 ms, which keeps the
            // extra request from stretching a slow round.
            if (slow && SystemClock.elapsedRealtime() - slowRound < 230L) probeUnadvertisedBasicReading(generation);
            if (generation != epoch.get()) return;
            Reading battery = values.get(0x42);
            // Falls back to the adapter's ATRV reading while no ECU voltage exists, in slow rounds
            // and at most every 2.5 s.
            if (slow && (battery == null || !"ecu".equals(voltageSource))
                    && SystemClock.elapsedRealtime() - lastAdapterVoltage >= 2_500L) {
                lastAdapterVoltage = SystemClock.elapsedRealtime();
                String raw = elm.ask("ATRV").trim();
                // Example: "12.6V" gives 12.6. "12V" is rejected because a decimal part is
                // required. Values outside (0, 35] are dropped.
                if (raw.matches("[0-9]{1,2}\\.[0-9]{1,3}[Vv]")) {
                    double voltage = Double.parseDouble(raw.substring(0, raw.length() - 1));
                    if (voltage > 0 && voltage <= 35) { voltageSource = "adapter"; values.put(0x42, new Reading(voltage, SystemClock.elapsedRealtime())); evaluate(0x42, voltage); }
                }
            }
            long now = SystemClock.elapsedRealtime();
            // At most one of these tasks per round, so long requests never pile up. The three
            // metadata stages run 750 ms apart, then codes every 180 s, then a VIN check every 60
            // s.
            if (metadataStep < 3 && now >= nextMetadata) refreshMetadata(generation, now);
            else if (now - lastCodes >= 180_000L) readCodes(generation);
            else if (now - lastVin >= 60_000L && !vin.isEmpty()) {
                // Re-check the VIN periodically to detect a vehicle change.
                lastVin = now;
                // A failed request makes optional return "". A null decode counts as empty in
                // checkIdentity.
                checkIdentity(Obd.INSTANCE.vin(optional("0902")));
            }
            pollDetails(generation, slowRound);
            pollTransmissionTemperature(generation);
            // The first share waits briefly for a VIN, but never beyond five rounds.
            if (diagnostics != null && !diagnostics.initialSent && generation == epoch.get()) {
                // Adapter-sourced voltage does not count as live ECU data.
                boolean live = values.entrySet().stream().anyMatch(item ->
                        item.getValue().fresh() && (item.getKey() != 0x42 || "ecu".equals(voltageSource)));
                int attempts = ++diagnostics.polls;
                // Once a VIN is known, waits for identify's decoded name. Example: if no decode
                // arrives, the report goes out on the fifth round anyway, as "ecu_only" if still
                // nothing is live.
                boolean identityPending = !vin.isEmpty() && diagnostics.decodedVehicle.isEmpty() && attempts < 5;
                if ((live && !identityPending) || attempts >= 5) {
                    diagnostics.initialSent = true;
                    diagnostics.report(live
                            ? "live" : "ecu_only", null);
                }
            }
            if (generation == epoch.get()) {
                long roundSpentMs = SystemClock.elapsedRealtime() - slowRound;
                // Schedule the next round; a fresh speed reading shortens the delay.
                worker.schedule(() -> poll(generation),
                        delayAfterRound(values.get(0x0D), roundSpentMs),
                        TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) { fail(generation, e); }
    }

    /**
     * Example: speed 50 fresh and 100 ms spent gives max(60, 80) = 80. No fresh speed and 400 ms
     * spent gives max(60, -80) = 60. Only values from 0 to 255 count as a usable reading.
     */
    static long delayAfterRound(Reading engineSpeed, long roundSpentMs) {
        boolean liveRpm = engineSpeed != null && engineSpeed.fresh(3_000L)
                && engineSpeed.value >= 0 && engineSpeed.value <= 255;
        return Math.max(60L, (liveRpm ? SPEED_ROUND_MS : LIVE_ROUND_MS) - roundSpentMs);
    }

    /**
     * Speed and RPM are read in every round. The other basic PIDs wait for slow rounds.
     */
    private static boolean priority(int pid) {
        return pid == 0x0D || pid == 0x0C;
    }

    private void pollDetails(long generation, long roundStart) {
        // Taken once, so a concurrent setPinnedReadings cannot change this pass.
        Set<Integer> pinned = pinnedReadings;
        if (busy || generation != epoch.get()) return;
        long now = SystemClock.elapsedRealtime();
        for (int pid : pinned) {
            if (generation != epoch.get() || busy) return;
            if (BASIC_PIDS.contains(pid) || !supported.contains(pid)
                    || skip.getOrDefault(pid, 0L) > now) continue;
            Reading cached = values.get(pid);
            // Pinned PIDs read within the last 3.5 s are skipped.
            if (cached != null && cached.fresh(3_500L)) continue;
            readDetail(pid, generation);
            // One pinned reading per round; the detail rotation follows only while time remains.
            if (detailedReadingsEnabled && SystemClock.elapsedRealtime() - roundStart < 300L) break;
            return;
        }
        if (!detailedReadingsEnabled) return;
        int checked = 0;
        // Bounded to one pass over detailPids. An empty list never enters the loop, so the modulo
        // below never divides by zero.
        for (int attempt = 0; attempt < detailPids.size() && detailedReadingsEnabled && !busy
                && generation == epoch.get(); attempt++) {
            int pid = detailPids.get(detailCursor).getId();
            detailCursor = (detailCursor + 1) % detailPids.size();
            if (skip.getOrDefault(pid, 0L) > SystemClock.elapsedRealtime()) continue;
            Reading cached = values.get(pid);
            if (pinned.contains(pid) && cached != null && cached.fresh(3_500L)) continue;
            // False only when the generation changed.
            if (!readDetail(pid, generation)) return;
            long elapsed = SystemClock.elapsedRealtime();
            checked++;
            // At most two detail PIDs per round keep the basic readings responsive.
            if (checked == 2 || elapsed - roundStart >= 300L) return;
        }
    }

    private void pollTransmissionTemperature(long generation) throws Exception {
        // Runs only when pins or the detail setting ask for transmission temperature. It gets the
        // shared transport, epoch and readings map.
        if (busy || !TransmissionTemperature.requested(pinnedReadings, detailedReadingsEnabled)) return;
        if (transmissionTemperature == null) transmissionTemperature = new TransmissionTemperature(context);
        transmissionTemperature.poll(transport, can, vin, epoch, values, generation, vehicle, transmissionWireProtocol);
    }

    private Double read(int pid) {
        // Sends "01" plus the PID as two hex digits and takes the payload of the 0x41 reply for
        // that PID. Callers treat null as no reading.
        Double value = Obd.INSTANCE.value(pid, Obd.INSTANCE.payload(elm.ask(String.format(Locale.US, "01%02X", pid)), 0x41, pid));
        if (diagnostics != null) diagnostics.sample(pid, value);
        return value;
    }

    /**
     * May be called from any thread. The field is volatile and the next round picks the change up.
     */
    void setDetailedReadingsEnabled(boolean enabled) { detailedReadingsEnabled = enabled; }

    void setPinnedReadings(Set<Integer> pins) {
        // LinkedHashSet keeps the caller's order. The unmodifiable copy cannot be changed later by
        // the caller's set.
        pinnedReadings = Collections.unmodifiableSet(new java.util.LinkedHashSet<>(pins));
    }

    /**
     * Each call skips advertised PIDs and tries at most one unadvertised basic PID, so the cursor
     * walks BASIC_PIDS once per connection. On success the PID is added through a new supported
     * set.
     */
    private void probeUnadvertisedBasicReading(long generation) { while (basicProbeCursor < BASIC_PIDS.size() && generation == epoch.get()) { int pid = BASIC_PIDS.get(basicProbeCursor++); if (supported.contains(pid)) continue; Double value = read(pid); if (value != null && generation == epoch.get()) { Set<Integer> next = new HashSet<>(supported); next.add(pid); supported = Collections.unmodifiableSet(next); values.put(pid, new Reading(value, SystemClock.elapsedRealtime())); if (pid == 0x42) voltageSource = "ecu"; evaluate(pid, value); } break; } }
    /**
     * A null value drops the cached reading and holds the PID back for 30 s.
     */
    private boolean readDetail(int pid, long generation) { Double value = read(pid); if (generation != epoch.get()) return false; long now = SystemClock.elapsedRealtime(); if (value == null) { values.remove(pid); skip.put(pid, now + 30_000L); } else values.put(pid, new Reading(value, now)); return true; }

    /**
     * Stages run one per call: 0 reads ATDPN, 1 reads ATDP and 2 reads the VIN. An ATDPN reply
     * such as "A6" loses its leading "A", the ELM327 marker for an automatically chosen protocol.
     */
    private void refreshMetadata(long generation, long now) { int stage = metadataStep++; nextMetadata = now + 750L; if (stage == 0) { String protocolResponse = optional("ATDPN").trim().toUpperCase(Locale.ROOT).replaceFirst("^A", ""); if (generation != epoch.get()) return; // Use the proven route only when this adapter did not report one now.
 // Protocols 6 to 9 are the ELM327 CAN protocols and 1 to 5 the others. Anything else, including
 // an empty fallback, leaves can null.
 if (!protocolResponse.matches("[1-9A-C]")) protocolResponse = provenProtocol; if (diagnostics != null && protocolResponse.matches("[1-9A-C]")) diagnostics.protocol = protocolResponse; transmissionWireProtocol = protocolResponse; can = protocolResponse.matches("[6-9]") ? Boolean.TRUE : protocolResponse.matches("[1-5]") ? Boolean.FALSE : null; } else if (stage == 1) { String selectedProtocol = optional("ATDP").trim(); if (generation == epoch.get() && !selectedProtocol.isEmpty()) protocol = selectedProtocol; } else { String decoded = Objects.toString(Obd.INSTANCE.vin(optional("0902")), ""); if (generation != epoch.get()) return; vin = decoded; lastVin = SystemClock.elapsedRealtime();
 // With an empty VIN, the unavailable text from connect stays.
 if (!vin.isEmpty()) { vehicle = "\u062c\u0627\u0631\u064d \u062a\u0639\u0631\u064a\u0641 \u0627\u0644\u0633\u064a\u0627\u0631\u0629\u2026"; identify(vin, generation); } } }
    /**
     * Any failure becomes "", which callers read as no answer.
     */
    private String optional(String command) { try { return elm.ask(command); } catch (Exception ignored) { return ""; } }

    /**
     * Reads stored (03), pending (07) and permanent (0A) codes in one list. Only the mode 03 reply
     * decides codesValid.
     */
    private void readCodes(long generation) {
        List<Trouble> found = new ArrayList<>();
        boolean ownResult = false;
        for (int mode : new int[]{0x03, 0x07, 0x0A}) {
            if (generation != epoch.get()) return;
            String raw = optional(String.format(Locale.US, "%02X", mode));
            if (!raw.isEmpty()) {
                // can is passed on because CAN and non-CAN replies are framed differently. It may
                // still be null before metadata stage 0.
                DtcReply reply = Obd.INSTANCE.readDtcs(raw, mode, can);
                found.addAll(reply.getCodes());
                if (mode == 0x03) ownResult = reply.getValid();
            }
        }
        if (generation != epoch.get()) return;
        codes = Collections.unmodifiableList(found); codesValid = ownResult;
        // Permanent codes never alert. Others alert once per kind and code per connection.
        for (Trouble code : found) if (!"permanent".equals(code.getKind()) && notifiedCodes.add(code.getKind() + code.getCode())) events.alert("fault", CarUi.tr(context, "تمت قراءة كود ", "Fault code read: ") + code.getCode(), CarUi.tr(context, "راجع صفحة الأعطال", "Check vehicle diagnostics"));
        lastCodes = SystemClock.elapsedRealtime();
    }

    /**
     * The token is an expiry 30 s ahead. 0 means refused because the session is not connected or
     * is busy.
     */
    synchronized long authorizeClear() { if (!connected || busy) return 0L; clearToken = SystemClock.elapsedRealtime() + 30_000L; return clearToken; }

    /**
     * Runs only with the current unexpired token. The worker then needs a valid mode 03 result,
     * supported RPM and speed both read as exactly 0, and an unchanged VIN. The snapshot is saved
     * before "04" is sent, so a failed save counts as not sent. An acknowledgement needs a reply
     * message starting 0x44. IllegalArgumentException texts are shown directly; other failures end
     * the session.
     */
    synchronized void clear(long token) { if (token == 0L || token != clearToken || SystemClock.elapsedRealtime() > token || !connected || busy) return; clearToken = 0L; busy = true; clearResult = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0642\u0628\u0644 \u0627\u0644\u0645\u0633\u062d\u2026"; long generation=epoch.get(); worker.execute(() -> { boolean sent = false; try { if (generation != epoch.get()) return; if(!codesValid) throw new IllegalArgumentException("\u0627\u0642\u0631\u0623 \u0627\u0644\u0623\u0639\u0637\u0627\u0644 \u0628\u0646\u062c\u0627\u062d \u0642\u0628\u0644 \u0627\u0644\u0645\u0633\u062d \u0644\u062d\u0641\u0638 \u0627\u0644\u062d\u0627\u0644\u0629 \u0627\u0644\u0633\u0627\u0628\u0642\u0629"); if (!supported.containsAll(Arrays.asList(0x0C, 0x0D))) throw new IllegalArgumentException("\u064a\u062a\u0637\u0644\u0628 \u0627\u0644\u0645\u0633\u062d \u062a\u0648\u0641\u0631 \u0642\u0631\u0627\u0621\u0629 \u0633\u0631\u0639\u0629 \u0627\u0644\u0633\u064a\u0627\u0631\u0629 \u0648\u062f\u0648\u0631\u0627\u0646 \u0627\u0644\u0645\u062d\u0631\u0643"); Double rpm = read(0x0C), speed = read(0x0D); if (rpm == null || speed == null || rpm != 0 || speed != 0) throw new IllegalArgumentException("\u0623\u0648\u0642\u0641 \u0627\u0644\u0633\u064a\u0627\u0631\u0629 \u0648\u0627\u0644\u0645\u062d\u0631\u0643 \u0648\u0623\u0628\u0642\u0650 \u0627\u0644\u0625\u0634\u0639\u0627\u0644 \u0645\u0641\u062a\u0648\u062d\u064b\u0627 \u0642\u0628\u0644 \u0627\u0644\u0645\u0633\u062d"); if(!vin.isEmpty()&&!vin.equals(Obd.INSTANCE.vin(elm.ask("0902"))))throw new IllegalStateException("Vehicle changed"); if (generation != epoch.get()) return; saveBeforeClear(); sent = true; String response = transport.exchange("04"); if (!Obd.INSTANCE.messages(response).stream().anyMatch(o -> !((List<?>) o).isEmpty() && (int) ((List<?>) o).get(0) == 0x44)) throw new IllegalStateException("Clear not acknowledged"); Thread.sleep(500); readCodes(generation); boolean remains = codes.stream().anyMatch(o -> !o.getKind().equals("permanent")); clearResult = !codesValid ? "\u0648\u0635\u0644 \u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0645\u0633\u062d\u061b \u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0623\u0643\u0648\u0627\u062f\u060c \u0623\u0639\u062f \u0627\u0644\u0641\u062d\u0635" : remains ? "\u0648\u0635\u0644 \u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0645\u0633\u062d\u061b \u0644\u0627 \u062a\u0632\u0627\u0644 \u0623\u0643\u0648\u0627\u062f \u0645\u0648\u062c\u0648\u062f\u0629\u060c \u0631\u0627\u062c\u0639 \u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u0641\u062d\u0635" : "\u062a\u0623\u0643\u062f \u0645\u0633\u062d \u0627\u0644\u0623\u0643\u0648\u0627\u062f \u0627\u0644\u0642\u0627\u0628\u0644\u0629 \u0644\u0644\u0645\u0633\u062d\u061b \u0642\u062f \u062a\u0628\u0642\u0649 \u0627\u0644\u0623\u0643\u0648\u0627\u062f \u0627\u0644\u062f\u0627\u0626\u0645\u0629"; values.clear(); alarms.clear(); } catch (IllegalArgumentException e) { clearResult = e.getMessage(); } catch (Exception e) { clearResult = sent ? "\u062a\u0639\u0630\u0651\u0631 \u062a\u0623\u0643\u064a\u062f \u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u0645\u0633\u062d\u061b \u0623\u0639\u062f \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0648\u0627\u0644\u0641\u062d\u0635. \u0644\u0646 \u064a\u064f\u0639\u0627\u062f \u0627\u0644\u0645\u0633\u062d \u062a\u0644\u0642\u0627\u0626\u064a\u064b\u0627" : "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0633\u064a\u0627\u0631\u0629\u061b \u0623\u0639\u062f \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0648\u0627\u0644\u0641\u062d\u0635"; fail(generation, e); } finally { if (generation == epoch.get()) busy = false; } }); }

    // Preserve the last captured fault snapshot before an irreversible clear.
    private void saveBeforeClear() throws Exception { JSONArray items = new JSONArray(); for (Trouble code : codes) items.put(new JSONObject().put("code", code.getCode()).put("kind", code.getKind())); JSONObject saved = new JSONObject().put("time", System.currentTimeMillis()).put("vin", vin).put("codes", items); try (FileOutputStream stream = context.openFileOutput("obd-before-clear.json", Context.MODE_PRIVATE)) { stream.write(saved.toString().getBytes(StandardCharsets.UTF_8)); } }
    // Keep briefly stale critical telemetry when one request fails; never fabricate
    // a reading. Older data is removed so later round delays stop planning from it.
    private void updateBasicSample(int pid, Double value, long now) { if (value == null) { Reading cached = values.get(pid); int maxAge = pid == 0x0D ? 3_000 : 10_000; if (cached == null || now - cached.time > maxAge) { values.remove(pid); alarms.remove(pid); } skip.put(pid, now + (priority(pid) ? 250 : 1_500)); return; } skip.remove(pid); values.put(pid, new Reading(value, now)); if (pid == 0x42) voltageSource = "ecu"; evaluate(pid, value); }
    /**
     * busy is set before queueing, so repeated calls queue one scan. It is cleared only in the
     * same generation, because a new connect manages busy itself.
     */
    void scan() { long generation = epoch.get(); if (!connected || busy) return; busy = true; worker.execute(() -> { try { if (generation == epoch.get()) readCodes(generation); } catch (Exception e) { fail(generation, e); } finally { if (generation == epoch.get()) busy = false; } }); }

    /**
     * Shares the monitor with openAdapter. Incrementing epoch stops every queued task, and the
     * field is nulled before close so no later code reuses the closing transport.
     */
    synchronized void disconnect() { epoch.incrementAndGet(); connected = false; busy = false; status = "\u0627\u0644\u0642\u0637\u0639\u0629 \u063a\u064a\u0631 \u0645\u062a\u0635\u0644\u0629"; values.clear(); clearToken = 0L; Transport closing = transport; transport = null; closeTransport(closing); }
    /**
     * Takes effect at the next connect, which captures the id.
     */
    void newDiagnosticRun() { diagnosticRun = java.util.UUID.randomUUID().toString(); }
    /**
     * shutdownNow interrupts the worker and stops it for good. This session cannot connect again.
     */
    void close() { disconnect(); worker.shutdownNow(); }

    /**
     * Skipped when the "identify_online" preference is false (the default is true). An online VIN
     * decoder is queried on a separate thread with 5 s timeouts and a 512000-byte cap. The result
     * is applied only if the epoch and VIN are unchanged. decodedVehicle is set only for a short
     * plain ASCII name with a four-digit year.
     */
    private void identify(String identity, long generation) { if (identity.isEmpty()||!context.getSharedPreferences("mycar_obd",Context.MODE_PRIVATE).getBoolean("identify_online",true))return; new Thread(()->{ HttpURLConnection connection=null; try{connection=(HttpURLConnection)new URL("https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValues/"+identity+"?format=json").openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); try(ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[4096]; int read; try(java.io.InputStream stream=connection.getInputStream()){while((read=stream.read(buffer))!=-1){ if(output.size()+read>512000)throw new IOException(); output.write(buffer,0,read);} } JSONObject result=new JSONObject(output.toString("UTF-8")).getJSONArray("Results").getJSONObject(0); String make=result.optString("Make"),model=result.optString("Model"),year=result.optString("ModelYear"); if(generation==epoch.get()&&vin.equals(identity)){vehicle=(make+" "+model+" "+year).trim(); if(diagnostics!=null&&vehicle.matches("[a-zA-Z0-9_. -]{1,72}")&&year.matches("[0-9]{4}")) diagnostics.decodedVehicle=vehicle;} } }catch(Exception e){if(generation==epoch.get())vehicle="\u062a\u0639\u0631\u064a\u0641 \u062c\u0632\u0626\u064a \u00b7 \u0631\u0642\u0645 \u0627\u0644\u0647\u064a\u0643\u0644 \u0645\u0642\u0631\u0648\u0621";}finally{if(connection!=null)connection.disconnect();} },"MyCar-VIN").start(); }

    /**
     * Checks only coolant (5), fuel level (47) and module voltage (66), with per-VIN limits.
     * Coolant alerts when high; fuel and voltage alert when low. Example: a coolant limit of 105
     * is hit at 106 and clears at 102 or below, because the hysteresis is 3; for voltage it is
     * 0.3. A changed limit resets the alarm.
     */
    private void evaluate(int pid, double value) { if (pid != 5 && pid != 47 && pid != 66) return; SharedPreferences prefs=ObdLimits.rules(context,vin); String category=pid==5?"temperature":pid==47?"fuel":"battery"; if(!AlertDelivery.enabled(context,category)){alarms.remove(pid);return;} double threshold=prefs.getFloat("limit_"+pid,ObdLimits.initial(pid)); double hysteresis=pid==66?.3:3; boolean high=pid==5; Alarm alarm=alarms.get(pid); if(alarm==null){alarm=new Alarm();alarms.put(pid,alarm);} if(alarm.threshold!=threshold){alarm.threshold=threshold;alarm.since=0;alarm.active=false;} boolean attention=high?value>=threshold:value<=threshold; boolean resolved=high?value<=threshold-hysteresis:value>=threshold+hysteresis; if(alarm.update(attention,resolved,SystemClock.elapsedRealtime())){ String title=pid==5?CarUi.tr(context, "ارتفاع حرارة التبريد", "High coolant temperature"):pid==47?CarUi.tr(context, "انخفاض الوقود", "Low fuel"):"adapter".equals(voltageSource)?CarUi.tr(context, "انخفاض جهد القطعة", "Low adapter voltage"):CarUi.tr(context, "انخفاض جهد وحدة التحكم", "Low ECU voltage"); String text=String.format(Locale.ROOT,pid==66?"%.1f":"%.0f",value)+(pid==5?CarUi.tr(context, "°م", "°C"):ObdLimits.unit(pid)); events.alert(category,title,text); } }

    private void fail(long generation, Exception error) {
        // Failures from a superseded session are ignored. The worker stays alive, so connect can
        // be called again.
        if (generation != epoch.get()) return;
        if (diagnostics != null) diagnostics.report("failed", error);
        connected = false; busy = false; values.clear(); status = "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0623\u0648 \u0627\u0646\u0642\u0637\u0639 \u0627\u0644\u0631\u062f \u00b7 \u0623\u0639\u062f \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0642\u0637\u0639\u0629";
        // Only the exception class name is logged.
        Log.w("MyCarOBD", "Session ended: " + error.getClass().getSimpleName());
        Transport closing = transport; transport = null; closeTransport(closing);
    }
}
