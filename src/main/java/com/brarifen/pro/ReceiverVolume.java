/*
 * Wraps one media volume target: either the local music stream or the volume of a remote-playback
 * session, together with the range a caller may request. open picks the target from the current
 * playing session. It returns null when the audio mode is not normal or the volume cannot change.
 * moveTo clamps a requested level and sends either throttled one-step adjustments or an absolute
 * write. A local stream switches to steps when its absolute writes do not take effect. steps tells
 * the caller which mode is in effect, and nativeStepTo offers a single unthrottled local step.
 */
package com.brarifen.pro;

import android.content.Context;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.media.session.MediaController;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.Nullable;

/** Single media-volume target: the playing remote session, else the local media stream. */
final class ReceiverVolume {

    private static final int MEDIA = AudioManager.STREAM_MUSIC;
    /**
     * Minimum gap, in milliseconds, between relative adjustments sent by moveTo.
     */
    private static final long RELATIVE_SPACING_MS = 105;
    /**
     * How long an absolute local write may leave the level at its baseline before moveTo falls
     * back to steps.
     */
    private static final long STALL_MS = 160;

    @Nullable private final AudioManager audio;
    @Nullable private final MediaController remote;
    private final boolean relativeRemote;
    private final boolean suggestedLocal;
    final int min;
    final int max;

    /**
     * Starting at -120 lets the first relative step through at once: uptime is never negative, so
     * now minus -120 is at least 120, which is above the 105 ms spacing.
     */
    private long relativeAt = -120;
    /**
     * -1 means no absolute write is being timed. absoluteBaseline holds the level seen when timing
     * began, and absoluteTarget holds the last value written.
     */
    private long absoluteAt = -1;
    private int absoluteBaseline = -1;
    private int absoluteTarget = -1;
    /**
     * Set once an absolute write stalls or is rejected. It is never reset, so the object stays in
     * step mode for its lifetime.
     */
    private boolean localSteps;

    private ReceiverVolume(
            @Nullable AudioManager audio,
            @Nullable MediaController remote,
            boolean relativeRemote,
            boolean suggestedLocal,
            int min,
            int max) {
        this.audio = audio;
        this.remote = remote;
        this.relativeRemote = relativeRemote;
        this.suggestedLocal = suggestedLocal;
        this.min = min;
        this.max = max;
    }

