/*
 * Opens the app's update web page from several settings entry points, and falls back to an
 * alternative link when that page cannot be reached. openUpdates probes the page with available()
 * on a single background thread, then posts back to the main thread to show a toast if needed and
 * launch a browser through open(). The static busy flag is set on the main thread and cleared in
 * the posted callback, so repeated taps cannot queue several probes. open() shows a copy-link
 * dialog when no app can handle the URL.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateSupport {
    public static final String PAGE =
            "https://updates.example/mycar-pro/#updates";
    public static final String FALLBACK = "https://linktr.ee/example_user";
    public static final String TIKTOK = "https://www.tiktok.com/@example_user";
    /**
     * A single thread runs the network probes one at a time, away from the main thread.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread: set in openUpdates and cleared in the posted
     * result.
     */
    static boolean busy;

    public static void addSection(Activity activity, LinearLayout content) {
        LinearLayout section = CarUi.column(activity);
        section.setBackground(CarUi.bg(activity, false));
        section.setPadding(CarUi.dp(activity, 14), CarUi.dp(activity, 12),
                CarUi.dp(activity, 14), CarUi.dp(activity, 12));
        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        icon.setContentDescription("MyCar Pro");
        brand.addView(icon, new LinearLayout.LayoutParams(CarUi.dp(activity, 56), CarUi.dp(activity, 56)));
        String version = "";
        // Keeps the text before the first hyphen, so "2.4-beta" becomes "2.4". Any failure,
        // including a null versionName, leaves the title without a version.
        try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName.split("-")[0]; }
        catch (Exception ignored) {}
        TextView title = CarUi.text(activity, "MyCar Pro · " + version, 18, true);
        title.setPadding(CarUi.dp(activity, 12), 0, CarUi.dp(activity, 12), 0);
        brand.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        section.addView(brand);
        Button primary = CarUi.button(activity, CarUi.tr(activity, "صفحة التطبيق والتحديثات", "App & updates"),
                () -> openUpdates(activity));
        primary.setContentDescription("updates_primary");
        CarUi.add(section, primary);
        Button backup = CarUi.button(activity, CarUi.tr(activity, "الرابط البديل", "Alternative link"),
                () -> open(activity, FALLBACK));
        backup.setContentDescription("updates_fallback");
        CarUi.add(section, backup);
        TextView credit = CarUi.text(activity, CarUi.tr(activity, "تصميم سامي", "Designed by Sami"), 14, false);
        credit.setGravity(Gravity.CENTER);
        CarUi.add(section, credit);
        CarUi.add(section, CarUi.button(activity, "TikTok · @example_user", () -> open(activity, TIKTOK)));
        CarUi.add(content, section);
    }

    public static void addUpdateChoice(Activity activity, LinearLayout content) {
        Button update = CarUi.button(activity, CarUi.tr(activity, "تحديث التطبيق", "Update app"),
                () -> openUpdates(activity));
        update.setContentDescription("settings_more_updates");
        CarUi.add(content, update);
    }

    public static void addFallback(Activity activity, LinearLayout content) {
        UnifiedSettings.action(activity, content, "updates_fallback",
                CarUi.tr(activity, "رابط التحديث البديل", "Alternative update link"),
                "download", "Linktree", () -> open(activity, FALLBACK));
    }

    public static void openUpdates(Activity activity) {
        // Ignores the tap when there is no usable activity or a probe is already pending.
        if (activity == null || activity.isFinishing() || busy) return;
        busy = true;
        IO.execute(() -> {
            boolean available = available();
            UI.post(() -> {
                busy = false;
                // The probe can take two connections with 2200 ms timeouts each, so the activity
                // may have closed meanwhile.
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (!available) Toast.makeText(activity, CarUi.tr(activity,
                        "تعذر الوصول للموقع؛ نفتح الرابط البديل",
                        "Site unavailable; opening the alternative link"), Toast.LENGTH_LONG).show();
                open(activity, available ? PAGE : FALLBACK);
            });
        });
    }

    /**
     * Sends a HEAD request that follows redirects, with 2200 ms connect and read timeouts. Any
     * exception counts as unreachable.
     */
    static boolean available() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(PAGE).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(2200);
            connection.setReadTimeout(2200);
            int status = connection.getResponseCode();
            // Servers that reject HEAD get a plain GET instead
            if (status == 405) {
                // The HEAD connection is closed before it is replaced, so the finally block only
                // has to close the second one.
                connection.disconnect();
                // The new connection keeps the default GET method.
                connection = (HttpURLConnection) new URL(PAGE).openConnection();
                connection.setConnectTimeout(2200);
                connection.setReadTimeout(2200);
                status = connection.getResponseCode();
            }
            return availableStatus(status);
        } catch (Exception ignored) { return false; }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Any 2xx or 3xx counts as reachable: 200 and 304 give true, 404 and 500 give false.
     */
    static boolean availableStatus(int status) {
        return status >= 200 && status < 400;
    }

    static void open(Activity activity, String url) {
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept browsable links.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // Used when no activity matches or starting it is refused. It shows the URL and offers
            // to copy it.
            new AlertDialog.Builder(activity)
                    .setMessage(CarUi.tr(activity, "لا يوجد متصفح متاح. يمكنك نسخ الرابط:", "No browser is available. Copy this link:") + "\n" + url)
                    .setPositiveButton(CarUi.tr(activity, "نسخ الرابط", "Copy link"), (dialog, which) -> {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                        // Guards against getSystemService returning null before setting the clip.
                        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("MyCar updates", url));
                    })
                    .setNegativeButton(CarUi.tr(activity, "إغلاق", "Close"), null).show();
        }
    }
}
