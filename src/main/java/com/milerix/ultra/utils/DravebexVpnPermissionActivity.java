/*
 * Runs one Turbo permission request. It reads the mode and generation from saved state or the
 * intent, shows the disclosure dialog if it has not been accepted, then asks the system for VPN
 * permission and reports the outcome to permissionFinished before finishing. Each step checks
 * currentPermission again, so a request replaced by a newer selection or a cancel ends without
 * starting anything. Saved state keeps the waiting flag and whether the request was still current,
 * so a recreated activity waits for the existing system prompt instead of asking again.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

public final class DravebexVpnPermissionActivity extends Activity {
    private int mode;
    private int generation;
    private boolean androidWaiting;
    private AlertDialog disclosure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent, so a recreation keeps the original request;
        // with no intent extras, the stored mode and the current generation are used.
        mode = savedInstanceState != null
                ? savedInstanceState.getInt("turbo_mode", 0)
                : getIntent().getIntExtra("mode", DravebexTurboMode.getMode(this));
        generation = savedInstanceState != null
                ? savedInstanceState.getInt("turbo_generation", -1)
                : getIntent().getIntExtra("turbo_generation", DravebexTurboMode.permissionGeneration);
        // After a process restart the static counter is back to 0 with nothing pending. If the
        // bundle says the request was still current, the saved generation is positive and the
        // stored mode still matches, the generation and pending flag are restored. When
        // turbo_request_pending is absent, turbo_waiting is read instead.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(
                "turbo_request_pending",
                savedInstanceState.getBoolean("turbo_waiting", false))
                && DravebexTurboMode.permissionGeneration == 0
                && generation > 0
                && DravebexTurboMode.getMode(this) == mode) {
            DravebexTurboMode.permissionGeneration = generation;
            DravebexTurboMode.permissionPending = true;
        }
        // An invalid mode or a stale request closes the screen at once, without reporting a
        // result.
        if ((mode != 1 && mode != 2)
                || !DravebexTurboMode.currentPermission(this, mode, generation)) {
            finish(); return;
        }
        androidWaiting = savedInstanceState != null
                && savedInstanceState.getBoolean("turbo_waiting", false);
        if (androidWaiting) return; // Never start a second VPN prompt after recreation.
        if (TurboDisclosure.accepted(this)) requestAndroidPermission();
        else showDisclosure();
    }

    private void showDisclosure() {
        try {
            disclosure = new AlertDialog.Builder(this)
                    .setTitle("Ativar o Turbo?")
                    .setMessage(TurboDisclosure.message())
                    .setPositiveButton("Concordo e ativar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The disclosure is recorded as accepted only while this request is
                            // still current.
                            if (isFinishing()
                                    || !DravebexTurboMode.currentPermission(
                                    DravebexVpnPermissionActivity.this, mode, generation)) return;
                            TurboDisclosure.accept(DravebexVpnPermissionActivity.this);
                            requestAndroidPermission();
                        }
                    })
                    .setNegativeButton("Agora não", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            complete(false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) { complete(false); }
                    })
                    .create();
            disclosure.show();
        } catch (RuntimeException ignored) { complete(false); }
    }

    private void requestAndroidPermission() {
        // Checked again because this is reached both from onCreate and from the dialog's accept
        // button.
        if (isFinishing() || !TurboDisclosure.accepted(this)
                || !DravebexTurboMode.currentPermission(this, mode, generation)) {
            complete(false); return;
        }
        try {
            Intent intent = VpnService.prepare(this);
            // A null intent means permission is already held, so the request completes as granted
            // with no system prompt.
            if (intent != null) {
                androidWaiting = true;
                startActivityForResult(intent, DravebexTurboMode.VPN_REQUEST);
            }
            else complete(true);
        } catch (RuntimeException ignored) { complete(false); }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("turbo_mode", mode);
        outState.putInt("turbo_generation", generation);
        outState.putBoolean("turbo_waiting", androidWaiting);
        // Saves whether the request was still current, so that onCreate can restore it after a
        // process restart.
        outState.putBoolean("turbo_request_pending",
                DravebexTurboMode.currentPermission(this, mode, generation));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A result is ignored unless this instance started the system prompt or restored itself as
        // waiting for it.
        if (request == DravebexTurboMode.VPN_REQUEST && androidWaiting) {
            complete(result == Activity.RESULT_OK);
        }
    }

    private void complete(boolean granted) {
        androidWaiting = false;
        // A grant only counts once the disclosure has been accepted.
        DravebexTurboMode.permissionFinished(this, mode,
                granted && TurboDisclosure.accepted(this), generation);
        // permissionFinished has already cleared the pending flag, so onDestroy finds nothing
        // current and leaves the stored mode alone.
        finish();
    }

    @Override
    public void onBackPressed() { complete(false); }

    @Override
    protected void onDestroy() {
        if (disclosure != null) {
            // Dismissed so the dialog does not outlive the activity's window.
            disclosure.dismiss(); disclosure = null;
        }
        // Only a real finish, not a recreation, drops the pending request.
        if (isFinishing() && DravebexTurboMode.currentPermission(this, mode, generation)) {
            DravebexTurboMode.cancelPending();
            // The abandoned selection is also reset to off, so apply will not start the service
            // later.
            DravebexTurboMode.persist(this, 0);
        }
        super.onDestroy();
    }
}
