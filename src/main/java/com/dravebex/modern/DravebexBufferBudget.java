/*
 * Returns twice the default buffer size, capped at a quarter of the heap limit but never below the
 * default or above Integer.MAX_VALUE.
 */
package com.dravebex.modern;

public final class DravebexBufferBudget {
    private DravebexBufferBudget() {}

    public static int expand(int defaultBytes) {
        return expandedBytes(defaultBytes, Runtime.getRuntime().maxMemory());
    }

    public static int expandedBytes(int defaultBytes, long maxMemoryBytes) {
        if (defaultBytes <= 0) return defaultBytes;
        long requested = defaultBytes;
        // With default 1,000,000 and a heap limit of 1,000,000, the cap is max(1,000,000,
        // 250,000), so the result stays 1,000,000.
        long cap = Math.max(requested, maxMemoryBytes / 4L);
        return (int) Math.min(Integer.MAX_VALUE, Math.min(2L * requested, cap));
    }
}
