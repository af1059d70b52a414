package com.milerix.ultra.dlgfragment;

import androidx.fragment.app.DialogFragment;

/**
 * The add/edit playlist dialog. Only the part AdapterAndroid refers to directly is here yet; the
 * dialog itself comes with the playlist selector.
 */
public class AddPlaylistDlgFragment extends DialogFragment {
    /**
     * The edited playlist's position, or -1 when a new one is added.
     */
    public int playlist_position = -1;
}
