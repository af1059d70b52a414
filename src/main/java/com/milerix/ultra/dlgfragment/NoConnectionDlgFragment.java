/*
 * A fragment dialog with its own layout, showing a message and two buttons. The caller sets the
 * message through newInstance, and optionally the retry listener, before showing it.
 */
package com.milerix.ultra.dlgfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.milerix.ultra.R;

/**
 * Tells that the playlist could not be loaded; "Retry" dismisses it and calls the retry listener,
 * "Close" only dismisses it.
 */
public class NoConnectionDlgFragment extends DialogFragment {
    private String message;
    private OnRetryClickListener onRetryClickListener;

    public interface OnRetryClickListener {
        void onRetryClick();
    }

    public static NoConnectionDlgFragment newInstance(Context context, String message) {
        NoConnectionDlgFragment fragment = new NoConnectionDlgFragment();
        fragment.message = message;
        return fragment;
    }

    public void setOnRetryClickListener(OnRetryClickListener onRetryClickListener) {
        this.onRetryClickListener = onRetryClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_no_connection, container, false);
        TextView txt_message = view.findViewById(R.id.txt_message);
        Button btn_retry = view.findViewById(R.id.btn_retry);
        Button btn_close = view.findViewById(R.id.btn_close);
        // A null message shows as empty text.
        txt_message.setText(message);
        btn_retry.setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs. With no listener set, Retry
            // behaves exactly like Close.
            dismiss();
            if (onRetryClickListener != null) {
                onRetryClickListener.onRetryClick();
            }
        });
        btn_close.setOnClickListener(v -> dismiss());
        // Starts focus on Retry, so a remote or keyboard user lands on it without moving first.
        btn_retry.requestFocus();
        return view;
    }
}
