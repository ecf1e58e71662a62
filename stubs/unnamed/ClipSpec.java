/*
 * Stand-in part of the playback engine behind RadioPlayer: how an entry is clipped, made from its
 * builder; the stand-in always plays an entry whole.
 */
package unnamed;

public final class ClipSpec {
    public ClipSpec(ClipSpecBuilder builder) {
    }
}
