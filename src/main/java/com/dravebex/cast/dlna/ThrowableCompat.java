/*
 * Attaches a secondary failure to a primary throwable where the runtime supports suppressed
 * exceptions, and does nothing elsewhere.
 */
package com.dravebex.cast.dlna;

/** Calls Throwable.addSuppressed reflectively, ignoring platforms without it. */
public final class ThrowableCompat {
    /**
     * Every reflection failure is swallowed, so this never throws and is safe to call from a catch
     * block.
     */
    public static void addSuppressed(Throwable primary, Throwable failure) {
        try {
            // The method is looked up by reflection, so this class also loads where Throwable
            // lacks it.
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class)
                    .invoke(primary, failure);
        } catch (Exception ignored) {
        }
    }
}
