package com.pelrevex.plugin.camera.scanner.tools;

import android.hardware.camera2.CameraCharacteristics;

import java.io.File;

/**
 * Types shared between the camera step and CameraHelper.
 */
public interface ICamera2 {

    enum CameraType {
        BACK(CameraCharacteristics.LENS_FACING_BACK);

        final int lensFacing;

        CameraType(int lensFacing) {
            this.lensFacing = lensFacing;
        }
    }

    enum MediaType {
        JPEG
    }

    interface TakePhotoListener {
        /**
         * Called on the camera thread once the JPEG is written.
         */
        void onTakePhotoFinish(File file, int width, int height, int orientation);
    }

    interface CameraReady {
        void onCameraReady();
    }
}
