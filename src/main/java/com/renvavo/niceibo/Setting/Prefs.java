/*
 * Writes string values into the "rtx_rebrand" preferences file through the application instance,
 * so a caller needs no context of its own.
 */
package com.renvavo.niceibo.Setting;

import android.content.Context;

import com.milerix.ultra.apps.LTVApp;

/**
 * The theme settings of the dashboard (preferences file "rtx_rebrand": "defcolor", "dashitam"),
 * which the themed views listen to.
 */
public class Prefs {
    private static final String NAME = "rtx_rebrand";

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // call does not block.
        LTVApp.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
