package com.renvavo.niceibo.library.appulits;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

/**
 * Settings helpers: the parental-control notice and the app update download.
 */
public class ulits {

    /**
     * Without a parental PIN there is nothing to turn on or off: the dialog says to set the PIN
     * first (setting "Parental control").
     */
    public static void perantalDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Controle parental")
                .setMessage("Defina primeiro um PIN em Controle parental.")
                .setPositiveButton("OK", null).show();
    }

    /**
     * Opens the update's APK link for download.
     */
    public static void download(Activity activity, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
