package com.dravebex.modern.deps.guava.util.concurrent;

/**
 * A callback for accepting the result of a future computation upon its successful or failed
 * completion.
 *
 * @param <V> the result type of the future computation
 */
@ElementTypesAreNonnullByDefault
public interface FutureCallback<V> {

  /** Invoked with the result of the computation when it is successful. */
  void onSuccess(@ParametricNullness V result);

  /** Invoked when the computation fails or is canceled. */
  void onFailure(Throwable t);
}
