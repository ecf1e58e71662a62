/*
 * Stand-in part of the playback engine behind RadioPlayer: the metadata (title, artist) of an entry;
 * RadioPlayer gives none (EMPTY).
 */
package unnamed;

public final class EntryMetadata {
    public static final EntryMetadata EMPTY = new EntryMetadata();
}
