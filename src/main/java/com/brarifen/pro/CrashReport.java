/*
 * Builds a crash or stall report and lets the user review it and upload it from a dialog.
 * makeReport picks the most relevant recent event from the system's process-exit history and from
 * FreezeDiagnostics, then packs device, app and performance-mode fields into JSON. open shows the
 * dialog at once and builds the report on a background thread, then fills in the summary on the UI
 * thread and adds a send button. send posts the JSON and accepts success only when the server
 * echoes back the report's own random id.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashReport {
    /**
     * send casts the connection to HttpsURLConnection, so this must stay an https URL.
     */
    private static final String ENDPOINT =
            "https://crash-reports.example/api/mycar-crash-report";

    /**
     * The event defaults to "manual" at the current time, and a crash, ANR or FreezeDiagnostics
     * snapshot can replace it. Only a snapshot whose "at" equals the chosen eventAt is attached,
     * so the summary and the stack frames always describe the same moment.
     */
    static JSONObject makeReport(Activity activity) throws Exception {
        long now = System.currentTimeMillis();
        String event = "manual";
        long eventAt = now;
        // ApplicationExitInfo exists only from Android R, so older devices skip straight to the
        // diagnostic check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager manager = activity.getSystemService(ActivityManager.class);
            if (manager != null) {
                try {
                    // Passing pid 0 asks for exits of every process of this package, capped at 8
                    // entries, and the first entry that qualifies wins.
                    for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(
                            activity.getPackageName(), 0, 8)) {
                        // This keeps exits no later than now and at most 7 days old: 7 × 24 × 60 ×
                        // 60 × 1000 = 604,800,000 ms. Other exit reasons, such as a user stop, are
                        // skipped.
                        if (info.getTimestamp() <= now
                                && now - info.getTimestamp() <= 7L * 24 * 60 * 60 * 1000) {
                            int reason = info.getReason();
                            if (reason == ApplicationExitInfo.REASON_ANR
                                    || reason == ApplicationExitInfo.REASON_CRASH
                                    || reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                                // Java and native crashes are both reported as "crash".
                                event = reason == ApplicationExitInfo.REASON_ANR
                                        ? "anr" : "crash";
                                eventAt = info.getTimestamp();
                                break;
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                    // Unreadable exit history falls back to a manual report.
                }
            }
        }
        JSONObject diagnostic = FreezeDiagnostics.recent(activity, now);
        // The snapshot replaces a system exit when no exit was found or when it is at least as
        // recent. For example, an exit at 1000 and a snapshot at 1500 gives eventAt 1500, and a
        // "stall" snapshot becomes "anr".
        if (diagnostic != null && ("manual".equals(event)
                || diagnostic.optLong("at") >= eventAt)) {
            event = "stall".equals(diagnostic.optString("kind")) ? "anr" : "crash";
            eventAt = diagnostic.optLong("at");
        }
        JSONObject report = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("maker", shortText(Build.MANUFACTURER))
                .put("model", shortText(Build.MODEL))
                .put("android", shortText(Build.VERSION.RELEASE))
                .put("app", ReleaseUpdates.installed(activity))
                .put("event", event)
                .put("eventAt", eventAt)
                .put("mode", UnifiedSettings.prefs(activity).getInt(
                        "receiver_performance_mode", 0));
        // If the system exit was newer than the snapshot, the snapshot is left out.
        if (diagnostic != null && diagnostic.optLong("at") == eventAt) {
            report.put("diagnostic", diagnostic);
        }
        return report;
    }

    /**
     * Mode 1 maps to Normal and 2 to Light, and every other value, including the stored default 0,
     * shows as Auto.
     */
    private static String modeLabel(Activity activity, int mode) {
        if (mode == 1) return tr(activity, "عادي", "Normal");
        if (mode == 2) return tr(activity, "خفيف", "Light");
        return tr(activity, "تلقائي", "Auto");
    }

    /**
     * The dialog appears right away with a placeholder line. makeReport reads exit history and
     * preferences off the main thread, and every view change is posted back with runOnUiThread.
     */
    static void open(Activity activity) {
        LinearLayout content = CarUi.column(activity);
        TextView body = UnifiedSettings.text(activity,
                tr(activity, "جارٍ تجهيز ملخص التقرير…", "Preparing report…"), 15, false);
        content.addView(body);
        Dialog dialog = UnifiedSettings.dialog(
                activity, tr(activity, "تقرير تعطّل MyCar", "MyCar crash report"), content);
        new Thread(() -> {
            JSONObject report;
            try {
                report = makeReport(activity);
            } catch (Exception expected) {
                activity.runOnUiThread(() -> body.setText(tr(activity,
                        "تعذر تجهيز التقرير.", "Could not prepare the report.")));
                return;
            }
            activity.runOnUiThread(() -> {
                // If the dialog was dismissed or the activity destroyed while the report was
                // built, no views are added.
                if (!dialog.isShowing() || activity.isDestroyed()) return;
                String kind = report.optString("event");
                String when = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm", Locale.getDefault())
                        .format(new Date(report.optLong("eventAt")));
                String eventName;
                if ("anr".equals(kind)) {
                    eventName = tr(activity, "عدم استجابة", "App not responding");
                } else if ("crash".equals(kind)) {
                    eventName = tr(activity, "إغلاق بسبب خطأ", "App crash");
                } else {
                    eventName = tr(activity,
                            "بلاغ يدوي · وقت إعداد التقرير",
                            "Manual report · time prepared");
                }
                body.setText(report.optString("maker") + " " + report.optString("model")
                        + " · Android " + report.optString("android") + "\nMyCar "
                        + report.optString("app") + " · " + eventName + "\n" + when
                        + "\n" + tr(activity, "أداء الواجهة", "Interface performance")
                        + " · " + modeLabel(activity, report.optInt("mode")));
                JSONObject snapshot = report.optJSONObject("diagnostic");
                if (snapshot != null) {
                    String reason = "stall".equals(snapshot.optString("kind"))
                            ? tr(activity, "توقف رصدته واجهة MyCar", "UI stall captured by MyCar")
                            : tr(activity, "خطأ التقطه MyCar", "Error captured by MyCar");
                    StringBuilder detail = new StringBuilder()
                            .append(reason).append("\n")
                            .append(snapshot.optString("screen")).append(" · MyCar ")
                            .append(snapshot.optString("app"));
                    JSONArray stack = snapshot.optJSONArray("frames");
                    if (stack != null) {
                        for (int i = 0; i < stack.length(); i++) {
                            detail.append("\n").append(stack.optString(i));
                        }
                    }
                    content.addView(UnifiedSettings.text(activity, detail.toString(), 13, false));
                }
                TextView status = UnifiedSettings.text(activity, "", 15, false);
                content.addView(status);
                // A one-element array lets the click lambda reach the button that the same call is
                // creating.
                TextView[] sendRef = new TextView[1];
                sendRef[0] = ServiceSettingsUi.button(activity,
                        tr(activity, "إرسال التقرير", "Send report"), "crash_send", true, () -> {
                            // The button stays disabled after a successful upload, so one report
                            // id is sent only once. It is enabled again only on failure, so the
                            // user can retry.
                            sendRef[0].setEnabled(false);
                            status.setText(tr(activity, "جارٍ الإرسال…", "Sending…"));
                            new Thread(() -> {
                                try {
                                    String reference = send(report);
                                    activity.runOnUiThread(() -> status.setText(tr(activity,
                                            "رقم البلاغ", "Reference") + " " + reference));
                                } catch (Exception ignored) {
                                    activity.runOnUiThread(() -> {
                                        status.setText(tr(activity,
                                                "تعذر الإرسال. جرّب مرة ثانية.",
                                                "Could not send. Try again."));
                                        sendRef[0].setEnabled(true);
                                    });
                                }
                            }, "MyCar report upload").start();
                        });
                CarUi.add(content, sendRef[0]);
            });
        }, "MyCar report preview").start();
    }

    /**
     * Uploads the report and returns the server's reference. Any connection failure, any status
     * other than 200 or 201, an oversized reply, or a reply id that differs from the report's id
     * throws, and the caller shows "Could not send".
     */
    private static String send(JSONObject report) throws Exception {
        byte[] payload = report.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        try {
            // Redirects are refused, so the payload is only ever posted to the configured
            // endpoint.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode sends the exact UTF-8 byte count as the content length instead of
            // buffering or chunking the body.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK
                    && code != HttpsURLConnection.HTTP_CREATED) {
                throw new IOException("Report rejected");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[256];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The reply is capped at 1024 bytes. With a 256-byte buffer, four full reads
                    // fill the cap, and any further bytes abort the read.
                    if (body.size() + read > 1024) throw new IOException("Oversized reply");
                    body.write(buffer, 0, read);
                }
                String id = new JSONObject(body.toString("UTF-8")).getString("id");
                if (!id.equals(report.getString("id"))) {
                    throw new IOException("Wrong report reference");
                }
                return id;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String shortText(String value) {
        // Each control character becomes one space, so the length is unchanged, and the result is
        // cut to at most 60 characters before it goes into the report.
        return value.replaceAll("[\\p{Cntrl}]", " ").substring(0, Math.min(value.length(), 60));
    }

    private static String tr(Activity activity, String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }
}
