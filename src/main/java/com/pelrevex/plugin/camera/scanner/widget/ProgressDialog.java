/*
 * Shows a non-cancelable dialog with one line of text, made through getProgressDialog, which
 * stores the text in the arguments bundle under Extra_Content. onCreateView inflates the loading
 * layout, keeps the text view in tvMessage and pushes the stored text through updateMessage.
 * onStart then widens the window to the display width. Either showAllowingStateLoss adds the
 * fragment with commitAllowingStateLoss, so it can be shown after the host has saved its state.
 */
package com.pelrevex.plugin.camera.scanner.widget;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.tools.ReflectTool;

public class ProgressDialog extends DialogFragment {
    public static final String Extra_Content = "extraContent";
    private TextView tvMessage;

    /**
     * Keeping the text in the arguments means a dialog rebuilt by the system shows the same
     * message.
     */
    public static ProgressDialog getProgressDialog(CharSequence content) {
        ProgressDialog dialogFragment = new ProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putCharSequence(Extra_Content, content);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);

        // Back presses and outside taps do not close it, so the caller has to dismiss it.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_loading, container);

        tvMessage = view.findViewById(R.id.tv_content);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // A missing or null value gives an empty message instead of null.
            CharSequence content = bundle.getCharSequence(Extra_Content, "");

            updateMessage(content);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // change dialog width
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Only the width changes, while the height stays at the window's current value; on a
        // display 1080 pixels wide the dialog becomes 1080 pixels wide.
        getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
    }

    public void updateMessage(CharSequence content) {
        // tvMessage is null until onCreateView runs, so earlier calls are dropped, and the new
        // text never reaches the bundle.
        if (tvMessage != null) {
            tvMessage.setText(content);
        }
    }

    /**
     * resolve the bug of java.lang.IllegalStateException: can not perform this action after onSaveInstanceState
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) throws Exception {
        // Passes the field names that the support DialogFragment uses for its shown state, so a
        // later dismiss behaves as after show(); if these calls throw, nothing has been committed
        // yet.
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
        // Besides the two flags, this also passes mViewDestroyed before the commit and the commit
        // result as mBackStackId after it. The returned id is negative unless the transaction was
        // put on the back stack.
        ReflectTool.setValue(this, "mDismissed", false);
        ReflectTool.setValue(this, "mShownByMe", true);

        transaction.add(this, tag);

        ReflectTool.setValue(this, "mViewDestroyed", false);

        int tmpBackStackId = transaction.commitAllowingStateLoss();

        ReflectTool.setValue(this, "mBackStackId", tmpBackStackId);

        return tmpBackStackId;
    }
}
