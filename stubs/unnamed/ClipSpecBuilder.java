/*
 * Stand-in part of the playback engine behind RadioPlayer: builds ClipSpec with its defaults.
 */
package unnamed;

public final class ClipSpecBuilder {
}
