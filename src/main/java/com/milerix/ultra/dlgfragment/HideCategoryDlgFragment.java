/*
 * Builds a checklist from RealmController's categories and PreferenceHelper's hidden ids, lets the
 * user toggle it, and writes the result back on OK. The ids list, the names array and the checked
 * array are kept index-aligned, so position i means the same category in all three. Cancel leaves
 * the saved list untouched.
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
import java.util.List;
import java.util.Map;

/**
 * Lists the catalogue's categories (category_type 0 live, 1 movies, 2 series) with the hidden ones
 * checked. OK saves the checked ones as hidden, which leaves them out of the category lists, and
 * tells the listener.
 */
public class HideCategoryDlgFragment extends DialogFragment {
    /**
     * Indexes PreferenceHelper's invisible-category lists, so it must be 0, 1 or 2. It also picks
     * the title, where any value other than 0 or 1 is taken as series.
     */
    public int category_type;
    public OnCategoryChangedListener listener;

    public interface OnCategoryChangedListener {
        void onCategoryChanged();
    }

    public static HideCategoryDlgFragment newInstance(Context context, int category_type) {
        HideCategoryDlgFragment fragment = new HideCategoryDlgFragment();
        fragment.category_type = category_type;
        return fragment;
    }

    public void setOnCategoryChangedListener(OnCategoryChangedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(requireContext());
        List<String> hidden = preferenceHelper.getSharedPreferenceInvisibleCategories(category_type);
        Map<String, String> categories = RealmController.with().getCategories(category_type, new ArrayList<>());
        // keySet and values of the same unchanged map iterate in the same order, which is what
        // keeps ids[i] and names[i] pointing at one category.
        List<String> ids = new ArrayList<>(categories.keySet());
        String[] names = categories.values().toArray(new String[0]);
        boolean[] checked = new boolean[ids.size()];
        for (int i = 0; i < checked.length; i++) checked[i] = hidden.contains(ids.get(i));
        WordModels words = GetSharedInfo.getWordModel(requireContext());
        String title = category_type == 0 ? words.getHide_live_category()
                : category_type == 1 ? words.getHide_vod_category() : words.getHide_series_category();
        return new AlertDialog.Builder(requireActivity()).setTitle(title)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    List<String> next = new ArrayList<>();
                    // Only ids still listed are saved. With ids [a, b, c] and a stored hidden list
                    // [b, z], b starts checked, and OK with no changes saves [b], dropping z.
                    for (int i = 0; i < checked.length; i++) if (checked[i]) next.add(ids.get(i));
                    preferenceHelper.setSharedPreferenceInvisibleCategories(category_type, next);
                    if (listener != null) listener.onCategoryChanged();
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
