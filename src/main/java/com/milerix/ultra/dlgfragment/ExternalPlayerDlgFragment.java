package com.milerix.ultra.dlgfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * A single-choice list (player, video connection, update period): picking an item reports its
 * index and closes the dialog.
 */
public class ExternalPlayerDlgFragment extends DialogFragment {
    public List<String> items;
    public String title;
    public int selected;
    public OnSelectPlayerListener listener;

    public interface OnSelectPlayerListener {
        void onSelect(int id);
    }

    public static ExternalPlayerDlgFragment newInstance(Context context, List<String> items, String title, int selected,
                                                        OnSelectPlayerListener listener) {
        ExternalPlayerDlgFragment fragment = new ExternalPlayerDlgFragment();
        fragment.items = items;
        fragment.title = title;
        fragment.selected = selected;
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity()).setTitle(title)
                .setSingleChoiceItems(items.toArray(new String[0]), selected, (dialog, which) -> {
                    if (listener != null) listener.onSelect(which);
                    dismiss();
                }).create();
    }
}
