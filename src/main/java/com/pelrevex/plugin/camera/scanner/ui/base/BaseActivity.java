/*
 * Base activity for a flow of BaseFragment steps. onCreate colours the status bar and then calls
 * onFirstStep. Subclasses show steps through replaceFragment or addFragment, which record the
 * current step in baseFragment, and back presses go to that step first.
 */
package com.pelrevex.plugin.camera.scanner.ui.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.pelrevex.plugin.camera.scanner.R;

/**
 * 基础 Activity
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseFragment.Callback {

    protected Context mContext;

    protected BaseFragment baseFragment;

    /**
     * When true, the back key is ignored entirely.
     */
    protected boolean lockBackKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setStatusBarBackground(R.color.colorPrimaryDark);
        onFirstStep();
    }

    @Override
    public void onBackPressed() {
        if (lockBackKey) {
            return;
        }
        // The step handles back first, and default handling runs only when it returns false. With
        // no step recorded, back does nothing.
        if (baseFragment != null && !baseFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mContext = null;
    }

    protected abstract void jumpNextStep(BaseFragment preFragment, BaseFragment.StepResult stepResult);

    protected abstract void onFirstStep();

    public void setStatusBarBackground(int colorId) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        try {
            // The status bar colour needs API 21 or higher; older devices keep the default. Any
            // exception is printed and swallowed.
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(colorId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commitAllowingStateLoss lets the switch happen even after state is saved. baseFragment is
     * updated at once, although the transaction itself runs later.
     */
    public void replaceFragment(int layoutId, BaseFragment baseFragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(layoutId, baseFragment)
                .commitAllowingStateLoss();
        this.baseFragment = baseFragment;
    }

    /**
     * Adds the step on top of the current one and pushes a back-stack entry named by its class.
     */
    public void addFragment(int layoutId, BaseFragment baseFragment) {
        getSupportFragmentManager().beginTransaction()
                .add(layoutId, baseFragment)
                .addToBackStack(baseFragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
        this.baseFragment = baseFragment;
    }

}
