/*
 * Ties a Runnable to a view's window lifetime: it is posted when the view attaches and any pending
 * runs are removed when it detaches.
 */
package com.brarifen.pro;

import android.view.View;

/** Starts the live refresh while the view is attached and stops it when detached. */
class Maintenance258Ui$Sheet$2 implements View.OnAttachStateChangeListener {
    final Maintenance258Ui.Sheet sheet;
    final Runnable live;

    Maintenance258Ui$Sheet$2(Maintenance258Ui.Sheet sheet, Runnable live) {
        this.sheet = sheet;
        this.live = live;
    }

    @Override public void onViewAttachedToWindow(View v) { v.post(live); }

    @Override public void onViewDetachedFromWindow(View v) { v.removeCallbacks(live); }
}
