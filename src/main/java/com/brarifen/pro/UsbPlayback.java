/*
 * Detects mounted removable USB volumes and starts local playback from one of them the first time
 * its tracks appear in the radio's track list. roots() derives each volume's root from the
 * app-specific external directories. install() registers a receiver once: it schedules a library
 * refresh on mount and prunes the shared `handled` set on removal. scanned() reads localTracks,
 * picks a track for each root not yet handled, and starts it only when nothing else is playing.
 * `handled` records roots already acted on, so each inserted volume gets at most one automatic
 * start until it is removed.
 */
package com.brarifen.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UsbPlayback {
    /**
     * Roots already given their automatic start. It is static and unsynchronized, and both the
     * receiver and scanned() mutate it; removing a root lets the next insertion of that volume
     * start playback again.
     */
    static final Set<String> handled = new HashSet<>();
    /**
     * Set only after registration succeeds, so a failed registerReceiver call is tried again on
     * the next install().
     */
    static boolean registered;

    /**
     * Cuts each app-specific directory at "/Android/" to get its volume root. For example,
     * "/storage/ABCD-1234/Android/data/x/files" yields "/storage/ABCD-1234". The catch sits
     * outside the loop, so an exception returns the roots gathered before it.
     */
    static List<String> roots(Context context) {
        List<String> result = new ArrayList<>();
        try {
            for (File usbFile : context.getExternalFilesDirs(null)) {
                // getExternalFilesDirs can return null entries; non-removable or unmounted storage
                // is skipped as well.
                if (usbFile == null || !Environment.isExternalStorageRemovable(usbFile)
                        || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(usbFile))) {
                    continue;
                }
                // The canonical form makes roots comparable with the canonical track paths built
                // in belongs().
                String usbPath = usbFile.getCanonicalPath();
                int privatePath = usbPath.indexOf("/Android/");
                // The test is "> 0" rather than ">= 0", so a path that begins with "/Android/"
                // never adds an empty root.
                if (privatePath > 0) {
                    result.add(usbPath.substring(0, privatePath));
                }
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Registers on the application context so the receiver outlives the caller. The static flag
     * limits this to one registration per process.
     */
    static void install(Context context) {
        if (registered) {
            return;
        }
        Context app = context.getApplicationContext();
        IntentFilter events = new IntentFilter();
        events.addAction(Intent.ACTION_MEDIA_MOUNTED);
        events.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        events.addAction(Intent.ACTION_MEDIA_EJECT);
        events.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: data URI naming the volume, and a filter with actions but
        // no data scheme would not match them.
        events.addDataScheme("file");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Every action except MOUNTED counts as the volume going away.
                boolean gone = !Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction());
                String removed = i.getData() == null ? null : i.getData().getPath();
                if (!gone) {
                    // On mount, only a library refresh is scheduled, 700 ms later on
                    // AudioCenter.UI. Playback is decided later by scanned(), not here.
                    AudioCenter.UI.postDelayed(() -> AudioCenter.refreshLibrary(app), 700L);
                    return;
                }
                if (removed != null) {
                    // The root named by the intent is removed explicitly because retainAll alone
                    // keeps any root that roots() still reports as mounted.
                    handled.remove(removed);
                }
                handled.retainAll(roots(app));
            }
        };
        try {
            // On API 33 and higher, registerReceiver takes an explicit export flag, and EXPORTED
            // lets system media broadcasts reach this receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, events, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(receiver, events);
            }
            registered = true;
        } catch (Exception ignored) { }
    }

    /**
     * File paths are canonicalized and must start with root plus "/", so root "/storage/AB" does
     * not claim "/storage/ABC/a.mp3". Document URIs from the external storage provider compare
     * their document id with the root's last name plus ":". For example, root "/storage/ABCD-1234"
     * matches id "ABCD-1234:Music/a.mp3". Null input, other schemes and any exception return
     * false.
     */
    static boolean belongs(String location, String root) {
        try {
            String path;
            String prefix;
            if (location == null) {
                return false;
            }
            if (location.startsWith("/")) {
                path = new File(location).getCanonicalPath();
                prefix = root + "/";
            } else if (location.startsWith("content://com.android.externalstorage.documents/")) {
                path = DocumentsContract.getDocumentId(Uri.parse(location));
                prefix = new File(root).getName() + ":";
            } else {
                return false;
            }
            return path.startsWith(prefix);
        } catch (Exception ignored) {
            return false;
        }
    }

    static void scanned(Context context) {
        // Installed first so that later removals keep `handled` current.
        install(context);
        List<String> usbRoots = roots(context);
        // Forgets roots that are no longer mounted, which also covers removals the receiver never
        // saw.
        handled.retainAll(usbRoots);
        Object radio = AudioCenter.radio(context);
        Object tracks = AudioCenter.get(radio, "localTracks");
        if (!(tracks instanceof List<?>)) {
            return;
        }
        List<?> files = (List<?>) tracks;
        for (String usbRoot : usbRoots) {
            if (handled.contains(usbRoot)) {
                continue;
            }
            String remembered = AudioCenter.prefs(context).getString("audio_last_path", "");
            int index = -1;
            for (int i = 0; i < files.size(); i++) {
                String path = AudioCenter.str(AudioCenter.get(files.get(i), "uriOrPath"));
                if (!belongs(path, usbRoot)) {
                    continue;
                }
                // The first track on the root is the fallback; a later track equal to
                // audio_last_path replaces it and ends the search.
                if (index < 0) {
                    index = i;
                }
                if (remembered.equals(path)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                continue;
            }
            // The root is marked before the playback checks, so a root that found a track is not
            // retried on later scans, even when the checks below block playback.
            handled.add(usbRoot);
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int playback = AudioCenter.number(radio, "state");
            // Playback starts only if state is neither 1 nor 2, the audio mode is normal, no other
            // music is active, and MediaControls.activate succeeds. Because && short-circuits,
            // activate runs only after every earlier test has passed.
            if (playback != 1
                    && playback != 2
                    && audio != null
                    && audio.getMode() == AudioManager.MODE_NORMAL
                    && !audio.isMusicActive()
                    && MediaControls.activate(context)) {
                AudioCenter.source(context, "local_files");
                AudioCenter.index(radio, "playLocal", index);
                AudioCenter.sampledAt = 0;
                // At most one root starts playback per call; the remaining unhandled roots are
                // considered on a later call.
                return;
            }
        }
    }

}
