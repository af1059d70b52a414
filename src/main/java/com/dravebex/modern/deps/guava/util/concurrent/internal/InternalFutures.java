/*
 * Forwards to InternalFutureFailureAccess's protected failure lookup, so callers in other packages
 * can reach it through one static call.
 */
package com.dravebex.modern.deps.guava.util.concurrent.internal;

/** Static methods to access internal futures. */
public final class InternalFutures {

    public static Throwable tryInternalFastPathGetFailure(InternalFutureFailureAccess future) {
        return future.tryInternalFastPathGetFailure();
    }

    private InternalFutures() {
    }
}
