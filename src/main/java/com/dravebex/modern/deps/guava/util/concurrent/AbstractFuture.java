package com.dravebex.modern.deps.guava.util.concurrent;

/** Base of the fragment's listenable futures. */
@ElementTypesAreNonnullByDefault
public abstract class AbstractFuture<V> implements ListenableFuture<V> {}
