/*
 * Stand-in part of the playback engine behind RadioPlayer: EMPTY is the group of no captions.
 */
package unnamed;

public final class Captions {
    public static final CaptionGroup EMPTY = new CaptionGroup();

    private Captions() {
    }
}
