/*
 * Three PIN fields share one TextWatcher and one OK handler. Editing any field clears all error
 * marks, unless OpenStateBridge.parentTextChanged reports it handled the change. OK runs
 * changePassword, which checks the fields in a fixed order and stores the new PIN only when all
 * checks pass. OpenStateBridge.configureParentDialog runs after this wiring.
 */
package com.milerix.ultra.dlgfragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.milerix.ultra.R;
import com.milerix.ultra.helper.PreferenceHelper;

import site.dravebex.player.OpenStateBridge;

/**
 * Changes the parental PIN: the current one, then the new one twice. For a profile with imported
 * parental settings OpenStateBridge takes the dialog over (its PIN, 4 to 16 digits); otherwise the
 * built-in PIN of PreferenceHelper is changed.
 */
public class ParentControlDlgFragment extends DialogFragment {
    public EditText et_password, et_new_password, et_confirm_password;
    public Button btn_ok;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_parent_control, container, false);
        et_password = view.findViewById(R.id.et_password);
        et_new_password = view.findViewById(R.id.et_new_password);
        et_confirm_password = view.findViewById(R.id.et_confirm_password);
        btn_ok = view.findViewById(R.id.btn_ok);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Errors are cleared on every keystroke, so a mark never outlives the text it was
                // about.
                if (!OpenStateBridge.parentTextChanged(ParentControlDlgFragment.this)) {
                    et_password.setError(null);
                    et_new_password.setError(null);
                    et_confirm_password.setError(null);
                }
            }
        };
        et_password.addTextChangedListener(watcher);
        et_new_password.addTextChangedListener(watcher);
        et_confirm_password.addTextChangedListener(watcher);
        btn_ok.setOnClickListener(v -> changePassword());
        OpenStateBridge.configureParentDialog(this);
        return view;
    }

    /**
     * The checks stop at the first failure and mark only that field. With stored PIN 0000,
     * entering 0000, 1234 and 1243 fails only the confirmation. Entering 1111 as the current PIN
     * fails the first check whatever the others hold.
     */
    private void changePassword() {
        PreferenceHelper preferenceHelper = new PreferenceHelper(requireContext());
        String password = et_new_password.getText().toString();
        // The current PIN is compared with the stored value, which is 0000 until a PIN has been
        // saved.
        if (!et_password.getText().toString().equals(preferenceHelper.getSharedPreferenceParentPassword())) {
            et_password.setError("PIN incorreto.");
        } else if (password.isEmpty()) {
            et_new_password.setError("Digite o novo PIN.");
        } else if (!password.equals(et_confirm_password.getText().toString())) {
            et_confirm_password.setError("Os PINs não coincidem.");
        } else {
            // Saved with apply, so the in-memory value changes at once and LockDialog reads the
            // new PIN on its next check.
            preferenceHelper.setSharedPreferenceParentPassword(password);
            Toast.makeText(requireContext(), "PIN alterado.", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
