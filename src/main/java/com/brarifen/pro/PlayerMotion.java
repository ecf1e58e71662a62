/*
 * Decides on each frame whether the player art animates, sets the frame's phase from the uptime
 * clock, and posts the next delayed invalidation for that view. A per-view Clock throttles posting
 * so that only one redraw is pending per interval.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.WeakHashMap;

/** Animation clock that schedules redraws of the player art. */
final class PlayerMotion {
    /**
     * Weak keys let a view's clock be dropped along with the view.
     */
    private static final WeakHashMap<View, Clock> clocks = new WeakHashMap<>();

    static void apply(PlayerDesigns.Frame frame, RectF bounds, String key) {
        Context context = frame.ctx; View view = frame.view;
        boolean live = view instanceof SettingsLayout.DashboardPreview;
        boolean vip = PlayerVip.index(key) >= 0;
        // Motion needs either a dashboard preview, or playing art outside preview and snapshot
        // capture. It also needs an attached, visible view and enabled motion settings.
        frame.motion = (live || !frame.preview && !SettingsDashboardSnapshot.capturing && frame.playing) &&
                view.isAttachedToWindow() && view.isShown() && view.getWindowVisibility() == View.VISIBLE &&
                AudioCenter.prefs(context).getBoolean("audio_visual_motion", true) &&
                !UnifiedSettings.prefs(context).getBoolean("reduce_motion", false) &&
                (!vip || PlayerVip.prefs(context).getBoolean("vip_player_motion", true));
        if (!frame.motion) { frame.phase = 0; return; }

        long now = SystemClock.uptimeMillis();
        Clock clock = clocks.get(view);
        if (clock == null) { clock = new Clock(); clocks.put(view, clock); }
        // The phase is seconds within a 12 s cycle; an uptime of 25,300 ms gives 1.3.
        frame.phase = now % 12_000L / 1000f;
        if (now < clock.scheduled) return; // length changes the smoothness, never the elapsed time.
        // Previews redraw every 125 ms, light system mode every 115 ms, and everything else every
        // 65 ms.
        long interval = live ? 125L : SystemHealth.light(context) ? 115L : 65L;
        clock.scheduled = now + interval;
        // Non-preview views invalidate only the art bounds, rounded outward on the right and
        // bottom.
        if (live) view.postInvalidateDelayed(interval);
        else view.postInvalidateDelayed(interval, (int) bounds.left, (int) bounds.top,
                (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
    }

    private static final class Clock { long scheduled; }
}
