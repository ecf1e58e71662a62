/*
 * Keeps at most one MediaBrowser connected to a Bluetooth browse service and hands the listener a
 * MediaController, or null when none is available. connect resolves the configured component to
 * one usable browse service. When that fails, it falls back to known platform services.
 * Reconnecting to the same target while a browser exists does nothing. Callbacks compare their
 * captured component with the current target, so events from a replaced browser are ignored.
 */
package com.brarifen.pro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/** Connects a MediaBrowser to the Bluetooth helper's browse service. */
final class BluetoothMediaBrowser {
    /**
     * Class name of the platform browse service, tried under each known Bluetooth package below.
     */
    private static final String PLATFORM_SERVICE =
            "com.android.bluetooth.avrcpcontroller.BluetoothMediaBrowserService";

    private final Context context;
    private final Consumer<MediaController> controllerChanged;
    private MediaBrowser browser;
    private ComponentName target;

    BluetoothMediaBrowser(Context context, Consumer<MediaController> listener) {
        this.context = context;
        controllerChanged = listener;
    }

    void connect(ComponentName component) {
        ComponentName next = resolve(component);
        if (next != null && next.equals(target) && browser != null) return;
        // Any earlier browser is torn down and the listener told null before a new one is made. A
        // null resolution leaves nothing connected.
        disconnect();
        if (next == null) return;
        target = next;
        MediaBrowser.ConnectionCallback callback =
                new MediaBrowser.ConnectionCallback() {
            @Override public void onConnected() {
                // next is captured per connection, so a callback from a browser that has since
                // been replaced fails the target check.
                if (browser == null || !next.equals(target)
                        || !browser.isConnected()) return;
                controllerChanged.accept(new MediaController(context,
                        browser.getSessionToken()));
            }

            @Override public void onConnectionFailed() {
                // Clearing the browser on failure means a later connect with the same component
                // retries instead of returning early.
                if (next.equals(target)) disconnect();
            }

            @Override public void onConnectionSuspended() {
                // Suspension keeps the browser and target but withdraws the controller from the
                // listener.
                if (next.equals(target)) controllerChanged.accept(null);
            }
        };
        browser = new MediaBrowser(context, next, callback, null);
        try {
            browser.connect();
        } catch (SecurityException | IllegalStateException blocked) {
            disconnect();
        }
    }

    void disconnect() {
        if (browser == null) return;
        MediaBrowser previous = browser;
        // Fields are cleared before previous.disconnect and the listener call, so any nested call
        // sees no browser.
        target = null;
        browser = null;
        previous.disconnect();
        controllerChanged.accept(null);
    }

    private ComponentName resolve(ComponentName configured) {
        PackageManager pm = context.getPackageManager();
        if (configured != null) {
            Intent query = new Intent("android.media.browse.MediaBrowserService")
                    .setPackage(configured.getPackageName());
            Set<ComponentName> found = new LinkedHashSet<>();
            for (ResolveInfo info : pm.queryIntentServices(query, 0)) {
                ServiceInfo service = info.serviceInfo;
                if (usable(service))
                    found.add(new ComponentName(service.packageName,
                            service.name));
            }
            // The configured package is used only when it has exactly one usable browse service.
            // Zero or several fall through to the platform services.
            if (found.size() == 1) return found.iterator().next();
        }
        // Known platform Bluetooth browse services, queried by exact component.
        String[] factories = {
            "com.android.bluetooth",
            "com.google.android.bluetooth",
        };
        // The first known package whose service exists and is usable wins.
        for (String factory : factories) {
            ComponentName known = new ComponentName(factory, PLATFORM_SERVICE);
            try {
                ServiceInfo service = pm.getServiceInfo(known, 0);
                if (usable(service)) return known;
            } catch (PackageManager.NameNotFoundException ignored) {
                // Try the next known platform implementation.
            }
        }
        if (SideSwipeControls.usesTs7Panel()) {
            // On TS7 panels, fall back to the A2DP sink browse service.
            ComponentName ts7Browser = new ComponentName("com.android.bluetooth",
                    "com.android.bluetooth.a2dpsink.mbs."
                            + "A2dpMediaBrowserService");
            try {
                ServiceInfo service = pm.getServiceInfo(ts7Browser, 0);
                if (usable(service)) return ts7Browser;
            } catch (PackageManager.NameNotFoundException ignored) {
                // Not installed on this unit.
            }
        }
        return null;
    }

    private boolean usable(ServiceInfo service) {
        // A null ServiceInfo fails. Otherwise the service must be enabled, exported, in an enabled
        // app, and either unprotected or guarded by a permission this app holds.
        return service != null && service.enabled && service.exported
                && service.applicationInfo.enabled
                && (service.permission == null
                        || context.checkSelfPermission(service.permission)
                                == PackageManager.PERMISSION_GRANTED);
    }
}
