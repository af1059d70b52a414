package com.dravebex.modern.deps.guava.util.concurrent.internal;

/**
 * Base for futures that can report their failure without going through {@code get()}.
 */
public abstract class InternalFutureFailureAccess {
    /**
     * Protected, so instances exist only through subclasses.
     */
    protected InternalFutureFailureAccess() {
    }

    /**
     * Lets callers read a failure without going through get().
     */
    protected abstract Throwable tryInternalFastPathGetFailure();
}
