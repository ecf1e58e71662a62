/*
 * Temporarily puts a ScrollView's single child on a hardware layer while it scrolls. Each moving
 * call pushes release 300 ms further back. The posted run either reposts for the remaining time or
 * releases the layer, which detaching also does. cachePreview is separate: it keeps small views on
 * a hardware layer whenever they are laid out.
 */
package com.brarifen.pro;

import android.os.SystemClock;
import android.view.View;
import android.widget.ScrollView;

public final class ScrollLayer implements Runnable, View.OnAttachStateChangeListener {
    private final ScrollView scroll;
    private View content;
    private long lastMove;

    public ScrollLayer(ScrollView scroll) {
        this.scroll = scroll;
        scroll.addOnAttachStateChangeListener(this);
    }

    public static void cachePreview(View child) {
        child.addOnLayoutChangeListener(
                (view, left, top, right, bottom, ol, ot, or, ob) -> {
                    // The area in pixels. A hardware layer is kept only up to 1,048,576 px (1024
                    // by 1024); empty or larger views go back to no layer.
                    long size = (long) (right - left) * (bottom - top);
                    int want = view.isHardwareAccelerated() && size > 0 && size <= 1_048_576L
                            ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
                    if (view.getLayerType() != want) view.setLayerType(want, null);
                });
    }

    private void release() {
        if (content == null) return;
        content.setLayerType(View.LAYER_TYPE_NONE, null);
        content = null;
    }

    /**
     * Only claims a child that had no layer, so release never strips a layer set elsewhere. The
     * child is also skipped if either side is over 4096 px or its area is over 2,097,152 px.
     */
    public void moving() {
        lastMove = SystemClock.uptimeMillis();
        if (content != null) return;
        View child = scroll.getChildAt(0);
        if (child == null || !scroll.isHardwareAccelerated()
                || child.getLayerType() != View.LAYER_TYPE_NONE) return;
        int width = child.getWidth();
        int height = child.getHeight();
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                || (long) width * height > 2_097_152L) return;
        content = child;
        content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        scroll.postDelayed(this, 300L);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        scroll.removeCallbacks(this);
        release();
    }

    @Override
    public void run() {
        // If the last move was 120 ms ago, this reposts for 180 ms. Once the time is up, or the
        // view is detached, the layer is released.
        long remaining = 300L - (SystemClock.uptimeMillis() - lastMove);
        if (remaining <= 0L || !scroll.isAttachedToWindow()) release();
        else scroll.postDelayed(this, remaining);
    }
}
