/*
 * Stand-in for the embedded playback engine that com.brarifen.radio.RadioPlayer drives; not the
 * engine itself. It keeps the engine's state on the main looper (idle, buffering, ready, ended;
 * play-when-ready; position, advancing while it plays) and tells its listeners of changes. A
 * PlaybackLoop thread checks that the chosen source can be opened; the stand-in decodes and plays
 * no audio and fetches no stream.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Random;

public final class PlayerEngine {
    public static final int IDLE = 1, BUFFERING = 2, READY = 3, ENDED = 4;

    static {
        ModuleRegistry.register("unnamed.engine");
    }

    public final EventDispatcher listeners;
    public final MessageHandler playbackHandler = new MessageHandler(Looper.getMainLooper(), this::loopReply);
    public final PlaybackLoop playbackLoop;
    public final StreamSourceFactory sourceFactory;
    public final NoisyAudioReceiver noisyReceiver;
    public final Lock wakeLock = new Lock(), wifiLock = new Lock();
    public final EventCollector collector = new EventCollector();
    public final BandwidthTracker bandwidth = new BandwidthTracker();
    public final PlayerAttachment attachment;
    public final DeviceIdWatcher deviceIdWatcher;
    public final ArrayList<HolderSnapshot> holderSnapshots = new ArrayList<>();
    public final boolean lazyPreparation = false;
    public final FixedSupplier audioSessionHolder;
    public AudioSettings audioSettings = new AudioSettings(AudioAttributes.USAGE_MEDIA);
    public PlaylistShuffle shuffle = new PlaylistShuffle(new Random()).withLength(0);
    public PlaybackSnapshot snapshot = new PlaybackSnapshot(new PlaylistTimeline(new ArrayList<>(), shuffle));
    /** Changes sent to the playback loop that it has not answered yet; older answers are dropped. */
    public int pendingOperations;
    public boolean released;
    /** No video is played, so no surface is ever owned. */
    public Surface ownedSurface;
    /** What the renderers were told (volume, audio settings, device), by message type. */
    private final SparseArray<Object> rendererSettings = new SparseArray<>();
    private boolean looping;

    public PlayerEngine(PlayerBuilder builder) {
        Context context = builder.context;
        sourceFactory = (StreamSourceFactory) builder.sourceFactorySupplier.current();
        listeners = new EventDispatcher(Looper.getMainLooper().getThread(), collector);
        playbackLoop = new PlaybackLoop(this);
        noisyReceiver = new NoisyAudioReceiver(context, this);
        attachment = new PlayerAttachment(this);
        bandwidth.eventDispatcher.listenerEntries.add(new BandwidthListenerEntry(collector));
        audioSessionHolder = new FixedSupplier(context.getSystemService(AudioManager.class).generateAudioSessionId(), (byte) 0);
        deviceIdWatcher = Build.VERSION.SDK_INT >= 34 ? new DeviceIdWatcher(context, new DeviceIdCallback(this)) : null;
    }

    public void verifyThread() {
        Checks.checkWithMessage("Player is accessed on the wrong thread", Looper.myLooper() == Looper.getMainLooper());
    }

    public static PlaybackSnapshot withState(PlaybackSnapshot snapshot, int state) {
        PlaybackSnapshot copy = snapshot.copy();
        copy.state = state;
        return copy;
    }

    public boolean isPlaying() {
        return snapshot.state == READY && snapshot.playWhenReady;
    }

    public long currentPositionMs() {
        return MediaUtil.usToMs(positionUsOf(snapshot));
    }

    /** The current entry's duration; a live stream has none (unset). */
    public long durationMs() {
        StreamSource source = snapshot.periodId.source;
        return source == null ? MediaUtil.TIME_UNSET : source.durationMs();
    }

    public long positionUsOf(PlaybackSnapshot s) {
        return s.timeline.isEmpty() ? 0L : s.estimatedPositionUs();
    }

    public int windowIndex(PlaybackSnapshot s) {
        return Math.max(s.timeline.indexOfPeriod(s.periodId.periodUid), 0);
    }

    /** The period that starts window windowIndex and the position in it, or null for no window. */
    public Pair<HolderSnapshot, Long> periodPosition(PlaylistTimeline timeline, int windowIndex, long positionMs) {
        if (windowIndex < 0 || windowIndex >= timeline.windowCount) return null;
        return Pair.create(timeline.holders.get(windowIndex), positionMs == MediaUtil.TIME_UNSET ? 0L : MediaUtil.msToUs(positionMs));
    }

    public PlaybackSnapshot maskTimeline(PlaybackSnapshot s, PlaylistTimeline timeline, Pair<HolderSnapshot, Long> position) {
        PlaybackSnapshot masked = s.copy();
        masked.timeline = timeline;
        masked.periodId = position == null ? HolderSnapshot.NONE : position.first;
        masked.loadingPeriodId = masked.periodId;
        masked.positionUs = masked.bufferedPositionUs = position == null ? 0L : position.second;
        masked.bufferedDurationUs = 0L;
        masked.updateTimeMs = SystemClock.elapsedRealtime();
        return masked;
    }

    /**
     * Makes next the engine's snapshot and tells listeners whether the state, play-when-ready or
     * error changed. The stand-in has no timeline or discontinuity listeners, so the reasons and
     * discontinuity position the caller passes are not told to anyone.
     */
    public void applySnapshot(PlaybackSnapshot next, int timelineChangeReason, boolean positionDiscontinuity,
                              int discontinuityReason, long discontinuityPositionUs, int mediaItemIndex) {
        PlaybackSnapshot previous = snapshot;
        snapshot = next;
        if (next.error != null && next.error != previous.error) {
            listeners.queueEvent(AttachmentListener.ERROR, new TaggedCallback(next.error, (byte) 10));
        }
        if (next.state != previous.state) {
            listeners.queueEvent(AttachmentListener.STATE, new TaggedCallback(next.state, (byte) 4));
        }
        if (next.playWhenReady != previous.playWhenReady) {
            listeners.queueEvent(AttachmentListener.PLAY_WHEN_READY, new TaggedCallback(next.playWhenReady, (byte) 5));
        }
        listeners.flushEvents();
    }

    /** reason: 1 asked for, 3 audio becoming noisy. */
    public void updatePlayWhenReady(int reason, boolean playWhenReady) {
        if (snapshot.playWhenReady == playWhenReady) return;
        PlaybackSnapshot next = snapshot.withEstimatedPosition();
        next.playWhenReady = playWhenReady;
        applySnapshot(next, 0, false, reason, next.positionUs, -1);
    }

    /** Idle to buffering (or ended, with nothing to play); the loop answers once the source opened. */
    public void prepare() {
        verifyThread();
        if (snapshot.state != IDLE) return;
        PlaybackSnapshot next = withState(snapshot, snapshot.timeline.isEmpty() ? ENDED : BUFFERING);
        next.error = null;
        if (next.state == BUFFERING) {
            pendingOperations++;
            playbackLoop.handler.createMessage(PlaybackLoop.PREPARE, null).sendToTarget();
        }
        applySnapshot(next, 0, false, 0, next.positionUs, -1);
    }

    public void stop() {
        verifyThread();
        PlaybackSnapshot next = withState(snapshot.withEstimatedPosition(), IDLE);
        next.error = null;
        next.bufferedPositionUs = next.positionUs;
        next.bufferedDurationUs = 0L;
        applySnapshot(next, 0, false, 0, next.positionUs, -1);
    }

    public void seekTo(long positionMs) {
        verifyThread();
        if (snapshot.timeline.isEmpty()) return;
        PlaybackSnapshot next = snapshot.copy();
        next.positionUs = next.bufferedPositionUs = MediaUtil.msToUs(Math.max(positionMs, 0L));
        next.updateTimeMs = SystemClock.elapsedRealtime();
        applySnapshot(next, 0, true, 1, next.positionUs, -1);
    }

    public void setVolume(float volume) {
        sendToRenderers(1, 2, volume);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Only an audio renderer (track type 1) exists; it keeps what it is told, as it plays nothing. */
    public void sendToRenderers(int trackType, int messageType, Object payload) {
        if (trackType == 1) rendererSettings.put(messageType, payload);
    }

    /**
     * Answers of the playback loop (arg1 counts the changes answered). Only the answer to the
     * newest change counts, and only while the engine still waits in buffering.
     */
    private boolean loopReply(Message reply) {
        pendingOperations -= reply.arg1;
        if (pendingOperations > 0 || snapshot.state != BUFFERING || reply.what == PlaybackLoop.ANSWERED) return true;
        PlaybackSnapshot next = withState(snapshot, reply.what == PlaybackLoop.OPENED ? READY : IDLE);
        if (reply.what == PlaybackLoop.FAILED) next.error = (Exception) reply.obj;
        next.updateTimeMs = SystemClock.elapsedRealtime();
        applySnapshot(next, 0, false, 0, next.positionUs, -1);
        return true;
    }

    /** A wake or Wi-Fi lock held while playing, when enabled; the stand-in takes no system lock. */
    public static final class Lock {
        private boolean enabled, stayAwake;

        public void setLockEnabled(boolean enabled) { this.enabled = enabled; }

        public void setStayAwake(boolean stayAwake) { this.stayAwake = stayAwake; }
    }
}
