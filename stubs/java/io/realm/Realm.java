// Stand-in for Realm's Realm (not served for the JVM): an in-memory object store for the process.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object store kept in memory for the life of the process and shared by every instance, with one
 * table per model class. A transaction that throws is rolled back to the tables it started with.
 * An instance that has been closed can't be used any more.
 */
public class Realm {

    static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();

    private boolean closed;

    /** Work done inside a transaction, with its async callbacks. */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm() {
    }

    /** Nothing to open: the store is in memory. */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** The objects stay for the process; only this instance is given up. */
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Esta instancia de Realm ya está cerrada");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /** Makes a new object with the class's no-argument constructor and adds it to its table. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        // Unlike Realm, this works outside a transaction and on a closed instance, where Realm
        // throws IllegalStateException.
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            table(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No se puede crear " + clazz.getName(), e);
        }
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        Map<Class<?>, List<RealmObject>> before = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : TABLES.entrySet()) {
            before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Restores which objects each table holds, not field values the transaction changed;
            // Realm rolls back both.
            TABLES.clear();
            TABLES.putAll(before);
            throw e;
        }
    }

    /**
     * Runs the transaction on the main looper after the current task, then calls onSuccess, or
     * onError with what the transaction threw.
     */
    public void executeTransactionAsync(final Transaction transaction,
                                        final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    getDefaultInstance().executeTransaction(transaction);
                } catch (Throwable e) {
                    onError.onError(e);
                    return;
                }
                onSuccess.onSuccess();
            }
        });
    }

    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = TABLES.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(clazz, table);
        }
        return table;
    }
}
