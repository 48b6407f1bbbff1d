// Stand-in for Realm's RealmResults (not served for the JVM): the objects a query found.
package io.realm;

import java.util.ArrayList;

/**
 * The objects a {@link RealmQuery} found, in the order they were stored.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Class<E> clazz;

    RealmResults(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** The query already ran in findAll, so the results are loaded. */
    public boolean load() {
        return true;
    }

    /** Removes these objects from the store and from this list. */
    public boolean deleteAllFromRealm() {
        // No transaction needed, unlike Realm, which throws.
        if (isEmpty()) {
            return false;
        }
        for (E object : this) {
            Realm.table(clazz).remove(object);
        }
        clear();
        return true;
    }
}
