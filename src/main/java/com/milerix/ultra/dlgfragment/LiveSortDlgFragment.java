/*
 * Wraps an AlertDialog single-choice list whose content comes from public fields set in
 * newInstance. ExternalPlayerDlgFragment fills the same fields and relies on this onCreateDialog.
 */
package com.milerix.ultra.dlgfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * A single-choice list (sort order, stream format, layout, time format, device type): picking an
 * item reports its index and closes the dialog.
 */
public class LiveSortDlgFragment extends DialogFragment {
    public List<String> items;
    /**
     * Index in items of the entry shown as checked; -1 checks none.
     */
    public int selected;
    public String title;
    public OnSelectItemListener listener;

    public interface OnSelectItemListener {
        void onSelect(int id);
    }

    public static LiveSortDlgFragment newInstance(Context context, List<String> items, int selected, String title,
                                                  OnSelectItemListener listener) {
        LiveSortDlgFragment fragment = new LiveSortDlgFragment();
        fragment.items = items;
        fragment.selected = selected;
        fragment.title = title;
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity()).setTitle(title)
                .setSingleChoiceItems(items.toArray(new String[0]), selected, (dialog, which) -> {
                    // which is the position in items, since the array is built from items in
                    // order. A null listener is skipped, but the dialog still closes.
                    if (listener != null) listener.onSelect(which);
                    dismiss();
                }).create();
    }
}
