/*
 * Stand-in part of the playback engine behind RadioPlayer: the captions shown at one time; a
 * radio stream has none.
 */
package unnamed;

public final class CaptionGroup {
}
