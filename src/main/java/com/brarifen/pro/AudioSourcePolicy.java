/*
 * One-shot record of which MediaPlayer a phone event interrupted. It allows playback to return
 * only once, and only to that same player, until phoneStarted opens a new window.
 */
package com.brarifen.pro;

import android.media.MediaPlayer;

final class AudioSourcePolicy {
    private static MediaPlayer interrupted;
    private static boolean canceled;

    private AudioSourcePolicy() {
    }

    static void phoneStarted() {
        interrupted = null;
        canceled = false;
    }

    static boolean canReturn() {
        return !canceled;
    }

    static void remember(final MediaPlayer player) {
        // After a cancel, nothing is recorded until phoneStarted runs again.
        if (!canceled) interrupted = player;
    }

    static boolean takeReturn(final MediaPlayer player, final int state,
                              final boolean silent) {
        // Needs the identical player instance, state 4 and silent. The call always consumes the
        // record and blocks later returns, whether or not it allows this one.
        final boolean allowed = interrupted != null && interrupted == player
            && state == 4 && silent;
        cancelReturn();
        return allowed;
    }

    static void cancelReturn() {
        interrupted = null;
        canceled = true;
    }
}
