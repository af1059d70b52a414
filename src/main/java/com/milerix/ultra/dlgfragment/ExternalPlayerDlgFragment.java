/*
 * Reuses LiveSortDlgFragment's single-choice dialog under its own listener type, which newInstance
 * adapts to the parent's listener.
 */
package com.milerix.ultra.dlgfragment;

import android.content.Context;

import java.util.List;

/**
 * A single-choice list (player, video connection, update period): picking an item reports its
 * index and closes the dialog.
 */
public class ExternalPlayerDlgFragment extends LiveSortDlgFragment {

    public interface OnSelectPlayerListener {
        void onSelect(int id);
    }

    public static ExternalPlayerDlgFragment newInstance(Context context, List<String> items, String title, int selected,
                                                        OnSelectPlayerListener listener) {
        ExternalPlayerDlgFragment fragment = new ExternalPlayerDlgFragment();
        fragment.items = items;
        fragment.title = title;
        fragment.selected = selected;
        // A bound method reference on a null receiver throws at once, so null stays null here. The
        // parent dialog skips a null listener.
        fragment.listener = listener == null ? null : listener::onSelect;
        return fragment;
    }
}
