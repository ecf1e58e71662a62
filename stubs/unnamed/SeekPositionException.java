/*
 * Stand-in part of the playback engine behind RadioPlayer: a start or seek position outside the
 * playlist.
 */
package unnamed;

public final class SeekPositionException extends IllegalStateException {
}
