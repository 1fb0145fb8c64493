package com.tds.common.widgets;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public class HoloThemeHelper {

    /**
     * Makes the blue divider under a Holo dialog's title transparent, if the dialog has one.
     */
    public static void fixHoloDialogBlueLine(Dialog dialog) {
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
