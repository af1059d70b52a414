/*
 * Unlike Realm's live, read-only results, this is a fixed copy that add and remove change.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for io.realm.RealmResults (see Realm in this folder): the matches of a query, as a
 * list holding the stored objects themselves.
 */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> matches) {
        super(matches);
    }
}
