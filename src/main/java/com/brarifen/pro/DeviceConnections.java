/*
 * Reports Wi-Fi, Bluetooth and location state for status indicators, and opens the matching system
 * screens when an indicator is tapped. indicator() reads all three states into shared static
 * fields at most every 500 ms. Every action method clears the timestamp so the next indicator call
 * reads fresh state after the user toggles something. onStart can switch the radios on once per
 * Activity on older Android versions. Each shortcut falls back through broader settings screens
 * when an intent cannot be started.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.WeakHashMap;

/**
 * Bluetooth, Wi-Fi and location state plus the tap-to-open shortcuts.
 */
final class DeviceConnections {
    private static final int ON = 0xFF3EE5A1;
    private static final int OFF = 0xFFFF6574;
    // One entry per Activity.
    private static final WeakHashMap<Activity, Boolean> started =
            new WeakHashMap<>();

    private DeviceConnections() {
    }

    /**
     * Returns false instead of throwing when no activity handles the action or the start fails, so
     * callers can try a fallback.
     */
    private static boolean open(Activity activity, String action) {
        try {
            activity.startActivity(new Intent(action));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean bluetoothEnabled(Context context) {
        try {
            BluetoothAdapter adapter = adapter(context);
            if (adapter == null || !adapter.isEnabled()) return false;
            try {
                // Besides the adapter flag, the global "bluetooth_on" setting must not be 0. A
                // missing setting reads as -1 and counts as on, and if reading it is refused, the
                // adapter flag alone decides.
                return Settings.Global.getInt(context.getContentResolver(),
                        "bluetooth_on", -1) != 0;
            } catch (SecurityException secure) {
                return true;
            }
        } catch (RuntimeException error) {
            return false;
        }
    }

    static boolean wifiEnabled(Context context) {
        try {
            WifiManager wifi = wifiManager(context);
            return wifi != null && wifi.isWifiEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean canReadBluetooth(Context context) {
        // Before API 31 no runtime permission is needed to read Bluetooth state.
        return Build.VERSION.SDK_INT < 31
                || context.checkSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A checkedAt of 0 means there is no valid cache, which forces a fresh read on the next
     * indicator call.
     */
    private static long checkedAt;
    private static int state;
    private static boolean bluetoothReadable;

    static int indicator(Context context, int id, int stateOn) {
        // Ids 1 to 3 map directly to the bits set below (1 Wi-Fi, 2 Bluetooth, 3 location); any
        // other id returns the caller's stateOn color unchanged.
        if (id < 1 || id > 3) return stateOn;
        long now = SystemClock.elapsedRealtime();
        if (checkedAt == 0 || now - checkedAt >= 500) {
            // Cache Wi-Fi, Bluetooth and location state for 500 ms.
            bluetoothReadable = canReadBluetooth(context);
            // Each state occupies bit 1 << id. Wi-Fi on with location on gives 0b1010, and id 3
            // tests the value 8.
            state = (wifiEnabled(context) ? 1 << 1 : 0)
                    | (bluetoothReadable && bluetoothEnabled(context) ? 1 << 2 : 0)
                    | (locationEnabled(context) ? 1 << 3 : 0);
            checkedAt = now;
        }
        // Without Bluetooth permission the state is unknown, so id 2 gets a third color instead of
        // ON or OFF.
        if (id == 2 && !bluetoothReadable) return 0xFFA8B3B9;
        return (state & (1 << id)) != 0 ? ON : OFF;
    }

    static boolean locationEnabled(Context context) {
        LocationManager manager = context.getSystemService(
                LocationManager.class);
        try {
            return manager != null
                    && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Turns Wi-Fi and Bluetooth on once per Activity when the settings allow it. */
    public static void onStart(Activity activity) {
        checkedAt = 0;
        // put returns the previous value, so only the first onStart for each Activity continues;
        // the weak keys let finished activities drop out of the map. checkedAt is reset on every
        // call regardless.
        if (started.put(activity, Boolean.TRUE) != null) return;
        try {
            // Regular apps can no longer toggle Wi-Fi from API 29 or Bluetooth from API 33, so
            // auto-enabling is limited to older versions; both preferences default to true.
            if (Build.VERSION.SDK_INT < 29
                    && UnifiedSettings.prefs(activity)
                            .getBoolean("auto_wifi", true)
                    && !wifiEnabled(activity)) {
                WifiManager wifi = wifiManager(activity);
                if (wifi != null) wifi.setWifiEnabled(true);
            }
        } catch (RuntimeException ignored) {
        }
        try {
            if (Build.VERSION.SDK_INT < 33
                    && UnifiedSettings.prefs(activity)
                            .getBoolean("auto_bluetooth", true)
                    && !bluetoothEnabled(activity)) {
                BluetoothAdapter adapter = adapter(activity);
                if (adapter != null) adapter.enable();
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = context.getSystemService(
                BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    private static WifiManager wifiManager(Context context) {
        return context.getApplicationContext().getSystemService(
                WifiManager.class);
    }

    static void openBluetooth(Activity activity) {
        checkedAt = 0;
        try {
            BluetoothAdapter adapter = adapter(activity);
            // A device without a Bluetooth adapter goes straight to the general wireless settings.
            if (adapter == null) {
                wirelessSettings(activity);
                return;
            }
            if (canReadBluetooth(activity) && !bluetoothEnabled(activity)) {
                // Below API 33 the adapter is switched on directly and the Bluetooth settings
                // still open afterwards. From API 33 the system enable request is shown, and if it
                // starts, nothing else opens.
                if (Build.VERSION.SDK_INT < 33) {
                    adapter.enable();
                } else if (open(activity,
                        BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
                    return;
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (!open(activity, Settings.ACTION_BLUETOOTH_SETTINGS)) {
            wirelessSettings(activity);
        }
    }

    public static void wifi(Activity activity) {
        checkedAt = 0;
        // Below API 29 Wi-Fi is switched on directly and its settings still open. Newer versions
        // prefer the Wi-Fi panel and fall back to the settings screen only if the panel cannot
        // start.
        if (Build.VERSION.SDK_INT < 29) {
            try {
                WifiManager wifi = wifiManager(activity);
                if (wifi != null && !wifi.isWifiEnabled()) {
                    wifi.setWifiEnabled(true);
                }
            } catch (RuntimeException ignored) {
            }
        } else if (open(activity, Settings.Panel.ACTION_WIFI)) {
            return;
        }
        if (!open(activity, Settings.ACTION_WIFI_SETTINGS)) {
            wirelessSettings(activity);
        }
    }

    public static void bluetooth(Activity activity) {
        checkedAt = 0;
        // Without permission the user is asked for it and nothing opens in this call.
        if (!canReadBluetooth(activity)) {
            BluetoothPermission.ask(activity);
            return;
        }
        openBluetooth(activity);
    }

    private static void wirelessSettings(Activity activity) {
        // Falls back to the top-level settings screen when wireless settings are unavailable; a
        // failure there is ignored.
        if (!open(activity, Settings.ACTION_WIRELESS_SETTINGS)) {
            open(activity, Settings.ACTION_SETTINGS);
        }
    }
}
