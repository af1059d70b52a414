/*
 * Declares the lifecycle states a service may be in, from new to terminated or failed.
 */
package com.dravebex.modern.deps.guava.util.concurrent;

/** A service with a lifecycle state. */
@ElementTypesAreNonnullByDefault
public interface Service {
  enum State {
    NEW,
    STARTING,
    RUNNING,
    STOPPING,
    TERMINATED,
    FAILED
  }
}
