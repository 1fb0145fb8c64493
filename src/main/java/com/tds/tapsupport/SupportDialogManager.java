/*
 * Tracks the current activity and one support dialog through weak references, so neither is kept
 * alive by these static fields. setActivity must run before showDialog, which otherwise does
 * nothing. showDialog adds a SupportDialog fragment carrying the URL under the "url" key.
 * closeDialog dismisses that dialog at once if it is showing, or else defers the dismissal to the
 * dialog's after-result callback.
 */
package com.tds.tapsupport;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;

import com.tds.tapsupport.view.SupportDialog;

import java.lang.ref.WeakReference;

public class SupportDialogManager {
    private static WeakReference<SupportDialog> supportDialogReference;
    private static WeakReference<Activity> currentActivityReference;

    public static void setActivity (Activity activity){
        currentActivityReference = new WeakReference<>(activity);
    }

    static Activity getActivity(){
        if(currentActivityReference==null || currentActivityReference.get()==null)
            return null;
        return currentActivityReference.get();
    }

    /**
     * A null or empty URL, or no live activity, returns with no effect. A new dialog is created
     * only when isShowing reports none.
     */
    public static void showDialog(final String url){
        if(TextUtils.isEmpty(url)) return;
        if(getActivity()==null) return;
        if (!isShowing()) {
            SupportDialog supportDialog = new SupportDialog();

            Bundle bundle = new Bundle();
            bundle.putString("url" , url);
            supportDialog.setArguments(bundle);
            supportDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.add(supportDialog,supportDialog.getClass().getSimpleName());
            // Committing while allowing state loss lets the add go through even after the activity
            // has saved its state.
            fragmentTransaction.commitAllowingStateLoss();
            supportDialogReference = new WeakReference<SupportDialog>(supportDialog);
        }
    }

    static void closeDialog() {
        if(isShowing()) {
            supportDialogReference.get().dismissAllowingStateLoss();
            supportDialogReference.clear();
        }
        else if(supportDialogReference!=null && supportDialogReference.get()!=null){
            // Dialog not showing yet: dismiss once it reports back
            supportDialogReference.get().setAfterResultCallBack(new SupportDialog.AfterResultCallBack() {
                @Override
                public void onBack() {
                    supportDialogReference.get().dismissAllowingStateLoss();
                    supportDialogReference.clear();
                }
            });
        }
    }

    /**
     * A null reference, or one whose dialog has been collected, counts as not showing.
     */
    private static boolean isShowing() {
        if(supportDialogReference==null) return false;
        if(supportDialogReference.get() == null) return false;
        if(supportDialogReference.get().isShowing()) return true;
        return false;
    }

}
