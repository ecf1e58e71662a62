/*
 * Tracks which Bluetooth A2DP-sink devices are connected and which are streaming, keyed by device
 * address, and reports the totals to ExternalAudio as two flags: phone connected and Bluetooth
 * audio playing. One static receiver is registered once on the application context by resume and
 * accepts both spellings of the connection and playing actions. It routes each event to update or
 * playing, and adapter power-off clears everything. The three static sets are shared between those
 * paths, and the receiver's work runs on the main thread through the UI handler.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PhoneAudioConnection {
    static final String SINK_STATE = "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED";
    private static final String SINK_PLAYING = "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED";
    /**
     * Passed to registerReceiver so that onReceive, and with it every change to the sets, runs on
     * the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final Set<String> streams = new HashSet<>();
    /**
     * Insertion order lets update evict the oldest address once more than 32 are held.
     */
    private static final LinkedHashSet<String> disconnected = new LinkedHashSet<>();
    private static final Set<String> phones = new HashSet<>();
    /**
     * Set only after registration succeeds, so a SecurityException leaves it false and the next
     * resume tries again.
     */
    private static boolean installed;

    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // When the adapter turns off no later disconnect events arrive, so all tracking is
            // dropped and both flags are reported false.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        -1) == BluetoothAdapter.STATE_OFF) {
                    phones.clear();
                    streams.clear();
                    disconnected.clear();
                    ExternalAudio.phoneConnection(context, false);
                    ExternalAudio.bluetooth(context, false);
                }
                return;
            }
            boolean playing = SINK_PLAYING.equals(intent.getAction()) ||
                    "android.bluetooth.a2dpsink.profile.action.PLAYING_STATE_CHANGED"
                            .equals(intent.getAction());
            if (!playing && !"android.bluetooth.a2dpsink.profile.action.CONNECTION_STATE_CHANGED"
                    .equals(intent.getAction()) &&
                    !SINK_STATE.equals(intent.getAction())) return;
            // On API 31 and later, reading the device address needs BLUETOOTH_CONNECT, so the
            // event is dropped without it.
            if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) return;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            // A missing state becomes -1, which neither update nor playing acts on.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            String address = device.getAddress();
            if (playing) playing(context, address, state);
            else update(context, address, state);
        }
    };

    public static void resume(Activity activity) {
        // These calls run on every resume; only the receiver setup below is guarded by installed.
        AutoTires.sync(activity);
        Ts7PhoneSourcePulse.resume(activity);
        ReceiverSessions.start(activity);
        FactoryTrack.listen(activity);
        if (installed) return;
        Context app = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter(SINK_STATE);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(SINK_PLAYING);
        filter.addAction("android.bluetooth.a2dpsink.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dpsink.profile.action.PLAYING_STATE_CHANGED");
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // The permission argument limits senders to holders of that permission. API 33 and
                // later also need an export flag, and RECEIVER_EXPORTED lets broadcasts from
                // outside this app arrive.
                app.registerReceiver(RECEIVER, filter, "android.permission.BLUETOOTH_PRIVILEGED",
                        UI, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(RECEIVER, filter, "android.permission.BLUETOOTH_PRIVILEGED", UI);
            }
            installed = true;
        } catch (SecurityException ignored) {}
    }

    /**
     * Only the pulse stops; the receiver stays registered, so connection state keeps being tracked
     * while paused.
     */
    public static void pause(Activity activity) {
        Ts7PhoneSourcePulse.pause();
    }

    /**
     * Returns true if the permission is already granted or not required. Otherwise it starts an
     * asynchronous request with code 1308 and returns false, so the caller must act again after
     * the result arrives.
     */
    static boolean requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    1308); return false;
        }
        return true;
    }

    public static boolean connected() { return !phones.isEmpty(); }

    static void update(Context context, String address, int state) {
        if (state == BluetoothProfile.STATE_CONNECTED) {
            // A reconnect removes the address from the recent-disconnect list so its playing
            // events count again; phoneConnection fires only when the address is new.
            disconnected.remove(address);
            if (phones.add(address)) ExternalAudio.phoneConnection(context, true);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            phones.remove(address);
            streams.remove(address);
            // Remembered so a late "playing" event cannot revive this device. For example, adding
            // a 33rd address removes the first one added.
            disconnected.add(address);
            if (disconnected.size() > 32) disconnected.remove(disconnected.iterator().next());
            // Reported from the remaining sets, so another connected or streaming phone keeps each
            // flag true.
            ExternalAudio.phoneConnection(context, !phones.isEmpty());
            ExternalAudio.bluetooth(context, !streams.isEmpty());
        }
    }

    // 10 = sink playing, 11 = sink not playing
    static void playing(Context context, String address, int state) {
        if (state == 10) {
            // Ignores recently disconnected devices, and repeated start events for a device that
            // is already streaming.
            if (disconnected.contains(address)) return;
            if (!streams.add(address)) return;
            // Streaming implies a connection, so a device seen only through a playing event also
            // counts as a connected phone.
            boolean newPhone = phones.add(address);
            ExternalAudio.bluetooth(context, true);
            if (newPhone) ExternalAudio.phoneConnection(context, true);
        } else if (state == 11 && streams.remove(address)) {
            ExternalAudio.bluetooth(context, !streams.isEmpty());
        }
    }
}
