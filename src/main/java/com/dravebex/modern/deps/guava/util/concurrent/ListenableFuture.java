/*
 * Declares a future that also accepts listeners, each paired with the executor that will run it.
 */
package com.dravebex.modern.deps.guava.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** A future that runs listeners once its computation is complete. */
@ElementTypesAreNonnullByDefault
public interface ListenableFuture<V> extends Future<V> {
  void addListener(Runnable listener, Executor executor);
}
