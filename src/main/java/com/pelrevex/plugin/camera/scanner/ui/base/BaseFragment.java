package com.pelrevex.plugin.camera.scanner.ui.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 基础 Fragment: one step of the scan flow. The hosting BaseActivity is the Callback that each
 * step reports to when it finishes.
 */
public class BaseFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    protected View rootView;

    protected BaseActivity baseActivity;

    protected Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
        callback = baseActivity;
    }

    /**
     * @return true when the step consumed the back press
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }

    public interface Callback {
        void onStepFinish(BaseFragment f, StepResult result);
    }

    /**
     * status 1: the step succeeded; anything else: it did not.
     */
    public static class StepResult {
        private int status;
        private String message;

        public StepResult(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }
    }
}
