/*
 * Adapts the MediaPlayer API to an embedded playback engine built for one network audio stream.
 * The constructor assembles HTTP and buffer settings, builds the engine, applies audio settings,
 * adds a PlayerEventBridge listener and hands the engine a one-item playlist. Control calls go
 * through runOnMainThread, which runs the engine command directly on the main looper and posts it
 * otherwise. Queries read the engine on the main looper and fall back to volatile snapshot fields
 * or zero elsewhere. release marks the player released first, drops queued work and runs a close
 * task on the main looper, while releasePlayer tears down the engine and then the base
 * MediaPlayer.
 */
package com.brarifen.radio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.ArrayFrozenList;
import unnamed.AttachmentListener;
import unnamed.AudioSettings;
import unnamed.BandwidthListenerEntry;
import unnamed.BandwidthTracker;
import unnamed.BoundTask;
import unnamed.BufferLoadControl;
import unnamed.Checks;
import unnamed.ClipSpec;
import unnamed.ClipSpecBuilder;
import unnamed.ContextSourceFactory;
import unnamed.DeviceIdWatcher;
import unnamed.EntryMetadata;
import unnamed.EventCollector;
import unnamed.EventDispatcher;
import unnamed.ExtractorSet;
import unnamed.FixedSupplier;
import unnamed.FlagTask;
import unnamed.FlagsCallback;
import unnamed.FrozenList;
import unnamed.HolderSnapshot;
import unnamed.HttpSourceFactory;
import unnamed.IntTask;
import unnamed.ListenerEntry;
import unnamed.LiveSpec;
import unnamed.LiveSpecBuilder;
import unnamed.MediaEntry;
import unnamed.MediaUtil;
import unnamed.MessageHandler;
import unnamed.ModuleRegistry;
import unnamed.NoisyAudioReceiver;
import unnamed.PendingMessage;
import unnamed.PlaybackLoop;
import unnamed.PlaybackSnapshot;
import unnamed.PlaybackSpec;
import unnamed.PlayerAttachment;
import unnamed.PlayerBuilder;
import unnamed.PlayerCommand;
import unnamed.PlayerEngine;
import unnamed.PlayerEventBridge;
import unnamed.PlayerIdentity;
import unnamed.PlayerLog;
import unnamed.PlayerWatcher;
import unnamed.PlaylistShuffle;
import unnamed.PlaylistTimeline;
import unnamed.ReleaseSignal;
import unnamed.RequestInfo;
import unnamed.RetryPolicy;
import unnamed.SeekPositionException;
import unnamed.SeekTask;
import unnamed.SegmentAllocator;
import unnamed.SourceHolder;
import unnamed.SourceListUpdate;
import unnamed.StreamSource;
import unnamed.StreamSourceFactory;
import unnamed.TaggedCallback;
import unnamed.TaggedEvent;
import unnamed.TaggedTask;
import unnamed.VolumeTask;

/** MediaPlayer facade over the embedded playback engine; engine calls are made on the main looper. */
public final class RadioPlayer extends MediaPlayer {
    /**
     * Queue for work posted from other threads; release clears it, so commands posted before
     * release that have not yet run never reach the engine.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final PlayerEngine internalPlayer;
    public final PlayerWatcher eventListener = new PlayerWatcher(this, (byte) 1);
    public final OnPreparedListener preparedListener;
    public final OnErrorListener errorListener;
    public boolean started;
    // Snapshots answered to callers that are not on the main looper.
    public volatile boolean playing;
    /**
     * Set once by release and never cleared; after it is true, queries return defaults and
     * main-looper commands are skipped.
     */
    public volatile boolean released;
    public volatile long lastPositionMs;
    public volatile long lastDurationMs;

