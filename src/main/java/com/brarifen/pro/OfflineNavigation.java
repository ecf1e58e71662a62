/*
 * Builds and launches a view intent that hands a destination to one of four fixed map packages.
 * open takes the current origin from CityLocation.live and passes everything to route. route picks
 * a driving-route URI when LocationState.usable accepts the origin, and a plain geo pin otherwise,
 * then targets the intent at the given package. A null intent and a failed launch both come back
 * as false, so callers can fall back to something else.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.util.Locale;

final class OfflineNavigation {
    private OfflineNavigation() {}

    static boolean open(Activity activity, String packageName, double latitude,
                        double longitude, String label) {
        // The origin is read fresh on every call, so each launch uses whatever CityLocation.live
        // returns at that moment.
        Intent intent = route(packageName, latitude, longitude, label,
                CityLocation.live(activity));
        if (intent == null) return false;
        // A missing handler for the package, or one that refuses the call, is reported as false
        // instead of being thrown.
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    static Intent route(String packageName, double latitude, double longitude,
                        String label, Location origin) {
        // Any package outside these four, or a point that CityLocation.validPoint rejects, yields
        // null rather than an intent.
        if (!("app.organicmaps".equals(packageName)
                || "app.organicmaps.web".equals(packageName)
                || "app.organicmaps.fdroid".equals(packageName)
                || "app.organicmaps.beta".equals(packageName))
                || !CityLocation.validPoint(latitude, longitude)) {
            return null;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device language, so 24.5,
        // 46.7 becomes "24.5000000,46.7000000".
        String point = String.format(Locale.US, "%.7f,%.7f", latitude, longitude);
        Uri uri;
        if (LocationState.usable(origin, 6_000L, 60f)) {
            String source = String.format(Locale.US, "%.7f,%.7f",
                    origin.getLatitude(), origin.getLongitude());
            uri = Uri.parse("om://route").buildUpon()
                    .appendQueryParameter("sll", source)
                    .appendQueryParameter("saddr", "GPS")
                    .appendQueryParameter("dll", point)
                    .appendQueryParameter("daddr", label == null ? "" : label)
                    .appendQueryParameter("type", "vehicle")
                    .build();
        } else {
            // Fallback pin, for example "geo:24.5000000,46.7000000?q=24.5000000,46.7000000(Home)";
            // the label is URI-encoded, and a null or empty label omits the parentheses.
            uri = Uri.parse("geo:" + point + "?q=" + point
                    + (label == null || label.isEmpty() ? "" : "(" + Uri.encode(label) + ")"));
        }
        // setPackage keeps the system from offering other apps for the URI.
        return new Intent(Intent.ACTION_VIEW, uri).setPackage(packageName);
    }
}
