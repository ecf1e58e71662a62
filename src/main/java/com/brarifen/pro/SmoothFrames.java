/*
 * Throttles redraws of dashboard views through Choreographer: next() records the draw time and
 * schedules at most one pending callback per view. When the callback runs, it redraws only once a
 * minimum interval has passed since the last draw, and re-posts itself otherwise. The interval is
 * about 16 ms while the hosting activity reports motion or priority states, which it reads by
 * reflection. At other times it uses the dashboard idle interval.
 */
package com.brarifen.pro;

import android.view.Choreographer;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

public final class SmoothFrames {
    /**
     * Weak keys, together with the WeakReference held in Frame, let the views be collected while
     * callbacks are still queued.
     */
    private final static WeakHashMap<View, Frame> frames = new WeakHashMap<>();

    public static void next(View view) {
        drawn(view);
        Frame frame = frames.get(view);
        // drawn() has just created the entry if it was missing, so frame is never null here. The
        // pending flag stops duplicate callbacks.
        if (!frame.pending) {
            frame.pending = true;
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    /**
     * Updates the timestamp only; it can be called without scheduling to restart the interval
     * after a draw.
     */
    public static void drawn(View view) {
        Frame frame = frames.get(view);
        if (frame == null) frames.put(view, frame = new Frame(view));
        frame.drawnAt = System.nanoTime();
    }

    private static final class Frame implements Choreographer.FrameCallback {
        private final WeakReference<View> view;
        private Field speed, display, velocity, logo, entry, over, simulation;
        private long drawnAt;
        private boolean pending;

        Frame(View view) {
            this.view = new WeakReference<>(view);
            // Animation state is read by reflection from the hosting activity
            try {
                Class<?> owner = view.getContext().getClass();
                speed = field(owner, "speedKmh");
                display = field(owner, "dispKmh");
                velocity = field(owner, "dispVel");
                logo = field(owner, "logoAnimActive");
                entry = field(owner, "entryBannerUntil");
                over = field(owner, "over");
                simulation = field(owner, "simActive");
            } catch (Exception ignored) {
            }
        }

        private static Field field(Class<?> owner, String name) throws Exception {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        private long interval(View view) {
            try {
                Object owner = view.getContext();
                // Any of the three speed values beyond 0.5 in magnitude counts as motion.
                boolean driving = Math.abs(speed.getFloat(owner)) > 0.5f
                        || Math.abs(display.getFloat(owner)) > 0.5f
                        || Math.abs(velocity.getFloat(owner)) > 0.5f;
                boolean active = AudioCenter.state == 2
                        && AudioCenter.prefs(view.getContext())
                        .getBoolean("audio_visual_motion", true);
                boolean priority = logo.getBoolean(owner) || over.getBoolean(owner)
                        || simulation.getBoolean(owner)
                        || entry.getLong(owner) > System.currentTimeMillis() || active;
                // Values are in nanoseconds because doFrame compares them with frame-time
                // differences.
                if (driving || priority) return 16000000L;
            } catch (Exception ignored) {
                return 16000000L;
            }
            return DashboardRender.idleInterval(view.getContext());
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            View current = view.get();
            if (current == null || !current.isShown()) {
                pending = false;
                return;
            }
            // Example: with a 16,000,000 ns interval and a draw 10 ms before this frame, remaining
            // is 6,000,000 ns, so the callback is reposted after 6 ms.
            long remaining = interval(current) - (frameTimeNanos - drawnAt);
            // pending is cleared before invalidating, so the next call to next() can schedule
            // again.
            if (remaining <= 0L) {
                pending = false;
                current.invalidate();
            } else {
                Choreographer.getInstance().postFrameCallbackDelayed(
                        this, Math.max(1L, remaining / 1_000_000L));
            }
        }
    }
}
