/*
 * Places a full-screen cover over an activity's root layout while a brand logo animation plays,
 * and holds queued tasks back until the cover is gone. install() keeps one gate per activity,
 * disposing any earlier one, and after() either runs a task at once or queues it. The cover is
 * started by its first draw or by a 160 ms fallback. It is released after the logo duration or a
 * 360 ms fallback, whichever comes first. Release removes the cover, runs the queue and, 300 ms
 * later, the optional prepare callback. Queued tasks run only once the gate is finished and the
 * host window has focus, so focus changes and resume() retry them.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Shows the startup cover and holds queued work until the cover is released. */
public final class StartupGate {
    /**
     * Weak keys let a gate be collected along with its activity. Otherwise entries leave the map
     * only through install() and destroy().
     */
    private static final Map<Activity, StartupGate> gates = new WeakHashMap<>();
    private final Activity host;
    private final FrameLayout parent;
    private final Runnable prepare;
    private final LinearLayout cover;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    /**
     * Gaining window focus is one trigger that retries queued tasks, because runPending() does
     * nothing while the host lacks focus.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusChanged = hasFocus -> {
        if (hasFocus) runPending();
    };
    private final ViewTreeObserver.OnDrawListener drawn = this::start;
    private final boolean logo, debug;
    private final String brandAsset;
    private TextView status;
    private ProgressBar progress;
    /**
     * finished is set once, by release() or at construction when there is no logo, and is never
     * cleared. destroyed is set only by dispose(), and started makes start() act once.
     */
    private boolean finished, destroyed, started;
    /**
     * Elapsed-realtime timestamps that are only read by the debug state report.
     */
    private long paintedAt, loadingAt, preparedAt, releasedAt;

    private StartupGate(Activity activity, FrameLayout target, Runnable prepareTarget,
                        BooleanSupplier mapReady) {
        host = activity;
        parent = target;
        prepare = prepareTarget;
        SharedPreferences prefs = host.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        // On first run the flag is derived from setup_done plus a stored brand. It is then written
        // back, so later runs use the saved value even if those preferences change.
        boolean selected = prefs.getBoolean("startup_brand_selected",
                prefs.getBoolean("setup_done", false) && prefs.contains("brand"));
        if (!prefs.contains("startup_brand_selected"))
            prefs.edit().putBoolean("startup_brand_selected", selected).apply();
        String stored = selected ? prefs.getString("brand", "mycar") : "mycar";
        // Only lowercase letters, digits and underscores are accepted, because the brand becomes
        // part of the badge asset name. Anything else, including null, falls back to mycar, so
        // "Audi" becomes mycar.
        String brand = stored != null && stored.matches("[a-z0-9_]+") ? stored : "mycar";
        // The logo plays only when a brand was chosen, that brand is not none, boot_logo_anim is
        // on (default true) and SystemHealth.light reports false.
        logo = selected && !"none".equals(brand) && prefs.getBoolean("boot_logo_anim", true)
                && !SystemHealth.light(host);
        brandAsset = "badge_" + brand + ".webp";
        debug = (host.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        cover = CarUi.column(host);
        if (!logo) {
            // Without the logo animation there is no cover; startup counts as finished at once.
            finished = true;
            paintedAt = releasedAt = SystemClock.elapsedRealtime();
            return;
        }
        cover.setGravity(Gravity.CENTER);
        cover.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                ReadyThemes.active(host)
                        ? new int[]{0xff09211f, 0xff080f17, 0xff060c13}
                        : new int[]{0xff101f30, 0xff080f17, 0xff060c13}));
        // Being clickable and focusable makes touches and key focus stop at the cover instead of
        // reaching the views beneath it.
        cover.setClickable(true);
        cover.setFocusable(true);
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (logo) {
            cover.setBackgroundColor(0xff04090f);
            cover.addView(new BrandIntroMotion(host, brand), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        status = CarUi.text(host, CarUi.tr(host, "جارٍ تجهيز الواجهة…",
                "Preparing your dashboard…"), 14, false);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(logo ? View.GONE : View.INVISIBLE);
        CarUi.add(cover, status);

        progress = new TideRing(host);
        progress.setIndeterminate(true);
        if (ReadyThemes.active(host))
            progress.getIndeterminateDrawable().setTint(ReadyThemes.accent(host));
        progress.setVisibility(logo ? View.GONE : View.INVISIBLE);
        LinearLayout.LayoutParams inset = new LinearLayout.LayoutParams(
                CarUi.dp(host, 26), CarUi.dp(host, 26));
        inset.gravity = Gravity.CENTER_HORIZONTAL;
        inset.topMargin = CarUi.dp(host, 16);
        inset.bottomMargin = logo ? CarUi.dp(host, 18) : 0;
        cover.addView(progress, inset);

        // Hides the views already under the cover from accessibility services. release() sets them
        // back to auto.
        for (int i = 0; i < parent.getChildCount(); i++)
            parent.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        parent.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        parent.getViewTreeObserver().addOnWindowFocusChangeListener(focusChanged);
        // The draw listener may call start() on every frame, but the started flag means only the
        // first call acts. The 160 ms post starts a cover that never draws, and the 360 ms post
        // releases even if start never runs.
        cover.getViewTreeObserver().addOnDrawListener(drawn);
        handler.postDelayed(this::start, 160);
        handler.postDelayed(this::release, 360);
    }

    /**
     * False when no gate is installed for the activity.
     */
    public static boolean animated(Activity activity) {
        StartupGate gate = gates.get(activity);
        return gate != null && gate.logo;
    }

    /**
     * Runs the task immediately on the caller's thread when no gate exists, or when the gate has
     * finished and its cover is detached. Otherwise the task waits in pending for runPending().
     */
    public static void after(Activity activity, Runnable task) {
        StartupGate gate = gates.get(activity);
        if (gate == null || gate.finished && gate.cover.getParent() == null) task.run();
        else gate.pending.add(task);
    }

    /**
     * The previous gate is disposed first, so its posted callbacks, focus listener and cover
     * cannot act alongside the new one.
     */
    public static void install(Activity activity, FrameLayout parent,
                               Runnable prepare, BooleanSupplier mapReady) {
        StartupGate old = gates.remove(activity);
        if (old != null) old.dispose();
        gates.put(activity, new StartupGate(activity, parent, prepare, mapReady));
    }

    public static void destroy(Activity activity) {
        StartupGate gate = gates.remove(activity);
        if (gate != null) gate.dispose();
    }

    /**
     * Records when the cover is first shown. Release is then scheduled after
     * StartupWork.logoDuration, 100 ms on light systems and 210 ms otherwise. For example, a cover
     * drawn at t is released at t+210 unless the 360 ms fallback fires first.
     */
    private void start() {
        if (started || destroyed || finished) return;
        started = true;
        paintedAt = SystemClock.elapsedRealtime();
        report("logo");
        loadingAt = paintedAt;
        if (!logo) {
            status.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(this::release, logo ? StartupWork.logoDuration(host) : 0);
    }

    private void release() {
        if (destroyed || finished) return;
        finished = true;
        releasedAt = SystemClock.elapsedRealtime();
        // Uses reflection to clear a boolean field named logoAnimActive declared on the host's own
        // class. Any failure, such as the field not existing, is ignored.
        try {
            Field field = host.getClass().getDeclaredField("logoAnimActive");
            field.setAccessible(true);
            field.setBoolean(host, false);
        } catch (Exception ignored) {
        }
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) != cover)
                parent.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // The cover must be detached before runPending(), because after() checks the cover's
        // parent to decide whether to run directly. runPending() also returns early without window
        // focus, leaving tasks for the focus listener.
        cover.getViewTreeObserver().removeOnDrawListener(drawn);
        parent.removeView(cover);
        runPending();
        if (prepare != null)
            handler.postDelayed(() -> {
                // The prepare callback is skipped if the gate was disposed or the activity is
                // ending. Runtime and linkage errors from it are logged rather than thrown, and
                // the ready report is written either way.
                if (destroyed || host.isFinishing() || host.isDestroyed()) return;
                preparedAt = SystemClock.elapsedRealtime();
                try {
                    prepare.run();
                } catch (RuntimeException | LinkageError ignored) {
                    Log.w("MyCarStartup", "Optional map setup failed", ignored);
                }
                report("ready");
            }, 300);
    }

