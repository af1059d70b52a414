package com.dravebex.modern.deps.guava.util.concurrent;

/**
 * Transforms a value, possibly asynchronously.
 */
@ElementTypesAreNonnullByDefault
public interface AsyncFunction<I, O> {
  /**
   * Returns an output future to use in place of the given {@code input}.
   *
   * @throws Exception if unable to compute the output for the input
   */
  ListenableFuture<O> apply(@ParametricNullness I input) throws Exception;
}
