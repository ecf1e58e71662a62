/*
 * Ties a Runnable to a view's window lifetime: it is posted when the view attaches and any pending
 * runs are removed when it detaches.
 */
package com.brarifen.pro;

import android.view.View;

/** Starts the live refresh while the view is attached and stops it when detached. */
class RunWhileAttached implements View.OnAttachStateChangeListener {
    final MaintenanceUi.Sheet sheet;
    final Runnable live;

    RunWhileAttached(MaintenanceUi.Sheet sheet, Runnable live) {
        this.sheet = sheet;
        this.live = live;
    }

    @Override public void onViewAttachedToWindow(View v) { v.post(live); }

    @Override public void onViewDetachedFromWindow(View v) { v.removeCallbacks(live); }
}
