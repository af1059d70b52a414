package com.renvavo.niceibo.library.appulits;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.milerix.ultra.dlgfragment.LockDialog;
import com.milerix.ultra.helper.PreferenceHelper;

/**
 * Small screens shared by the settings: the parental control switch and the update download.
 */
public class ulits {

    /**
     * Turns the parental control on or off after the PIN lock.
     */
    public static void perantalDialog(Activity activity) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(activity);
        new LockDialog(activity, new LockDialog.OnPinListener() {
            @Override
            public void OnPinCorrect() {
                new AlertDialog.Builder(activity).setTitle("Controle parental")
                        .setSingleChoiceItems(new String[] {"Ativado", "Desativado"},
                                preferenceHelper.getSharedPreferenceParentControl() ? 0 : 1, (dialog, which) -> {
                                    preferenceHelper.setSharedPreferenceParentControl(which == 0);
                                    dialog.dismiss();
                                }).setNegativeButton("Voltar", null).show();
            }

            @Override
            public void OnPutPinCode() {
                Toast.makeText(activity, "Digite o PIN.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnPinIncorrect() {
                Toast.makeText(activity, "PIN incorreto.", Toast.LENGTH_SHORT).show();
            }
        }).show();
    }

    /**
     * Opens the update's download link.
     */
    public static void download(Activity activity, String apk_link) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk_link)));
    }
}
