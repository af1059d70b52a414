package com.dravebex.cast.dlna;

/** Calls Throwable.addSuppressed reflectively, ignoring platforms without it. */
public final class DlnaClient$$ExternalSyntheticBackport0 {
    /**
     * Every reflection failure is swallowed, so this never throws and is safe to call from a catch
     * block.
     */
    public static void m(Throwable primary, Throwable failure) {
        try {
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class)
                    .invoke(primary, failure);
        } catch (Exception ignored) {
        }
    }
}