    public RadioPlayer(Context context, String url, OnPreparedListener preparedListener, OnErrorListener errorListener) {
        super();

        this.preparedListener = preparedListener;
        this.errorListener = errorListener;

        Context appContext = context.getApplicationContext();

        HttpSourceFactory httpSettings = new HttpSourceFactory();
        httpSettings.userAgent = "MyCarPro/Audio1";
        httpSettings.connectTimeoutMs = 5000;
        httpSettings.allowCrossProtocolRedirects = true;
        StreamSourceFactory mediaSourceFactory = new StreamSourceFactory(new ContextSourceFactory(appContext, httpSettings), new ExtractorSet());
        mediaSourceFactory.setLoadErrorPolicy(new RetryPolicy(1));

        TaggedCallback renderersFactory = new TaggedCallback(appContext, (byte) 11);

        HashMap overrides = new HashMap<>();
        overrides.put(PlayerIdentity.DEFAULT.name, 144179200);
        // These checks pair each buffer constant with the value it must not fall below, matching
        // the BufferLoadControl arguments: 500 and 1500 ms to begin or resume playback, a 5000 ms
        // minimum covering both, and a 20000 ms maximum above the minimum. Changing one buffer
        // value means keeping these pairs consistent.
        BufferLoadControl.requireAtLeast(500, 0, "bufferForPlaybackMs", "0");
        BufferLoadControl.requireAtLeast(1500, 0, "bufferForPlaybackAfterRebufferMs", "0");
        BufferLoadControl.requireAtLeast(5000, 500, "minBufferMs", "bufferForPlaybackMs");
        BufferLoadControl.requireAtLeast(5000, 1500, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        BufferLoadControl.requireAtLeast(20000, 5000, "maxBufferMs", "minBufferMs");
        SegmentAllocator allocator = new SegmentAllocator((byte) 1);
        BufferLoadControl configLoadControl = new BufferLoadControl(allocator, 5000, 5000, 20000, 20000, 500, 500, 1500, 1500, true, overrides);

        PlayerBuilder playerBuilder = new PlayerBuilder(appContext, renderersFactory);
        // The builder's built flag is checked before each assignment and set only after both
        // suppliers are in place, just before the engine is constructed from it.
        Checks.checkState(!playerBuilder.built);
        // state starts at 2 and is changed only by the playlist checks further down, which pick
        // the state given to the masked snapshot.
        int state = 2;
        playerBuilder.sourceFactorySupplier = new FixedSupplier(mediaSourceFactory, (byte) 2);
        Checks.checkState(!playerBuilder.built);
        playerBuilder.loadControlSupplier = new FixedSupplier(configLoadControl, (byte) 1);
        Checks.checkState(!playerBuilder.built);
        playerBuilder.built = true;

        this.internalPlayer = new PlayerEngine(playerBuilder);

        AudioSettings audioAttributes = new AudioSettings(1);
        this.internalPlayer.verifyThread();
        boolean playerReleased = this.internalPlayer.released;
        PlaybackLoop playbackLoop = this.internalPlayer.playbackLoop;
        EventDispatcher listeners = this.internalPlayer.listeners;
        // All of this is skipped for an engine that is already released. Audio settings are
        // stored, sent to renderers and announced only when they differ from the current ones, but
        // message 31 with the current settings always goes to the playback loop, and queued events
        // are then flushed.
        if (!playerReleased) {
            if (!Objects.equals(this.internalPlayer.audioSettings, audioAttributes)) {
                this.internalPlayer.audioSettings = audioAttributes;
                this.internalPlayer.sendToRenderers(1, 3, audioAttributes);
                listeners.queueEvent(20, new TaggedCallback(audioAttributes, (byte) 5));
            }
            AudioSettings currentAttributes = this.internalPlayer.audioSettings;
            MessageHandler handler = playbackLoop.handler;
            PendingMessage message = MessageHandler.acquireMessage();
            message.message = handler.target.obtainMessage(31, 0, 0, currentAttributes);
            message.sendToTarget();
            listeners.flushEvents();
        }
        this.internalPlayer.verifyThread();
        if (!this.internalPlayer.released) {
            this.internalPlayer.noisyReceiver.setEnabled(true);
        }

        listeners.addListener(new PlayerEventBridge(this));

        ClipSpecBuilder extractorsFactory = new ClipSpecBuilder();
        List keys = Collections.EMPTY_LIST;
        ArrayFrozenList emptyList = ArrayFrozenList.EMPTY;
        LiveSpecBuilder liveBuilder = new LiveSpecBuilder();
        RequestInfo drmSessionManager = RequestInfo.EMPTY;

        Uri playbackUri = url == null ? null : Uri.parse(url);
        // HLS streams are recognised by the extension of the path, ignoring the query.
        String contentType = url.toLowerCase(Locale.ROOT).split("\\?", 2)[0].endsWith(".m3u8") ? "application/x-mpegURL" : null;
        // For a url ending in /Live.M3U8?key=a the split keeps only the part before the '?', which
        // ends in .m3u8 after lowercasing, so the spec carries the HLS MIME type; other urls carry
        // a null type.
        PlaybackSpec playbackProperties = playbackUri != null ? new PlaybackSpec(playbackUri, contentType, null, keys, emptyList, MediaUtil.TIME_UNSET) : null;

        MediaEntry mediaItem = new MediaEntry("", new ClipSpec(extractorsFactory), playbackProperties, new LiveSpec(liveBuilder), EntryMetadata.EMPTY, drmSessionManager);
        ArrayFrozenList concatenatingChildren = FrozenList.of(mediaItem);

        this.internalPlayer.verifyThread();
        ArrayList mediaSources = new ArrayList<>();
        for (int translatedIndex = 0; translatedIndex < concatenatingChildren.length; translatedIndex++) {
            MediaEntry translatedMediaItem = (MediaEntry) concatenatingChildren.get(translatedIndex);
            mediaSources.add(this.internalPlayer.sourceFactory.createSource(translatedMediaItem));
        }
        this.internalPlayer.verifyThread();
        this.internalPlayer.windowIndex(this.internalPlayer.snapshot);
        this.internalPlayer.currentPositionMs();
        // Counts this playlist change as an outstanding operation before the update message is
        // posted to the playback loop.
        this.internalPlayer.pendingOperations = this.internalPlayer.pendingOperations + 1;
        ArrayList holderSnapshots = this.internalPlayer.holderSnapshots;
        // The old snapshots are cleared and rebuilt so that index i in holderSnapshots matches the
        // i-th SourceHolder sent to the playback loop.
        holderSnapshots.clear();
        ArrayList mediaSourceHolders = new ArrayList<>();
        for (int i = 0; i < mediaSources.size(); i++) {
            SourceHolder mediaSourceHolder = new SourceHolder((StreamSource) mediaSources.get(i), this.internalPlayer.lazyPreparation);
            mediaSourceHolders.add(mediaSourceHolder);
            holderSnapshots.add(i, new HolderSnapshot(mediaSourceHolder.uid, mediaSourceHolder.source));
        }
        PlaylistShuffle previousShuffle = this.internalPlayer.shuffle;
        int size = mediaSourceHolders.size();
        // The new shuffle is seeded from the previous shuffle's generator and sized to the new
        // playlist, here length 1.
        this.internalPlayer.shuffle = new PlaylistShuffle(new Random(previousShuffle.random.nextLong())).withLength(size);
        PlaylistTimeline timeline = new PlaylistTimeline(holderSnapshots, this.internalPlayer.shuffle);
        boolean timelineEmpty = timeline.isEmpty();
        int windowCount = timeline.windowCount;
        if (!timelineEmpty && -1 >= windowCount) {
            throw new SeekPositionException();
        }
        int startIndex = timeline.firstWindowIndex(false);
        PlaybackSnapshot masked = this.internalPlayer.maskTimeline(this.internalPlayer.snapshot, timeline,
                this.internalPlayer.periodPosition(timeline, startIndex, MediaUtil.TIME_UNSET));
        // State choice, traced: a masked state of 1 keeps 1 and an empty timeline gives 4. For a
        // non-empty timeline, a start index of -1 keeps the masked state, a start index past the
        // last window gives 4, and otherwise the initial 2 stays. A one-window timeline starting
        // at index 0 therefore gives 2 unless masking produced 1.
        int maskedState = masked.state;
        if (maskedState == 1) {
            state = 1;
        } else if (!timeline.isEmpty()) {
            if (startIndex == -1) {
                state = maskedState;
            } else if (startIndex >= windowCount) {
                state = 4;
            }
        } else {
            state = 4;
        }
        PlaybackSnapshot updated = PlayerEngine.withState(masked, state);
        long startPositionUs = MediaUtil.msToUs(MediaUtil.TIME_UNSET);
        PlaylistShuffle shuffle = this.internalPlayer.shuffle;
        // Message 17 gives the playback loop the holders, shuffle, start index and start position;
        // the snapshot is then applied locally without waiting for the loop.
        playbackLoop.handler.createMessage(17, new SourceListUpdate(mediaSourceHolders, shuffle, startIndex, startPositionUs)).sendToTarget();
        // The third argument is true only when the period uid changed and the previous timeline
        // was not empty.
        this.internalPlayer.applySnapshot(updated, 0,
                !this.internalPlayer.snapshot.periodId.periodUid.equals(updated.periodId.periodUid) && !this.internalPlayer.snapshot.timeline.isEmpty(),
                4, this.internalPlayer.positionUsOf(updated), -1);
        PlayerEngine player = this.internalPlayer;
        player.verifyThread();
        player.updatePlayWhenReady(1, false);
    }

    /**
     * Tears down in order: the log line, noisy receiver and locks, the device id listener, the
     * attachment's session and listener, the playback thread, listener and handler queues, and
     * bandwidth entries. It then resets the snapshot to state 1 with nothing buffered, frees any
     * owned surface, marks the engine released and finally releases the base MediaPlayer.
     */
    public final void releasePlayer() {
        PlayerEngine player = this.internalPlayer;
        StringBuilder builder = new StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(player)))
                .append(" [AndroidXMedia3/1.11.1] [").append(MediaUtil.DEVICE_INFO).append("] [");
        String moduleNames;
        synchronized (ModuleRegistry.class) {
            moduleNames = ModuleRegistry.moduleNames;
        }
        PlayerLog.info("ExoPlayerImpl", builder.append(moduleNames).append("]").toString());
        player.verifyThread();
        NoisyAudioReceiver noisyReceiver = player.noisyReceiver;
        noisyReceiver.setEnabled(false);
        player.wakeLock.setStayAwake(false);
        player.wifiLock.setLockEnabled(false);
        DeviceIdWatcher deviceIdWatcher = player.deviceIdWatcher;
        // Unregistering is attempted only on API 34 and later, and is skipped once the weakly held
        // context has been collected.
        if (deviceIdWatcher != null && Build.VERSION.SDK_INT >= 34) {
            Context context = (Context) ((WeakReference) deviceIdWatcher.contextRef).get();
            if (context != null) {
                context.unregisterDeviceIdChangeListener(deviceIdWatcher.callback);
            }
        }
        PlayerAttachment attachment = player.attachment;
        attachment.session.close();
        PlayerEngine attachedPlayer = attachment.player;
        AttachmentListener attachedListener = attachment.listener;
        attachedPlayer.verifyThread();
        EventDispatcher listeners = attachedPlayer.listeners;
        // When the dispatcher enforces thread checks, this removal must run on the dispatcher's
        // own thread.
        if (listeners.threadChecks) {
            Checks.checkState(Thread.currentThread() == listeners.thread);
        }
        CopyOnWriteArraySet entries = listeners.entries;
        // Removing from the copy-on-write set inside the loop is allowed because its iterator
        // walks a snapshot. Before removal each matching entry is marked released, and any pending
        // flags are delivered once through flagsCallback.
        for (ListenerEntry entry : (CopyOnWriteArraySet<ListenerEntry>) entries) {
            if (entry.listener.equals(attachedListener)) {
                FlagsCallback flagsCallback = listeners.flagsCallback;
                entry.released = true;
                if (flagsCallback != null && entry.pendingFlags) {
                    entry.pendingFlags = false;
                    flagsCallback.invoke(entry.listener, entry.flags.build());
                }
                entries.remove(entry);
            }
        }
        PlaybackLoop playbackLoop = player.playbackLoop;
        boolean loopStopped;
        // The release message is sent only if the loop is not already released and its thread is
        // alive; a dead thread counts as stopped.
        if (!playbackLoop.released && playbackLoop.playbackLooper.getThread().isAlive()) {
            playbackLoop.released = true;
            ReleaseSignal signal = new ReleaseSignal(0);
            playbackLoop.handler.createMessage(7, signal).sendToTarget();
            // Wait briefly for the playback thread to confirm the release.
            loopStopped = signal.await(500L);
        } else {
            loopStopped = true;
        }
        // If the playback thread does not confirm within 500 ms, event 10 is sent to listeners
        // before they are released.
        if (!loopStopped) {
            player.listeners.sendEvent(10, new TaggedEvent((byte) 24));
        }
        player.listeners.release();
        player.playbackHandler.clear();
        BandwidthTracker bandwidth = player.bandwidth;
        EventCollector collector = player.collector;
        CopyOnWriteArrayList bandwidthEntries = (CopyOnWriteArrayList) bandwidth.eventDispatcher.listenerEntries;
        // Only bandwidth entries owned by this engine's collector are marked removed and dropped;
        // entries of other owners stay.
        for (BandwidthListenerEntry bandwidthEntry : (CopyOnWriteArrayList<BandwidthListenerEntry>) bandwidthEntries) {
            if (bandwidthEntry.owner == collector) {
                bandwidthEntry.removed = true;
                bandwidthEntries.remove(bandwidthEntry);
            }
        }
        PlaybackSnapshot snapshot = player.snapshot;
        // A snapshot sleeping for offload is first replaced by one with an estimated position, so
        // the idle snapshot below starts from there.
        if (snapshot.sleepingForOffload) {
            snapshot = snapshot.withEstimatedPosition();
            player.snapshot = snapshot;
        }
        PlaybackSnapshot idle = PlayerEngine.withState(snapshot, 1);
        player.snapshot = idle;
        // The loading period is set to the playing period, the buffered position to the current
        // position and the buffered duration to zero, so nothing past the playhead counts as
        // buffered.
        PlaybackSnapshot cleared = idle.withLoadingPeriod(idle.periodId);
        player.snapshot = cleared;
        cleared.bufferedPositionUs = cleared.positionUs;
        player.snapshot.bufferedDurationUs = 0L;
        EventCollector releasingCollector = player.collector;
        MessageHandler collectorHandler = releasingCollector.callbackHandler;
        collectorHandler.post(new TaggedTask(releasingCollector, (byte) 4));
        Surface surface = player.ownedSurface;
        if (surface != null) {
            surface.release();
            player.ownedSurface = null;
        }
        // The engine is marked released only after the surface is freed; the final check requires
        // the last period uid to be in the timeline and is skipped for an empty timeline.
        player.released = true;
        if (!player.snapshot.timeline.isEmpty()) {
            PlaybackSnapshot last = player.snapshot;
            boolean periodFound = last.timeline.indexOfPeriod(last.periodId.periodUid) != -1;
            Locale locale = Locale.US;
            Object[] args = new Object[3];
            PlaybackSnapshot current = player.snapshot;
            args[0] = current.periodId.periodUid;
            args[1] = current.timeline.getClass().getName();
            args[2] = player.snapshot.timeline.periodCount();
            Checks.checkWithMessage(String.format(locale, "periodUid %s not found in timeline %s with size %d", args), periodFound);
        }
        // The framework MediaPlayer is released last, after the engine is torn down.
        super.release();
    }

    @Override
    public void pause() {
        // playing is cleared at once, so callers off the main looper see the pause before the
        // posted command runs.
        playing = false;
        runOnMainThread(new PlayerCommand(internalPlayer, (byte) 2));
    }

    @Override
    public boolean isPlaying() {
        // Main-looper callers get the engine's live answer; other threads get the playing
        // snapshot, which this class clears on pause, stop, reset and release.
        return internalPlayer != null && !released
                && (Looper.myLooper() == Looper.getMainLooper() ? internalPlayer.isPlaying() : playing);
    }

    @Override
    public int getDuration() {
        // Negative durations become 0 and large values are clamped; for example 3,000,000,000 ms
        // reports 2147483647.
        long durationMs = internalPlayer == null || released ? 0L
                : Looper.myLooper() == Looper.getMainLooper() ? internalPlayer.durationMs() : lastDurationMs;
        if (durationMs < 0L) return 0;
        return (int) Math.min(Integer.MAX_VALUE, durationMs);
    }

    @Override
    public int getCurrentPosition() {
        if (internalPlayer == null || released) return 0;
        long positionMs = Looper.myLooper() == Looper.getMainLooper() ? internalPlayer.currentPositionMs() : lastPositionMs;
        return (int) Math.min(Integer.MAX_VALUE, positionMs);
    }

    @Override
    public int getAudioSessionId() {
        // Calls off the main looper, or after release, return 0 without reading the audio session
        // holder.
        if (internalPlayer != null && !released && Looper.myLooper() == Looper.getMainLooper()) {
            PlayerEngine player = internalPlayer;
            player.verifyThread();
            return (Integer) player.audioSessionHolder.current();
        }
        return 0;
    }

    @Override
    public void start() {
        // start does not change the playing snapshot itself.
        runOnMainThread(new PlayerCommand(internalPlayer, (byte) 1));
    }

    @Override
    public void stop() {
        playing = false;
        runOnMainThread(new PlayerCommand(internalPlayer, (byte) 3));
    }

    @Override
    public void reset() {
        playing = false;
        // reset sends the same engine command as stop.
        runOnMainThread(new PlayerCommand(internalPlayer, (byte) 3));
    }

    @Override
    public void release() {
        // Repeat calls return at once; released is set before anything else, so queries and
        // main-looper commands stop using the engine.
        if (released) return;
        released = true;
        playing = false;
        // Clearing every queued callback discards commands posted from other threads that have not
        // run yet.
        mainHandler.removeCallbacksAndMessages(null);
        Runnable closePlayer = new TaggedTask(this, (byte) 11);
        // From another thread the close task is posted after the clear above, so the clear does
        // not remove it.
        if (Looper.myLooper() == Looper.getMainLooper()) closePlayer.run();
        else mainHandler.post(closePlayer);
    }

    @Override
    public void setVolume(float left, float right) {
        runOnMainThread(new VolumeTask(this, left, right));
    }

    @Override
    public void setLooping(boolean looping) {
        runOnMainThread(new FlagTask(this, looping, (byte) 1));
    }

    /**
     * On the main looper the action runs at once unless the player is released. From other threads
     * it is wrapped with this player in a BoundTask and posted, so commands from one thread keep
     * their order.
     */
    public final void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!released) action.run();
        } else {
            mainHandler.post(new BoundTask(this, action, (byte) 14));
        }
    }

    @Override
    public void prepareAsync() {
        runOnMainThread(new PlayerCommand(internalPlayer, (byte) 4));
    }

    @Override
    public void seekTo(int msec) {
        runOnMainThread(new IntTask(this, msec, (byte) 3));
    }

    @Override
    public void seekTo(long msec, int mode) {
        // The mode argument is not passed on; only the position reaches SeekTask.
        runOnMainThread(new SeekTask(this, msec));
    }
}
