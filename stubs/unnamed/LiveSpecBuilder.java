/*
 * Stand-in part of the playback engine behind RadioPlayer: builds LiveSpec with its defaults.
 */
package unnamed;

public final class LiveSpecBuilder {
}
