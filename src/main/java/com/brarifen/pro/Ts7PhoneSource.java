/*
 * On the TS7 panel, follows whether a phone is connected over Bluetooth media and exposes its
 * MediaController. A single instance is created lazily, on the first connect only, and kept
 * afterwards. connection reacts to changes by connecting or disconnecting the browser and telling
 * the prayer sound, handoff and external audio code. refreshProfile reads the adapter's profile
 * state: refresh always applies it, and sample applies it only when it differs. The browser
 * delivers the chosen controller through accept, and the playback and metadata callbacks then
 * refresh ExternalAudio.
 */
package com.brarifen.pro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import java.util.function.Consumer;

final class Ts7PhoneSource extends MediaController.Callback
        implements Consumer<MediaController> {
    private static Ts7PhoneSource instance;

    private final Context context;
    private final BluetoothMediaBrowser browser;
    private MediaController controller;
    private boolean connected;

    private Ts7PhoneSource(Context context) {
        this.context = context;
        browser = new BluetoothMediaBrowser(context, this);
    }

    static void connection(Context context, boolean present) {
        if (!SideSwipeControls.usesTs7Panel()) return;
        Ts7PhoneSource source = instance;
        if (source == null) {
            // A disconnect before any instance exists has nothing to undo.
            if (!present) return;
            source = new Ts7PhoneSource(context.getApplicationContext());
            instance = source;
        }
        boolean wasConnected = source.connected;
        source.connected = present;
        // The prayer sound hears only about real changes, not repeated reports of the same state.
        if (wasConnected != present) PrayerSound.phoneConnection(context, present);
        if (present) {
            // Every present report, including the forced one from refresh, asks the browser to
            // connect again, but only when the media preference is on.
            if (MediaPreference.enabled(context)) source.browser.connect(null);
        } else {
            // A repeated disconnect returns here, without clearing the source choice or notifying.
            if (!wasConnected) return;
            PlayerSourceChoice.clear();
            source.browser.disconnect();
        }
        BluetoothHandoff.phoneConnection(present);
        ExternalAudio.refreshPhoneSource(context);
    }

    static void refresh(Context context) {
        refreshProfile(context, true);
    }

    static void sample(Context context) {
        refreshProfile(context, false);
    }

    private static void refreshProfile(Context context, boolean force) {
        if (!SideSwipeControls.usesTs7Panel()) return;
        boolean profileConnected = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Profile 11 is the A2DP sink profile.
            profileConnected = adapter != null
                    && adapter.getProfileConnectionState(11)
                    == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException ignored) {}
        // With force set, connection runs even when the state is unchanged.
        if (force || profileConnected != connected()) connection(context, profileConnected);
    }

    static boolean connected() { return instance != null && instance.connected; }

    static MediaController media() { return instance != null ? instance.controller : null; }

    @Override public void accept(MediaController selected) {
        // Detaches from the previous controller so its callbacks stop refreshing the player.
        if (controller != null) controller.unregisterCallback(this);
        controller = selected;
        if (selected != null) selected.registerCallback(this);
        notifyPlayer();
    }

    @Override public void onPlaybackStateChanged(PlaybackState state) { notifyPlayer(); }
    @Override public void onMetadataChanged(MediaMetadata metadata) { notifyPlayer(); }
    @Override public void onSessionDestroyed() { browser.disconnect(); }

    private void notifyPlayer() {
        ExternalAudio.refreshPhoneSource(context);
    }
}
