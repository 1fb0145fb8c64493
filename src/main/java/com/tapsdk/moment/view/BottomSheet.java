package com.tapsdk.moment.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import java.lang.ref.WeakReference;

/**
 * A dialog at the bottom of the screen over the moment UI; the one showing is closed with the UI.
 */
public class BottomSheet extends Dialog {
    private static WeakReference<BottomSheet> showing;

    public BottomSheet(Context context) {
        super(context);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public void show() {
        super.show();
        showing = new WeakReference<>(this);
    }

    /**
     * Dismisses the bottom sheet that is open, if any.
     */
    public static void dismissWhenShow() {
        BottomSheet sheet = showing == null ? null : showing.get();
        showing = null;
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
    }
}
