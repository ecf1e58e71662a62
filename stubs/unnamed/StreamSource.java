/*
 * Stand-in part of the playback engine behind RadioPlayer: the source of one playlist entry.
 * Preparing it opens the entry's uri (tried again as often as the retry policy allows); no media
 * is read from it.
 */
package unnamed;

import java.io.IOException;

public final class StreamSource {
    private final MediaEntry entry;
    private final ContextSourceFactory dataSources;
    private final RetryPolicy retryPolicy;

    StreamSource(MediaEntry entry, ContextSourceFactory dataSources, RetryPolicy retryPolicy) {
        this.entry = entry;
        this.dataSources = dataSources;
        this.retryPolicy = retryPolicy;
    }

    void prepare() throws IOException {
        if (entry.playback == null) throw new IOException("No uri to play");
        for (int attempt = 0; ; attempt++) {
            try {
                dataSources.open(entry.playback.uri);
                return;
            } catch (IOException e) {
                if (attempt >= retryPolicy.minRetries) throw e;
            }
        }
    }

    long durationMs() {
        return entry.playback == null ? MediaUtil.TIME_UNSET : entry.playback.durationMs;
    }
}
