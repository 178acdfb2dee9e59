/*
 * Opens each screen of the scan flow by putting its input into a fresh argument Bundle and having
 * the activity replace the fragment in the content view. Every opener uses the same argument key,
 * which holds a File for the crop and result screens and an ArrayList of path strings for the
 * multi-crop screen.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import android.os.Bundle;

import com.pelrevex.plugin.camera.scanner.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class FragmentEntry {

    public static void openCameraFragment(BaseActivity baseActivity) {
        Bundle bundle = new Bundle();
        // The camera screen starts with an empty Bundle.
        TakePhotoFragment takePhotoFragment = new TakePhotoFragment();
        takePhotoFragment.setArguments(bundle);
        baseActivity.replaceFragment(android.R.id.content, takePhotoFragment);
    }

    public static void openCropFragment(BaseActivity baseActivity, File docFile) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(CropFragment.EXTRA_CROPPED_FILE, docFile);
        CropFragment cropFragment = new CropFragment();
        cropFragment.setArguments(bundle);
        baseActivity.replaceFragment(android.R.id.content, cropFragment);
    }

    public static void openMultiCropFragment(BaseActivity baseActivity, ArrayList<String> fileList) {
        Bundle bundle = new Bundle();
        // An ArrayList is Serializable, so the path list travels under the single-file key.
        bundle.putSerializable(CropFragment.EXTRA_CROPPED_FILE, fileList);
        MultiCropFragment cropFragment = new MultiCropFragment();
        cropFragment.setArguments(bundle);
        baseActivity.replaceFragment(android.R.id.content, cropFragment);
    }


    public static void openResultFragment(BaseActivity baseActivity, File docFile) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(CropFragment.EXTRA_CROPPED_FILE, docFile);
        ResultFragment resultFragment = new ResultFragment();
        resultFragment.setArguments(bundle);
        baseActivity.replaceFragment(android.R.id.content, resultFragment);
    }

}
