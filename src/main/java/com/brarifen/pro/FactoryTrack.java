/*
 * Keeps a track title broadcast by one specific head unit and lets display() prefer it over the
 * player's own metadata while ExternalAudio reports phone playback. listen() registers one
 * receiver on the application context. onReceive() stores the cleaned title in shared static state
 * and invalidates ExternalAudio when it changes, and connection(false) clears it.
 */
package com.brarifen.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

final class FactoryTrack extends BroadcastReceiver {
    private static String title = "";

    private static boolean registered;

    static void connection(boolean connected) {
        // Only a disconnect clears the title; connecting keeps whatever was last received.
        if (!connected) {
            title = "";
        }
    }

    static String display(
            String metadataTitle) {
        // An empty title, as after a disconnect, falls back to the metadata title.
        return ExternalAudio.fromPhone()
                && !title.isEmpty()
                ? title
                : metadataTitle;
    }

    static void listen(Context context) {
        // Only the factory head unit broadcasts the phone's track title.
        if (registered
                || !"sp7731e_1h10_native".equals(Build.MODEL)
                || !"sp7731e_1h10".equals(Build.DEVICE)) {
            return;
        }

        Context app =
                context.getApplicationContext();
        try {
            // The permission argument limits delivery to senders holding BLUETOOTH. registered is
            // set only after success, so a SecurityException leaves later calls free to try again.
            app.registerReceiver(
                    new FactoryTrack(),
                    new IntentFilter(
                            "com.android.getelementattrrsp"),
                    "android.permission.BLUETOOTH",
                    null);
            registered = true;
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onReceive(
            Context context,
            Intent intent) {
        String received =
                intent.getStringExtra("trackTitle");

        // A missing extra becomes an empty title; longer titles are cut to 512 characters.
        String clean = received == null
                ? ""
                : received.trim();
        if (clean.length() > 512) {
            clean = clean.substring(0, 512);
        }

        // Invalidating only on change avoids redundant refreshes when the same title repeats.
        if (!title.equals(clean)) {

            title = clean;
            ExternalAudio.invalidate();
        }
    }
}
