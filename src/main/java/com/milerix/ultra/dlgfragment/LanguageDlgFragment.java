/*
 * Shows the account's language names as a single-choice list and hands the picked LanguageModel's
 * fields to the listener. names is built in the same order as languages, so the clicked position
 * indexes straight back into the list.
 */
package com.milerix.ultra.dlgfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.milerix.ultra.models.LanguageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's languages: picking one reports its index, name and code and closes the dialog.
 */
public class LanguageDlgFragment extends DialogFragment {
    public List<LanguageModel> languages;
    /**
     * Position checked when the list opens; AlertDialog checks none for -1.
     */
    public int selected;
    public OnSelectLanguageListener listener;

    public interface OnSelectLanguageListener {
        void onSelect(int position, String name, String code);
    }

    public static LanguageDlgFragment newInstance(Context context, List<LanguageModel> languages, int selected,
                                                  OnSelectLanguageListener listener) {
        LanguageDlgFragment fragment = new LanguageDlgFragment();
        // A null list becomes an empty one, so onCreateDialog can size the names array without a
        // null check; the dialog then has no items.
        fragment.languages = languages == null ? new ArrayList<>() : languages;
        fragment.selected = selected;
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[languages.size()];
        for (int i = 0; i < names.length; i++) names[i] = languages.get(i).getName();
        return new AlertDialog.Builder(requireActivity())
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    LanguageModel language = languages.get(which);
                    if (listener != null) listener.onSelect(which, language.getName(), language.getCode());
                    // There is no OK button, so the click itself confirms the choice and closes
                    // the dialog.
                    dismiss();
                }).create();
    }
}
