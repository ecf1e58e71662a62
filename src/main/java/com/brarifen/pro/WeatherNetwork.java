/*
 * Keeps a static, lazily built view of whether the default network has validated internet access.
 * The first online call stores the connectivity service, reads the current state and registers a
 * default-network callback. Each callback posts a delayed re-check to the main looper, and on an
 * offline-to-online change that check notifies CityOfflineSync and refreshes weather for the last
 * activity seen.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/** Caches whether the active network is validated and refreshes weather data when it comes back. */
public final class WeatherNetwork {
  /**
   * When set, online reports false whatever the network state.
   */
  static boolean offlineQa;

  static boolean installed;
  static volatile boolean connected;
  static ConnectivityManager manager;
  static WeakReference<Activity> host = new WeakReference<>(null);
  static final Handler main = new Handler(Looper.getMainLooper());

  public static boolean online(Context context) {
    // Only an Activity replaces the remembered host, so a later call with an application context
    // keeps the previous one.
    if (context instanceof Activity) host = new WeakReference<>((Activity) context);
    if (!installed) {
      installed = true;
      manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      update();
      try {
        // If registration throws, installed is reset so the next online call tries again.
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
          @Override public void onAvailable(Network network) { changed(); }
          @Override public void onLost(Network network) { changed(); }
          @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities value) { changed(); }
        });
      } catch (Exception ignored) { installed = false; }
    }
    return connected && !offlineQa;
  }

  static void update() {
    try {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
      connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } catch (Exception error) { connected = false; }
  }

  static void changed() {
    main.postDelayed(() -> {
      boolean previous = connected;
      update();
      Activity activity = host.get();
      if (activity == null || activity.isDestroyed()) return;
      // Refresh runs only on a false-to-true change, so repeated callbacks while already online
      // just invalidate the window.
      if (connected && !previous) {
        CityOfflineSync.networkRestored();
        MapSupport.refreshWeather(activity, true);
      }
      activity.getWindow().getDecorView().invalidate();
    }, 250);
  }
}
