/*
 * Shows a "Prayer times" dialog holding one 400dp-tall view that draws the prayer card for the
 * given dashboard and redraws it once a minute while attached.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

final class PrayerDetails {
    static void open(View dashboard) {
        // The dashboard's context must be an Activity, or this cast throws.
        Activity activity = (Activity) dashboard.getContext();
        LinearLayout content = CarUi.column(activity);
        View face = new View(activity) {
            final Handler ui = new Handler(Looper.getMainLooper());
            // Redraws and then reposts itself every 60 seconds. It is first posted on attach and
            // removed on detach, so the loop stops when the dialog closes.
            final Runnable tick = new Runnable() {
                @Override public void run() {
                    invalidate();
                    ui.postDelayed(this, 60_000L);
                }
            };
            @Override protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                ui.postDelayed(tick, 60_000L);
            }
            @Override protected void onDetachedFromWindow() {
                ui.removeCallbacks(tick);
                super.onDetachedFromWindow();
            }
            @Override protected void onDraw(Canvas canvas) {
                // Passes the dashboard view rather than this view into PrayerCard.draw, with
                // bounds covering this view's full current size.
                PrayerCard.draw(dashboard, canvas, new RectF(0, 0, getWidth(), getHeight()));
            }
        };
        content.addView(face,
                new LinearLayout.LayoutParams(-1, CarUi.dp(activity, 400)));
        CarUi.dialog(activity,
                CarUi.tr(activity, "أوقات الصلاة", "Prayer times"), content);
    }
}
