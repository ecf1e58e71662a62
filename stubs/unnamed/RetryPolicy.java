/*
 * Stand-in part of the playback engine behind RadioPlayer: how often a source that fails to open
 * is tried again.
 */
package unnamed;

public final class RetryPolicy {
    final int minRetries;

    public RetryPolicy(int minRetries) {
        this.minRetries = minRetries;
    }
}
