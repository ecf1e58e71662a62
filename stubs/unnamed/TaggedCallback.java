/*
 * Stand-in part of the playback engine behind RadioPlayer: a tagged value handed to the engine,
 * such as what an event carries (tag 4 the new state, 5 play-when-ready, 10 the error, 5 with
 * audio settings the new settings) or the context the renderers would be made with (tag 11).
 */
package unnamed;

public final class TaggedCallback extends TaggedEvent {
    public final Object value;

    public TaggedCallback(Object value, byte tag) {
        super(tag);
        this.value = value;
    }
}
