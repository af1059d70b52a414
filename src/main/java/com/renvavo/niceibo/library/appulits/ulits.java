/*
 * Static settings actions. One flips the stored parental-control flag from inside the callback it
 * gives to LockDialog.ask and confirms the change with a toast. The other hands an update URL to
 * the system as a view intent.
 */
package com.renvavo.niceibo.library.appulits;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.milerix.ultra.dlgfragment.LockDialog;
import com.milerix.ultra.helper.PreferenceHelper;

/**
 * Settings helpers: the parental-control toggle and the app update download.
 */
public class ulits {

    /**
     * Behind the built-in parental PIN, turns parental control (the PIN asked before a locked
     * item plays) off or on, and keeps the choice.
     */
    public static void perantalDialog(Activity activity) {
        LockDialog.ask(activity, () -> {
            PreferenceHelper preferenceHelper = new PreferenceHelper(activity);
            // Reads the current flag and stores its opposite, so each run of the callback toggles
            // it.
            boolean on = !preferenceHelper.getSharedPreferenceParentControl();
            preferenceHelper.setSharedPreferenceParentControl(on);
            Toast.makeText(activity, on ? "Controle parental ativado." : "Controle parental desativado.",
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Opens the update's APK link for download.
     */
    public static void download(Activity activity, String url) {
        // A null or empty URL does nothing: no intent is sent and no message is shown.
        if (url == null || url.isEmpty()) {
            return;
        }
        // When no installed app can handle the link, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
