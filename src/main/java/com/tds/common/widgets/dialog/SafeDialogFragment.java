package com.tds.common.widgets.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * A platform DialogFragment whose show still works after the activity has saved its state.
 */
public class SafeDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        }
    }
}
