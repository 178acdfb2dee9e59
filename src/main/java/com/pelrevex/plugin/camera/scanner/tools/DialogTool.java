/*
 * Shows dialog fragments under fixed tags, so that at most one dialog per tag is shown through a
 * given fragment manager. Each method first removes any fragment already holding its tag, then
 * builds a new dialog and shows it while allowing state loss. Any exception thrown while showing
 * is printed and swallowed, so callers never see it.
 */
package com.pelrevex.plugin.camera.scanner.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelrevex.plugin.camera.scanner.widget.ProgressDialog;
import com.pelrevex.plugin.camera.scanner.widget.TwoButtonsDialogFragment;

public class DialogTool {
    private static final String TWO_BUTTON_DIALOG_TAG = "twoButtonDialogTag";
    private static final String RESET_LOCATION_DIALOG_TAG = "resetLocationDialogTag";
    private static final String ONE_BUTTON_DIALOG_TAG = "oneButtonDialogTag";
    private static final String PROGRESS_BUTTON_DIALOG_TAG = "progressDialogTag";

    private DialogTool() {
    }

    public static void showTwoButtonDialog(FragmentManager fragmentManager, CharSequence title, CharSequence message
            , CharSequence confirmBtnText, CharSequence cancelBtnText, TwoButtonsDialogFragment.OnClickListener listener) {
        // Removing the previous dialog first keeps repeated calls from stacking two dialogs under
        // the same tag.
        Fragment frag = fragmentManager.findFragmentByTag(TWO_BUTTON_DIALOG_TAG);
        if (frag != null) {
            // commitAllowingStateLoss lets the removal go through even after the host saved its
            // state, at the cost of it not being restored.
            fragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss();
        }
        TwoButtonsDialogFragment twoButtonsAlertDialogFragment =
                TwoButtonsDialogFragment.getTwoButtonsAlertDialogFragment(title, message, cancelBtnText
                        , confirmBtnText, listener);
        try {
            twoButtonsAlertDialogFragment.showAllowingStateLoss(fragmentManager, TWO_BUTTON_DIALOG_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the same replace-then-show steps but passes only the message and listener to the dialog
     * factory.
     */
    public static void showTwoButtonDialog(FragmentManager fragmentManager, CharSequence message, TwoButtonsDialogFragment.OnClickListener listener) {
        Fragment frag = fragmentManager.findFragmentByTag(TWO_BUTTON_DIALOG_TAG);
        if (frag != null) {
            fragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss();
        }
        TwoButtonsDialogFragment twoButtonsAlertDialogFragment =
                TwoButtonsDialogFragment.getTwoButtonsAlertDialogFragment(message, listener);
        try {
            twoButtonsAlertDialogFragment.showAllowingStateLoss(fragmentManager, TWO_BUTTON_DIALOG_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ProgressDialog showProgressDialog(FragmentManager fragmentManager, CharSequence message) {
        Fragment frag = fragmentManager.findFragmentByTag(PROGRESS_BUTTON_DIALOG_TAG);
        if (frag != null) {
            fragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss();
        }
        ProgressDialog progressDialog = ProgressDialog.getProgressDialog(message);
        try {
            progressDialog.showAllowingStateLoss(fragmentManager, PROGRESS_BUTTON_DIALOG_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is returned even if showing it threw, so the caller still holds the instance
        // it created.
        return progressDialog;
    }
}
