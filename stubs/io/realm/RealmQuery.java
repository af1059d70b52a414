/*
 * Filters a snapshot of rows by equality of one field read by reflection; unlike Realm, a dotted
 * link path such as owner.name is refused as an invalid field, and a field that Realm leaves out
 * of its schema (@Ignore) can still be matched.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for io.realm.RealmQuery (see Realm in this folder): filters the stored objects of one
 * class by the value of a named field, read by reflection. As in Realm, a field that does not
 * exist or has another type than the compared value is refused with IllegalArgumentException.
 */
public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<Object> rows;

    RealmQuery(Class<E> clazz, List<Object> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value, String.class, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, value, boolean.class, Boolean.class);
    }

    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (Object row : rows) {
            matches.add(clazz.cast(row));
        }
        return new RealmResults<>(matches);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : clazz.cast(rows.get(0));
    }

    private RealmQuery<E> filter(String fieldName, Object value, Class<?> type, Class<?> boxed) {
        Field field = field(fieldName);
        if (field.getType() != type && field.getType() != boxed) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not of type " + boxed.getSimpleName());
        }
        field.setAccessible(true);
        List<Object> kept = new ArrayList<>();
        try {
            for (Object row : rows) {
                if (Objects.equals(value, field.get(row))) {
                    kept.add(row);
                }
            }
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
        return new RealmQuery<>(clazz, kept);
    }

    private Field field(String fieldName) {
        for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
            try {
                return type.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + clazz.getSimpleName());
    }
}
