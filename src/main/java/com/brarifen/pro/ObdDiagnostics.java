/*
 * Collects per-session OBD diagnostic reports and uploads them in the background. start loads an
 * upload credential from the app assets on one scheduled worker thread, then runs flush every five
 * minutes; begin hands out a Trace only after that credential is loaded and while uploads are
 * enabled. A Trace records each command passing through its wrapped Transport, plus a few sensor
 * samples and session fields set by the caller. report turns these into JSON, and enqueue
 * deduplicates it and appends it to a capped queue in SharedPreferences. flush asks the server
 * whether uploads are allowed, then posts the queued reports in order.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import com.prirato.core.EcuUnavailableException;
import com.prirato.core.Transport;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ObdDiagnostics {
    /**
     * Loading, enqueueing and flushing all run on this one thread, so the read-modify-write of
     * "pending" and "recent" in enqueue never interleaves with the rewrite in flush, and a report
     * queued during a flush is not lost.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();

    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final long RETRY_MINUTES = 5L;
    private static final String BASE = "https://obd-reports.example/v1/";
    /**
     * Assigned before the volatile credential is written. Any thread that sees a non-null
     * credential, and so any Trace, therefore also sees a non-null storage.
     */
    private static SharedPreferences storage;
    private static volatile String credential;
    /**
     * Guarded by the synchronized start. It makes loading one-shot per process, even when no valid
     * credential is found.
     */
    private static boolean started;
    /**
     * Stays false until start reads the stored flag, which defaults to true. After that, each
     * successful status check in flush overwrites it.
     */
    private static volatile boolean enabled;

    /**
     * Because start loads asynchronously, calls made before loading finishes return null. The
     * adapter method falls back from the running service to ObdAuto and then to "UNKNOWN". Any
     * exception, such as a failed package lookup, also yields null, so diagnostics never interrupt
     * the session.
     */
    static Trace begin(Context context, String identity) {
        start(context);
        if (credential == null || !enabled) return null;
        try {
            ObdPickerUi.Method method = ObdMonitorService.adapterMethod();
            if (method == null) method = ObdAuto.method(context);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Trace(identity, method == null ? "UNKNOWN" : method.name(),
                    info.versionName, info.versionCode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The synchronous commit persists false, so a restart also begins disabled. Uploads resume
     * only when a later status check returns enabled. The queue and the dedup record are wiped, so
     * nothing gathered before the disable is ever sent.
     */
    private static void disable() {
        enabled = false;
        storage.edit().putBoolean("enabled", false)
                .remove("pending").remove("recent").commit();
    }

    private static void enqueue(JSONObject report, String identity) {
        IO.execute(() -> {
            // Checked again inside the task because disable may have run on this thread after
            // report checked the flag.
            if (!enabled) return;
            try {
                long now = System.currentTimeMillis();
                JSONObject recent = new JSONObject(storage.getString("recent", "{}"));
                List<String> forget = new ArrayList<>();
                Iterator<String> keys = recent.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optLong yields 0 for a non-numeric value, so such entries always count as
                    // older than a day and are pruned.
                    if (now - recent.optLong(key) >= DAY) forget.add(key);
                }
                // Keys are collected first and removed afterwards, so the object is not modified
                // while its key iterator is in use.
                for (String key : forget) recent.remove(key);
                // An identity already seen within the last day is dropped. Once 100 distinct
                // identities are recorded, every new one is dropped until older entries expire,
                // which caps daily volume.
                if (recent.has(identity) || recent.length() >= 100) return;
                recent.put(identity, now);
                JSONArray pending = new JSONArray(storage.getString("pending", "[]"));
                JSONArray fresh = new JSONArray();
                // Keeps at most the newest 19 queued items, so the queue never exceeds 20 after
                // the append. For example, with 25 pending, indices 6 through 24 survive and the
                // new item becomes the twentieth.
                for (int i = Math.max(0, pending.length() - 19); i < pending.length(); i++) {
                    fresh.put(pending.get(i));
                }
                fresh.put(new JSONObject()
                        .put("added", now)
                        .put("report", report));
                storage.edit().putString("recent", recent.toString())
                        .putString("pending", fresh.toString()).commit();
            } catch (Exception ignored) {
                // Queueing is best-effort; storage errors are ignored.
            }
        });
    }

    /**
     * A 401 on the status check disables everything, and any other non-200 leaves the queue for
     * the next run. A body without a boolean "enabled" throws into the outer catch, which leaves
     * the flag and the queue as they were.
     */
    private static void flush() {
        try {
            HttpsURLConnection status = request("status");
            try {
                int statusCode = status.getResponseCode();
                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    disable();
                    return;
                }
                if (statusCode != HttpsURLConnection.HTTP_OK) return;
                try (InputStream input = status.getInputStream()) {
                    byte[] raw = RemoteLibrary.read(input, 1024);
                    enabled = new JSONObject(new String(raw, StandardCharsets.UTF_8))
                            .getBoolean("enabled");
                }
            } finally {
                status.disconnect();
            }
            // A server answer of false goes through disable, which also clears the queue and
            // persists the off state.
            if (!enabled) {
                disable();
                return;
            }

            storage.edit().putBoolean("enabled", true).apply();
            JSONArray pending = new JSONArray(storage.getString("pending", "[]"));
            JSONArray retained = new JSONArray();
            boolean reachable = true;
            // Items older than seven days are dropped unsent. Once one send fails with a retryable
            // status, reachable turns false, and that item and every later one are kept unsent in
            // their original order. For example, with [a, b, c], if a returns 200 and b returns
            // 500, then [b, c] remain.
            for (int i = 0; i < pending.length(); i++) {
                JSONObject item = pending.getJSONObject(i);
                // A queued item without a numeric "added" throws into the outer catch, which
                // abandons the pass without rewriting the queue.
                if (System.currentTimeMillis() - item.getLong("added") >= 7L * DAY) continue;
                if (reachable) {
                    int statusCode;
                    try {
                        // Network failures, including timeouts, are mapped to 503, so they stop
                        // the pass and keep the item for retry.
                        statusCode = send(item.getJSONObject("report"));
                    } catch (IOException ignored) {
                        statusCode = HttpsURLConnection.HTTP_UNAVAILABLE;
                    }
                    // A 410 disables uploads and wipes the whole queue, including items not yet
                    // tried.
                    if (statusCode == HttpsURLConnection.HTTP_GONE) {
                        disable();
                        return;
                    }
                    // Accepted reports are removed, and so are reports the server rejects as
                    // malformed or too large, because resending them cannot succeed.
                    if (statusCode == HttpsURLConnection.HTTP_OK
                            || statusCode == HttpsURLConnection.HTTP_BAD_REQUEST
                            || statusCode == HttpsURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        continue;
                    }
                    reachable = false;
                }
                retained.put(item);
            }
            storage.edit().putString("pending", retained.toString()).commit();
        } catch (Exception ignored) {
            // Offline uploads wait for the next scheduled run.
        }
    }

    /**
     * Redirects are not followed, so a 3xx comes back as its own status code. In flush it is
     * treated as a non-200 status or a retryable send. The four-second timeouts surface as
     * SocketTimeoutException, an IOException.
     */
    private static HttpsURLConnection request(String route) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(BASE + route).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(4_000);
        connection.setRequestProperty("Authorization", "Bearer " + credential);
        return connection;
    }

    /**
     * The body is encoded once so its exact byte length can be declared for fixed-length
     * streaming. The connection is disconnected whether the write succeeds or throws.
     */
    private static int send(JSONObject report) throws IOException {
        HttpsURLConnection connection = request("report");
        try {
            byte[] body = report.toString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(body.length);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The application context is captured, so the queued task does not hold the caller's context.
     */
    static synchronized void start(Context context) {
        if (started) return;
        started = true;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            try (BufferedReader value = new BufferedReader(
                    new InputStreamReader(app.getAssets().open("obd-owner-upload.key"),
                            StandardCharsets.US_ASCII))) {
                String line = value.readLine();
                // The first line must be exactly 64 lowercase hex characters. Otherwise the task
                // returns without storage or a credential, and diagnostics stay off for the
                // process.
                if (line == null || !line.matches("[0-9a-f]{64}")) return;
                storage = app.getSharedPreferences("mycar_obd_diagnostics",
                        Context.MODE_PRIVATE);
                enabled = storage.getBoolean("enabled", true);
                credential = line;
                // The first flush runs immediately. Later flushes start five minutes after the
                // previous one finishes, on this same thread.
                IO.scheduleWithFixedDelay(ObdDiagnostics::flush, 0L, 5L,
                        TimeUnit.MINUTES);
            } catch (IOException ignored) {
                // Builds without credentials keep diagnostics disabled.
            }
        });
    }

    /**
     * Per-session collector. The caller updates its package-private fields as the session
     * advances, and report reads them. Only decodedVehicle is volatile.
     */
    static final class Trace {
        /**
         * Captured at construction, so the reported elapsed time spans the whole session.
         */
        private final long started = SystemClock.elapsedRealtime();
        private final ArrayDeque<JSONArray> steps = new ArrayDeque<>();
        private final JSONObject samples = new JSONObject();
        private final int build;

        private final String run;
        private final String method;
        private final String version;
        String stage = "socket";
        String adapter = "";
        String protocol = "";
        volatile String decodedVehicle = "";
        String capabilities = "";
        long catalogueRevision;
        String profile = "";
        boolean initialSent;
        int polls;
        String route = "auto";

        Trace(String run, String method, String version, int build) {
            this.build = build;
            this.run = run;
            this.method = method;
            this.version = version;
        }

        /**
         * Returns the family in upper case and, when digits follow after spaces, " V" and the
         * version. For example, "elm327 v1.5" gives "ELM327 V1.5", while "OBDLink MX" gives
         * "OBDLINK" because "MX" is not numeric. Returns an empty string when no family matches.
         */
        static String adapterFamily(String identity) {
            Matcher math = Pattern
                    .compile("(?i)(ELM327|STN|OBDLINK)(?: +V?([0-9.]{1,12}))?")
                    .matcher(identity);
            if (!math.find()) return "";
            String family = math.group(1).toUpperCase(Locale.ROOT);
            String revision = math.group(2);
            return family + (revision == null ? "" : " V" + revision);
        }

        /**
         * Null, over-long, "unknown" or out-of-set values become empty, so device strings in a
         * report stay short and limited to letters, digits and a few separators.
         */
        private static String buildLabel(String value) {
            if (value == null) return "";
            String trimmed = value.trim();
            if (trimmed.length() > 64 || !trimmed.matches("[A-Za-z0-9_. -]*")
                    || "unknown".equalsIgnoreCase(trimmed)) return "";
            return trimmed;
        }

        /**
         * Checks run in order, so a reply containing both "NO DATA" and a bus error counts as
         * no_data. SEARCHING counts only when no mode-01 reply follows. For example,
         * "SEARCHING...\r41 0C 1A F8" is ok, since (?s) lets the pattern span line breaks.
         */
        private static String category(String response) {
            if (response == null || response.trim().isEmpty()) return "no_data";
            String value = response.toUpperCase(Locale.ROOT);
            if (value.contains("NO DATA")) return "no_data";
            if (value.contains("UNABLE TO CONNECT") || value.contains("CAN ERROR")
                    || value.contains("BUS ERROR") || value.contains("BUS INIT")
                    || value.contains("STOPPED")) return "bus_error";
            if (value.contains("?")) return "unsupported";
            if (value.contains("SEARCHING")
                    && !value.matches("(?s).*41[ :]*[0-9A-F]{2}.*")) return "searching";
            return "ok";
        }

        /**
         * Clamped to 0 through 600000 ms, so every duration reports between zero and ten minutes.
         */
        private static long elapsed(long start) {
            return Math.min(600_000L, Math.max(0L, SystemClock.elapsedRealtime() - start));
        }

        /**
         * Walks the cause chain, and the first level matching any class wins.
         * SocketTimeoutException and EOFException are checked before their IOException supertypes,
         * so they get their specific labels. Null maps to an empty string, and a chain with no
         * match maps to session_error.
         */
        private static String reason(Exception exception) {
            Throwable value = exception;
            if (value == null) return "";
            while (value != null) {
                if (value instanceof ObdSession.VehicleIdentityChanged) return "identity_changed";
                if (value instanceof EcuUnavailableException) return "ecu_no_response";
                if (value instanceof SocketTimeoutException) return "response_timeout";
                if (value instanceof EOFException) return "transport_closed";
                if (value instanceof InterruptedIOException
                        || value instanceof InterruptedException) return "interrupted";
                if (value instanceof IOException) return "transport_io";
                value = value.getCause();
            }
            return "session_error";
        }

        /**
         * Spaces are stripped and case is folded. For example, "01 0c" is recorded as "010C",
         * while any command outside AT, mode-01 PIDs, 0902, 03, 07 and 0A is recorded as "other".
         * Only the last 40 steps are kept, oldest first.
         */
        void note(String command, String category, long started) {
            String name = command.replace(" ", "").toUpperCase(Locale.ROOT);
            if (!name.matches("AT[A-Z0-9]{1,10}|01[0-9A-F]{2}|0902|03|07|0A")) name = "other";
            if (steps.size() == 40) steps.removeFirst();
            steps.add(new JSONArray().put(name).put(category).put(elapsed(started)));
        }

        /**
         * The JSON carries test_run only while no vehicle has been decoded. Samples are copied
         * through a string round-trip, so later sample calls cannot change a queued report.
         * diagnosticIdentity is the dedup key for enqueue. For failed outcomes it also holds the
         * last step's command and category, so sessions failing at different commands count as
         * distinct within the day.
         */
        void report(String outcome, Exception exception) {
            if (!enabled) return;
            try {
                JSONArray ordered = new JSONArray();
                for (JSONArray item : steps) ordered.put(item);
                String failure = exception == null ? "" : exception.getClass().getSimpleName();
                if (!failure.matches("[A-Za-z0-9_. -]{0,48}")) failure = "Other";
                JSONObject report = new JSONObject()
                        .put("schema", 1)
                        .put("selected_model", "")
                        .put("test_run", decodedVehicle.isEmpty() ? run : "")
                        .put("app", version)
                        .put("build", build)
                        .put("api", Build.VERSION.SDK_INT)
                        .put("method", method)
                        .put("receiver_model", buildLabel(Build.MODEL))
                        .put("receiver_manufacturer",
                                buildLabel(Build.MANUFACTURER))
                        .put("android_release",
                                buildLabel(Build.VERSION.RELEASE))
                        .put("outcome", outcome)
                        .put("stage", stage)
                        .put("failure", failure)
                        .put("reason", reason(exception))
                        .put("protocol", protocol)
                        .put("adapter", adapter)
                        .put("elapsed", elapsed(started))
                        .put("ecu_vehicle", decodedVehicle)
                        .put("capabilities", capabilities)
                        .put("catalogue_revision", catalogueRevision)
                        .put("profile", profile)
                        .put("route", route)
                        .put("steps", ordered)
                        .put("samples", new JSONObject(samples.toString()));
                JSONArray lastStep = "failed".equals(outcome) ? steps.peekLast() : null;
                String diagnosticIdentity = String.join("|", version,
                        Integer.toString(build),
                        decodedVehicle.isEmpty() ? run : decodedVehicle,
                        method, adapter, protocol, profile, route, stage, outcome,
                        failure, reason(exception),
                        lastStep == null ? "" : lastStep.optString(0),
                        lastStep == null ? "" : lastStep.optString(1));
                enqueue(report, diagnosticIdentity);
            } catch (Exception ignored) {
                // Diagnostics are best-effort.
            }
        }

        /**
         * Decimal PIDs 12, 5 and 66 map to rpm, temperature and ecu_voltage. Only the first finite
         * value for each name is kept, and other PIDs are ignored.
         */
        void sample(int pid, Double value) {
            if (value == null || !Double.isFinite(value)) return;
            String name = pid == 12 ? "rpm" : pid == 5 ? "temperature"
                    : pid == 66 ? "ecu_voltage" : null;
            if (name == null || samples.has(name)) return;
            try {
                samples.put(name, value);
            } catch (Exception ignored) {
                // A sample is optional; session diagnostics remain usable.
            }
        }

        /**
         * Each exchange is timed and noted with its response category. A RuntimeException is noted
         * as timeout or io_error and then rethrown unchanged, so callers see the same failure.
         */
        Transport wrap(Transport transport) {
            return new Transport() {
                @Override
                public void close() throws Exception {
                    transport.close();
                }

                @Override
                public String exchange(String command) {
                    long started = SystemClock.elapsedRealtime();
                    try {
                        String response = transport.exchange(command);
                        note(command, category(response), started);
                        return response;
                    } catch (RuntimeException e) {
                        note(command, "response_timeout".equals(reason(e))
                                ? "timeout" : "io_error", started);
                        throw e;
                    }
                }
            };
        }
    }
}
