/*
 * Keeps tire-pressure reading running while TpmsMonitor is enabled. sync is the entry point. It
 * creates one receiver that rescans on USB attach and starts TpmsMonitor on the single remembered
 * receiver device. On automotive devices that hold a tire permission, it also opens FactoryTires.
 * close tears all of this down.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class AutoTires extends BroadcastReceiver {
    static final String OEM = "android.car.permission.CAR_TIRES";
    static final String PUBLIC = "android.car.permission.CAR_TIRES_3P";
    static final String DEVICE = "tpms_receiver_identity";
    /**
     * The only registered instance, or null when closed; onReceive on any other instance does
     * nothing.
     */
    static AutoTires current;
    final Context app;
    /**
     * True once FactoryTires.open succeeded; this stops repeat opens and tells close whether to
     * call FactoryTires.close.
     */
    boolean factory;

    AutoTires(final Context context) {
        app = context.getApplicationContext();
    }

    static boolean automotive(final Context context) {
        return context.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }

    static boolean permitted(final Context context) {
        return context.checkSelfPermission(PUBLIC) == PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(OEM) == PackageManager.PERMISSION_GRANTED;
    }

    static void sync(final Context context) {
        if (!TpmsMonitor.enabled(context)) {
            close();
            return;
        }
        if (current == null) {
            current = new AutoTires(context);
            // Registered on the application context, so the receiver does not depend on any
            // activity's lifetime.
            current.app.registerReceiver(current,
                new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        }
        current.scan();
        if (!current.factory && automotive(context) && permitted(context)) {
            try {
                // A LinkageError leaves factory false, so a later sync tries again.
                current.factory = FactoryTires.open(current.app);
            } catch (LinkageError ignored) {
            }
        }
    }

    static void toggle(final Context context, final boolean enabled) {
        if (!enabled) {
            close();
            return;
        }
        sync(context);
        // A request is made only from an Activity, on an automotive device, when neither
        // permission is held.
        if (!(context instanceof Activity) || !automotive(context) || permitted(context)) return;
        try {
            // getPermissionInfo throws NameNotFoundException when the platform does not define
            // PUBLIC, which skips the request.
            context.getPackageManager().getPermissionInfo(PUBLIC, 0);
            ((Activity) context).requestPermissions(new String[]{PUBLIC}, 30503);
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
        }
    }

    static void remember(final Context context, final UsbDevice device) {
        try {
            TpmsMonitor.prefs(context).edit().putString(DEVICE, identity(device)).apply();
        } catch (SecurityException ignored) {
        }
    }

    static void close() {
        final AutoTires active = current;
        // Clearing current first turns any pending onReceive on the old instance into a no-op.
        current = null;
        if (active != null) {
            active.app.unregisterReceiver(active);
            if (active.factory) FactoryTires.close();
        }
        // Samples are cleared even when nothing was open.
        FactorySamples.clear();
    }

    /**
     * Builds "vendor/product/serial", for example "1027/24577/AB12". It returns null for a missing
     * or blank serial, so such devices are never stored as a usable match. getSerialNumber may
     * throw SecurityException, which callers catch.
     */
    static String identity(final UsbDevice device) {
        final String serial = device.getSerialNumber();
        return serial == null || serial.trim().isEmpty() ? null
            : device.getVendorId() + "/" + device.getProductId() + "/" + serial;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (current == this) sync(context);
    }

    void scan() {
        final SharedPreferences prefs = TpmsMonitor.prefs(app);
        final String selected = prefs.getString(DEVICE, null);
        if (selected == null) return;
        final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (usb == null) return;
        try {
            UsbDevice device = null;
            for (UsbDevice candidate : usb.getDeviceList().values()) {
                // Skips devices that are unsupported, lack USB permission, are configured for OBD,
                // or carry a different identity.
                if (!TpmsMonitor.supported(candidate) || !usb.hasPermission(candidate)
                    || TpmsMonitor.configuredForObd(app, candidate)
                    || !selected.equals(identity(candidate))) continue;
                // Two matching devices make the choice ambiguous, so neither is started.
                if (device != null) return;
                device = candidate;
            }
            if (device != null && !TpmsMonitor.reserved(device)) {
                TpmsMonitor.start(app, usb, device);
            }
        } catch (SecurityException ignored) {
        }
    }
}
