/*
 * Keeps one process-wide tracker that listens to the system's active media sessions, registers a
 * callback on each eligible session and calls ExternalAudio.refreshPhoneSource whenever the
 * session list, a session's metadata or its playback state changes. start must run first, because
 * it stores the application context that isFactoryPackage and reloadFactoryPackage read; calling
 * it again resyncs an existing tracker. The observers map keeps sessions in the order the session
 * manager reports them, and prefer and connectedPhone scan it to choose between native and
 * Bluetooth phone sessions. stop, or losing session access, unregisters everything and clears the
 * static instance.
 */
package com.brarifen.pro;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tracks eligible active media sessions while the notification listener is not active. */
final class ReceiverSessions implements MediaSessionManager.OnActiveSessionsChangedListener {

    /**
     * Caches whether a known OEM Bluetooth package is an enabled system app, including false
     * answers. Nothing in this class clears it, so after the first lookup a package's answer is
     * reused for the life of the process.
     */
    private static final Map<String, Boolean> systemBtPackages = new ConcurrentHashMap<>();

    @SuppressLint("StaticFieldLeak") private static Context appContext;
    @SuppressLint("StaticFieldLeak") private static ReceiverSessions instance;
    @Nullable private static String factoryPackage;

    static void start(Context context) {
        appContext = context.getApplicationContext();
        // The notification listener takes over session tracking once it is active.
        if (ExternalAudio.listenerActive()) {
            stop();
            return;
        }
        // Only a new tracker reads the configured factory package here; while one exists,
        // reloadFactoryPackage is what refreshes it.
        if (instance == null) {
            ComponentName factory = BluetoothAudio.configured(appContext);
            factoryPackage = factory == null ? null : factory.getPackageName();
        }
        MediaSessionManager manager = appContext.getSystemService(MediaSessionManager.class);
        if (manager == null) return;
        ComponentName access = new ComponentName(appContext, ExternalAudio.class);
        try {
            // Throws SecurityException when this app lacks session access for the ExternalAudio
            // component, and the catch then tears down any tracker.
            List<MediaController> sessions = manager.getActiveSessions(access);
            // A repeated start reuses the registered tracker and only pushes the fresh session
            // list through it.
            if (instance == null) {
                ReceiverSessions created = new ReceiverSessions(appContext, manager);
                manager.addOnActiveSessionsChangedListener(
                        created, access, created.handler);
                instance = created;
            }
            // Feeding the list fetched above registers callbacks for sessions that were already
            // active when the listener was added.
            instance.onActiveSessionsChanged(sessions);
        } catch (SecurityException ignored) {
            stop();
        }
    }

