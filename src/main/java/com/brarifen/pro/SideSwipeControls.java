/*
 * Adds vertical edge-swipe gestures to a root view: a stroke near the right edge changes media
 * volume through ReceiverVolume, and one near the left edge changes the hosting Activity's
 * brightness. The host must feed every MotionEvent of that view to touch(), which watches a DOWN,
 * claims the stream on a steep enough MOVE, and then drives the level until the stroke ends.
 * Per-view stroke state lives in Swipe objects held in a weak map. Brightness is set through the
 * window attribute or, failing that, through a black overlay on the decor view tracked in DIMMERS,
 * and the chosen level is saved so resume() can reapply it. A floating Indicator drawable in the
 * view overlay shows the current percentage.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.WeakHashMap;

final class SideSwipeControls {
    /**
     * Used both as the preference key read on each DOWN and as the settings toggle key, so a
     * toggle change takes effect on the next stroke.
     */
    static final String VOLUME = "edge_swipe_volume";
    static final String BRIGHTNESS = "edge_swipe_brightness";
    // Last brightness level chosen by a swipe.
    private static final String LEVEL = "edge_swipe_brightness_level";
    // Fraction of the view height that a full brightness or volume swipe covers.
    private static final float TRAVEL_SENSITIVITY = 0.66F;
    /**
     * Volume uses this shorter span, so its full range needs less travel: on a 600 px tall view,
     * 336 px instead of 396 px.
     */
    private static final float VOLUME_TRAVEL_SENSITIVITY = 0.56F;
    /**
     * Width of each active edge band as a fraction of view width, and also the top cutoff of the
     * active vertical band (strokes must start between 15% and 67% of the height).
     */
    private static final float SWIPE_EDGE = 0.15F;
    /**
     * A DOWN whose distance from the nearest edge lies between this and SWIPE_EDGE is an extended
     * stroke, which must rise more steeply before it is claimed; with width 1000, x = 120 is
     * extended and x = 60 is not.
     */
    private static final float ORIGINAL_EDGE = 0.09F;
    // Lowest brightness a swipe can reach.
    private static final float MIN_LIGHT = 0.18F;
    /**
     * Highest dimmer alpha; dim() reaches exactly this value at MIN_LIGHT, since (1 - 0.18) * 140
     * / 0.82 = 140.
     */
    private static final int MAX_TINT = 140;
    /**
     * Stroke state per root view; weak keys let an entry go once its view is no longer referenced
     * elsewhere.
     */
    private static final WeakHashMap<View, Swipe> SWIPES = new WeakHashMap<>();
    /**
     * Black overlay drawable per decor view; its presence and alpha decide whether brightness is
     * read and set through the overlay instead of the window.
     */
    private static final WeakHashMap<View, ColorDrawable> DIMMERS = new WeakHashMap<>();

    private SideSwipeControls() {
    }

    // Matches the TS7 head unit, whose brightness is always shown with the dimming overlay.
    static boolean usesTs7Panel() {
        return Build.VERSION.SDK_INT == 27
                && "sp7731e_1h10".equals(Build.DEVICE)
                && "sp7731e_1h10_native".equals(Build.MODEL);
    }

    private static SharedPreferences prefs(Context context) {
        return UnifiedSettings.prefs(context);
    }

    /**
     * Builds a column with a heading and both toggles, then inserts it at index 0 so it appears
     * first in root.
     */
    static void settings(android.app.Activity activity, LinearLayout root) {
        LinearLayout content = CarUi.column(activity);
        ModeContent.heading(activity, content, "إيماءات الشاشة", "Screen gestures");
        SharedPreferences preferences = prefs(activity);
        toggle(activity, content, preferences, VOLUME,
                "السحب يمين الشاشة للتحكم بالصوت", "Right edge · Volume", "music");
        toggle(activity, content, preferences, BRIGHTNESS,
                "السحب يسار الشاشة للتحكم بالإضاءة", "Left edge · Brightness", "sun");
        root.addView(content, 0);
    }

    private static void toggle(android.app.Activity activity, LinearLayout root,
            SharedPreferences preferences, String key, String arabic, String english,
            String icon) {
        // The change callback is empty because touch() reads the preference afresh on every DOWN.
        UnifiedSettings.toggle(activity, root, key, CarUi.tr(activity, arabic, english), icon,
                preferences, key, false, () -> {
                });
    }

    /**
     * With brightness swipes enabled, reapplies the last saved level; otherwise, or if none was
     * saved, passes -1, which returns the window to the system default and drops any overlay
     * dimming.
     */
    static void resume(android.app.Activity activity) {
        SharedPreferences preferences = prefs(activity);
        boolean forced = preferences.getBoolean(BRIGHTNESS, false);
        float stored = forced ? preferences.getFloat(LEVEL, -1.0F) : -1.0F;
        applyBrightness(activity, stored);
    }

    // Returns true when this gesture has claimed the touch stream.
    static boolean touch(View root, MotionEvent event) {
        int action = event.getActionMasked();
        Swipe swipe = SWIPES.get(root);
        // While the synthetic cancel below is being dispatched, a re-entrant call must not be
        // treated as the end of this gesture.
        if (swipe != null && swipe.forwardingCancel) return false;
        if (action == MotionEvent.ACTION_DOWN) {
            if (swipe != null) {
                // A new DOWN invalidates any delayed volume check left from the previous stroke.
                swipe.sequence++;
                swipe.stopVolumePoll(root);
                swipe.reset();
            }
            float x = event.getX();
            float y = event.getY();
            int width = root.getWidth();
            int height = root.getHeight();
            // Rejects strokes outside the vertical band; for a 600 px tall view only DOWNs with y
            // between 90 and 402 qualify.
            if (width <= 0 || height <= 0 || y < height * SWIPE_EDGE || y > height * 0.67F
                    || x < 0 || x > width) return false;
            float distance = Math.min(x, width - x);
            if (distance >= width * SWIPE_EDGE) return false;
            // The right half maps to volume and the left half to brightness; the chosen feature's
            // toggle is checked next.
            boolean volume = x > width / 2.0F;
            Context context = root.getContext();
            SharedPreferences preferences = prefs(context);
            if (!preferences.getBoolean(volume ? VOLUME : BRIGHTNESS, false)) return false;
            // Both controls need an Activity window.
            if (activity(context) == null) return false;
            if (swipe == null) {
                swipe = new Swipe();
                SWIPES.put(root, swipe);
            }
            swipe.start(x, y, volume, distance >= width * ORIGINAL_EDGE, event.getEventTime());
            // DOWN is never consumed, so children still see the press unless the stroke later
            // turns into a claimed swipe.
            return false;
        }
        // Only a stroke that started with an accepted DOWN is followed; everything else passes
        // through untouched.
        if (swipe == null || !swipe.tracking) return false;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swipe.stopVolumePoll(root);
                // Only a claimed stroke consumes the ending event, and only a claimed brightness
                // stroke with an applied level (lastLight reset to -1 at claim time) saves it.
                boolean didClaim = swipe.claimed;
                if (didClaim && !swipe.volume && swipe.lastLight >= MIN_LIGHT) {
                    prefs(root.getContext()).edit().putFloat(LEVEL, swipe.lastLight).apply();
                }
                if (action == MotionEvent.ACTION_UP && didClaim) {
                    if (swipe.volume) swipe.finishVolume(root);
                    else if (swipe.unavailable) notice(root,
                            "المسجل لم يقبل تغيير إضاءة نافذة MyCar",
                            "This unit rejected the MyCar window brightness change");
                }
                // Shortens the indicator's remaining display time rather than hiding it at once.
                if (didClaim) swipe.dismiss(root);
                swipe.reset();
                return didClaim;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() != 1) {
                    // A second finger ends the gesture.
                    swipe.stopVolumePoll(root);
                    boolean wasClaimed = swipe.claimed;
                    if (wasClaimed) swipe.dismiss(root);
                    swipe.reset();
                    return wasClaimed;
                }
                float dx = event.getX() - swipe.x;
                float upward = swipe.y - event.getY();
                Context context = root.getContext();
                android.app.Activity activity = activity(context);
                if (activity == null) {
                    swipe.reset();
                    return false;
                }
                if (!swipe.claimed) {
                    int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                    // Minimum rise before claiming; with a slop of 16 px and 12 dp = 24 px, the
                    // threshold is 24 px.
                    float vertical = Math.max(slop * 1.15F, CarUi.dp(context, 12.0F));
                    float horizontal = Math.abs(dx);
                    float rise = Math.abs(upward);
                    // Strokes starting farther from the edge need a steeper vertical angle.
                    float claimFactor = swipe.extended ? 1.65F : 1.25F;
                    // With a 400 ms long-press timeout this gives 350 ms; larger timeouts are
                    // capped at 440 ms.
                    long holdTimeout = Math.min(440, Math.max(0,
                            ViewConfiguration.getLongPressTimeout() - 50));
                    // For a normal stroke, 20 px across and 20 px up counts as horizontal (20 >=
                    // 17); an extended stroke counts as horizontal whenever the rise is under 1.65
                    // times the horizontal movement.
                    boolean claimHorizontal = swipe.extended ? rise < horizontal * claimFactor
                            : horizontal >= rise * 0.85F;
                    // Give up on long holds and clearly horizontal drags.
                    if (event.getEventTime() - swipe.downAt > holdTimeout
                            || horizontal > vertical && claimHorizontal) {
                        swipe.reset();
                        return false;
                    }
                    // Between the two thresholds the stroke is still undecided: keep tracking but
                    // do not consume.
                    if (rise <= vertical || rise < horizontal * claimFactor) return false;
                    if (swipe.volume) {
                        // Captures the starting level and range once at claim time; a negative
                        // level marks the stroke unavailable, and later moves are then swallowed
                        // without changes until UP shows the notice.
                        ReceiverVolume volume = ReceiverVolume.open(context);
                        swipe.audio = volume;
                        swipe.requestedVolume = volume == null ? -1 : volume.level();
                        swipe.initialVolume = swipe.requestedVolume;
                        swipe.unavailable = swipe.initialVolume < 0;
                        if (!swipe.unavailable) {
                            swipe.min = volume.min;
                            swipe.max = volume.max;
                        }
                    } else {
                        // Brightness motion is relative to the level in effect when the stroke is
                        // claimed.
                        swipe.initialLight = readBrightness(activity);
                        swipe.lastLight = -1.0F;
                    }
                    swipe.claimed = true;
                    // Send a cancel so the view lets go of the stream this gesture now owns.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    swipe.forwardingCancel = true;
                    try {
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        root.onTouchEvent(cancel);
                    } finally {
                        swipe.forwardingCancel = false;
                        cancel.recycle();
                    }
                }
                // Upward travel as a fraction of the span; on a 600 px view, rising 99 px gives
                // 0.25, and moving down gives a negative fraction.
                float fraction = upward / Math.max(1.0F, root.getHeight() * TRAVEL_SENSITIVITY);
                if (swipe.volume) {
                    if (swipe.unavailable) return true;
                    int range = swipe.max - swipe.min;
                    float volumeFraction = upward / Math.max(1.0F,
                            root.getHeight() * VOLUME_TRAVEL_SENSITIVITY);
                    // Example: range 0..30, initial 10, rising 168 px on a 600 px view gives 168 /
                    // 336 = 0.5, so 10 + 15 = 25.
                    swipe.requestVolume(root, Math.min(swipe.max, Math.max(swipe.min,
                            swipe.initialVolume + Math.round(volumeFraction * range))));
                } else {
                    // Starting at 0.5 with fraction 0.25 gives 0.75; swiping far down stops at
                    // MIN_LIGHT and far up at 1.
                    float raw = Math.min(1.0F, Math.max(MIN_LIGHT,
                            swipe.initialLight + fraction));
                    // Step brightness in 1% increments.
                    float desired = Math.round(raw * 100.0F) / 100.0F;
                    // Apply only when the 1% step changes.
                    if (Float.compare(swipe.lastLight, desired) != 0) {
                        // A failed apply marks the stroke unavailable; the stroke is still
                        // consumed, and UP shows the notice.
                        swipe.unavailable = !applyBrightness(activity, desired);
                        if (swipe.unavailable) return true;
                        swipe.lastLight = desired;
                    }
                    swipe.indicate(root, desired);
                }
                return true;
            default:
                return swipe.claimed;
        }
    }

    /**
     * Returns the effective brightness in MIN_LIGHT..1, preferring the overlay, then the window
     * value, then the system setting.
     */
    private static float readBrightness(android.app.Activity activity) {
        ColorDrawable dim = DIMMERS.get(activity.getWindow().getDecorView());
        float value = activity.getWindow().getAttributes().screenBrightness;
        if (usesTs7Panel() || (dim != null && value < 0.0F)) {
            // Inverts dim(): alpha 85 gives 1 - 85 * 0.82 / 140 ≈ 0.50, and alpha 140 gives 0.18.
            return dim == null ? 1.0F
                    : 1.0F - dim.getAlpha() * 0.82F / MAX_TINT;
        }
        if (Float.isFinite(value) && value >= 0.0F) return clampLight(value);
        // The window follows the system default; start from the system brightness setting.
        try {
            // The setting is on a 0..255 scale; the fallback 142 reads as about 0.557 before
            // clamping.
            int raw = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 142);
            return clampLight(raw / 255.0F);
        } catch (SecurityException ignored) {
            return 0.55F;
        }
    }

    /**
     * Keeps a level in MIN_LIGHT..1 so a swipe can never fully blacken the screen.
     */
    private static float clampLight(float value) {
        return Math.min(1.0F, Math.max(MIN_LIGHT, value));
    }

    /**
     * Returns false when no brightness could be applied; any negative or non-finite value means
     * the system default.
     */
    private static boolean applyBrightness(android.app.Activity activity, float value) {
        float requested = Float.isFinite(value) && value >= 0.0F ? clampLight(value) : -1.0F;
        View decor = activity.getWindow().getDecorView();
        // On the TS7, or once the overlay is in use, reset the window brightness and dim with the overlay.
        if (usesTs7Panel() || (DIMMERS.containsKey(decor)
                && DIMMERS.get(decor).getAlpha() > 0)) {
            // Window brightness is reset first so window and overlay dimming are never combined.
            if (!setWindowBrightness(activity, -1.0F)) return false;
            dim(decor, requested);
            return true;
        }
        if (setWindowBrightness(activity, requested)) return true;
        // A default request that the window refuses has no overlay fallback and fails.
        if (requested < 0.0F || !setWindowBrightness(activity, -1.0F)) return false;
        // Fall back to the overlay when the window rejects the level.
        dim(decor, requested);
        return true;
    }

    private static void dim(View decor, float light) {
        // Light 0.5 gives round(0.5 * 140 / 0.82) = 85; light 1.0 gives 0, which sends the next
        // applyBrightness back to the window path.
        int alpha = light < 0.0F ? 0 : Math.round((1.0F - light) * MAX_TINT / 0.82F);
        ColorDrawable dimmer = DIMMERS.get(decor);
        // The overlay is created lazily, only when some dimming is actually needed.
        if (dimmer == null && alpha != 0) {
            dimmer = new ColorDrawable(Color.BLACK);
            dimmer.setBounds(0, 0, decor.getWidth(), decor.getHeight());
            decor.getOverlay().add(dimmer);
            final ColorDrawable keepDimmer = dimmer;
            // Overlay drawables are not resized by their host; keep the dimmer covering the view.
            decor.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) ->
                    keepDimmer.setBounds(0, 0, right - left, bottom - top));
            DIMMERS.put(decor, dimmer);
        }
        // Skipping an unchanged alpha avoids needless redraws on every MOVE.
        if (dimmer != null && dimmer.getAlpha() != alpha) dimmer.setAlpha(alpha);
    }

    /**
     * Succeeds without writing when the window already holds the value.
     */
    private static boolean setWindowBrightness(android.app.Activity activity, float value) {
        WindowManager.LayoutParams current = activity.getWindow().getAttributes();
        if (Float.compare(current.screenBrightness, value) == 0) return true;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(current);
        params.screenBrightness = value;
        try {
            // Reads the attribute back, because success means the window really kept the requested
            // value.
            activity.getWindow().setAttributes(params);
            return Float.compare(activity.getWindow().getAttributes()
                    .screenBrightness, value) == 0;
        } catch (IllegalArgumentException | SecurityException ignored) {
            return false;
        }
    }

    private static void notice(View view, String arabic, String english) {
        Context context = view.getContext();
        Toast.makeText(context, CarUi.tr(context, arabic, english), Toast.LENGTH_SHORT).show();
    }

    private static android.app.Activity activity(Context context) {
        // Unwraps context wrappers to find the hosting Activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof android.app.Activity) {
                return (android.app.Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // Stops when a wrapper reports itself or null as its base, which would otherwise loop
            // forever.
            if (base == context || base == null) return null;
            context = base;
        }
        return null;
    }

    private static final class Swipe {
        /**
         * Set by an accepted DOWN and cleared by reset(); claimed becomes true only once the
         * stroke is taken over on MOVE.
         */
        boolean tracking;
        boolean claimed;
        /**
         * True only while touch() dispatches its own synthetic cancel to the root view.
         */
        boolean forwardingCancel;
        float x;
        float y;
        boolean volume;
        int initialVolume;
        int requestedVolume;
        int min;
        int max;
        ReceiverVolume audio;
        /**
         * True when the current control could not be read or applied during this stroke.
         */
        boolean unavailable;
        float initialLight;
        float lastLight;
        boolean extended;
        long downAt;
        int volumePolls;
        /**
         * Bumped on each DOWN and start(), so delayed checks holding an older value know their
         * stroke has ended.
         */
        long sequence;
        /**
         * Pending removal of the indicator; non-null exactly while the indicator sits in the
         * overlay.
         */
        Runnable erase;
        Runnable volumePoll;
        final Indicator indicator = new Indicator();

        void start(float x, float y, boolean volume, boolean extended, long downAt) {
            this.x = x;
            this.y = y;
            this.volume = volume;
            this.extended = extended;
            this.downAt = downAt;
            sequence++;
            tracking = true;
        }

        /**
         * Keeps coordinates, range and indicator timers; those are overwritten by the next start()
         * or claim.
         */
        void reset() {
            tracking = false;
            claimed = false;
            unavailable = false;
            audio = null;
        }

        /**
         * Changing the target also resets the poll counter, so each new target gets its own ten
         * rechecks.
         */
        void requestVolume(View container, int target) {
            if (requestedVolume != target) {
                // A new target cancels the pending level check.
                stopVolumePoll(container);
                requestedVolume = target;
            }
            updateVolume(container);
        }

        private void updateVolume(View container) {
            ReceiverVolume receiver = audio;
            if (receiver == null) return;
            // Asks the receiver for the target, then reads back the level actually reached to
            // drive the indicator.
            receiver.moveTo(requestedVolume);
            int current = receiver.level();
            if (current >= 0) {
                indicate(container, (current - min) / (float) (max - min));
            }
            if (current < 0 || current == requestedVolume) return;
            // At most one check is pending, and at most ten run per target, about 1.15 s at 115 ms
            // each.
            if (volumePoll != null || volumePolls >= 10) return;
            // Re-check a few times while the unit catches up with the target.
            volumePoll = () -> {
                volumePoll = null;
                // A check quits when the stroke ended, the view is hidden or unfocused, or volume
                // swipes were turned off.
                if (!tracking || !claimed || !container.isShown()
                        || !container.hasWindowFocus()
                        || !prefs(container.getContext()).getBoolean(
                        VOLUME, false)) {
                    return;
                }
                volumePolls++;
                updateVolume(container);
            };
            container.postDelayed(volumePoll, 115L);
        }

        void stopVolumePoll(View container) {
            if (volumePoll != null) container.removeCallbacks(volumePoll);
            volumePoll = null;
            volumePolls = 0;
        }

        /**
         * Runs on UP of a claimed volume stroke, before reset() clears audio, so the receiver is
         * captured here for the delayed checks.
         */
        void finishVolume(View container) {
            if (unavailable) {
                volumeNotice(container);
                return;
            }
            ReceiverVolume receiver = audio;
            int before = initialVolume;
            int target = requestedVolume;
            long token = sequence;
            if (receiver == null || before == target) return;
            // If the level has not moved yet, try a native step and check again.
            container.postDelayed(() -> {
                if (!current(container, token)) return;
                if (receiver.level() != before) {
                    showResult(container, receiver, before);
                    return;
                }
                if (!receiver.nativeStepTo(target)) {
                    showResult(container, receiver, before);
                    return;
                }
                container.postDelayed(() -> {
                    if (current(container, token)) showResult(container, receiver, before);
                }, 150L);
            }, 180L);
        }

        /**
         * A delayed check is valid only for the stroke that posted it and only while the view is
         * visible and focused.
         */
        private boolean current(View container, long token) {
            return sequence == token && container.isShown() && container.hasWindowFocus();
        }

        private void showResult(View container, ReceiverVolume receiver, int before) {
            int after = receiver.level();
            // A missing level or one still equal to the starting value means the unit ignored the
            // swipe.
            if (after < 0 || after == before) {
                volumeNotice(container);
                return;
            }
            indicate(container, (after - receiver.min)
                    / (float) (receiver.max - receiver.min));
            dismiss(container);
        }

        private void volumeNotice(View container) {
            notice(container, "المسجل لا يتيح تغيير صوت الوسائط بالسحب",
                    "This unit does not allow swipe control of media volume");
        }

        void indicate(View container, float level) {
            // Adds the indicator on first use; later calls only push back its removal, which is
            // always 1800 ms after the latest update.
            if (erase != null) container.removeCallbacks(erase);
            else container.getOverlay().add(indicator);
            indicator.update(container, volume, level);
            if (erase == null) {
                erase = () -> {
                    container.getOverlay().remove(indicator);
                    erase = null;
                };
            }
            container.postDelayed(erase, 1800L);
        }

        /**
         * Pulls the removal forward to 650 ms, but only when the indicator is showing.
         */
        void dismiss(View container) {
            if (erase == null) return;
            container.removeCallbacks(erase);
            container.postDelayed(erase, 650L);
        }
    }

    /**
     * Drawn in the view overlay as a small rounded panel with a percentage label, a vertical meter
     * and a speaker or sun icon.
     */
    private static final class Indicator extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF shape = new RectF();
        final RectF meter = new RectF();
        final Path speaker = new Path();
        final java.text.NumberFormat arabicPercent = java.text.NumberFormat.getPercentInstance(
                new java.util.Locale("ar", "SA"));
        boolean volume;
        float level;
        float radius;
        int accent;
        String label = "";
        LinearGradient glass;

        Indicator() {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void update(View container, boolean volume, float level) {
            Context context = container.getContext();
            this.volume = volume;
            this.level = Math.max(0.0F, Math.min(1.0F, level));
            accent = volume ? 0xFF9AE9DA : 0xFFFFD78A;
            // Caps the panel at 38 by 120 dp and at one sixth of the width and two fifths of the
            // height, and keeps it at least 1 px.
            int width = Math.max(1, Math.min(CarUi.dp(context, 38.0F), container.getWidth() / 6));
            int height = Math.max(1, Math.min(CarUi.dp(context, 120.0F),
                    container.getHeight() * 2 / 5));
            int edge = Math.min(CarUi.dp(context, 12.0F), container.getWidth() / 24);
            int left = volume ? container.getWidth() - width - edge : edge;
            // Centers the panel vertically at 46% of the view height, on the edge where the stroke
            // started.
            int top = (int) (container.getHeight() * 0.46F) - height / 2;
            // One value of the app_control_style preference gives rounder corners, 0.44 of the
            // width instead of 0.29.
            radius = width * ("iphone".equals(prefs(context).getString("app_control_style", ""))
                    ? 0.44F : 0.29F);
            setBounds(left, top, left + width, top + height);
            int percent = Math.round(this.level * 100.0F);
            // Formats the same rounded percentage for both languages, so 0.5 shows as 50% either
            // way.
            label = CarUi.tr(context, arabicPercent.format(percent / 100.0), percent + "%");
            invalidateSelf();
        }

        /**
         * Update changes the bounds, so the gradient is rebuilt to span the new rectangle.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            // Diagonal translucent gradient behind the meter.
            glass = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    0xEF29454E, 0xF0162630, Shader.TileMode.CLAMP);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float width = bounds.width();
            float height = bounds.height();
            float inset = Math.max(1.0F, width * 0.025F);
            shape.set(bounds.left + inset, bounds.top + inset,
                    bounds.right - inset, bounds.bottom - inset);
            paint.setShader(glass);
            canvas.drawRoundRect(shape, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(inset);
            // Accent border with its alpha replaced by 0x84, about 52% opaque.
            paint.setColor(0x84 << 24 | (accent & 0x00FFFFFF));
            canvas.drawRoundRect(shape, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            float labelSize = Math.min(width * 0.32F, height * 0.14F);
            paint.setTextSize(labelSize);
            paint.setColor(Color.WHITE);
            canvas.drawText(label, cx, bounds.top + height * 0.17F, paint);
            float meterWidth = width * 0.14F;
            // The meter track spans 24% to 74% of the panel height, between the label and the
            // icon.
            meter.set(cx - meterWidth, bounds.top + height * 0.24F,
                    cx + meterWidth, bounds.top + height * 0.74F);
            paint.setColor(0x4DAED1DB);
            canvas.drawRoundRect(meter, meterWidth, meterWidth, paint);
            paint.setColor(accent);
            if (level > 0.0F) {
                // Fills from the bottom in proportion to level; at 0.5 on a 120 px panel the track
                // is 60 px and the fill 30 px.
                meter.top = meter.bottom - meter.height() * level;
                canvas.drawRoundRect(meter, meterWidth, meterWidth, paint);
            }
            drawIcon(canvas, cx, bounds.top + height * 0.86F,
                    Math.min(width * 0.19F, height * 0.08F));
        }

        /**
         * Shares the paint with draw(), so it restores the cap and fill style before returning.
         */
        private void drawIcon(Canvas canvas, float cx, float cy, float diameter) {
            paint.setStrokeWidth(Math.max(1.0F, diameter * 0.17F));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            if (volume) {
                speaker.reset();
                speaker.moveTo(cx - diameter, cy - diameter * 0.32F);
                speaker.lineTo(cx - diameter * 0.58F, cy - diameter * 0.32F);
                speaker.lineTo(cx, cy - diameter * 0.78F);
                speaker.lineTo(cx, cy + diameter * 0.78F);
                speaker.lineTo(cx - diameter * 0.58F, cy + diameter * 0.32F);
                speaker.lineTo(cx - diameter, cy + diameter * 0.32F);
                speaker.close();
                canvas.drawPath(speaker, paint);
                shape.set(cx - diameter * 0.56F, cy - diameter * 0.65F,
                        cx + diameter, cy + diameter * 0.65F);
                canvas.drawArc(shape, -48.0F, 96.0F, false, paint);
            } else {
                canvas.drawCircle(cx, cy, diameter * 0.46F, paint);
                // Eight 45-degree turns total 360 degrees, so the canvas ends in its original
                // rotation without a save and restore.
                for (int i = 0; i < 8; i++) {
                    canvas.drawLine(cx, cy - diameter * 0.72F,
                            cx, cy - diameter, paint);
                    canvas.rotate(45.0F, cx, cy);
                }
            }
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
