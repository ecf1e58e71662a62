/*
 * Stand-in part of the playback engine behind RadioPlayer: what an event carries, named by its
 * tag; tag 24 is a release the playback thread did not confirm in time.
 */
package unnamed;

public class TaggedEvent {
    public final byte tag;

    public TaggedEvent(byte tag) {
        this.tag = tag;
    }
}
