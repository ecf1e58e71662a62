/*
 * Stand-in part of the playback engine behind RadioPlayer: an unchangeable list over an array.
 */
package unnamed;

public final class ArrayFrozenList {
    public static final ArrayFrozenList EMPTY = new ArrayFrozenList(new Object[0]);

    private final Object[] items;
    public final int length;

    ArrayFrozenList(Object[] items) {
        this.items = items;
        length = items.length;
    }

    public Object get(int index) {
        return items[index];
    }
}
