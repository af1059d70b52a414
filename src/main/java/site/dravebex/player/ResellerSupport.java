/*
 * Placeholders for account handling: every isCodeOfficial, isOfficial and official overload
 * returns false whatever it receives, and saveChoice, capture and toggle do nothing. Callers
 * therefore always see a non-official account, and no choice or capture is ever stored.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/** Reseller account support; every official-account check reports false. */
public final class ResellerSupport {
    private ResellerSupport() { }

    public static boolean isCodeOfficial(String ignored) {
        return false;
    }

    public static void saveChoice(SharedPreferences preferences, String ignored, String ignoredCode) {
    }

    public static boolean isOfficial(SharedPreferences preferences, String ignored) {
        return false;
    }

    public static boolean official(Context context) {
        return false;
    }

    public static boolean official(SharedPreferences cryptedPreferences, SharedPreferences privatePreferences) {
        return false;
    }

    public static void capture(Activity activity, Object model) {
    }

    public static void toggle(Activity activity) {
    }

    /**
     * Never permits navigation. A null activity returns false at once; otherwise a one-button
     * informational dialog is shown, its button only dismisses it, and the result is still false.
     */
    public static boolean allowOfficialNavigation(Activity activity) {
        if (activity == null) return false;
        new AlertDialog.Builder(activity)
                .setTitle("Informações do acesso")
                .setMessage("Para informações sobre seu acesso, procure o revendedor que o forneceu.")
                .setPositiveButton("Entendi", null)
                .show();
        return false;
    }
}
