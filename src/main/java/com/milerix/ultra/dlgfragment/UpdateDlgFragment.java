package com.milerix.ultra.dlgfragment;

import androidx.fragment.app.DialogFragment;

/**
 * The update dialog. The settings screen only keeps a field of this type; its version row shows
 * PlayerSupport.release instead.
 */
public class UpdateDlgFragment extends DialogFragment {
}
