/*
 * Keeps at most one USB tire-pressure receiver session running and exposes its readings,
 * connection state and failure flag to the rest of the app. request obtains USB permission when
 * needed and then calls start, which registers a detach receiver and queues a reader job on the
 * single IO thread. Readings flow from TpmsUsbReader into STATE only while that session is still
 * the active one. stop ends a session from every path, and all shared fields except detach are
 * read and written under the STATE lock. Factory samples, when present, take precedence over live
 * data.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TpmsMonitor {
    /**
     * A single thread runs readers one after another, so a new session's job waits until the
     * previous reader loop notices that its session was stopped.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final TpmsLiveState STATE = new TpmsLiveState();
    /**
     * Start and the reader callbacks compare this by identity, so a stale reader can neither store
     * readings nor stop a newer session.
     */
    private static Session active;
    private static BroadcastReceiver detach;
    /**
     * Set when a permission request or a reader run fails; stop clears it.
     */
    private static boolean failed;

    private TpmsMonitor() {
    }

    /**
     * True when OBD auto-connect uses USB for this exact vendor:product pair in decimal (vendor 1,
     * product 2 gives "1:2") and either auto_connect is on, which is the default, or an OBD
     * session is open; request and start leave such a device alone.
     */
    static boolean configuredForObd(Context context, UsbDevice device) {
        var prefs = context.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE);
        return "USB".equals(prefs.getString("auto_method", ""))
                && (device.getVendorId() + ":" + device.getProductId())
                .equals(prefs.getString("auto_address", ""))
                && (prefs.getBoolean("auto_connect", true)
                || ObdMonitorService.session() != null);
    }

    static TpmsLiveState.Connection connection() {
        // Factory samples override the live USB state.
        if (FactorySamples.receiving()) return TpmsLiveState.Connection.RECEIVING;
        synchronized (STATE) {
            return STATE.connection();
        }
    }

    static void enable(Context c, boolean enabled) {
        // Only enabling needs paid access; disabling always goes through.
        if (enabled && !TpmsPaidAccess.allowed(c)) return;
        // The preference is written before stop, so a reader that polls enabled(c) already sees
        // false.
        prefs(c).edit().putBoolean("enabled", enabled).apply();
        if (!enabled) {
            c = c.getApplicationContext();
            stop(c);
        }
        AutoTires.toggle(c, enabled);
    }

    static boolean enabled(Context c) {
        // Paid access is checked on every call, so losing it also ends a running reader, whose
        // loop polls this method.
        if (!prefs(c).getBoolean("enabled", false)) return false;
        TpmsPaidAccess.refreshIfEnabled(c);
        return TpmsPaidAccess.allowed(c);
    }

    static boolean failed() {
        synchronized (STATE) {
            return failed;
        }
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mycar_tpms", Context.MODE_PRIVATE);
    }

    static Tpms007Frames.Reading reading(Tpms007Frames.Wheel wheel, long ageMs) {
        Tpms007Frames.Reading factory = FactorySamples.live(wheel, ageMs);
        if (factory != null) return factory;
        synchronized (STATE) {
            return STATE.live(wheel, ageMs);
        }
    }

    static void request(Activity activity, UsbManager usb, UsbDevice device, Runnable done) {
        var c = activity.getApplicationContext();
        // In these early returns done is never run.
        if (!enabled(c) || !supported(device) || configuredForObd(c, device)) return;
        if (usb.hasPermission(device)) {
            start(c, usb, device);
            done.run();
            return;
        }
        // A random action for each request keeps concurrent permission requests from answering
        // each other's receivers.
        var action = c.getPackageName() + ".TPMS_USB_" + UUID.randomUUID();
        var receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver fire once, which matches FLAG_ONE_SHOT.
                c.unregisterReceiver(this);
                // These conditions are checked again because they may change while the permission
                // dialog is open; a denial also lands in the else branch.
                if (enabled(c) && usb.hasPermission(device) && !configuredForObd(c, device)) {
                    start(c, usb, device);
                } else {
                    synchronized (STATE) {
                        failed = true;
                    }
                }
                done.run();
            }
        };
        try {
            // From API 33 a dynamic receiver must declare its export flag; this one only needs the
            // app's own package-scoped intent.
            if (Build.VERSION.SDK_INT >= 33)
                c.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            else c.registerReceiver(receiver, new IntentFilter(action));
            usb.requestPermission(device, PendingIntent.getBroadcast(c, 0,
                    new Intent(action).setPackage(c.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        } catch (RuntimeException unavailable) {
            // Registration may have thrown before the receiver was added, and unregistering it
            // then throws IllegalArgumentException.
            try {
                c.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            synchronized (STATE) {
                failed = true;
            }
            done.run();
        }
    }

    static boolean reserved(UsbDevice device) {
        synchronized (STATE) {
            // Devices are matched by device name, not by vendor and product.
            return active != null && active.device.getDeviceName().equals(device.getDeviceName());
        }
    }

    static void start(Context c, UsbManager usb, UsbDevice device) {
        if (!enabled(c) || configuredForObd(c, device)) return;
        AutoTires.remember(c, device);
        // Ends any previous session and its detach receiver before the new session becomes active.
        stop(c);
        var session = new Session(device);
        synchronized (STATE) {
            active = session;
            STATE.attach();
        }
        detach = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                var detached = (UsbDevice) intent.getParcelableExtra(
                        UsbManager.EXTRA_DEVICE);
                if (detached != null && device.getDeviceName().equals(detached.getDeviceName()))
                    stop(c);
            }
        };
        try {
            var filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Device detach is a system broadcast, so from API 33 the receiver must be exported to
            // get it.
            if (Build.VERSION.SDK_INT >= 33)
                c.registerReceiver(detach, filter, Context.RECEIVER_EXPORTED);
            else c.registerReceiver(detach, filter);
        } catch (RuntimeException unavailable) {
            // Without this receiver the session still runs, but an unplugged device is noticed
            // only when the reader fails.
            detach = null;
        }
        IO.execute(() -> {
            var disconnected = false;
            try {
                // A stop that arrives while this job waits behind an earlier reader makes it skip
                // the read entirely.
                if (session.running) {
                    // Reading continues while this session runs and TPMS stays enabled; each
                    // reading is stored only if this session is still active.
                    TpmsUsbReader.read(usb, device, () -> session.running && enabled(c),
                            reading -> {
                                synchronized (STATE) {
                                    if (active == session)
                                        STATE.accept(reading, SystemClock.elapsedRealtime());
                                }
                            });
                }
            } catch (IOException | RuntimeException e) {
                // An error counts as a disconnect only if no stop was requested: unplugging throws
                // while running is still true, but an error after stop() gives false.
                disconnected = session.running;
            }
            var failedRun = disconnected;
            // Cleanup runs on the main thread and is skipped if another session has already
            // replaced this one.
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (STATE) {
                    if (active != session) return;
                }
                stop(c);
                // failed is set after stop because stop clears it.
                synchronized (STATE) {
                    failed = failedRun;
                }
            });
        });
    }

    static void stop(Context c) {
        synchronized (STATE) {
            // Clearing running tells the reader loop and its listener to quit; the loop ends after
            // its current read returns.
            if (active != null) active.running = false;
            active = null;
            STATE.detach();
            failed = false;
        }
        if (detach != null) {
            c.getApplicationContext().unregisterReceiver(detach);
            detach = null;
        }
    }

    static boolean supported(UsbDevice device) {
        // This is the same vendor and product pair that TpmsUsbReader accepts.
        return device.getVendorId() == 0x1A86 && device.getProductId() == 0x7523;
    }

    static TpmsLiveState.WheelState wheelState(Tpms007Frames.Wheel wheel, long ageMs) {
        // A factory sample for the wheel always reports it as live.
        if (FactorySamples.live(wheel, ageMs) != null) return TpmsLiveState.WheelState.LIVE;
        synchronized (STATE) {
            return STATE.state(wheel, ageMs);
        }
    }

    private static final class Session {
        final UsbDevice device;
        /**
         * Volatile because the IO thread polls it while other threads clear it.
         */
        volatile boolean running = true;

        Session(UsbDevice device) {
            this.device = device;
        }
    }
}
