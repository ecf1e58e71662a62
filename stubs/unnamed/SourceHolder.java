/*
 * Stand-in part of the playback engine behind RadioPlayer: a source put in the playlist, under a
 * uid of its own. Sources are opened only when prepared, so lazy preparation changes nothing here.
 */
package unnamed;

public final class SourceHolder {
    public final Object uid = new Object();
    public final StreamSource source;

    public SourceHolder(StreamSource source, boolean lazyPreparation) {
        this.source = source;
    }
}
