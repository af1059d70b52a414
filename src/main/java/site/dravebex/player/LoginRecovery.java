/*
 * Returns a login screen to a usable state after a profile could not be saved, optionally rolling
 * back the local profile first. The helper class, the activity's loading view and its login button
 * are all reached by reflection, and each is skipped quietly when absent. It then shows a dialog
 * that either opens the playlist-change screen or just closes.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/** Common safe recovery for profile persistence failures. */
public final class LoginRecovery {
    private LoginRecovery() {}

    /**
     * Rollback runs before the controls are restored; if the helper is missing or its finish call
     * fails, this is only logged.
     */
    public static void failed(final Activity activity, boolean clearProfile) {
        if (clearProfile) try {
            Class.forName("site.dravebex.player.ProfileSupport")
                    .getMethod("finish", Context.class, boolean.class)
                    .invoke(null, activity, false);
        } catch (Exception ignored) { Log.i("DRAVEBEXLoginRecovery", "Local profile rollback unavailable"); }

        try {
            // getField finds public fields only, inherited ones included; a non-public field or a
            // non-View value lands in the catch and is skipped.
            View loading = (View) activity.getClass()
                    .getField("mLoading").get(activity);
            if (loading != null) loading.setVisibility(View.GONE);
        } catch (Exception ignored) { }
        try {
            View button = (View) activity.getClass()
                    .getField("loginbtn").get(activity);
            if (button != null) { button.setEnabled(true); button.setClickable(true); }
        } catch (Exception ignored) { }
        Log.i("DRAVEBEXLoginRecovery", "Profile save catch reached; login controls restored");
        // A finishing activity still gets its controls restored, but no dialog is attached to it.
        if (activity.isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Não foi possível concluir")
                .setMessage("Confira se o perfil foi salvo antes de tentar novamente.")
                .setPositiveButton("Ver perfis", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Opens the playlist-change activity by class name inside this app's own
                        // package, then finishes the current screen.
                        activity.startActivity(new Intent().setClassName(activity.getPackageName(),
                                "com.milerix.ultra.activities.ChangePlaylistActivity"));
                        activity.finish();
                    }
                })
                .setNegativeButton("Fechar", null)
                .create();
        // Touches outside the dialog do not dismiss it; Back still does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Buttons exist only after show(), so focus is moved to the positive one here for
        // key-driven navigation.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }
}
