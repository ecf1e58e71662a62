/*
 * Reports GPS readiness as "permission", "off", "waiting" or "live", and maps it to an indicator
 * colour; open hands off to GpsSystemLink. The result lives in static fields shared by every
 * caller.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;

public final class LocationControls {
    static long checked;
    static String state = "off";
    static boolean enabled;

    static String state(Context context) {
        long now = SystemClock.elapsedRealtime();
        // checked == 0 forces a check on the first call.
        if (now - checked > 1000L || checked == 0L) {
            checked = now;
            boolean granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            try {
                enabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (RuntimeException ignored) {
                enabled = false;
            }
            // Permission and provider are re-checked at most once per second.
            state = !granted ? "permission" : !enabled ? "off" : "waiting";
        }
        // "live" only while the activity reports a current GPS fix.
        if (state.equals("waiting") || state.equals("live")) {
            // Only a state that passed both checks is upgraded. A non-Activity context never
            // reaches "live".
            state = context instanceof Activity
                    && HereBridge.hasCurrentGps((Activity) context) ? "live" : "waiting";
        }
        return state;
    }

    static int color(Context context, int live) {
        String value = state(context);
        // The caller supplies the live colour; "permission" and "off" share one fixed colour.
        return value.equals("live") ? live : value.equals("waiting") ? 0xFFFFBF5B : 0xFF98AEB8;
    }

    static void open(Activity activity) {
        GpsSystemLink.open(activity);
    }
}
