/*
 * Static checks for picture-in-picture: support needs API 26 or later, the device flag on and no
 * block, and auto-entry needs API 31 or later.
 */
package com.dravebex.modern.pip;

import android.os.Build;

public final class PipPolicy {
    private PipPolicy() {}

    public static boolean supported(int apiLevel, boolean deviceEnabled, boolean blocked) {
        return apiLevel >= Build.VERSION_CODES.O && deviceEnabled && !blocked;
    }

    public static boolean autoEnter(int apiLevel, boolean deviceEnabled) {
        return apiLevel >= Build.VERSION_CODES.S && deviceEnabled;
    }

    public static float aspect(float value) {
        // Invalid or non-positive values become 16:9, and others are clamped, so 3.0 becomes 2.39
        // and 0.2 becomes 0.42.
        return Float.isNaN(value) || Float.isInfinite(value) || value <= 0 ? 16f / 9f : Math.max(0.42f, Math.min(2.39f, value));
    }
}
