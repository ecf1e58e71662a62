/*
 * Marks settings writes made by an activity itself, tracks keys treated as background state, and
 * restores a scroll position after layout.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.util.WeakHashMap;

final class SettingsChanges {
    /**
     * Weak keys let finished activities drop out; the value is the nesting depth of locally()
     * calls.
     */
    private static final WeakHashMap<Activity, Integer> edits = new WeakHashMap<>();

    static boolean local(Activity owner) {
        return edits.containsKey(owner);
    }

    /**
     * Counts nested calls so local() stays true until the outermost update returns, even if it
     * throws.
     */
    static void locally(Activity owner, Runnable update) {
        int current = edits.containsKey(owner) ? edits.get(owner) : 0;
        edits.put(owner, current + 1);
        try {
            update.run();
        } finally {
            if (current == 0) edits.remove(owner); else edits.put(owner, current);
        }
    }

    /**
     * True for null and a fixed set of state keys such as tabs, trips and audio position.
     */
    static boolean background(String key) {
        return key == null || key.equals("last_tab") || key.startsWith("auto_city")
            || key.startsWith("trip_") || key.equals("local_index")
            || key.startsWith("audio_last_") || key.equals("audio_source")
            || key.equals("station");
    }

    /**
     * Scrolls just before the next draw, when content height is known, and removes the listener
     * after one use.
     */
    static void restoreScroll(ScrollView view, int y) {
        if (y <= 0) return;
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                view.scrollTo(0, y);
                return true;
            }
        });
    }
}
