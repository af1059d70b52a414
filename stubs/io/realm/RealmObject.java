package io.realm;

/**
 * Stand-in for Realm's RealmObject (the served io.realm library needs its Android-only native
 * library and cannot run on a desktop JVM). Catalogue models extend it; the in-memory Realm of
 * this folder keeps them as plain objects, so a stored object is changed in place like a managed
 * one.
 */
public abstract class RealmObject {
}
