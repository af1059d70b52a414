/*
 * Robolectric test of the login screen's turbo V1 toggle. A click starts
 * DravebexVpnPermissionActivity with mode 1; its dialog's positive button leads to the platform
 * VPN consent, and a RESULT_OK answer stores mode 1 and starts TurboDnsVpnService. The status text
 * is checked after each main-looper idle: while activating, after the service stops, on a second
 * tap that restarts without asking again, and on a third that turns the mode off.
 */
package com.milerix.ultra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dravebex.ibox.network.TurboDnsVpnService;
import com.renvavo.niceibo.activity.aaaaaaaaaaLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import site.dravebex.ibox.R;

/** The login screen's turbo V1 button. */
@RunWith(RobolectricTestRunner.class)
public class DravebexTurboModeTest {
    @Test
    public void v1AsksConsentStartsTheServiceAndTurnsOffWhenPressedAgain() {
        aaaaaaaaaaLogin login = Robolectric.buildActivity(aaaaaaaaaaLogin.class).setup().get();
        DravebexTurboStatusTextView status = login.findViewById(R.id.txt_turbo_status);
        View v1 = login.findViewById(R.id.btn_turbo_v1);
        idle();

        v1.performClick();
        Intent ask = shadowOf(login).getNextStartedActivity();
        assertEquals(1, ask.getIntExtra("mode", 0));
        Activity permission = Robolectric.buildActivity(DravebexVpnPermissionActivity.class, ask).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent system = shadowOf(permission).getNextStartedActivityForResult().intent;
        // A null prepare result makes VpnService.prepare report consent as already given, so the
        // permission activity goes on to start the service.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(permission).receiveResult(system, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, DravebexTurboMode.getMode(login));
        assertEquals("Ativando o Turbo V1\u2026", status.getText().toString());

        // The service runs until the platform refuses the tunnel; the choice stays, to be tapped again.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TurboDnsVpnService.class, service).create().startCommand(0, 1);
        idle();
        assertEquals("Turbo V1 \u00b7 toque para ativar", status.getText().toString());

        v1.performClick();
        // With the mode chosen and consent already given, the second tap starts no activity and
        // goes straight to activating.
        assertNull(shadowOf(login).getNextStartedActivity());
        idle();
        assertEquals("Ativando o Turbo V1\u2026", status.getText().toString());
        // A tap while activating turns turbo off, which stores mode 0.
        v1.performClick();
        idle();
        assertEquals(0, DravebexTurboMode.getMode(login));
        assertEquals("Turbo desligado", status.getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
