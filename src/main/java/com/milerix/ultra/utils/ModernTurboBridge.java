/*
 * Wraps the static TurboDnsVpnService API in package-private helpers: start and stop drive the
 * service, activeMode and starting read its state, status picks the text to show, and
 * attach/detach tie a TextView to service events. It keeps no state of its own and reads
 * everything from the service or DravebexTurboMode at call time.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.widget.TextView;

import com.dravebex.ibox.network.TurboDnsVpnService;

/** Ponte que encapsula o serviço Turbo (com.dravebex.ibox.network.TurboDnsVpnService) */
final class ModernTurboBridge {
    private ModernTurboBridge() {}

    static boolean start(Context context, int mode) {
        // Returns true without calling the service when it is already ACTIVE in the requested
        // mode, so a repeated request does not restart it.
        if (TurboDnsVpnService.getMode() == mode && TurboDnsVpnService.getState() == TurboDnsVpnService.State.ACTIVE) return true;
        return TurboDnsVpnService.start(context, mode);
    }

    static void stop(Context context) {
        TurboDnsVpnService.stop(context);
    }

    static int activeMode() {
        return TurboDnsVpnService.getMode();
    }

    static boolean starting() {
        return TurboDnsVpnService.getState() == TurboDnsVpnService.State.STARTING;
    }

    static String status(Context context) {
        // While the service is OFF but a saved mode above zero exists, the text comes from local
        // state, e.g. saved mode 2 with no pending permission gives "Turbo V2 · toque para
        // ativar".
        if (TurboDnsVpnService.getState() == TurboDnsVpnService.State.OFF && DravebexTurboMode.getMode(context) > 0) {
            return DravebexTurboMode.permissionPending ? "Aguardando autorização do Turbo" : "Turbo V" + DravebexTurboMode.getMode(context) + " · toque para ativar";
        }
        return TurboDnsVpnService.getStatusText();
    }

    /**
     * The listener ignores the event arguments and rewrites the text on each event; keep the
     * returned handle and pass it to detach.
     */
    static Object attach(final TextView view) {
        TurboDnsVpnService.Listener listener = (state, code, detail) -> view.setText(DravebexTurboMode.getStatusText(view.getContext()));
        TurboDnsVpnService.addListener(listener);
        return listener;
    }

    static void detach(Object listener) {
        if (listener instanceof TurboDnsVpnService.Listener) TurboDnsVpnService.removeListener((TurboDnsVpnService.Listener) listener);
    }
}
