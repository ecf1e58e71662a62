/*
 * Stand-in part of the playback engine behind RadioPlayer: always supplies the one value it was
 * made with (the tag only names the caller's use of it).
 */
package unnamed;

public final class FixedSupplier {
    private final Object value;

    public FixedSupplier(Object value, byte tag) {
        this.value = value;
    }

    public Object current() {
        return value;
    }
}