    /**
     * Only in debuggable builds, overwrites startup-state.json in app-private storage with the
     * phase, flags and timestamps. Every failure is swallowed, so reporting cannot affect startup.
     */
    private void report(String phase) {
        if (!debug) return;
        try {
            JSONObject data = new JSONObject()
                    .put("phase", phase)
                    .put("brandLogoEnabled", logo)
                    .put("brandAsset", brandAsset)
                    .put("paintedAt", paintedAt)
                    .put("loadingAt", loadingAt)
                    .put("preparedAt", preparedAt)
                    .put("releasedAt", releasedAt)
                    .put("finished", finished)
                    .put("overlayPresent", cover.getParent() != null);
            try (FileOutputStream output =
                         host.openFileOutput("startup-state.json",
                                 Context.MODE_PRIVATE)) {
                output.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    public static void resume(Activity activity) {
        StartupGate gate = gates.get(activity);
        // Posts a retry only while the gate is unfinished. That retry does work only if release()
        // has happened by the time it runs.
        if (gate != null && !gate.finished) gate.handler.postDelayed(gate::runPending, 96);
    }

    private void runPending() {
        if (destroyed || !finished || host.isFinishing() || pending.isEmpty()
                || !host.hasWindowFocus()) return;
        // Copies the queue and clears it before running anything, so a task that touches pending
        // cannot disturb the loop.
        List<Runnable> ready = new ArrayList<>(pending);
        pending.clear();
        for (Runnable job : ready) job.run();
    }

    /**
     * Cancels every posted start, release and prepare callback, detaches the focus listener and
     * the cover, and drops queued tasks without running them.
     */
    private void dispose() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        parent.getViewTreeObserver().removeOnWindowFocusChangeListener(focusChanged);
        cover.getViewTreeObserver().removeOnDrawListener(drawn);
        parent.removeView(cover);
        pending.clear();
    }
}
