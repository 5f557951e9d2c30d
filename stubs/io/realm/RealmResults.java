// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** A query's matches in insertion order: the stored objects themselves (a snapshot of which rows matched). */
public final class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
