/*
 * Shows one photo in a crop view and lets the user adjust, rotate and confirm the crop as one step
 * of the scan flow. The photo arrives as a File argument, and the corners the crop view finds on
 * load are kept so the mode button can switch between them and the whole image. Confirming writes
 * the cropped bitmap as a JPEG into the external "crop" folder and reports it as a StepResultEx
 * with status 1. Going back asks first, then deletes the files in the external "doc" folder and
 * reports status 0.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.tools.DialogTool;
import com.pelrevex.plugin.camera.scanner.ui.base.BaseFragment;
import com.pelrevex.plugin.camera.scanner.widget.TwoButtonsDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import me.pqpo.smartcropperlib.view.CropImageView;

public class CropFragment extends BaseFragment implements View.OnClickListener {

    public static final String EXTRA_CROPPED_FILE = "extra_cropped_file";
    protected CropImageView ivCrop;
    /**
     * True while the crop view shows the detected corners; the mode button flips it.
     */
    protected boolean autoCrop = true;
    /**
     * Corners read from the crop view right after the image is set, and restored when switching
     * back to auto mode.
     */
    protected Point[] autoPoints;
    protected ImageView ivIconCrop;
    protected TextView tvIconCrop;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView and baseActivity are not declared here; they come from BaseFragment.
        rootView = inflater.inflate(R.layout.fragment_single_crop, container, false);
        ivCrop = rootView.findViewById(R.id.iv_crop);
        ivIconCrop = rootView.findViewById(R.id.iv_icon_crop);
        tvIconCrop = rootView.findViewById(R.id.tv_icon_crop);
        rootView.findViewById(R.id.iv_crop).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.ll_next_step).setOnClickListener(this);
        rootView.findViewById(R.id.ll_crop_mode).setOnClickListener(this);
        rootView.findViewById(R.id.ll_turn_left).setOnClickListener(this);
        rootView.findViewById(R.id.ll_turn_right).setOnClickListener(this);
        if (getArguments() != null) {
            // The same argument key carries a path list for the multi-crop screen; here the cast
            // requires a single File.
            File cropFile = (File) getArguments().getSerializable(EXTRA_CROPPED_FILE);
            if (cropFile != null) {
                try (FileInputStream in = new FileInputStream(cropFile)) {
                    Bitmap cropBitmap = BitmapFactory.decodeStream(in);
                    ivCrop.setImageToCrop(cropBitmap);
                    // Read back after setImageToCrop so that it holds the corners the view picked
                    // for this image.
                    autoPoints = ivCrop.getCropPoints();
                } catch (IOException e) {
                    // If the file cannot be opened, the view stays empty and autoPoints stays
                    // null; only a toast tells the user.
                    e.printStackTrace();
                    Toast.makeText(baseActivity.getApplicationContext(),"加载图片时发生了错误", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Saves at JPEG quality 100; returns false when the file could not be written.
     */
    private boolean saveImage(Bitmap resultBitmap, File cropFile) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(cropFile);
            boolean saved = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true after merely showing the dialog, so the back press counts as handled
        // whether or not the user confirms; the other button does nothing.
        DialogTool.showTwoButtonDialog(getChildFragmentManager(), "你将丢弃此图片，是否继续？", new TwoButtonsDialogFragment.OnClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                // Which_ButtonRight: the confirm button
                if (TwoButtonsDialogFragment.Which_ButtonRight == which) {
                    // Confirming deletes each direct entry of the external "doc" folder before
                    // leaving the step.
                    File cacheFile = baseActivity.getExternalFilesDir("doc");
                    if (cacheFile != null) {
                        if (cacheFile.exists()) {
                            for (File file : cacheFile.listFiles()) {
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                    // Status 0 tells MainActivity the step did not succeed, and it then reopens
                    // the camera.
                    callback.onStepFinish(CropFragment.this, new BaseFragment.StepResult(0, "用户取消"));
                }
            }
        });
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            onBackPressed();
        } else if (view.getId() == R.id.ll_next_step) {
            // When canRightCrop is false, the user only sees a toast and stays on this step.
            if (ivCrop.canRightCrop()) {
                Bitmap resultBitmap = ivCrop.crop();
                if (resultBitmap != null) {
                    // Named after the current time in milliseconds, inside the app's external
                    // "crop" folder.
                    File cropFile = new File(baseActivity.getExternalFilesDir("crop"), System.currentTimeMillis() + ".jpg");
                    // A file that could not be written is not passed on: the step stays.
                    if (saveImage(resultBitmap, cropFile)) {
                        StepResultEx stepResultEx = new StepResultEx(1, "裁剪成功");
                        stepResultEx.setFile(cropFile);
                        // Status 1 with the file attached lets MainActivity open the result screen
                        // for it.
                        callback.onStepFinish(this, stepResultEx);
                    } else {
                        Toast.makeText(baseActivity, "保存图片时发生了错误", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(baseActivity, "cannot crop correctly", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.ll_crop_mode) {
            // Example: starting in auto mode, the first tap sets autoCrop to false and selects the
            // whole image, labelling the button for going back; the next tap restores autoPoints.
            autoCrop = !autoCrop;
            if (autoCrop) {
                // Reuses the corners saved at load, so any manual adjustment made earlier is
                // replaced.
                ivCrop.setCropPoints(autoPoints);
                ivIconCrop.setImageResource(R.drawable.ic_all_border);
                tvIconCrop.setText("全部");
            } else {
                ivCrop.setFullImgCrop();
                ivIconCrop.setImageResource(R.drawable.ic_auto_crop);
                tvIconCrop.setText("自动");
            }
        } else if (view.getId() == R.id.ll_turn_right) {
            ivCrop.turnCropRight();
        } else if (view.getId() == R.id.ll_turn_left) {
            ivCrop.turnCropLeft();
        }
    }

    /**
     * Carries the saved crop file along with the status and message; MainActivity casts to this
     * type when the step comes from this fragment.
     */
    public static class StepResultEx extends StepResult {
        private File file;

        public StepResultEx(int status, String message) {
            super(status, message);
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }
}
