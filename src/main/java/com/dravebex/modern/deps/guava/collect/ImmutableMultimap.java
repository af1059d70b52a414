package com.dravebex.modern.deps.guava.collect;

/** An immutable map that may hold several values for one key. */
public abstract class ImmutableMultimap<K, V> {}
