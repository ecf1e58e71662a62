/*
 * Watches the default network, and each time a new network becomes validated it runs
 * CarLicense.enrollRecovery at once and again 65 seconds later. resume registers one callback per
 * process and calls enrollRecovery on every call. Callbacks are posted to the main thread, so
 * validated and the retry timer are only touched there.
 */
package com.brarifen.pro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

final class VipRecoveryLink extends ConnectivityManager.NetworkCallback {
    /**
     * Guarded by the class lock in resume; it stays false when registration throws, so a later
     * resume tries again.
     */
    private static boolean registered;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable retry = this::recover;
    private Network validated;

    private VipRecoveryLink(Context context) {
        this.context = context;
    }

    static synchronized void resume(Context context) {
        CarLicense.enrollRecovery(context);
        if (registered) return;
        // The long-lived callback keeps the application context rather than the context passed in.
        Context app = context.getApplicationContext();
        ConnectivityManager manager =
                app.getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        try {
            manager.registerDefaultNetworkCallback(new VipRecoveryLink(app));
            registered = true;
        } catch (RuntimeException ignored) {}
    }

    @Override
    public void onCapabilitiesChanged(Network network,
            NetworkCapabilities capabilities) {
        boolean ready = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        main.post(() -> update(network, ready));
    }

    @Override
    public void onLost(Network network) {
        main.post(() -> update(network, false));
    }

    private void update(Network network, boolean ready) {
        // Loss or lost validation clears tracking and cancels the retry only for the tracked
        // network; other networks are ignored.
        if (!ready) {
            if (network.equals(validated)) {
                validated = null;
                main.removeCallbacks(retry);
            }
            return;
        }
        // Repeated capability updates for the tracked network do nothing, which avoids duplicate
        // attempts.
        if (network.equals(validated)) return;
        validated = network;
        recover();
        // one more attempt after the new network has settled
        main.removeCallbacks(retry);
        main.postDelayed(retry, 65_000);
    }

    private void recover() {
        CarLicense.enrollRecovery(context);
    }
}
