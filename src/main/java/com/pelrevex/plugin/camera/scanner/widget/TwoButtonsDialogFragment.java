/*
 * Shows a non-cancelable dialog with a title, a message and two text buttons, and reports which
 * button was pressed to an OnClickListener. Either factory builds the fragment, stores the texts
 * in the arguments bundle and sets the listener. onCreateView reads that bundle, falling back to
 * string resources, and routes both buttons to onClick. onClick turns the clicked view into
 * Which_ButtonLeft or Which_ButtonRight, tells the listener and dismisses the dialog. The
 * showAllowingStateLoss pair add the fragment in the same way as the progress dialog's.
 */
package com.pelrevex.plugin.camera.scanner.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.tools.ReflectTool;

/**
 * Description: supports only two buttons: cancel and confirm
 * when to cancel it, it will invoke onClick(DialogFragment dialog, int which) with which equals to Which_ButtonLeft that is 10
 * when to confirm it, it will invoke onClick(DialogFragment dialog, int which) with which equals to Which_ButtonRight that is 11
 */
public class TwoButtonsDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String Extra_Title = "extraTitle";
    private static final String Extra_Content = "extraContent";
    private static final String Extra_BtnLeft = "extraBtnLeft";
    private static final String Extra_BtnRight = "extraBtnRight";

    /**
     * The listener lives only in this field and not in the bundle, so after the system recreates
     * the fragment it is null and a click only dismisses.
     */
    private OnClickListener onClickListener;

    /**
     * tv_cancel
     */
    public static final int Which_ButtonLeft = 10;
    /**
     * tv_enter
     */
    public static final int Which_ButtonRight = 11;

    /**
     * Bundle.getCharSequence with a default also returns the default for a stored null, so a null
     * title or button text falls back to the string resources.
     */
    public static TwoButtonsDialogFragment getTwoButtonsAlertDialogFragment(CharSequence title, CharSequence content, CharSequence btnLeft, CharSequence btnRight, OnClickListener onClickListener) {

        TwoButtonsDialogFragment dialogFragment = new TwoButtonsDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putCharSequence(Extra_Title, title);
        bundle.putCharSequence(Extra_Content, content);
        bundle.putCharSequence(Extra_BtnLeft, btnLeft);
        bundle.putCharSequence(Extra_BtnRight, btnRight);

        dialogFragment.setArguments(bundle);

        dialogFragment.setOnClickListener(onClickListener);

        return dialogFragment;
    }

    /**
     * Only the message is stored, so the title and the buttons show the tips, cancel and confirm
     * strings.
     */
    public static TwoButtonsDialogFragment getTwoButtonsAlertDialogFragment(CharSequence content, OnClickListener onClickListener) {

        TwoButtonsDialogFragment dialogFragment = new TwoButtonsDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putCharSequence(Extra_Content, content);

        dialogFragment.setArguments(bundle);

        dialogFragment.setOnClickListener(onClickListener);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);

        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment places the returned view itself.
        View view = inflater.inflate(R.layout.layout_dialog_alert, container, false);

        //This leaves the screen on for the entire dialog showing.
        view.setKeepScreenOn(true);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvEnter = view.findViewById(R.id.tv_enter);

        tvCancel.setOnClickListener(this);
        tvEnter.setOnClickListener(this);

        Bundle bundle = getArguments();

        // A fragment built without arguments keeps whatever texts the layout defines.
        if (bundle != null) {

            tvTitle.setText(bundle.getCharSequence(Extra_Title, getString(R.string.tips)));

            tvMessage.setText(bundle.getCharSequence(Extra_Content, ""));

            tvCancel.setText(bundle.getCharSequence(Extra_BtnLeft, getString(R.string.cancel)));

            tvEnter.setText(bundle.getCharSequence(Extra_BtnRight, getString(R.string.confirm)));
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        // The button is matched by view id. A click from any other view still reaches
        // dismissAllowingStateLoss, but the listener is not called.
        if (v.getId() == R.id.tv_cancel) {
            if (onClickListener != null)
                onClickListener.onClick(this, Which_ButtonLeft);
        } else if (v.getId() == R.id.tv_enter) {
            if (onClickListener != null)
                onClickListener.onClick(this, Which_ButtonRight);
        }

        // Dismissal runs after the listener returns, and the state-loss variant avoids an
        // exception when the click comes after the host saved its state.
        dismissAllowingStateLoss();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * resolve the bug of java.lang.IllegalStateException: can not perform this action after onSaveInstanceState
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) throws Exception {
        ReflectTool.setValue(this, "mDismissed", false);
        ReflectTool.setValue(this, "mShownByMe", true);

        FragmentTransaction ft = manager.beginTransaction();

        ft.add(this, tag);

        ft.commitAllowingStateLoss();
    }

    /**
     * resolve the bug of java.lang.IllegalStateException: can not perform this action after onSaveInstanceState
     */
    public int showAllowingStateLoss(FragmentTransaction transaction, String tag) throws Exception {
        // Same steps as in ProgressDialog; the value returned is the id from
        // commitAllowingStateLoss, which is negative unless the transaction was added to the back
        // stack.
        ReflectTool.setValue(this, "mDismissed", false);
        ReflectTool.setValue(this, "mShownByMe", true);

        transaction.add(this, tag);

        ReflectTool.setValue(this, "mViewDestroyed", false);

        int tmpBackStackId = transaction.commitAllowingStateLoss();

        ReflectTool.setValue(this, "mBackStackId", tmpBackStackId);

        return tmpBackStackId;
    }

    /**
     * The fragment passed in is this dialog, which is dismissed as soon as the callback returns.
     */
    public interface OnClickListener {
        void onClick(DialogFragment dialogFragment, int which);
    }
}
