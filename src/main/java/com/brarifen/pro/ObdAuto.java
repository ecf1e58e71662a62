/*
 * Keeps a saved OBD adapter choice in the "mycar_obd" preferences and restarts ObdMonitorService
 * from it while an app Activity is in the foreground. resume is the hub: it starts diagnostics,
 * hooks lifecycle callbacks once, records the foreground Activity weakly and reposts CHECK every
 * 15 seconds. When no session is running, it may also save the single named paired adapter and
 * build a factory from the saved entry. remember writes the auto_* keys that factory and method
 * read, and stop clears auto_connect so the loop stops rescheduling.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Reconnects the selected OBD adapter whenever the launcher returns. */
final class ObdAuto {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak, so CHECK never keeps a closed Activity alive; a cleared reference ends the loop.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Ensures the lifecycle callbacks are registered on the Application only once per process.
     */
    private static boolean observing;

    /**
     * Upper-cases, strips non-alphanumerics, then matches a known prefix: "OBD-II Scanner" becomes
     * "OBDIISCANNER" and matches, while "Car Audio" does not.
     */
    static boolean adapterName(String name) {
        if (name == null) return false;
        String value = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return value.matches("(ELM327|OBD2|OBDII|OBDLINK|OBD|VGATE|VLINK|VIECAR|VEEPEAK|KONNWEI|CARISTA|VEEGATE|ICARPRO).*");
    }

    private static void discoverPaired(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE);
        // Explicit disconnects and already saved adapters are respected.
        if (!preferences.getBoolean("auto_connect", true)
                || preferences.contains("auto_address")) return;
        if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        BluetoothDevice found = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (!adapterName(device.getName())) continue;
            // A second match returns before anything is saved.
            if (found != null) return; // Never guess among several adapters.
            found = device;
        }
        if (found != null) {
            // Only pure LE devices map to LE; classic and dual-mode devices use CLASSIC.
            ObdPickerUi.Method method = found.getType() == BluetoothDevice.DEVICE_TYPE_LE
                    ? ObdPickerUi.Method.LE : ObdPickerUi.Method.CLASSIC;
            // Port 0 because Bluetooth has no baud or port.
            remember(context, method, found.getAddress(), 0, found.getName());
        }
    }

    static void enable(Activity activity) {
        activity.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_connect", true).apply();
        resume(activity);
    }

    /**
     * Returns null for every unmet condition instead of throwing; nothing connects until the
     * returned factory is invoked. For USB, auto_port holds the baud saved by the picker.
     */
    static ObdConnections.Factory factory(Context context) {
        if (!VipFeatureAccess.existingFeature(context)) return null;
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE);
        ObdPickerUi.Method method = method(app);
        String address = preferences.getString("auto_address", "");
        int port = preferences.getInt("auto_port", 0);
        // A missing address reads as the empty default and yields null.
        if (method == null || address.isEmpty()) return null;
        if (method == ObdPickerUi.Method.WIFI)
            return port > 0 && port <= 65535 ? () -> ObdConnections.wifi(address, port) : null;
        if (method == ObdPickerUi.Method.USB) {
            UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
            if (manager == null) return null;
            // Picks the first device whose "vendorId:productId" equals the saved address and
            // already has permission; no permission prompt is raised here.
            for (UsbDevice device : manager.getDeviceList().values()) {
                String id = device.getVendorId() + ":" + device.getProductId();
                if (id.equals(address) && manager.hasPermission(device) && !TpmsMonitor.reserved(device))
                    return () -> ObdConnections.usb(manager, device, port);
            }
            return null;
        }
        if (Build.VERSION.SDK_INT >= 31 && app.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return null;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()
                || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // An unbonded device yields null, so a forgotten pairing disables reconnection.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) return null;
        return method == ObdPickerUi.Method.LE
                ? () -> ObdConnections.ble(app, address)
                : () -> ObdConnections.bluetooth(app, device);
    }

    static ObdPickerUi.Method method(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE);
        // The default here is false, so method returns null until remember or enable has written
        // auto_connect.
        if (!preferences.getBoolean("auto_connect", false)) return null;
        try {
            // An absent or unknown name throws IllegalArgumentException, which is mapped to null.
            return ObdPickerUi.Method.valueOf(preferences.getString("auto_method", ""));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Once registered, every Activity of the app drives resume and pause, not just the first
     * caller.
     */
    private static void observe(Activity activity) {
        if (observing) return;
        observing = true;
        activity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity current) { resume(current); }
            @Override public void onActivityPaused(Activity current) { pause(current); }
            @Override public void onActivityDestroyed(Activity current) { pause(current); }
            @Override public void onActivityCreated(Activity current, Bundle saved) {}
            @Override public void onActivityStarted(Activity current) {}
            @Override public void onActivityStopped(Activity current) {}
            @Override public void onActivitySaveInstanceState(Activity current, Bundle saved) {}
        });
    }

    static void pause(Activity activity) {
        // Acts only when the tracked Activity leaves, so a late pause of an older Activity does
        // not cancel the loop for a newer one.
        if (foreground.get() == activity) {
            foreground.clear();
            MAIN.removeCallbacks(CHECK);
        }
    }

    /**
     * Also sets auto_connect, so saving an adapter re-enables automatic connection.
     */
    static void remember(Context context, ObdPickerUi.Method method, String address,
            int serialPort, String label) {
        context.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE).edit()
                .putString("auto_method", method.name()).putString("auto_address", address)
                .putInt("auto_port", serialPort).putString("auto_label", label)
                .putBoolean("auto_connect", true).apply();
    }

    static void resume(Activity activity) {
        ObdDiagnostics.start(activity);
        ObdCompatibility.start(activity);
        // Diagnostics and compatibility start even without feature access; everything below needs
        // it.
        if (!VipFeatureAccess.existingFeature(activity)) return;
        observe(activity);
        foreground = new WeakReference<>(activity);
        // Keep re-checking every 15 seconds while automatic connection is on.
        MAIN.removeCallbacks(CHECK);
        // The loop continues because CHECK calls resume, which posts CHECK again.
        if (activity.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE)
                .getBoolean("auto_connect", true)) {
            MAIN.postDelayed(CHECK, 15_000L);
        }
        // An active session means no new automatic start is attempted.
        if (ObdMonitorService.session() != null) return;
        try {
            // Discovery runs before factory so a just-saved paired adapter is used in the same
            // pass.
            discoverPaired(activity);
            ObdConnections.Factory factory = factory(activity);
            if (factory != null) ObdMonitorService.startAutomatic(
                    activity, factory, activity.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE)
                    .getString("auto_label", "OBD"), method(activity));
        } catch (RuntimeException e) {
            // Failures are logged and the next CHECK tries again.
            Log.w("MyCarOBD", "Saved adapter is not ready", e);
        }
    }

    /** Ends the reconnect loop. */
    static void stop(Context context) {
        context.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_connect", false).apply();
    }

    /**
     * Stops quietly when no foreground Activity remains or it is finishing, leaving the next
     * resume to restart the loop.
     */
    private static final Runnable CHECK = () -> {
        Activity activity = foreground.get();
        if (activity == null || activity.isFinishing()) return;
        resume(activity);
    };
}