    /**
     * Matches the configured factory Bluetooth package exactly; other known OEM Bluetooth
     * packages count only when enabled and installed as (updated) system apps.
     */
    static boolean isFactoryPackage(@Nullable String packageName) {
        if (packageName == null) return false;
        if (packageName.equals(factoryPackage)) return true;
        // Without a context no package check is possible, so anything but the exact factory match
        // is rejected until start runs.
        if (appContext == null || !knownOemBluetoothPackage(packageName)) return false;
        Boolean cached = systemBtPackages.get(packageName);
        if (cached != null) return cached;
        boolean systemOwned = false;
        try {
            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(packageName, 0);
            // Example: a known Bluetooth package installed as a disabled system app, or as a plain
            // user app, yields false. A failed lookup also stays false and is cached.
            systemOwned = info.enabled
                    && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {}
        systemBtPackages.put(packageName, systemOwned);
        return systemOwned;
    }

    static void stop() {
        // Clearing the static instance before unregistering makes any queued callback of the old
        // tracker fail the instance checks in onActiveSessionsChanged and changed.
        ReceiverSessions previous = instance;
        instance = null;
        if (previous == null) return;
        previous.manager.removeOnActiveSessionsChangedListener(previous);
        for (Observed observed : previous.observers.values()) {
            observed.media.unregisterCallback(observed);
        }
        previous.observers.clear();
    }

    private final class Observed extends MediaController.Callback {
        final MediaController media;
        Observed(MediaController mediaController) {
            media = mediaController;
        }
        @Override public void onMetadataChanged(@Nullable MediaMetadata metadata) {
            changed();
        }
        @Override public void onPlaybackStateChanged(@Nullable PlaybackState state) {
            changed();
        }
        @Override public void onSessionDestroyed() {
            MediaSession.Token key = media.getSessionToken();
            // After a resync the token may map to a different Observed, or to none, so only the
            // callback still stored under the token removes itself.
            if (observers.get(key) != this) return;
            observers.remove(key);
            media.unregisterCallback(this);
            changed();
        }
    }

    static boolean nativePlaying(@Nullable MediaController media) {
        return media != null && !ExternalAudio.isBluetoothSession(media)
                && ExternalAudio.isPlaying(media);
    }

    /** Prefers a playing non-Bluetooth session, else the best Bluetooth phone session. */
    static MediaController prefer(@Nullable MediaController listenerSelection) {
        ReceiverSessions tracker = instance;
        // A playing non-Bluetooth selection from the listener always wins. With no tracker, the
        // selection is returned unchanged.
        if (tracker == null || nativePlaying(listenerSelection)) return listenerSelection;
        MediaController selected = listenerSelection;
        // Sessions are scanned in the manager's order, so the first playing native session returns
        // at once unless the phone is the chosen source.
        for (Observed observed : tracker.observers.values()) {
            if (!PlayerSourceChoice.usePhone() && nativePlaying(observed.media)) {
                return observed.media;
            }
            // A Bluetooth session is weighed only when the current pick is already Bluetooth, or
            // when it is playing or titled. Example: an idle native pick stays, unless a Bluetooth
            // session is playing or has a title; then preferPhone takes that session because the
            // pick is not Bluetooth.
            if (ExternalAudio.isBluetoothSession(observed.media)
                    && (ExternalAudio.isBluetoothSession(selected)
                    || ExternalAudio.isPlaying(observed.media)
                    || hasTitle(observed.media))) {
                selected = preferPhone(observed.media, selected);
            }
        }
        return selected;
    }

    /** Picks between two Bluetooth sessions by playing state, then by title metadata. */
    static MediaController preferPhone(
            @Nullable MediaController candidate, @Nullable MediaController selected) {
        if (!ExternalAudio.isBluetoothSession(candidate)) return selected;
        if (selected == null || !ExternalAudio.isBluetoothSession(selected)) return candidate;
        boolean playing = ExternalAudio.isPlaying(candidate);
        // Playing state decides first, so a paused titled candidate loses to a playing untitled
        // pick. On a full tie the existing pick stays, so the earlier session in scan order wins.
        if (playing != ExternalAudio.isPlaying(selected)) return playing ? candidate : selected;
        return hasTitle(candidate) && !hasTitle(selected) ? candidate : selected;
    }

    /** Returns the preferred Bluetooth session among the observed ones, or null. */
    static MediaController connectedPhone() {
        ReceiverSessions tracker = instance;
        if (tracker == null) return null;
        // Starting from null means preferPhone takes the first Bluetooth session outright.
        // Non-Bluetooth sessions never replace it, so the result is null when no Bluetooth session
        // is observed.
        MediaController selected = null;
        for (Observed observed : tracker.observers.values()) {
            selected = preferPhone(observed.media, selected);
        }
        return selected;
    }

    /** Return whether a controller has a title in its metadata. */
    static boolean hasTitle(@Nullable MediaController media) {
        if (media == null) return false;
        MediaMetadata metadata = media.getMetadata();
        // A non-empty value under either the title key or the description title counts.
        return metadata != null && (!TextUtils.isEmpty(
                metadata.getText(MediaMetadata.METADATA_KEY_TITLE))
                || !TextUtils.isEmpty(metadata.getDescription().getTitle()));
    }

    private static boolean knownOemBluetoothPackage(String packageName) {
        return FactoryBluetooth.knownPackage(packageName);
    }

    /**
     * Only the exact-match package is refreshed; cached systemBtPackages answers are kept.
     */
    static void reloadFactoryPackage() {
        if (appContext != null) {
            ComponentName factory = BluetoothAudio.configured(appContext);
            factoryPackage = factory == null ? null : factory.getPackageName();
        }
    }

    private final Context context;
    private final MediaSessionManager manager;
    /**
     * Both the session-list listener and every session callback are delivered on the main thread
     * through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by session token, so a controller that appears again in a later list keeps its
     * existing callback instead of registering a duplicate.
     */
    private final Map<MediaSession.Token, Observed> observers = new LinkedHashMap<>();

    private ReceiverSessions(Context context, MediaSessionManager manager) {
        this.context = context;
        this.manager = manager;
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        // Ignores lists delivered to a tracker that stop has already cleared or replaced.
        if (instance != this) return;
        // Reuse existing callbacks per session token; unregister those no longer active.
        Map<MediaSession.Token, Observed> next = new LinkedHashMap<>();
        if (controllers != null) for (MediaController controller : controllers) {
            if (!eligible(controller)) continue;
            MediaSession.Token key = controller.getSessionToken();
            // A token repeated within the same list is kept once.
            if (next.containsKey(key)) continue;
            // Removing reused entries from observers leaves only the sessions absent from the new
            // list, and the loop below unregisters those.
            Observed observed = observers.remove(key);
            if (observed == null) {
                observed = new Observed(controller);
                controller.registerCallback(observed, handler);
            }
            next.put(key, observed);
        }
        for (Observed observed : observers.values()) {
            observed.media.unregisterCallback(observed);
        }
        observers.clear();
        observers.putAll(next);
        changed();
    }

    private boolean eligible(@Nullable MediaController controller) {
        if (controller == null) return false;
        String packageName = controller.getPackageName();
        // Excludes this app's own sessions, the telecom service and system UI, so they never reach
        // prefer or connectedPhone.
        return !context.getPackageName().equals(packageName)
                && !"com.android.server.telecom".equals(packageName)
                && !"com.android.systemui".equals(packageName);
    }

    private void changed() {
        // A stopped tracker triggers no refresh, even from callbacks still in flight.
        if (instance == this) ExternalAudio.refreshPhoneSource(context);
    }
}
