/*
 * A modifiable ArrayList here; Realm's RealmResults throws UnsupportedOperationException on add or
 * remove.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/** Part of the in-memory Realm stand-in: the objects a query found. */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(object -> (Comparable) RealmQuery.field(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return sorted;
    }
}
