/*
 * Stand-in part of the playback engine behind RadioPlayer: the settings for HTTP streams. The
 * stand-in fetches no stream, so nothing connects with them.
 */
package unnamed;

public final class HttpSourceFactory {
    public String userAgent;
    public int connectTimeoutMs;
    public boolean allowCrossProtocolRedirects;
}