    /** Picks the current source's volume control, or null when volume can't be changed. */
    @Nullable
    static ReceiverVolume open(Context context) {
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) return null;
        try {
            // During calls or other non-normal modes, no volume target is offered.
            if (manager.getMode() != AudioManager.MODE_NORMAL) return null;
            MediaController media = playingSession();
            MediaController.PlaybackInfo playback = media == null ? null : media.getPlaybackInfo();
            if (playback != null
                    && playback.getPlaybackType()
                    == MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE) {
                return fromRemote(media);
            }
            if (manager.isVolumeFixed()) return null;
            // getStreamMinVolume exists from API 28; earlier releases use 0 as the floor.
            int min = Build.VERSION.SDK_INT >= 28
                    ? manager.getStreamMinVolume(MEDIA) : 0;
            int max = manager.getStreamMaxVolume(MEDIA);
            // The TS7 panel uses suggested-stream adjustments.
            boolean suggested = SideSwipeControls.usesTs7Panel();
            // A stream whose max does not exceed its min, such as 0 and 0, has nothing to move, so
            // null is returned.
            return max > min
                    ? new ReceiverVolume(manager, null, false, suggested, min, max) : null;
        } catch (IllegalArgumentException | SecurityException ignored) {
            return null;
        }
    }

    @Nullable
    private static MediaController playingSession() {
        MediaController playing = ExternalAudio.currentController();
        // Only a playing session can supply a remote target; otherwise open falls back to the
        // local stream.
        if (!ExternalAudio.isPlaying(playing)) return null;
        // With receiver as the chosen source, a Bluetooth session does not control volume.
        if (PlayerSourceChoice.useReceiver() && ExternalAudio.isBluetoothSession(playing)) {
            return null;
        }
        return playing;
    }

    /** Volume control of a remote session, or null if it has no adjustable remote volume. */
    @Nullable
    static ReceiverVolume fromRemote(MediaController media) {
        MediaController.PlaybackInfo playback = media.getPlaybackInfo();
        // A fixed-volume or zero-range remote session yields null. The remote range always runs
        // from 0 to the session's max volume.
        if (playback == null
                || playback.getPlaybackType()
                != MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE
                || playback.getVolumeControl() == VolumeProvider.VOLUME_CONTROL_FIXED
                || playback.getMaxVolume() <= 0) {
            return null;
        }
        return new ReceiverVolume(null, media,
                playback.getVolumeControl()
                        == VolumeProvider.VOLUME_CONTROL_RELATIVE,
                false, 0, playback.getMaxVolume());
    }

    /**
     * Returns -1 when the level cannot be read, which moveTo treats as nothing to do. audio is
     * non-null whenever remote is null, because open builds local targets with the manager and
     * remote ones without it.
     */
    int level() {
        try {
            if (remote == null) {
                return audio.getStreamVolume(MEDIA);
            }
            MediaController.PlaybackInfo playback = remote.getPlaybackInfo();
            return playback == null ? -1 : playback.getCurrentVolume();
        } catch (IllegalArgumentException | SecurityException ignored) {
            return -1;
        }
    }

    void moveTo(int requested) {
        long now = SystemClock.uptimeMillis();
        // Example: with min 0 and max 15, a request of 20 clamps to 15.
        int target = Math.max(min, Math.min(max, requested));
        int current = level();
        if (current < 0) return;
        // Reaching the target ends any absolute-write timing.
        if (current == target) {
            absoluteAt = -1;
            return;
        }
        try {
            if (audio != null && (audio.isVolumeFixed()
                    || audio.getMode() != AudioManager.MODE_NORMAL)) {
                return;
            }
            // suggestedLocal and localSteps occur only on local targets, so audio is non-null
            // there; the remote branch is reached only through relativeRemote.
            if (suggestedLocal || relativeRemote || localSteps) {
                // Throttle relative steps.
                if (now - relativeAt < RELATIVE_SPACING_MS) return;
                relativeAt = now;
                if (suggestedLocal) {
                    audio.adjustSuggestedStreamVolume(
                            direction(target, current), MEDIA, 0);
                } else if (audio != null) {
                    audio.adjustStreamVolume(MEDIA, direction(target, current), 0);
                } else {
                    remote.adjustVolume(direction(target, current), 0);
                }
                return;
            }
            // Timing restarts whenever the level has moved since the last write. Example: with
            // current 10 and target 15, moveTo writes 15 at time t. A call at t+50 with the level
            // still 10 returns without rewriting. At t+160 with the level still 10, the stream
            // switches to steps and raises one step. Had the level become 12, the baseline would
            // reset to 12 instead.
            if (absoluteAt < 0 || current != absoluteBaseline) {
                absoluteAt = now;
                absoluteBaseline = current;
                absoluteTarget = -1;
            }
            // Absolute writes that leave the level unchanged for too long switch to steps.
            if (audio != null && (now - absoluteAt) >= STALL_MS) {
                localSteps = true;
                relativeAt = now;
                audio.adjustStreamVolume(MEDIA, direction(target, current), 0);
                return;
            }
            if (target == absoluteTarget) return;
            absoluteTarget = target;
            // Remote absolute targets never reach the stall fallback; they keep one write per
            // distinct target.
            if (audio == null) remote.setVolumeTo(target, 0);
            else audio.setStreamVolume(MEDIA, target, 0);
        } catch (IllegalArgumentException | SecurityException ignored) {
            // A rejected local write switches to relative steps.
            if (audio != null && !suggestedLocal) localSteps = true;
        }
    }

    /**
     * True when moveTo sends one-step adjustments rather than absolute levels.
     */
    boolean steps() {
        return relativeRemote || suggestedLocal || localSteps;
    }

    /** Moves the local media stream one step toward the target; false if nothing was sent. */
    boolean nativeStepTo(int target) {
        // Remote targets have no local stream, so nothing is sent. Unlike moveTo, this method
        // neither clamps the target nor keeps the relative spacing.
        if (audio == null) return false;
        int current = level();
        if (current < 0 || current == target) return false;
        try {
            if (audio.isVolumeFixed() || audio.getMode() != AudioManager.MODE_NORMAL) {
                return false;
            }
            if (suggestedLocal) {
                audio.adjustSuggestedStreamVolume(direction(target, current), MEDIA, 0);
            } else {
                audio.adjustStreamVolume(MEDIA, direction(target, current), 0);
            }
            return true;
        } catch (IllegalArgumentException | SecurityException ignored) {
            return false;
        }
    }

    private static int direction(int target, int current) {
        // Callers return before this when the two levels are equal, so an equal pair never reaches
        // it.
        return target > current ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
    }
}
