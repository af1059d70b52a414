/*
 * Builds an AlertDialog around a single EditText made in code and reports the outcome through
 * OnButtonClickListener.
 */
package com.milerix.ultra.dlgfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the MAC address of the TV to pay for and hands it to the listener; it pays nothing itself.
 */
public class PayForTvDlgFragment extends DialogFragment {
    public OnButtonClickListener listener;

    public interface OnButtonClickListener {
        void onOkClick(String mac_address);

        void onCancelClick();
    }

    /**
     * The listener may stay null; both buttons then only close the dialog.
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText et_mac_address = new EditText(requireContext());
        et_mac_address.setHint("MAC");
        return new AlertDialog.Builder(requireActivity()).setView(et_mac_address)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The text is trimmed and passed on as is, even when empty. AlertDialog
                    // dismisses itself after either button.
                    if (listener != null) listener.onOkClick(et_mac_address.getText().toString().trim());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // Only the Cancel button reaches onCancelClick. Closing with Back or a tap
                    // outside calls neither callback.
                    if (listener != null) listener.onCancelClick();
                }).create();
    }
}
