/*
 * Throttles a capture callback so it starts at most once per 80 ms. Only one run is pending at a
 * time, and nothing runs once the owner view is detached.
 */
package com.brarifen.pro;

import android.os.SystemClock;
import android.view.View;

final class PreviewRefresh implements Runnable {
    private static final long CAPTURE_INTERVAL_MS = 80;
    private final View owner;
    private final Runnable capture;
    /**
     * lastStart begins at minus the interval, so the first request is posted with no delay.
     */
    private boolean queued; private long lastStart = -CAPTURE_INTERVAL_MS;
    PreviewRefresh(View owner, Runnable capture) { this.owner = owner; this.capture = capture; }
    void cancel() { if (queued) owner.removeCallbacks(this); queued = false; }
    void finishGesture() {
        cancel(); if (!owner.isAttachedToWindow()) return;
        queued = true; owner.postOnAnimation(this);
    }
    void request() {
        if (queued || !owner.isAttachedToWindow()) return;
        queued = true;
        // Waits out what remains of the interval since the last start; a last start at 1000 and a
        // request at 1030 gives a delay of 50.
        long delay = Math.max(0, CAPTURE_INTERVAL_MS - (SystemClock.uptimeMillis() - lastStart));
        owner.postOnAnimationDelayed(this, delay);
    }
    @Override public void run() {
        queued = false;
        if (!owner.isAttachedToWindow()) return;
        lastStart = SystemClock.uptimeMillis();
        capture.run();
    }
}
