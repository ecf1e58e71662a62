/*
 * Stand-in part of the playback engine behind RadioPlayer: the container formats the engine would
 * read; the stand-in reads none.
 */
package unnamed;

public final class ExtractorSet {
}
