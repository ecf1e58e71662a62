/*
 * Builds the manage-trip page and the entry points that open the trip dialog on that page or the
 * default one. populate fills a layout with a live summary, a confirmed reset, two archive
 * toggles, the trip table and a button to start or stop tracking. Every action persists its change
 * first, then runs changed for the caller and refresh to rebuild the page with new values.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class TripControls {
    static void add(Activity activity, LinearLayout root) {
        UnifiedSettings.action(activity, root, "trip_background_tracking", CarUi.tr(activity,
                "تسجيل الرحلة في الخلفية", "Background trip tracking"),
                "pin", CarUi.tr(activity, "عرض", "Open"), () -> show(activity, () -> {}));
    }

    static void show(Activity activity, Runnable changed) {
        TripCardUi.show(activity, changed, true);
    }

    /**
     * Returns true only when the key was handled. The calling view's invalidate becomes the
     * changed callback, so its card redraws after edits.
     */
    static boolean handle(View current, int keyCode) {
        if (keyCode != 56 || !(current.getContext() instanceof Activity)) return false;
        TripCardUi.show((Activity) current.getContext(), current::invalidate);
        return true;
    }

    static void populate(Activity activity, LinearLayout root, Runnable changed, Runnable refresh) {
        boolean enabled = TripTrackingService.enabled(activity);
        TripSession.init(activity); boolean miles = TripCardUi.miles(activity);
        TextView summary = UnifiedSettings.text(activity, TripCardUi.distance(TripSession.metres, miles)
                + CarUi.tr(activity, miles ? " ميل" : " كم", miles ? " mi" : " km")
                + "     ·     " + TripCardUi.duration(TripSession.drivingMillis), 24, true);
        summary.setGravity(Gravity.CENTER);
        MaintenancePanel.prominent(activity, summary, false); root.addView(summary);
        root.addView(ServiceSettingsUi.button(activity, CarUi.tr(activity, "بدء رحلة جديدة", "Start a new trip"),
                "trip_reset", true, () -> CarUi.confirm(activity,
                        CarUi.tr(activity, "ملخص الرحلة", "Trip summary"), CarUi.tr(activity,
                                "تصفير المسافة ومدة القيادة؟", "Reset distance and driving time?"),
                        CarUi.tr(activity, "بدء رحلة جديدة", "Start a new trip"), () -> {
                    // A confirmed reset is ignored until TripSession has loaded.
                    if (!TripSession.loaded) return;
                    TripArchive.reset(activity); changed.run();
                    // The refresh is queued on TripSession.io and then posted back to the UI
                    // thread, so it runs after work already queued there. It is skipped if the
                    // activity is finishing or destroyed.
                    TripSession.io.execute(() -> activity.runOnUiThread(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) refresh.run();
                    }));
                })));
        MaintenancePanel.prominent(activity, (TextView) OilServiceUi.find(root, "trip_reset"), true);
        SharedPreferences settings = TripArchive.prefs(activity);
        String[] keys = { "archive5", "reset_at_power" };
        String[] names = {
                CarUi.tr(activity, "حفظ آخر 5 رحلات", "Save last 5 trips"),
                CarUi.tr(activity, "تصفير عند إطفاء المسجل", "Reset when the head unit powers off")
        };
        for (int index = 0; index < keys.length; index++) {
            final String key = keys[index];
            Switch toggle = new LabelInkSwitch(activity);
            toggle.setText(names[index]); toggle.setTextColor(ThemeProfiles.ink(activity));
            toggle.setMinHeight(CarUi.dp(activity, 48));
            // The first switch takes its state from TripArchive.enabled, while the second reads
            // its key directly, defaulting to false.
            toggle.setChecked(index == 0 ? TripArchive.enabled(settings)
                    : settings.getBoolean(key, false));
            root.addView(toggle);
            toggle.setOnCheckedChangeListener((control, value) -> {
                // Each switch saves its own key, registers the archive again and rebuilds the
                // page.
                settings.edit().putBoolean(key, value).apply();
                TripArchive.register(activity); refresh.run();
            });
        }
        CompactDialogLayout.tripTable(activity, root, miles);
        UnifiedSettings.action(activity, root, "trip_background_recording",
                CarUi.tr(activity, "تسجيل الرحلة تلقائيًا", "Automatic trip tracking"), "pin",
                CarUi.tr(activity, enabled ? "إيقاف التسجيل" : "تفعيل التسجيل",
                        enabled ? "Stop tracking" : "Enable tracking"), () -> {
                    // enabled was captured when the page was built. The button acts on that state,
                    // and refresh rebuilds the page so the label matches the new state.
                    if (enabled) TripTrackingService.stop(activity);
                    else TripTrackingService.enable(activity);
                    refresh.run(); changed.run();
                });
        CarUi.add(root, UnifiedSettings.text(activity, enabled ? CarUi.tr(activity,
                "يستمر حساب المسافة بالخلفية عند توفر الموقع الدقيق.",
                "Distance is recorded in the background when precise location is available.")
                : CarUi.tr(activity, "التسجيل في الخلفية متوقف.", "Background tracking is off."), 15, false));
    }
}
