/*
 * Shows a full-screen sleep overlay over the launcher's dash and removes it again. The static
 * entry points take calls from MainActivity and pass them to one shared Session tied to that
 * activity. The Session's tick runs on the main looper. It shows the overlay while a manual
 * request deadline is pending. In AUTO mode it also polls GPS until the car has been still for the
 * configured delay. show hides the dash and keeps the screen on, and wake undoes both. Taps tells
 * a deliberate double tap apart from other touches, both on the dash and on the overlay. Config is
 * read from, and written to, its own preferences file.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.Map;

final class ScreenSleep {
    /**
     * Mode values for Config.mode. load clamps any stored value into this 0..2 range.
     */
    static final int OFF = 0;
    static final int MANUAL = 1;
    static final int AUTO = 2;
    static final int BLACK = 0;
    static final int THEME = 1;
    static final int PHOTO = 2;
    /**
     * Same 0..2 range as Config.face. show compares face with 1, the value of NOTE, to decide
     * whether a periodic refresh is needed.
     */
    static final int DUA = 0;
    static final int NOTE = 1;
    static final int PRAYERS = 2;
    /**
     * Clock styles 0..6, which load clamps. canShowBrand excludes DIGITAL and STACK.
     */
    static final int ROUND = 0;
    static final int WIDE = 1;
    static final int COLOR = 2;
    static final int DIGITAL = 3;
    static final int METAL = 4;
    static final int SOFT_DIAL = 5;
    static final int STACK = 6;
    /**
     * These equal the literal 8 and 35 bounds that load applies to brightness.
     */
    static final int MIN_BRIGHTNESS = 8;
    static final int MAX_BRIGHTNESS = 35;
    /**
     * Seconds of stillness before automatic sleep, indexed by Config.delay. The default index 1
     * gives 60 s, and tick multiplies by 1000 to get 60,000 ms.
     */
    static final int[] DELAYS = {30, 60, 180, 300};
    /**
     * How long a manual request stays pending. While it is pending, tick retries show every 250
     * ms.
     */
    private static final long REQUEST_TIMEOUT = 8_000L;
    /**
     * tick and refresh are posted here, so they run on the same thread as the view changes they
     * make.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Null when the mode is OFF or after pause, so every entry point first checks that the session
     * belongs to the calling activity.
     */
    private static Session current;
    /**
     * Static rather than per session, so a request made from another activity survives
     * MainActivity's resume building a new Session, whose first tick then shows the overlay.
     */
    private static long manualUntil;

    private ScreenSleep() {}

    /**
     * Restarts the stillness count and drops any half-finished tap. It then either ticks at once
     * or cancels the pending tick, depending on the flag and whether the overlay is already up.
     */
    static void focus(MainActivity activity, boolean allowAutomaticEntry) {
        if (current == null || current.activity != activity) return;
        current.resetTimer();
        current.taps.clear();
        if (allowAutomaticEntry && current.overlay == null) current.schedule(0L);
        else MAIN.removeCallbacks(current.tick);
    }

    /**
     * True only for BACK while the overlay is up. It does not wake the overlay; it only reports
     * the key.
     */
    static boolean key(MainActivity activity, KeyEvent event) {
        return current != null
                && current.activity == activity
                && current.overlay != null
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK;
    }

    /**
     * stop wakes a showing overlay and cancels callbacks. A pending manualUntil is cleared only if
     * an overlay was actually showing, so an unmet request can still fire after the next resume.
     */
    static void pause(MainActivity activity) {
        if (current == null || current.activity != activity) return;
        current.stop();
        current = null;
    }

    /**
     * Accepts only a fix that LocationState.usable approves and that reports a finite speed
     * between 0 and 0.55 m/s. From Android O, a reported speed accuracy must also be at most 1.5
     * m/s: speed 0.4 with accuracy 2.0 gives false, and with 1.2 gives true.
     */
    static boolean reliablyStopped(Location location) {
        if (!LocationState.usable(location, 5_500L, 35f) || !location.hasSpeed()) return false;
        float speed = location.getSpeed();
        if (!Float.isFinite(speed) || speed < 0f || speed > .55f) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !location.hasSpeedAccuracy()
                || location.getSpeedAccuracyMetersPerSecond() <= 1.5f;
    }

    static void request(Activity source) {
        // The deadline is set before resume. If the mode is OFF, resume then clears it again and
        // current stays null, so the request does nothing.
        manualUntil = SystemClock.elapsedRealtime() + REQUEST_TIMEOUT;
        if (source instanceof MainActivity) {
            if (current == null) resume((MainActivity) source);
            if (current != null) current.schedule(0L);
            return;
        }
        // Brings the existing MainActivity to the front instead of stacking a new one. Its resume
        // and focus then pick up the pending deadline.
        Intent intent = new Intent(source, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        source.startActivity(intent);
    }

    /**
     * Config is reloaded on every resume, so changed settings take effect. The old session is
     * stopped first so its overlay and posted runnables do not outlive it. Without window focus,
     * focus starts the ticking later.
     */
    static void resume(MainActivity activity) {
        if (current != null) current.stop();
        Config config = Config.load(activity);
        if (config.mode == OFF) manualUntil = 0L;
        current = config.mode == OFF ? null : new Session(activity, config);
        if (current != null && activity.hasWindowFocus()) current.schedule(0L);
    }

    /**
     * Every guard must pass, and the event must complete a double tap on an empty dash area.
     * Rather than calling show directly, it sets the deadline and schedules a tick, so show's
     * readiness checks and the 250 ms retry apply.
     */
    static boolean tap(DashView dash, MotionEvent event) {
        if (current == null
                || !current.config.doubleTap
                || current.overlay != null
                || current.activity.dash != dash
                || !current.activity.hasWindowFocus()
                || current.activity.logoAnimActive
                || !current.taps.read(dash, event)) return false;
        manualUntil = SystemClock.elapsedRealtime() + REQUEST_TIMEOUT;
        current.schedule(0L);
        return true;
    }

    /**
     * Any touch while awake restarts the AUTO stillness countdown from zero.
     */
    static void touch(MainActivity activity) {
        if (current != null && current.activity == activity && current.overlay == null)
            current.resetTimer();
    }

    /**
     * Field defaults match the defaults load uses. save writes values without clamping, and the
     * ranges are enforced only when load reads them back.
     */
    static final class Config {
        int mode = MANUAL;
        int delay = 1;
        boolean clock = true;
        int face = 2;
        String note = "";
        int brightness = 12;
        int clockStyle = DIGITAL;
        int clockSize = 100;
        int background = BLACK;
        int clockTint = 0;
        int dim = 48;
        boolean showDate;
        boolean showBrand;
        boolean doubleTap = true;

        /**
         * Clamps into [low, high]; for example, bound(120, 75, 115) returns 115.
         */
        private static int bound(int value, int low, int high) {
            return Math.min(high, Math.max(low, value));
        }

        static Config load(Context context) {
            SharedPreferences settings = context.getSharedPreferences("mycar_screen_sleep", Context.MODE_PRIVATE);
            Config config = new Config();
            config.mode = bound(settings.getInt("mode", MANUAL), OFF, AUTO);
            // Clamping keeps a corrupted stored delay from indexing past DELAYS. A stored 9
            // becomes 3, which is 300 s.
            config.delay = bound(settings.getInt("delay", 1), 0, DELAYS.length - 1);
            config.clock = settings.getBoolean("clock", true);
            config.face = bound(settings.getInt("face", 2), 0, 2);
            config.note = settings.getString("note", "");
            config.brightness = bound(settings.getInt("brightness", 12), 8, 35);
            config.clockStyle = bound(settings.getInt("clock_style", DIGITAL), 0, 6);
            config.clockTint = bound(settings.getInt("clock_tint", 0), 0, 3);
            config.clockSize = bound(settings.getInt("clock_size", 100), 75, 115);
            config.background = bound(settings.getInt("background", BLACK), 0, 2);
            config.dim = bound(settings.getInt("dim", 48), 30, 85);
            config.showDate = settings.getBoolean("show_date", false);
            config.showBrand = settings.getBoolean("show_brand", false);
            config.doubleTap = settings.getBoolean("double_tap", true);
            return config;
        }

        boolean canShowBrand() {
            return clock && clockStyle != DIGITAL && clockStyle != STACK;
        }

        void save(Context context) {
            context.getSharedPreferences("mycar_screen_sleep", Context.MODE_PRIVATE).edit()
                    .putInt("mode", mode)
                    .putInt("delay", delay)
                    .putBoolean("clock", clock)
                    .putInt("face", face)
                    .putString("note", note.trim())
                    .putInt("brightness", brightness)
                    .putInt("clock_style", clockStyle)
                    .putInt("clock_size", clockSize)
                    .putInt("background", background)
                    .putInt("clock_tint", clockTint)
                    .putInt("dim", dim)
                    .putBoolean("show_date", showDate)
                    .putBoolean("show_brand", showBrand)
                    .putBoolean("double_tap", doubleTap)
                    .apply();
        }
    }

    /**
     * tick and refresh are kept as fields because every evaluation of a method reference makes a
     * new object. removeCallbacks needs the same instance that was posted.
     */
    private static final class Session {
        final MainActivity activity;
        final Config config;
        final Taps taps;
        final Runnable tick = this::tick;
        final Runnable refresh = this::refresh;
        /**
         * -1 means unset. stationarySince is when the current stillness began, and lastProbe is
         * the time of the previous AUTO poll.
         */
        long stationarySince = -1L;
        long lastProbe = -1L;
        long enteredAt;
        SleepFace overlay;
        /**
         * Saved by show and restored by wake, so the dash visibility and the window's
         * keep-screen-on flag return to their earlier state.
         */
        int previousVisibility;
        boolean previousKeepOn;

        Session(MainActivity activity, Config config) {
            this.activity = activity;
            this.config = config;
            taps = new Taps(activity);
        }

        /**
         * Reposts itself until wake removes it or the overlay is gone. It uses 1.6 s while
         * overlay.refresh reports activity within 15 s of entering. Otherwise it waits for the
         * next wall-clock minute: at 42,500 ms into a minute it waits 17,500 ms.
         */
        void refresh() {
            if (overlay == null) return;
            boolean active = overlay.refresh();
            long now = SystemClock.elapsedRealtime();
            long delay = active && now - enteredAt < 15_000L
                    ? 1_600L
                    : 60_000L - Math.floorMod(System.currentTimeMillis(), 60_000L);
            MAIN.postDelayed(refresh, delay);
        }

        void resetTimer() {
            stationarySince = -1L;
            lastProbe = -1L;
        }

        /**
         * Removing the tick first keeps at most one tick pending.
         */
        void schedule(long delay) {
            MAIN.removeCallbacks(tick);
            MAIN.postDelayed(tick, delay);
        }

        /**
         * Returns false while the dash is not shown, not attached or not yet laid out, so tick can
         * retry. Returns true if the overlay already exists.
         */
        boolean show() {
            ViewGroup host = activity.findViewById(android.R.id.content);
            DashView dash = activity.dash;
            if (host == null || dash == null || !dash.isShown()
                    || !dash.isAttachedToWindow() || dash.getWidth() == 0 || host.getWidth() == 0)
                return false;
            if (overlay != null) return true;
            Window window = activity.getWindow();
            previousVisibility = dash.getVisibility();
            // Captured before addFlags sets the flag, otherwise wake would always see it set and
            // never clear it.
            previousKeepOn = (window.getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            resetTimer();
            taps.clear();
            enteredAt = SystemClock.elapsedRealtime();
            overlay = new SleepFace(activity, config, false);
            overlay.setTag("screen_sleep_active");
            // The listener consumes every touch, so nothing reaches the dash underneath. Passing a
            // null dash skips the empty-area test, so a double tap anywhere wakes the overlay.
            overlay.setOnTouchListener((view, event) -> {
                if (taps.read(null, event)) wake();
                return true;
            });
            overlay.setFocusable(true);
            overlay.setKeepScreenOn(true);
            host.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dash.setVisibility(View.INVISIBLE);
            overlay.refresh();
            // With the clock off and face 1 there is no periodic refresh, only the single refresh
            // above.
            if (config.clock || config.face != 1)
                MAIN.postDelayed(refresh, 1_000L);
            return true;
        }

        void stop() {
            // wake comes first because in AUTO mode it posts a new tick. The removeCallbacks that
            // follow cancel that tick as well.
            wake();
            MAIN.removeCallbacks(tick);
            MAIN.removeCallbacks(refresh);
            resetTimer();
            taps.clear();
        }

        /**
         * Does nothing while the overlay is up or the activity cannot take it. Every path that
         * keeps polling reposts through schedule.
         */
        void tick() {
            if (overlay != null || activity.isFinishing() || activity.isDestroyed()
                    || !activity.hasWindowFocus()) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (manualUntil > now) {
                // The deadline is cleared once shown so it cannot reopen the overlay later. If
                // show keeps failing, tick retries every 250 ms until the 8 s pass and then falls
                // through to the mode check.
                if (show()) manualUntil = 0L;
                else schedule(250L);
                return;
            }
            if (config.mode != AUTO) return;
            // A gap of more than 4.3 s since the last poll, such as after losing focus, restarts
            // stillness so the time while no polling happened is not counted.
            if (lastProbe >= 0L && now - lastProbe > 4_300L) stationarySince = -1L;
            lastProbe = now;
            if (reliablyStopped(LocationState.gps)) {
                if (stationarySince < 0L) stationarySince = now;
                // With delay index 1 this needs 60,000 ms of unbroken stillness. If show fails,
                // stationarySince is kept and the check repeats 1.1 s later.
                if (now - stationarySince >= DELAYS[config.delay] * 1_000L && show()) return;
            } else stationarySince = -1L;
            schedule(1_100L);
        }

        void wake() {
            if (overlay == null) return;
            MAIN.removeCallbacks(refresh);
            if (overlay.getParent() instanceof ViewGroup)
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
            // Clearing the deadline stops a pending manual request from reopening the overlay
            // right after waking.
            manualUntil = 0L;
            Window window = activity.getWindow();
            if (!previousKeepOn) window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            DashView dash = activity.dash;
            if (dash != null) {
                dash.setVisibility(previousVisibility);
                dash.start();
            }
            resetTimer();
            taps.clear();
            // Only AUTO mode re-arms polling, and the countdown starts from zero because
            // resetTimer ran above.
            if (config.mode == AUTO && activity.hasWindowFocus()) schedule(0L);
        }
    }

    /**
     * Recognises two short, steady taps: each lasts at most 240 ms and stays within touch slop,
     * and the second comes within the double-tap timeout and within 36 dp of the first.
     */
    private static final class Taps {
        /**
         * Stored squared because distance returns a squared length, which avoids a square root.
         */
        private final float slopSquared;
        private final float nearSquared;
        /**
         * -1 means no press in progress (down) and no pending first tap (first).
         */
        private long down = -1L;
        private float x;
        private float y;
        private long first = -1L;
        private float firstX;
        private float firstY;

        Taps(Context context) {
            float slop = ViewConfiguration.get(context).getScaledTouchSlop();
            float near = CarUi.dp(context, 36f);
            slopSquared = slop * slop;
            nearSquared = near * near;
        }

        /**
         * Returns the squared distance: the points (0,0) and (3,4) give 25.
         */
        private static float distance(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            return dx * dx + dy * dy;
        }

        /**
         * An empty spot must lie in the central band, from 16% to 84% of the width and from 1.5%
         * to 72% of the height. It must also miss any sleepHit target, the player bar and every
         * quick-switch rectangle. On a dash 1000 px wide, x must be between 160 and 840.
         */
        private static boolean empty(DashView dash, float x, float y) {
            float width = dash.getWidth();
            float height = dash.getHeight();
            if (x < width * .16f || x > width * .84f
                    || y < height * .015f || y > height * .72f
                    || dash.sleepHit(x, y) != -1 || PlayerBar.contains(dash, x, y)) {
                return false;
            }
            Map<String, RectF> quick = CardQuickSwitch.regions.get(dash);
            if (quick != null) {
                for (RectF rectangle : quick.values()) if (rectangle.contains(x, y)) return false;
            }
            return true;
        }

        void clear() {
            down = -1L;
            first = -1L;
        }

        /**
         * Returns true only on the UP that completes a qualifying second tap. Every other event
         * returns false and may clear the state.
         */
        boolean read(DashView dash, MotionEvent event) {
            int action = event.getActionMasked();
            // A second finger cancels any tap in progress, including a pending first tap.
            if (event.getPointerCount() != 1) {
                clear();
                return false;
            }
            float eventX = event.getX();
            float eventY = event.getY();
            long time = event.getEventTime();
            if (action == MotionEvent.ACTION_DOWN) {
                // A null dash, used by the overlay, accepts a press anywhere. On the dash, a press
                // outside an empty area also discards a pending first tap.
                if (dash == null || empty(dash, eventX, eventY)) {
                    down = time;
                    x = eventX;
                    y = eventY;
                } else clear();
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE && down >= 0L) {
                // Moving past the slop turns the press into a drag and discards the first tap as
                // well.
                if (distance(x, y, eventX, eventY) > slopSquared) clear();
                return false;
            }
            // An UP with no tracked press is ignored. CANCEL and POINTER_DOWN reset everything,
            // and any other action is ignored.
            if (action != MotionEvent.ACTION_UP || down < 0L) {
                if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_POINTER_DOWN)
                    return false;
                clear();
                return false;
            }
            long duration = time - down;
            // Cleared before the checks so each press is judged only once.
            down = -1L;
            if (duration < 0L || duration > 240L || (dash != null && !empty(dash, eventX, eventY))
                    || distance(x, y, eventX, eventY) > slopSquared) {
                clear();
                return false;
            }
            // time > first rules out pairing a tap with itself. On success the state is cleared so
            // a third tap starts a new pair.
            if (first >= 0L && time > first
                    && time - first <= ViewConfiguration.getDoubleTapTimeout()
                    && distance(firstX, firstY, eventX, eventY) <= nearSquared) {
                clear();
                return true;
            }
            // Otherwise this tap becomes the first of a possible pair and replaces any older one.
            first = time;
            firstX = eventX;
            firstY = eventY;
            return false;
        }
    }
}
