/*
 * Stand-in part of the playback engine behind RadioPlayer: makes unchangeable lists.
 */
package unnamed;

public final class FrozenList {
    public static final ListCursor EMPTY_ITERATOR = new ListCursor(ArrayFrozenList.EMPTY);

    private FrozenList() {
    }

    public static ArrayFrozenList of(Object... items) {
        return new ArrayFrozenList(items.clone());
    }
}
