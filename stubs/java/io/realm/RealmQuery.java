// Stand-in for Realm's RealmQuery (not served for the JVM): filters one table of the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Query over one model class. Each equalTo narrows this query; findAll reads the table as it is
 * at that moment.
 */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** Keeps only the objects whose field with that name equals value. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = null;
        for (Class<?> c = clazz; c != null && field == null; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (field == null) {
            throw new IllegalArgumentException("Campo inexistente: " + fieldName);
        }
        field.setAccessible(true);
        fields.add(field);
        values.add(value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(clazz);
        try {
            for (RealmObject object : Realm.table(clazz)) {
                boolean match = true;
                for (int i = 0; i < fields.size() && match; i++) {
                    Object actual = fields.get(i).get(object);
                    // A non-String field never matches here, where Realm throws
                    // IllegalArgumentException for the type mismatch.
                    match = actual == null ? values.get(i) == null : actual.equals(values.get(i));
                }
                if (match) {
                    results.add((E) object);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return results;
    }
}
