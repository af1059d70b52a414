package com.dravebex.modern.deps.guava.util.concurrent;

/**
 * Computes a result asynchronously, returning it via a {@link ListenableFuture}.
 */
@ElementTypesAreNonnullByDefault
public interface AsyncCallable<V> {
  /**
   * Starts the computation and returns a future for its result.
   *
   * @throws Exception if unable to compute a result
   */
  ListenableFuture<V> call() throws Exception;
}
