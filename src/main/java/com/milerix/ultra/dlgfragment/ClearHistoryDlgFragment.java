/*
 * Confirms, then clears one watch history for the current playlist. The OK button runs
 * clearHistory, which reads the saved names from PreferenceHelper and resets each name's record
 * through RealmController. It then replaces the saved list with an empty one. Cancel changes
 * nothing.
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
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.WordModels;

import java.util.ArrayList;

/**
 * Asks before clearing a history: history_type 1 the movies with a saved position, 2 the recent
 * series. Confirming drops them from the catalogue's recent flags and from the saved name list.
 */
public class ClearHistoryDlgFragment extends DialogFragment {
    /**
     * 1 selects the movie history. Any other value is treated as the series history, both for the
     * title and in clearHistory.
     */
    public int history_type;

    public static ClearHistoryDlgFragment newInstance(Context context, int history_type) {
        ClearHistoryDlgFragment fragment = new ClearHistoryDlgFragment();
        fragment.history_type = history_type;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WordModels words = GetSharedInfo.getWordModel(requireContext());
        return new AlertDialog.Builder(requireActivity())
                .setTitle(history_type == 1 ? words.getClear_history_movies() : words.getClear_history_series())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> clearHistory())
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    private void clearHistory() {
        PreferenceHelper preferenceHelper = new PreferenceHelper(requireContext());
        // Each name is reset in the database before the list is emptied, because the loop needs
        // the saved names to know which records to reset.
        if (history_type == 1) {
            for (String name : preferenceHelper.getSharedPreferenceResumeModel()) {
                RealmController.with().addPositionToMovies(name, false, 0, 0, "");
            }
            preferenceHelper.setSharedPreferenceResumeModel(new ArrayList<>());
        } else {
            for (String name : preferenceHelper.getSharedPreferenceRecentSeriesNames()) {
                RealmController.with().addToRecentSeries(name, false, 0, 0);
            }
            preferenceHelper.setSharedPreferenceRecentSeriesNames(new ArrayList<>());
        }
    }
}
