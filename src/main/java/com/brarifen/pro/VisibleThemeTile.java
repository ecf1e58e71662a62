/*
 * Frame that builds its theme artwork only while it is on screen. Each pre-draw pass checks
 * visibility and posts a one-shot load for the next animation frame. The artwork is dropped when
 * the tile leaves the viewport or detaches. The artwork view comes from a method named art on the
 * gallery object, found by reflection and cached for all tiles. queued keeps at most one load
 * pending, and failed stops further attempts after a null result or a reflection error.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

final class VisibleThemeTile extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Static, so the first successful lookup is shared by every tile; the lookup uses the runtime
     * classes of gallery and choice.
     */
    private static Method art;
    private final boolean thumbnail;
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the callback that was posted.
     */
    private final Runnable load = this::loadVisible;
    private final Object gallery;
    private final Object choice;
    private final Rect visibleRect = new Rect();
    private ViewTreeObserver tree;
    private boolean queued;
    private boolean failed;

    private VisibleThemeTile(Context context, Object gallery, Object choice,
            boolean thumbnail) {
        super(context);
        this.gallery = gallery;
        this.choice = choice;
        this.thumbnail = thumbnail;
        setBackground(SettingsStyle.surface(context, false));
    }

    private void cancelLoad() {
        if (queued) {
            removeCallbacks(load);
            queued = false;
        }
    }

    /**
     * Checks attachment and visibility again, because the tile may have detached or scrolled away
     * between posting and running.
     */
    private void loadVisible() {
        queued = false;
        if (!isAttachedToWindow() || !withinViewport()) {
            return;
        }
        try {
            if (art == null) {
                art = gallery.getClass().getDeclaredMethod("art",
                        choice.getClass(), boolean.class);
                art.setAccessible(true);
            }
            View artwork = (View) art.invoke(gallery, choice, thumbnail);
            if (artwork != null) {
                addView(artwork, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
            } else {
                failed = true;
            }
        } catch (ReflectiveOperationException error) {
            failed = true;
            Log.w("MyCar", "Theme tile unavailable", error);
        }
    }

    static View make(Context context, Object gallery, Object choice,
            boolean thumbnail) {
        return new VisibleThemeTile(context, gallery, choice, thumbnail);
    }

    private boolean withinViewport() {
        // getGlobalVisibleRect is false when the tile is fully clipped, and the height check also
        // rejects a visible rect of zero height.
        return isShown() && getGlobalVisibleRect(visibleRect)
                && visibleRect.height() >= 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tree = getViewTreeObserver();
        tree.addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observer can be replaced while the view is attached; removing from a dead one would
        // throw.
        if (tree != null && tree.isAlive()) {
            tree.removeOnPreDrawListener(this);
        }
        tree = null;
        cancelLoad();
        // Dropping the artwork on detach frees it; failed stays set, so a tile that failed once
        // does not retry.
        removeAllViews();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        // Returning true always lets the frame draw; this listener only schedules or cancels work.
        if (!withinViewport()) {
            cancelLoad();
            if (getChildCount() != 0) {
                removeAllViews();
            }
        } else if (getChildCount() == 0 && !queued && !failed) {
            queued = true;
            postOnAnimation(load);
        }
        return true;
    }

}
