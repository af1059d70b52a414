/*
 * Shows a dialog on the owner activity with a status line and five action buttons; every decision
 * comes from the Host. show builds the dialog once and displays it. Each click sends its button
 * index to host.action and then calls refresh, which reads host.snapshot again to set the status
 * text, the play/pause label and which buttons are enabled. refresh closes the dialog once the
 * host rejects the owner. Dismissal clears the dialog and reports to host.closed, so a later show
 * builds fresh views. notice falls back to a toast when no dialog exists.
 */
package com.dravebex.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The screen controller shown on the owner activity: a status line and the actions 0 play/pause,
 * 1 back 30 s, 2 forward 30 s, 3 reconnect and 4 stop and resume here. The host decides what
 * each action does and which are enabled.
 */
final class CastControllerPanel {
    /**
     * Button indices 0 to 4 follow the order of LABELS. The same index reaches both action and
     * Snapshot.enabled.
     */
    interface Host {
        boolean valid(Activity expected);

        Snapshot snapshot();

        void action(Activity actionContext, int action);

        void closed(CastControllerPanel closing);
    }

    /**
     * paused chooses the status text and the "Continuar" label. pause says whether play/pause is
     * offered at all.
     */
    static final class Snapshot {
        final boolean confirmed;
        final boolean stopping;
        final boolean lost;
        final boolean ended;
        final boolean paused;
        final boolean live;
        final boolean pause;

        Snapshot(boolean confirmed, boolean stopping, boolean lost, boolean ended,
                boolean paused, boolean live, boolean pause) {
            this.confirmed = confirmed;
            this.stopping = stopping;
            this.lost = lost;
            this.ended = ended;
            this.paused = paused;
            this.live = live;
            this.pause = pause;
        }

        /**
         * Play/pause needs a confirmed, playing or paused screen that offers it; seeking the
         * same without a live item; reconnect and stop are refused only while stopping.
         */
        boolean enabled(int action) {
            if (stopping) return false;
            // For example, a confirmed screen that has ended is not controllable, so buttons 0 to
            // 2 are off while 3 and 4 stay on.
            boolean controllable = confirmed && !lost && !ended;
            if (action == 0) return controllable && pause;
            if (action == 1 || action == 2) return controllable && !live;
            return true;
        }

        /**
         * The order of checks sets precedence. A lost screen that was never confirmed shows the
         * "não está respondendo" text, and an ended item shows "terminou" even when paused.
         */
        String status() {
            if (stopping) return "Parando a transmissão…";
            if (lost) return "A tela não está respondendo.";
            if (!confirmed) return "Aguardando a tela…";
            if (ended) return "A reprodução terminou na tela.";
            return paused ? "Pausado na tela" : "Reproduzindo na tela";
        }
    }

    private static final String[] LABELS = { "Pausar", "Voltar 30 s", "Avançar 30 s",
            "Reconectar", "Parar e continuar aqui" };

    private final Activity owner;
    private final Host host;
    /**
     * The buttons, status and message views exist only after the first show builds the dialog.
     * refresh and notice check dialog for null first.
     */
    private final Button[] buttons = new Button[LABELS.length];
    private TextView status;
    private TextView message;
    private AlertDialog dialog;

    CastControllerPanel(Activity owner, Host host) {
        this.owner = owner;
        this.host = host;
    }

    boolean belongsTo(Activity activity) {
        return owner == activity;
    }

    void show() {
        // Nothing is built or shown while the host rejects the owner or the activity is finishing.
        if (!host.valid(owner) || owner.isFinishing()) return;
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            // The views are created from the builder's context, so they use the dialog's theme.
            LinearLayout layout = new LinearLayout(builder.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            // 16 dp becomes pixels. At density 2.0 that is 32 px at the sides and 16 px at the
            // top.
            int padding = (int) (16 * owner.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding / 2, padding, 0);
            status = new TextView(builder.getContext());
            message = new TextView(builder.getContext());
            message.setVisibility(View.GONE);
            layout.addView(status);
            layout.addView(message);
            for (int i = 0; i < LABELS.length; i++) {
                // A per-iteration final copy lets each listener capture its own index. The loop
                // variable changes on every pass.
                final int action = i;
                buttons[i] = new Button(builder.getContext());
                buttons[i].setText(LABELS[i]);
                buttons[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        host.action(owner, action);
                        // Refreshing right after the action shows the host's new state at once. It
                        // may also close the dialog if the action made the owner invalid.
                        refresh();
                    }
                });
                layout.addView(buttons[i]);
            }
            dialog = builder.setTitle("Controle da tela").setView(layout)
                    .setNegativeButton("Fechar", null).create();
            // This runs for "Fechar", for back, and for close(). Clearing dialog here means the
            // next show builds new views rather than reusing dismissed ones.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface di) {
                    dialog = null;
                    host.closed(CastControllerPanel.this);
                }
            });
        }
        refresh();
        // The isShowing check avoids calling show twice on an already visible dialog.
        if (!dialog.isShowing()) dialog.show();
    }

    void refresh() {
        if (dialog == null) return;
        if (!host.valid(owner)) {
            close();
            return;
        }
        Snapshot snapshot = host.snapshot();
        status.setText(snapshot.status());
        buttons[0].setText(snapshot.paused ? "Continuar" : LABELS[0]);
        for (int i = 0; i < buttons.length; i++) buttons[i].setEnabled(snapshot.enabled(i));
    }

    void notice(String text) {
        // Without a dialog the text goes to a long toast. Once shown in the dialog, the message
        // stays visible, because refresh never hides it.
        if (dialog == null) {
            Toast.makeText(owner, text, Toast.LENGTH_LONG).show();
            return;
        }
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    void close() {
        // dismiss triggers the listener above, which already clears dialog and calls host.closed.
        // The assignment after it also clears a dialog that was built but not showing.
        AlertDialog closing = dialog;
        if (closing != null && closing.isShowing()) closing.dismiss();
        dialog = null;
    }
}
