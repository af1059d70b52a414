package com.dravebex.modern.deps.guava.util.concurrent;

import java.util.concurrent.ScheduledFuture;

/**
 * A combination of {@code ListenableFuture} and {@code ScheduledFuture}.
 */
@ElementTypesAreNonnullByDefault
public interface ListenableScheduledFuture<V> extends ScheduledFuture<V>, ListenableFuture<V> {}
