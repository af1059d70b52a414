/*
 * Starts and stops the encrypted-DNS VPN modes 1 and 2. start checks the mode, disclosure
 * acceptance and that VPN consent is already granted. It then hands off to ModernTurboBridge on
 * API 23 and above, or launches the legacy service by class name once LegacyEncryptedDns reports
 * ready. stop cancels pending work, saves mode 0 and stops whichever path applies. On older
 * releases activeMode and legacyFailure read the legacy class's static fields by reflection.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravebex.ibox.network.LegacyEncryptedDns;

import java.lang.reflect.Field;

public final class DravebexDnsVpnService extends VpnService implements Runnable {
    /**
     * The legacy service is reached only through this name, by Intent and by reflection. If it
     * does not resolve, activeMode returns 0 and legacyFailure returns early.
     */
    private static final String LEGACY = "com.milerix.ultra.utils.DravebexLegacyDnsVpnService";

    public static void start(Context context, int mode) {
        if (mode != 1 && mode != 2) return;
        if (!TurboDisclosure.accepted(context)) return;
        Intent prepare = VpnService.prepare(context);
        // A non-null prepare intent means VPN consent is not yet granted. start returns without
        // asking, so the caller must obtain consent first.
        if (prepare != null) return;
        if (Build.VERSION.SDK_INT >= 23) {
            ModernTurboBridge.start(context, mode);
            return;
        }
        // Clears any earlier failure before checking readiness again.
        LegacyEncryptedDns.clearFailure();
        if (!LegacyEncryptedDns.ready()) {
            // When not ready, the saved mode is reset to 0 so the feature reads as off.
            DravebexTurboMode.persist(context, 0);
            LegacyEncryptedDns.showFailure(context);
            return;
        }
        context.getApplicationContext().startService(
                new Intent().setClassName(context, LEGACY).putExtra("mode", mode));
    }

    public static void stop(Context context) {
        DravebexTurboMode.cancelPending();
        DravebexTurboMode.persist(context, 0);
        if (Build.VERSION.SDK_INT >= 23) ModernTurboBridge.stop(context);
        else context.getApplicationContext().stopService(
                new Intent().setClassName(context, LEGACY));
    }

    static int activeMode() {
        if (Build.VERSION.SDK_INT >= 23) return ModernTurboBridge.activeMode();
        try {
            // Reports the mode only when the running flag is set and the interface is non-null.
            // Any reflection failure gives 0.
            Class<?> c = Class.forName(LEGACY);
            Field running = c.getDeclaredField("running");
            Field iface = c.getDeclaredField("vpnInterface");
            Field mode = c.getDeclaredField("activeMode");
            running.setAccessible(true); iface.setAccessible(true); mode.setAccessible(true);
            if (running.getBoolean(null) && iface.get(null) != null) return mode.getInt(null);
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static void legacyFailure(final Context context, final int failedMode, final Thread failedWorker) {
        // Captured on the calling thread. The main-thread check drops the failure if a permission
        // request is pending, the generation has moved on, or the saved mode no longer equals
        // failedMode.
        final int generation = DravebexTurboMode.permissionGeneration;
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
            if (Build.VERSION.SDK_INT >= 23 || DravebexTurboMode.permissionPending
                    || DravebexTurboMode.permissionGeneration != generation
                    || DravebexTurboMode.getMode(context) != failedMode) return;
            try {
                Field worker = Class.forName(LEGACY).getDeclaredField("worker");
                worker.setAccessible(true);
                // Acts only while the failing worker is still the current one, so a stale report
                // cannot stop a newer run.
                if (worker.get(null) != failedWorker) return;
            } catch (Exception ignored) {
                return;
            }
            stop(context); LegacyEncryptedDns.showFailure(context);
        }});
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The mode comes from the extra, defaulting to the saved mode. The service stops itself
        // right after handing off and, being not sticky, is not restarted.
        if (intent != null) start(this, intent.getIntExtra("mode", DravebexTurboMode.getMode(this)));
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { super.onDestroy(); }

    @Override public void run() {
    }
}
