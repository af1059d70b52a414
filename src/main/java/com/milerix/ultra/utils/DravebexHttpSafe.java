package com.milerix.ultra.utils;

import site.dravebex.player.LoginWatchdog;

/**
 * Fetches a URL through the login watchdog and never returns null.
 */
public final class DravebexHttpSafe {
    /**
     * A null body becomes "", so callers never receive null.
     */
    private static String coercePlayerApiJson(String url, String body) {
        return body != null ? body : "";
    }

    public static String get(String url) {
        return coercePlayerApiJson(url, LoginWatchdog.get(url));
    }
}
