/*
 * Stand-in part of the playback engine behind RadioPlayer: what the engine is playing at one
 * moment (timeline, period, state, play-when-ready, error, position and buffer). The position was
 * valid at updateTimeMs and runs on while the engine plays.
 */
package unnamed;

import android.os.SystemClock;

public final class PlaybackSnapshot {
    public PlaylistTimeline timeline;
    public HolderSnapshot periodId = HolderSnapshot.NONE, loadingPeriodId = HolderSnapshot.NONE;
    public int state = PlayerEngine.IDLE;
    public boolean playWhenReady;
    public Exception error;
    public long positionUs, bufferedPositionUs, bufferedDurationUs;
    public long updateTimeMs = SystemClock.elapsedRealtime();
    /** Audio offload is not used by the stand-in. */
    public boolean sleepingForOffload;

    PlaybackSnapshot(PlaylistTimeline timeline) {
        this.timeline = timeline;
    }

    PlaybackSnapshot copy() {
        PlaybackSnapshot copy = new PlaybackSnapshot(timeline);
        copy.periodId = periodId;
        copy.loadingPeriodId = loadingPeriodId;
        copy.state = state;
        copy.playWhenReady = playWhenReady;
        copy.error = error;
        copy.positionUs = positionUs;
        copy.bufferedPositionUs = bufferedPositionUs;
        copy.bufferedDurationUs = bufferedDurationUs;
        copy.updateTimeMs = updateTimeMs;
        copy.sleepingForOffload = sleepingForOffload;
        return copy;
    }

    long estimatedPositionUs() {
        if (state != PlayerEngine.READY || !playWhenReady) return positionUs;
        return positionUs + MediaUtil.msToUs(SystemClock.elapsedRealtime() - updateTimeMs);
    }

    public PlaybackSnapshot withEstimatedPosition() {
        PlaybackSnapshot copy = copy();
        copy.positionUs = estimatedPositionUs();
        copy.updateTimeMs = SystemClock.elapsedRealtime();
        return copy;
    }

    public PlaybackSnapshot withLoadingPeriod(HolderSnapshot period) {
        PlaybackSnapshot copy = copy();
        copy.loadingPeriodId = period;
        return copy;
    }
}
