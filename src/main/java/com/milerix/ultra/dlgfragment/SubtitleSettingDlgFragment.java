/*
 * Shows three size labels as a single-choice list, checked at the stored size, and writes the
 * picked index straight to PreferenceHelper.
 */
package com.milerix.ultra.dlgfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;

/**
 * The subtitle text size (small, medium, large), saved as soon as one is picked.
 */
public class SubtitleSettingDlgFragment extends DialogFragment {

    public static SubtitleSettingDlgFragment newInstance(Context context) {
        return new SubtitleSettingDlgFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(requireContext());
        return new AlertDialog.Builder(requireActivity())
                .setTitle(GetSharedInfo.getWordModel(requireContext()).getSubtitle_settings())
                .setSingleChoiceItems(new String[] {"Pequena", "Média", "Grande"},
                        preferenceHelper.getSharedPreferenceSubtitleSize(), (dialog, which) -> {
                            // which is the label's position, 0 to 2, matching the stored size
                            // scale; with the default of 1 the middle label opens checked. There
                            // is no Cancel button, and Back leaves the size unchanged.
                            preferenceHelper.setSharedPreferenceSubtitleSize(which);
                            dismiss();
                        }).create();
    }
}
