/*
 * Sets up process-wide state when the app starts: a static handle to the application, its version
 * name, the accessibility zoom and the imported saved state. It also reads the day the active
 * playlist's M3U file was last stored.
 */
package com.milerix.ultra.apps;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.milerix.ultra.utils.DravebexAccessibilityZoom;

import site.dravebex.player.OpenStateBridge;

public class LTVApp extends Application {
    public static String version_name = "";
    /**
     * Null until onCreate runs; getInstance returns it as is.
     */
    public static LTVApp instance;

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package info cannot be found, the version name stays empty and start-up
            // goes on.
            version_name = "";
        }
        DravebexAccessibilityZoom.install(this);
        // Imports the old app's saved profiles, titles and parental settings once, before any
        // screen reads them; a failed import leaves the app running without them.
        try {
            OpenStateBridge.initialize(this);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * The day ("yyyy-MM-dd") the active playlist's M3U file was last downloaded, kept per playlist
     * under "LastM3uDate" + user_id.
     */
    public String getM3uDate() {
        android.content.SharedPreferences prefs = getSharedPreferences("PREF", MODE_PRIVATE);
        return prefs.getString("LastM3uDate" + prefs.getString("user_id", ""), "");
    }
}
