/*
 * Reads a version string as one double: the first dot-separated part gives the whole number, and
 * every later part, stripped to its digits, is appended to the fraction.
 */
package com.milerix.ultra.utils;

public final class DravebexVersionParser {
    private DravebexVersionParser() {
    }

    /**
     * "1.2.3" gives 1.23: the digits before the first dot, then all later digits as the fraction.
     * Anything without digits gives 0.
     */
    public static double parse(String version) {
        if (version == null) return 0;
        String[] parts = version.trim().split("\\.");
        StringBuilder fraction = new StringBuilder();
        // For example, "2.0.1-beta" splits into "2", "0" and "1-beta"; the fraction becomes "01",
        // so the result is 2.01.
        for (int i = 1; i < parts.length; i++) fraction.append(parts[i].replaceAll("[^0-9]", ""));
        String whole = parts[0].replaceAll("[^0-9]", "");
        // For example, "beta", "" and "." all end here with 0.
        if (whole.isEmpty() && fraction.length() == 0) return 0;
        try {
            // A missing whole part reads as 0, so ".5" gives 0.5.
            return Double.parseDouble((whole.isEmpty() ? "0" : whole) + "." + (fraction.length() == 0 ? "0" : fraction));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
