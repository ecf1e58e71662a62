/*
 * Callbacks and helpers for a MediaPlayer held by an audio center object, which is reached only
 * through AudioCenter's accessors. Most callbacks first check that the player passed in is still
 * the center's current one, so events from a replaced player are ignored. Preparation starts
 * playback and moves state 1 to 2; completion in state 2 advances the local index; focus loss
 * stops a preparing center or toggles a playing one.
 */
package com.brarifen.pro;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class PlaybackStart {

    /**
     * Stops the center and sets state 3 only for the current player, yet returns true in every
     * case, stale players included.
     */
    public static boolean failed(Object center, MediaPlayer player) {
        if (!current(center, player)) return true;
        AudioCenter.command(center, "stop");
        AudioCenter.state(center, 3);
        return true;
    }

    /**
     * Acts only in state 2 with a Context stored under ctx and the media preference on; it then
     * calls playLocal with localIndex + 1, e.g. 4 becomes 5.
     */
    public static void completed(Object center, MediaPlayer player) {
        if (!current(center, player)) return;
        if (AudioCenter.number(center, "state") != 2) return;
        Object value = AudioCenter.get(center, "ctx");
        if (!(value instanceof Context) || !MediaPreference.enabled((Context) value)) return;
        AudioCenter.index(center, "playLocal",
                AudioCenter.number(center, "localIndex") + 1);
    }

    /**
     * Identity comparison; a null player never counts as current.
     */
    static boolean current(Object center, MediaPlayer player) {
        return player != null && AudioCenter.player(center) == player;
    }

    static void fadeIn(MediaPlayer player) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || player == null) return;
        try {
            VolumeShaper shaper = player.createVolumeShaper(
                    new VolumeShaper.Configuration.Builder()
                            .setDuration(115L)
                            .setCurve(new float[]{0f, 1f}, new float[]{0f, 1f})
                            .build());
            shaper.apply(VolumeShaper.Operation.PLAY);
            // Release the shaper once the short ramp has finished.
            new Handler(Looper.getMainLooper()).postDelayed(shaper::close, 220L);
        } catch (RuntimeException ignored) {
            // Playback continues without the fade if the shaper is rejected.
        }
    }

    /**
     * Starts only when the player is current, state is 1, ctx holds a Context and the preference
     * is on; ExternalAudio may hold the prepared player instead. Ducking and the fade are set up
     * before start, so the first audible output is already shaped. An IllegalStateException from
     * any of these steps stops the center instead.
     */
    public static void prepared(Object center, MediaPlayer player) {
        Object value = AudioCenter.get(center, "ctx");
        if (!current(center, player) || AudioCenter.number(center,
                "state") != 1 || !(value instanceof Context)) return;
        Context ctx = (Context) value;
        if (!MediaPreference.enabled(ctx)) return;
        if (ExternalAudio.holdPrepared(center, player, ctx)) return;
        try {
            MediaDucking.apply(player);
            fadeIn(player);
            player.start();
            AudioCenter.state(center, 2);
            AudioCenter.rememberLocal(center);
        } catch (IllegalStateException e) {
            AudioCenter.command(center, "stop");
        }
    }

    /**
     * A transient loss that allows ducking turns ducking on; every other change turns it off.
     * Non-negative values, the focus gains, end there. Other losses stop a preparing center and
     * clear pendingLocal, or toggle a playing one and let ExternalAudio record the pause.
     */
    public static void focusChanged(int change, Context ctx) {
        if (ctx == null) return;
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            MediaDucking.focus(ctx, true);
            return;
        }
        MediaDucking.focus(ctx, false);
        if (change >= 0) return;
        Object center = AudioCenter.radio(ctx);
        int state = AudioCenter.number(center, "state");
        if (state == 1) {
            AudioCenter.pendingLocal = false;
            AudioCenter.command(center, "stop");
            MediaControls.update(0);
        } else if (state == 2) {
            AudioCenter.toggle(center);
            ExternalAudio.pausedByFocus(center);
        }
    }
}
