/*
 * Filters a copied list in memory by reading fields through reflection, unlike Realm, which
 * queries its database.
 */
package io.realm;

import java.util.List;
import java.util.Objects;

/** Part of the in-memory Realm stand-in: filters the stored objects of one class by field. */
public class RealmQuery<E> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        objects.removeIf(object -> !Objects.equals(field(object, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    static Object field(Object object, String fieldName) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass(), e);
        }
    }
}
