/*
 * Decides what the dashboard's road speed-limit sign shows. A limit counts as confirmed while
 * HereBridge.roadVisible accepts it (a fresh, precise fix near where the limit was matched, or a
 * fresh snapshot of the road monitor with the same limit). Only a confirmed limit drives alerts.
 * With "road_limit_keep" on, the last confirmed limit stays on the sign after it lapses, marked
 * with ≈, until a new one is confirmed.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

final class RoadLimitDisplay {
    static final String KEEP = "road_limit_keep";
    /** Last confirmed limit per dashboard view, in km/h. */
    private static final WeakHashMap<View, Integer> LAST = new WeakHashMap<>();

    private RoadLimitDisplay() {}

    /** True while the view's current limit is confirmed, so alerts may use it. */
    static boolean liveForAlert(View view) {
        return HereBridge.roadVisible(view);
    }

    /** The confirmed limit of the activity, or -1 while it is not confirmed. */
    static int confirmedLimit(View view, MainActivity activity) {
        if (!liveForAlert(view)) return -1;
        LAST.put(view, activity.limitKmh);
        return activity.limitKmh;
    }

    /** The sign shows a confirmed limit, or a kept one when keeping is on. */
    static boolean visible(View view) {
        return liveForAlert(view) || kept(view) > 0;
    }

    /** The limit to print: the confirmed one, else the kept one, else live as given. */
    static int limit(View view, int live) {
        if (liveForAlert(view)) {
            LAST.put(view, live);
            return live;
        }
        int kept = kept(view);
        return kept > 0 ? kept : live;
    }

    /** Marks a kept limit with ≈ so it is not read as the road's confirmed limit. */
    static String label(View view, String text) {
        return !liveForAlert(view) && kept(view) > 0 ? "≈" + text : text;
    }

    /** Overspeed animates the sign only for a confirmed limit. */
    static boolean alert(View view, boolean over) {
        return over && liveForAlert(view);
    }

    /** Draws the overspeed or road-entry banner over the dashboard while the limit is confirmed. */
    static void draw(View view, Canvas canvas) {
        HereBridge.drawBanner(view, canvas, System.currentTimeMillis());
    }

    /** Adds the switch that keeps the last known limit on the sign. */
    static void add(Activity activity, LinearLayout parent) {
        UnifiedSettings.toggle(activity, parent, KEEP,
                CarUi.tr(activity, "إبقاء آخر حد معروف (≈)", "Keep last known limit (≈)"),
                "gauge", KEEP, false);
    }

    private static int kept(View view) {
        SharedPreferences prefs = view.getContext()
                .getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("limit_sign", true) || !prefs.getBoolean(KEEP, false)) return -1;
        Integer last = LAST.get(view);
        return last == null ? -1 : last;
    }
}
