package com.dravebex.modern.deps.guava.util.concurrent;

/** Base class of the listenable futures in this package. */
@ElementTypesAreNonnullByDefault
public abstract class AbstractFuture<V> implements ListenableFuture<V> {}
