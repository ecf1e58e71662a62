/*
 * Stand-in part of the playback engine behind RadioPlayer: makes the source of a playlist entry.
 * Without a retry policy a failed open is not tried again.
 */
package unnamed;

public final class StreamSourceFactory {
    private final ContextSourceFactory dataSources;
    private RetryPolicy retryPolicy = new RetryPolicy(0);

    /** The stand-in extracts nothing from the stream, so the extractor set is not kept. */
    public StreamSourceFactory(ContextSourceFactory dataSources, ExtractorSet extractors) {
        this.dataSources = dataSources;
    }

    public void setLoadErrorPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public StreamSource createSource(MediaEntry entry) {
        return new StreamSource(entry, dataSources, retryPolicy);
    }
}
