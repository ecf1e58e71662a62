/*
 * Keeps the user's pinned playback source (auto, phone, radio or USB) in SharedPreferences under
 * KEY as a string. The decoded int is cached in the volatile selected field, and a preference
 * listener keeps it current. init runs once, lazily. Most queries call it first, but phoneLocked
 * and localLocked read selected directly, so they report AUTO until init has run. set switches
 * mode and stops or pauses whichever source conflicts with it. trackAllowed and handleLocalPlay
 * confine library playback to removable storage in USB mode.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.View;
import android.widget.Toast;

import java.util.List;

final class PlaybackSourceMode {
    static final int AUTO = 0;
    static final String KEY = "player_playback_source_mode";
    static final int PHONE = 1;
    static final int RADIO = 2;
    static final int USB = 3;
    private static volatile SharedPreferences preferences;
    private static volatile int selected;
    /**
     * Each array index equals its mode constant, so PHONE is stored as "bluetooth".
     */
    private static final String[] VALUES = {"auto", "bluetooth", "radio", "usb"};
    private static final SharedPreferences.OnSharedPreferenceChangeListener LISTENER =
            (sharedPreferences, key) -> {
                // A null key also re-decodes, because it arrives when the preferences are cleared.
                if (key == null || KEY.equals(key)) selected = decode(sharedPreferences);
            };

    private PlaybackSourceMode() {}

    static void init(Context context) {
        // This is the unlocked fast path. A null context leaves the class uninitialised.
        if (preferences != null || context == null) return;
        synchronized (PlaybackSourceMode.class) {
            if (preferences != null) return;
            SharedPreferences prefs = UnifiedSettings.prefs(context.getApplicationContext());
            selected = decode(prefs);
            // SharedPreferences holds listeners weakly, so the static LISTENER field is what keeps
            // the registration alive.
            prefs.registerOnSharedPreferenceChangeListener(LISTENER);
            // preferences is published last, so a thread that sees it non-null also sees the
            // decoded selected.
            preferences = prefs;
        }
    }

    private static int decode(SharedPreferences prefs) {
        // Reading through getAll avoids a ClassCastException on a non-string value. Such a value
        // simply falls back to AUTO.
        Object raw = prefs.getAll().get(KEY);
        // The loop starts at 1, so "auto", a missing value or an unknown value all give AUTO.
        // "radio" gives 2.
        for (int index = 1; index <= USB; index++) if (VALUES[index].equals(raw)) return index;
        return AUTO;
    }

    static int mode(Context context) {
        init(context);
        return selected;
    }

    static boolean phoneLocked() { return selected == PHONE; }
    static boolean localLocked() { return selected == RADIO || selected == USB; }
    static boolean radioAllowed(Context context) {
        int target = mode(context);
        return target == AUTO || target == RADIO;
    }
    static boolean usbAllowed(Context context) {
        int target = mode(context);
        return target == AUTO || target == USB;
    }
    static boolean phoneAllowed(Context context) {
        init(context);
        // True in AUTO and PHONE modes.
        return !localLocked();
    }

    // 146 is the phone source button, 145 the receiver button.
    static boolean suppressManualSwitch(View owner, int sourceToPlay) {
        int target = mode(owner.getContext());
        // For example, pressing the phone button (146) while pinned to RADIO is blocked. A toast
        // is shown and true is returned.
        boolean blocked = (sourceToPlay == 146
                && (target == RADIO || target == USB))
                || (sourceToPlay == 145 && target == PHONE);
        if (blocked) Toast.makeText(owner.getContext(), CarUi.tr(owner.getContext(),
            "غيّر المصدر المثبّت من إعدادات الصوت", "Change the pinned source in Audio settings"), Toast.LENGTH_SHORT).show();
        return blocked;
    }

    static boolean canResumePhone(Context context) {
        int target = mode(context);
        if (target == PHONE) return true;
        if (target != AUTO) return false;
        // In AUTO mode, resuming the phone is refused while the local player's "state" number is 1
        // or 2.
        int state = AudioCenter.number(AudioCenter.radio(context), "state");
        return state != 1 && state != 2;
    }

    static String localSource(Context context) {
        switch (mode(context)) {
            case RADIO: return "internet";
            case USB: return "local_files";
            default: return null;
        }
    }

    static boolean acceptPhone(MediaController controller) {
        // RADIO and USB never accept the phone. Otherwise, any one of the listed signals is
        // enough.
        if (localLocked()) return false;
        return ExternalAudio.audioPhoneConnected() || PlayerSourceChoice.usePhone()
                || ExternalAudio.fromPhone() || (ExternalAudio.isBluetoothSession(controller)
                && ExternalAudio.isPlaying(controller));
    }

    static MediaController constrain(Context context, MediaController controller) {
        init(context);
        if (localLocked()) return null;
        // In PHONE mode, a non-Bluetooth controller is swapped for
        // ExternalAudio.phoneController(). In AUTO mode the controller passes through unchanged.
        return phoneLocked() && !ExternalAudio.isBluetoothSession(controller)
                ? ExternalAudio.phoneController() : controller;
    }

    static void set(Context context, int mode) {
        init(context);
        // Re-selecting the current mode does nothing, so it never stops playback.
        if (mode < AUTO || mode > USB || mode == selected) return;
        // The local source, active track and phone controller are captured before the new mode is
        // stored or anything is stopped.
        Object player = AudioCenter.radio(context);
        String localSource = AudioCenter.source(context);
        String localTrack = LibraryPlayback.activePath();
        MediaController phone = ExternalAudio.fromPhone()
                ? ExternalAudio.phoneController() : null;
        selected = mode;
        // apply writes asynchronously. The listener will later decode the same value.
        preferences.edit().putString(KEY, VALUES[mode]).apply();
        PlayerSourceChoice.clear();
        UsbAudioSwitch.cancelAutomaticSwitch();
        AudioSourcePolicy.cancelReturn();
        // The local player is stopped, after remembering its state, unless it already matches the
        // target. PHONE always stops it. RADIO keeps an "internet" source. USB keeps "local_files"
        // only when the active track is on available removable storage.
        if ((mode == PHONE || (mode == RADIO && !"internet".equals(localSource))
                || (mode == USB && (!"local_files".equals(localSource)
                || !removable(context, localTrack))))) {
            AudioCenter.rememberLocal(player);
            AudioCenter.command(player, "stop");
        }
        // When pinned to radio or USB, a playing phone is paused, and a phone that was detected
        // has its routing switched off.
        if (localLocked()) {
            if (phone != null && ExternalAudio.isPlaying(phone)) pause(phone);
            if (phone != null) FactoryBluetooth.routeTs7(context, false);
            ExternalAudio.clearForSourceMode();
        }
        AudioCenter.sampledAt = 0L;
        ExternalAudio.refreshPhoneSource(context);
        SettingsDashboardSnapshot.redraw();
        BluetoothHandoff.selectedMode(context);
    }

    private static void pause(MediaController controller) {
        PlaybackState state = controller.getPlaybackState();
        // Pause is sent only when the session advertises it, and a failing session is ignored.
        if (state != null && (state.getActions() & PlaybackState.ACTION_PAUSE) != 0) {
            try { controller.getTransportControls().pause(); } catch (RuntimeException ignored) {}
        }
    }

    static boolean trackAllowed(Context context, Object player, int position) {
        int target = mode(context);
        if (target == AUTO) return true;
        // RADIO and PHONE reject every library track. USB accepts only tracks on removable
        // storage.
        if (target != USB) return false;
        List<?> tracks = LibraryPlayback.tracks(player);
        if (position >= 0 && position < tracks.size()
                && removable(context, LibraryPlayback.path(tracks.get(position)))) return true;
        // Never play internal music as a fallback in USB-only mode.
        return false;
    }

    private static boolean removable(Context context, String path) {
        // The path must be non-empty, have a non-empty volume id and still be available.
        return path != null && !path.isEmpty() && !UsbAutoLibrary.volumeId(context, path).isEmpty()
                && UsbAutoLibrary.available(context, path);
    }

    // Keeps local play requests on removable storage in USB-only mode and
    // swallows them in phone-only mode.
    static boolean handleLocalPlay(Context context, Object player, int position) {
        int target = mode(context);
        // True means the request was handled here. PHONE swallows it, while AUTO and RADIO return
        // false so the caller carries on.
        if (target == PHONE) return true;
        if (target != USB) return false;
        // When USB is not connected, the request is swallowed and nothing plays.
        if (!UsbAutoLibrary.connected()) return true;
        List<?> tracks = LibraryPlayback.tracks(player);
        if (UsbResume.reconnect(context, player, tracks)) return true;
        if (trackAllowed(context, player, position)) {
            LibraryPlayback.play(player, position);
            return true;
        }
        // Fall back to the first playable track on removable storage.
        for (int i = 0; i < tracks.size(); i++) {
            Object track = tracks.get(i);
            String path = LibraryPlayback.path(track);
            String title = AudioCenter.str(AudioCenter.get(track, "title"));
            // The first track that is both removable and playable wins. If there is none, nothing
            // plays but true is still returned.
            if (removable(context, path) && LibraryPlayback.playable(context, path, title)) {
                LibraryPlayback.play(player, i);
                break;
            }
        }
        return true;
    }

    static String idleTitle(Context context) {
        int target = mode(context);
        // null means there is no waiting message for the current mode.
        if (target == PHONE && !ExternalAudio.audioPhoneConnected()) {
            return CarUi.tr(context, "بانتظار اتصال البلوتوث", "Waiting for Bluetooth");
        }
        if (target == USB && !UsbAutoLibrary.connected()) {
            return CarUi.tr(context, "بانتظار توصيل الفلاشة", "Waiting for USB");
        }
        return null;
    }

    static void usbDetached(Context context) {
        if (mode(context) != USB) return;
        String track = LibraryPlayback.activePath();
        // The player is stopped only when the active track's storage has gone.
        if (track == null || track.isEmpty() || UsbAutoLibrary.available(context, track)) return;
        Object player = AudioCenter.radio(context);
        AudioCenter.rememberLocal(player);
        AudioCenter.command(player, "stop");
        AudioCenter.sampledAt = 0L;
        SettingsDashboardSnapshot.redraw();
    }
}
