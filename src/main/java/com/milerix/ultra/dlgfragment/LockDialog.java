/*
 * A plain Dialog that reads a PIN and routes the result to one of three OnPinListener callbacks.
 * onCreate wires OK to compare the entry with PreferenceHelper's stored PIN, then calls
 * OpenStateBridge.configureLockDialog last. ask covers the common case: run one Runnable on
 * success and show toasts otherwise.
 */
package com.milerix.ultra.dlgfragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.milerix.ultra.R;
import com.milerix.ultra.helper.PreferenceHelper;

import site.dravebex.player.OpenStateBridge;

/**
 * The parental PIN lock asked before a locked item or setting. It checks the built-in PIN of
 * PreferenceHelper; for a profile with imported parental settings OpenStateBridge takes it over.
 */
public class LockDialog extends Dialog {
    public EditText et_pass;
    public Button btn_ok;
    /**
     * Must be non-null, because the click handler calls it without a check.
     */
    public OnPinListener listener;

    public interface OnPinListener {
        void OnPinCorrect();

        void OnPutPinCode();

        void OnPinIncorrect();
    }

    public LockDialog(Context context, OnPinListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Shows the lock; the right PIN runs unlocked, a wrong one says so and runs nothing, and an
     * empty one repeats the dialog's prompt.
     */
    public static void ask(Context context, Runnable unlocked) {
        new LockDialog(context, new OnPinListener() {
            public void OnPinCorrect() {
                unlocked.run();
            }

            public void OnPutPinCode() {
                Toast.makeText(context, R.string.setting_enter_pin, Toast.LENGTH_SHORT).show();
            }

            public void OnPinIncorrect() {
                Toast.makeText(context, "PIN incorreto.", Toast.LENGTH_SHORT).show();
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_lock);
        et_pass = findViewById(R.id.et_pass);
        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(view -> {
            String pin = et_pass.getText().toString();
            if (pin.isEmpty()) {
                listener.OnPutPinCode();
            } else if (pin.equals(new PreferenceHelper(getContext()).getSharedPreferenceParentPassword())) {
                // The dialog closes before OnPinCorrect runs. A wrong PIN instead keeps it open
                // and clears the field for another try.
                dismiss();
                listener.OnPinCorrect();
            } else {
                listener.OnPinIncorrect();
                et_pass.setText("");
            }
        });
        // Runs after the views and the default click handler are set, so the bridge finds them in
        // place.
        OpenStateBridge.configureLockDialog(this);
    }
}
