/*
 * Opens the system location-settings screen, falls back to the general settings screen when the
 * first cannot be started, and does nothing if neither can.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

final class GpsSystemLink {
    static void open(Activity activity) {
        String[] links = {Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_SETTINGS};
        for (String link : links) {
            try {
                activity.startActivity(new Intent(link));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
    }
}
