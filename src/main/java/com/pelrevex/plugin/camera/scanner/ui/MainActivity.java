/*
 * Hosts the scan flow and routes between its screens based on which fragment finished and with
 * what status. The camera screen comes first; a single photo goes to the crop screen and then the
 * result screen, while several photos go to the multi-crop screen. The result and multi-crop
 * screens end the activity, returning the file list as a JSON Result under the "respond" extra, or
 * a cancelled result when the list is null.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.camera.scanner.model.Result;
import com.pelrevex.plugin.camera.scanner.ui.base.BaseActivity;
import com.pelrevex.plugin.camera.scanner.ui.base.BaseFragment;

import java.io.File;

public class MainActivity extends BaseActivity {


    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is in front, so it does not dim during capture
        // and cropping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onFirstStep() {
        FragmentEntry.openCameraFragment(this);
    }

    @Override
    protected void jumpNextStep(BaseFragment f, BaseFragment.StepResult result) {

    }

    @Override
    public void onStepFinish(BaseFragment f, BaseFragment.StepResult result) {
        // status 1: step succeeded
        if (result.getStatus() == 1) {
            if (f instanceof TakePhotoFragment) {
                TakePhotoFragment.StepResultEx stepResultEx = (TakePhotoFragment.StepResultEx) result;
                // Example: two photos open multi-crop, while one photo opens the single crop
                // screen with that file.
                if (stepResultEx.getFileList().size() > 1) {
                    FragmentEntry.openMultiCropFragment(this, stepResultEx.getFileList());
                } else {
                    FragmentEntry.openCropFragment(this, new File(stepResultEx.getFileList().get(0)));
                }
            }  else if (f instanceof CropFragment) {
                CropFragment.StepResultEx stepResultEx = (CropFragment.StepResultEx) result;
                FragmentEntry.openResultFragment(this,stepResultEx.getFile());
            } else if (f instanceof ResultFragment) {
                ResultFragment.StepResultEx stepResultEx = (ResultFragment.StepResultEx) result;
                Intent data = new Intent();
                // A null list means there is nothing to return, so the caller gets RESULT_CANCELED
                // and no extra.
                if (stepResultEx.getFileList() == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    data.putExtra("respond", JSON.toJSONString( new Result(true,"拍照裁剪成功",stepResultEx.getFileList())));
                    setResult(RESULT_OK, data);
                }
                finish();
            }else if (f instanceof MultiCropFragment) {
                MultiCropFragment.StepResultEx stepResultEx = (MultiCropFragment.StepResultEx) result;
                Intent data = new Intent();
                if (stepResultEx.getFileList() == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    data.putExtra("respond", JSON.toJSONString(new Result(true,"拍照裁剪成功",stepResultEx.getFileList())));
                    setResult(RESULT_OK,data);
                }
                finish();
            }
        } else {
            // On a non-success status, the result screen still returns its list when it has one,
            // and any other screen sends the user back to the camera.
            if (f instanceof ResultFragment) {
                ResultFragment.StepResultEx stepResultEx = (ResultFragment.StepResultEx) result;
                Intent data = new Intent();
                if (stepResultEx.getFileList() == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    data.putExtra("respond", JSON.toJSONString( new Result(true,"拍照裁剪成功",stepResultEx.getFileList())));
                    setResult(RESULT_OK, data);
                }
                finish();
            } else {
                FragmentEntry.openCameraFragment(this);
            }
        }

    }

}
