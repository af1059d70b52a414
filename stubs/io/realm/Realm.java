/*
 * Keeps one shared in-memory store that needs no Realm.init and no close; unlike Realm, a
 * transaction that throws is not rolled back, and where() copies the rows at once rather than
 * running the query at findAll().
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for io.realm.Realm (the served library needs its Android-only native library): one
 * in-memory default store that keeps the objects written to it, per class, in insertion order.
 * Writes are only allowed inside executeTransaction, as in Realm; queries are RealmQuery.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Realm defaultInstance;

    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private boolean inTransaction;

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    public synchronized void executeTransaction(Transaction transaction) {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
        try {
            transaction.execute(this);
        } finally {
            inTransaction = false;
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, rows(clazz));
    }

    public void insert(Collection<? extends RealmObject> objects) {
        checkWrite();
        for (RealmObject object : objects) {
            table(object.getClass()).add(object);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkWrite();
        table(clazz).clear();
    }

    synchronized List<Object> rows(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    private synchronized List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private void checkWrite() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }
}
