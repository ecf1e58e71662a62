/*
 * Stand-in part of the playback engine behind RadioPlayer: walks an unchangeable list.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ListCursor implements Iterator<Object> {
    private final ArrayFrozenList list;
    private int next;

    ListCursor(ArrayFrozenList list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return next < list.length;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        return list.get(next++);
    }
}
