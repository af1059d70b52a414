/*
 * Declares the add/edit playlist dialog. newInstance stores the caller's context, the edited
 * position and the reload callback as plain fields. When the fragment is created, it is handed to
 * AdapterAndroid.blockListEditFragment, which decides what the dialog does.
 */
package com.milerix.ultra.dlgfragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import site.dravebex.player.AdapterAndroid;

/**
 * The add/edit playlist dialog. Editing an existing playlist is refused (AdapterAndroid
 * blockListEditFragment): the dialog closes with a notice to delete the old list and add a new one.
 */
public class AddPlaylistDlgFragment extends DialogFragment {
    public interface OnPlaylistChangedListener {
        void onReload(Object model, boolean changed);
    }

    public Context context;
    /**
     * The edited playlist's position, or -1 when a new one is added.
     */
    public int playlist_position = -1;
    public OnPlaylistChangedListener listener;

    public static AddPlaylistDlgFragment newInstance(Context context, int playlist_position, OnPlaylistChangedListener listener) {
        AddPlaylistDlgFragment fragment = new AddPlaylistDlgFragment();
        fragment.context = context;
        fragment.playlist_position = playlist_position;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the fragment is already attached when it is handed
        // over.
        AdapterAndroid.blockListEditFragment(this);
    }
}
