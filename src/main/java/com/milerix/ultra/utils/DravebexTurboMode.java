/*
 * Keeps a stored DNS Turbo choice: 0 is off, and 1 or 2 each select a DNS resolver. Choosing a
 * mode either starts the DNS VPN service at once, when VPN permission and the disclosure are
 * already granted, or opens the permission activity tagged with the current generation.
 * permissionPending and permissionGeneration are shared with that activity, and cancelPending
 * bumps the generation so any earlier permission result becomes stale. On API 23 and above the
 * status text comes from a bridge, and below that it comes from local state.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravebex.ibox.network.LegacyEncryptedDns;

public final class DravebexTurboMode {
    /**
     * Request code used for the system VPN prompt and checked when results come back.
     */
    public static final int VPN_REQUEST = 4811;

    /**
     * Written from the UI flow and read by the permission activity; volatile makes each write
     * visible to other threads.
     */
    static volatile boolean permissionPending;
    static volatile int permissionGeneration;

    public static int getMode(Context context) {
        int mode = context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getInt("dravebex_turbo_mode", 0);
        // Any stored value other than 1 or 2 reads as 0.
        return mode == 1 || mode == 2 ? mode : 0;
    }

    static void persist(Context context, int mode) {
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putInt("dravebex_turbo_mode", mode == 1 || mode == 2 ? mode : 0)
                .apply();
    }

    public static String dnsAddressForMode(int mode) {
        // Mode 1 maps to one resolver; every other mode, 0 included, maps to the other.
        return mode == 1 ? "1.1.1.1" : "8.8.8.8";
    }

    public static String privateDnsForMode(int mode) {
        return mode == 1 ? "one.one.one.one" : "dns.google";
    }

    public static void appStarted(Activity activity) { resume(activity); }
    public static void appStopped(Context context) { }

    public static void apply(Context context) {
        int mode = getMode(context);
        // Stops when Turbo is off, a permission request is in flight, or the disclosure is not yet
        // accepted. A null result from VpnService.prepare means permission is already held; on API
        // 23 and above it also waits while the bridge reports a start in progress.
        if (mode == 0 || permissionPending || !TurboDisclosure.accepted(context)) return;
        try {
            if (VpnService.prepare(context) == null
                    && (Build.VERSION.SDK_INT < 23 || !ModernTurboBridge.starting())) {
                DravebexDnsVpnService.start(context, mode);
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static void setMode(Context context, int mode) {
        // A change of mode makes any outstanding permission prompt stale before the new value is
        // stored.
        if (getMode(context) != mode) cancelPending();
        persist(context, mode);
        // The stored mode is read back, so an invalid input, saved as 0, stops the service.
        if (getMode(context) == 0) DravebexDnsVpnService.stop(context);
        else apply(context);
    }

    public static void resume(Activity activity) {
        apply(activity);
        updateStatus(activity);
    }

    public static void select(Activity activity, int mode) {
        // Choosing an invalid mode, or the mode that is already active, works as a toggle and
        // stops the service.
        if (mode != 1 && mode != 2 || DravebexDnsVpnService.activeMode() == mode) {
            DravebexDnsVpnService.stop(activity);
            updateStatus(activity);
            return;
        }
        // Runs before the launch, so the permission activity carries the new generation number.
        cancelPending();
        persist(activity, mode);
        try {
            if (VpnService.prepare(activity) == null && TurboDisclosure.accepted(activity)) {
                DravebexDnsVpnService.start(activity, mode);
                updateStatus(activity);
                return;
            }
            // The flag is set before the launch; if starting the activity throws, the catch clears
            // it and resets the mode to 0.
            permissionPending = true;
            activity.startActivity(new Intent(activity, DravebexVpnPermissionActivity.class)
                    .putExtra("mode", mode)
                    .putExtra("turbo_generation", permissionGeneration));
        } catch (RuntimeException ignored) {
            cancelPending();
            persist(activity, 0);
            Toast.makeText(activity, "Não foi possível abrir a autorização do Turbo.",
                    Toast.LENGTH_LONG).show();
        }
        updateStatus(activity);
    }

    public static void handleVpnResult(Activity activity, int request, int result) {
        if (request != VPN_REQUEST) return;
        // Uses the stored mode and the latest generation, so it acts only while a request is
        // pending and the mode is unchanged.
        permissionFinished(activity, getMode(activity), result == Activity.RESULT_OK);
    }

    static void permissionFinished(Activity activity, int mode, boolean granted) {
        permissionFinished(activity, mode, granted, permissionGeneration);
    }

    static void cancelPending() {
        permissionPending = false;
        // After the increment, any result carrying the old number fails currentPermission.
        permissionGeneration++;
    }

    static boolean currentPermission(Context context, int mode, int generation) {
        // A result counts only if a request is pending, its generation is the latest, and the
        // stored mode still equals the requested one.
        return permissionPending && generation == permissionGeneration && mode == getMode(context);
    }

    static void permissionFinished(Activity activity, int mode, boolean granted, int generation) {
        if (!currentPermission(activity, mode, generation)) return;
        // Cleared first, so the same result cannot be applied twice.
        cancelPending();
        // A denial, an unaccepted disclosure or an invalid mode all turn Turbo off and store 0.
        if (granted && TurboDisclosure.accepted(activity) && (mode == 1 || mode == 2)) {
            persist(activity, mode);
            try {
                DravebexDnsVpnService.start(activity, mode);
            } catch (RuntimeException ignored) {
                persist(activity, 0);
                Toast.makeText(activity, "Não foi possível ativar o Turbo. Tente novamente.",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            persist(activity, 0);
            Toast.makeText(activity, "Turbo desligado. A conexão normal continua disponível.",
                    Toast.LENGTH_SHORT).show();
        }
        updateStatus(activity);
    }

    public static String getStatusText(Context context) {
        // On API 23 and above the bridge gives the whole text. Below that the order is: an active
        // service, then a pending request, then a legacy DNS failure while off, then selected or
        // off.
        if (Build.VERSION.SDK_INT >= 23) return ModernTurboBridge.status(context);
        int activeMode = DravebexDnsVpnService.activeMode();
        // For example, an active mode of 2 gives "Turbo V2 ativo".
        if (activeMode > 0) return "Turbo V" + activeMode + " ativo";
        if (permissionPending) return "Aguardando autorização do Turbo";
        if (getMode(context) == 0 && LegacyEncryptedDns.getFailure() != null) {
            return LegacyEncryptedDns.getFailure();
        }
        return getMode(context) > 0 ? "Turbo selecionado · toque para ativar" : "Turbo desligado";
    }

    public static void updateStatus(Activity activity) {
        // The view is looked up by resource name, and an id of 0 means the layout has no such
        // view, so nothing is updated.
        int id = activity.getResources().getIdentifier(
                "txt_turbo_status", "id", activity.getPackageName());
        View status = id == 0 ? null : activity.findViewById(id);
        if (status instanceof TextView) ((TextView) status).setText(getStatusText(activity));
    }
}
