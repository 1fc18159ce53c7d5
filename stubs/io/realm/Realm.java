package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realm database, whose native library does not load under Robolectric: one
 * in-memory store per Realm.init, holding the objects that copyToRealm puts in, with only the
 * members that this project calls. copyToRealm stores at once; the transaction calls only mark
 * where the project writes.
 */
public class Realm {
    private static Map<Class<?>, List<Object>> store;

    /** Starts a new, empty default store. */
    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(new ArrayList<E>((List) store.getOrDefault(clazz, Collections.emptyList())));
    }

    public void beginTransaction() {
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        store.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        return object;
    }

    public void commitTransaction() {
    }

    public void close() {
    }
}
