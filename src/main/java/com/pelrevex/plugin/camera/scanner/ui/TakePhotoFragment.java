/*
 * Shows a live camera preview, takes photos through CameraHelper, and passes the resulting file
 * paths to the step callback. It reports after each shot in single mode, on demand in multi mode,
 * or after up to nine gallery images are picked. HorizontalViewTouchListener sorts touches into
 * short taps and two-finger pinches. Taps move the focus ring through FoucesAnimation and request
 * focus; pinches go to CameraTouch, which turns them into zoom levels kept in step with the zoom
 * SeekBar. Opening the camera waits for the runtime permissions and an available TextureView
 * surface. One fileList of paths is shared by capture, album selection, preview, discard and every
 * result sent.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.tools.CameraHelper;
import com.pelrevex.plugin.camera.scanner.tools.DialogTool;
import com.pelrevex.plugin.camera.scanner.tools.GlideImageEngine;
import com.pelrevex.plugin.camera.scanner.tools.ICamera2;
import com.pelrevex.plugin.camera.scanner.ui.base.BaseFragment;
import com.pelrevex.plugin.camera.scanner.widget.AutoFitTextureView;
import com.pelrevex.plugin.camera.scanner.widget.TwoButtonsDialogFragment;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the camera callbacks and the sensor listener itself, so CameraHelper and
 * SensorManager call straight back into this fragment.
 */
public class TakePhotoFragment extends BaseFragment implements View.OnClickListener, ICamera2.TakePhotoListener, SensorEventListener, ICamera2.CameraReady {

    /**
     * Matched in onActivityResult so that only results from the album picker are read as selected
     * paths.
     */
    private static final int REQUEST_CODE_SELECT_ALBUM = 200;

    private static final String TAG = MainActivity.class.getSimpleName();

    //权限
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Created in initCameraMode; initCamera returns without doing anything while this is still
     * null.
     */
    private CameraHelper cameraHelper;

    //一个拖动条
    protected SeekBar videoScale;
    //拍摄按钮
    protected ImageView videoRecord;
    //缩放条布局
    protected RelativeLayout videoScaleBarLayout;
    //焦点
    protected ImageView videoFouces;
    //加
    protected ImageView videoAdd;
    //减
    protected ImageView videoMinus;
    //渲染相机背景图像的TextureView
    protected AutoFitTextureView videoTexture;
    /**
     * Path requested from the helper for the latest capture; a null path skips the shot.
     */
    private String mCameraPath;
    private FoucesAnimation mFoucesAnimation;
    private CameraTouch mCameraTouch;
    /**
     * Set when a zoom drag or pinch starts and consumed by seekBarDelayedHind, so one hide is
     * scheduled per gesture start.
     */
    private boolean isCanHind;
    /**
     * True when the view was created without camera or storage permission; it makes the next
     * onPause skip closing the camera.
     */
    private boolean isNoPremissionPause;

    /**
     * True means each finished photo is reported at once; false means photos pile up in fileList
     * until the preview is tapped.
     */
    protected boolean singleMode = true;

    protected ImageView ivCancel;
    protected LinearLayout llFromAlbum;
    protected LinearLayout llMultiTake;
    protected TextView tvMultiTake;
    protected ImageView ivMultiTake;
    protected RelativeLayout rlMultiPreview;
    protected ImageView ivMultiPreview;
    protected TextView tvMultiPreview;

    /**
     * Absolute paths of every photo taken or picked so far; the same list object is handed to each
     * StepResultEx.
     */
    protected ArrayList<String> fileList = new ArrayList<>();

    //当前显示的摄像头
    private ICamera2.CameraType mNowCameraType = ICamera2.CameraType.BACK;

    /**
     * 颜色温度转RGB
     *
     * @param temperature 色温（内部会除以100）
     * @return RGB三原色的增益
     */
    public static RggbChannelVector colorTemperature(int temperature) {
        float red;
        float green;
        float blue;
        // Integer division drops the last two digits, so 6599 and 6500 both give 65. For 6500: red
        // is 255, green is 99.47·ln(65)−161.12 ≈ 254.1, and blue is 138.52·ln(55)−305.04 ≈ 250.0.
        int kelvinHundreds = temperature / 100;
        //计算red
        if (kelvinHundreds <= 66) {
            red = 255;
        } else {
            float tmp = kelvinHundreds - 60;
            // Only reached for 6700 and above, so tmp is at least 7 and the power curve falls
            // below 255 as temperature rises.
            red = (float) (329.698727446 * (Math.pow(tmp, -0.1332047592)));
            if (red < 0) {
                red = 0;
            }
            if (red > 255) {
                red = 255;
            }
        }
        //计算green
        if (kelvinHundreds <= 66) {
            // A temperature under 100 makes kelvinHundreds 0; Math.log(0) is negative infinity,
            // which the clamp below turns into 0.
            green = (float) (99.4708025861 * Math.log(kelvinHundreds) - 161.1195681661);
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        } else {
            float tmp = kelvinHundreds - 60;
            green = (float) (288.1221695283 * (Math.pow(tmp, -0.0755148492)));
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        }
        //计算blue
        if (kelvinHundreds >= 66) {
            // At exactly 66 blue is already full while green still uses the logarithm branch.
            blue = 255;
        } else if (kelvinHundreds <= 19) {
            blue = 0;
        } else {
            float tmp = kelvinHundreds - 10;
            blue = (float) (138.5177312231 * Math.log(tmp) - 305.0447927307);
            if (blue < 0) {
                blue = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
        }
        // The gains built below scale each 0–255 value to 0–1, double red and blue to 0–2, and
        // reuse one green value for both green channels. For 6500 that gives about (2.0, 0.997,
        // 0.997, 1.96).
        Log.e(TAG, "red=" + red + ", green=" + green + ", blue=" + blue + ", paroess:" + temperature);
        //相机的红绿蓝三色用来放大或缩小增益
        return new RggbChannelVector(2.0f * (red / 255), green / 255, green / 255, 2.0f * (blue / 255));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initCameraMode must run before FoucesAnimation is built, because that animation's fields
        // call cameraHelper.dip2px at construction.
        rootView = inflater.inflate(R.layout.fragment_take_photo, container, false);

        videoTexture = rootView.findViewById(R.id.textureView);
        videoRecord = rootView.findViewById(R.id.iv_capture);
        videoFouces = rootView.findViewById(R.id.iv_focus);
        videoMinus = rootView.findViewById(R.id.iv_minus);
        videoScale = rootView.findViewById(R.id.sb_scale);
        videoAdd = rootView.findViewById(R.id.iv_add);
        videoScaleBarLayout = rootView.findViewById(R.id.scale_bar_layout);
        initCameraMode();

        mFoucesAnimation = new FoucesAnimation();

        // Taps and pinches are read on the whole camera container, not just the TextureView.
        rootView.findViewById(R.id.rv_camera_container).setOnTouchListener(new HorizontalViewTouchListener());

        ivCancel = rootView.findViewById(R.id.iv_cancel);
        llFromAlbum = rootView.findViewById(R.id.ll_album);
        llMultiTake = rootView.findViewById(R.id.ll_multi_take);
        ivMultiTake = rootView.findViewById(R.id.iv_multi_take);
        tvMultiTake = rootView.findViewById(R.id.tv_multi_take);
        rlMultiPreview = rootView.findViewById(R.id.ll_multi_preview);
        ivMultiPreview = rootView.findViewById(R.id.iv_preview);
        tvMultiPreview = rootView.findViewById(R.id.tv_take_num);
        // Runs last because it attaches click listeners to the views found just above.
        initEvent();
        return rootView;
    }

    /**
     * Accuracy changes need no handling here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 初始化按Click事件
     */
    protected void initEvent() {
        llFromAlbum.setOnClickListener(this);
        videoRecord.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        llMultiTake.setOnClickListener(this);
        rlMultiPreview.setOnClickListener(this);
    }

    /**
     * Called from onCreateView. It creates the helper and its listeners, the pinch handler, the
     * sensor listeners and the zoom bar listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initCameraMode() {
        //权限检查
        if (ContextCompat.checkSelfPermission(baseActivity, Manifest.
                permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(baseActivity, Manifest.
                permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only flags the state; the permission request itself is made by checkPermission from
            // onResume.
            isNoPremissionPause = true;
        }
        //使用当前摄像头初始化
        initCamera(mNowCameraType);
        //创建CameraHelper
        cameraHelper = new CameraHelper(baseActivity);
        // The helper reports finished photos and readiness back to this fragment.
        cameraHelper.setTakePhotoListener(this);
        cameraHelper.setCameraReady(this);
        //加入手势识别
        mCameraTouch = new CameraTouch();
        //注册传感器
        registerSensor();
        // Needs mCameraTouch, which is created just above, because the listener pushes dragged
        // zoom values into it.
        initScaleSeekbar();
    }

    /**
     * 摄像头初始化
     *
     * @param type 摄像头方向
     */
    private void initCamera(ICamera2.CameraType type) {
        //检查环境，
        if (cameraHelper == null)
            return;
        // Without camera permission nothing opens; checkPermission calls back in here once both
        // permissions are held.
        if (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        //打开预览
        cameraHelper.setTextureView(videoTexture);

        //开启摄像头
        cameraHelper.openCamera(type);
    }

    //初始化那个seekbar
    private void initScaleSeekbar() {
        // The listener converts bar position to zoom and suppresses auto-hide while the bar is
        // being dragged.
        videoScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set in code by CameraTouch arrives with fromUser false, so it does not
                // feed back into another zoom.
                if (fromUser) {
                    // Maps progress linearly onto 0 to maxZoom. With maxZoom 4.0 and max 400,
                    // progress 200 gives zoom 2.0.
                    float scale = (float) progress / seekBar.getMax() * cameraHelper.getMaxZoom();
                    cameraHelper.cameraZoom(scale);
                    mCameraTouch.setScale(scale);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the zoom bar visible while the user is dragging it.
                removeSeekBarRunnable();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Schedules the bar to hide two seconds after the drag ends.
                seekBarDelayedHind();
            }
        });

    }

    /**
     * 方向传感器和光敏传感器返回的值
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Orientation values arrive in degrees as azimuth, pitch and roll.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            //方位角
            float xAngle = event.values[0];
            //俯仰角
            float yAngle = event.values[1];
            //横滚角
            float zAngle = event.values[2];
            int state;
            // Roll above 55 gives 1, below −55 gives −1, exactly −55 gives 0, and anything else
            // gives 1.
            if (zAngle > 55) {
                state = 1;
            } else if (zAngle < -55) {
                state = -1;
            } else if (zAngle == -55) {
                state = 0;
            } else {
                state = 1;
            }
        }
        //光敏传感器返回的值
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            //光照强度
            float lux = event.values[0];
            // Passes the ambient light level in lux to the helper.
            cameraHelper.setLight(lux);
        }
    }

    /**
     * 注册传感器
     */
    private void registerSensor() {
        // Registers this fragment for orientation and light events; onDestroyView removes both.
        SensorManager sensorManager = (SensorManager) baseActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);//方向传感器
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);//光敏传感器
        //没有方向传感器则不注册
        if (null == orientationSensor) {
            // The light sensor is registered only when an orientation sensor exists.
            return;
        }
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);//方向传感器
        // An int other than the SENSOR_DELAY constants is read as a sampling period in
        // microseconds, here 5, which only acts as a hint to the system.
        sensorManager.registerListener(this, lightSensor, 5);//光敏传感器
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sensors registered with the view stop with it.
        ((SensorManager) baseActivity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    /**
     * Nothing is done here; the camera is opened by checkPermission the next time onResume runs.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * Any denied permission sends the user toward the app's system settings page.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        //有权限被拒绝时引导去设置页
        new AppSettingsDialog.Builder(this).build().show();
    }

    @Override
    public void onCameraReady() {

    }

    /**
     * Guard against starting a second capture while recordVideoOrTakePhoto is still running.
     */
    private boolean hasRecordClick = false;

    /**
     * Records the path before switching to the UI thread, so the list already holds it when the UI
     * code runs.
     */
    @Override
    public void onTakePhotoFinish(File file, int pictureWidth, int pictureHeight, int orientation) {
        fileList.add(file.getAbsolutePath());
        // The toast, view changes and step callback are all run on the UI thread.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(singleMode) {
                    Toast.makeText(baseActivity.getApplicationContext(), "拍照成功", Toast.LENGTH_SHORT).show();
                    // Status 1 with the whole list, which holds a single path unless album picks
                    // were added earlier.
                    StepResultEx stepResult = new StepResultEx(1, "单页模式拍照成功");
                    stepResult.setFileList(fileList);
                    callback.onStepFinish(TakePhotoFragment.this, stepResult);
                } else {
                    onSetMultiModeView();
                }
            }
        });
    }

    /**
     * Takes a JPEG only when both storage and camera permission are held; otherwise it just logs.
     */
    public void recordVideoOrTakePhoto() {
        //不能频繁的点击
        if(hasRecordClick)
            return;
        hasRecordClick = true;
        if ((ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED)) {
            // A null path from the helper skips the capture but still clears the click guard.
            mCameraPath = cameraHelper.getPhotoFilePath();//获取文件的存储路径
            if (mCameraPath != null) {
                // The display rotation is handed to the helper before capture, so it can orient
                // the picture.
                int rotation = baseActivity.getWindowManager().getDefaultDisplay().getRotation();//获取手机的旋转角度
                cameraHelper.setDeviceRotation(rotation);
                cameraHelper.takePhoto(mCameraPath, ICamera2.MediaType.JPEG);
            }
            hasRecordClick = false;
        } else {
            hasRecordClick = false;
            Log.e(TAG, "cameraOnClickListener: 动态权限获取失败...");
        }
    }

    /**
     * Cancels a pending hide so a new tap restarts the focus ring's visible time.
     */
    private void removeImageFoucesRunnable() {
        videoFouces.removeCallbacks(mImageFoucesRunnable);
    }

    /**
     * Hides the ring 500 ms later, the same length as FoucesAnimation.
     */
    private void imageFoucesDelayedHind() {
        videoFouces.postDelayed(mImageFoucesRunnable, 500);
    }

    /**
     * Only the first call after removeSeekBarRunnable schedules a hide, because isCanHind is
     * cleared right after.
     */
    private void seekBarDelayedHind() {
        if (isCanHind) {
            videoScaleBarLayout.postDelayed(SeekBarLayoutRunnalbe, 2000);
        }
        isCanHind = false;
    }

    /**
     * Arms seekBarDelayedHind for the next gesture end and cancels a pending hide.
     */
    private void removeSeekBarRunnable() {
        isCanHind = true;
        videoScale.removeCallbacks(SeekBarLayoutRunnalbe);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    //处理各按钮的点击事件
    @Override
    public void onClick(View v) {
        // Dispatches by view id. The ids cover capture, album, discard, mode toggle and
        // multi-photo preview.
        if (v.getId() == R.id.iv_capture) {
            recordVideoOrTakePhoto();
        } else if (v.getId() == R.id.ll_album) {
            // Opens the gallery picker for up to nine JPEG or PNG images, without in-picker
            // capture, locked to portrait. Paths return through onActivityResult.
            Matisse.from(this)
                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                    .showSingleMediaType(true)
                    .capture(false)
                    .captureStrategy(new CaptureStrategy(true, "com.pelrevex.plugin.h5camera.fileprovider"))
                    .countable(true)
                    .maxSelectable(9)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.8f)
                    .theme(R.style.Matisse_Zhihu)
                    .imageEngine(new GlideImageEngine())
                    .forResult(REQUEST_CODE_SELECT_ALBUM);
        } else if (v.getId() == R.id.iv_cancel) {
            // Asks before discarding. Only the right-hand button deletes the files and resets the
            // view.
            DialogTool.showTwoButtonDialog(getChildFragmentManager(), "退出后，已拍摄的照片将删除无法恢复。\n是否确定丢弃已拍摄的照片？",
                    new TwoButtonsDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(DialogFragment dialog, int which) {
                            // Only the confirm button discards the photos. Any other button keeps
                            // them.
                            if (TwoButtonsDialogFragment.Which_ButtonRight == which) {
                                deletePictureAndResetView();
                            }
                        }
                    });
        } else if (v.getId() == R.id.ll_multi_take) {
            // Flips between single and multi mode and updates the toggle's colours.
            onChangeTakeMode(!singleMode);
        } else if (v.getId() == R.id.ll_multi_preview) {
            // Finishing multi mode sends every path collected so far.
            Toast.makeText(baseActivity.getApplicationContext(), "拍照成功", Toast.LENGTH_SHORT).show();
            StepResultEx stepResult = new StepResultEx(1, "多页模式拍照成功");
            stepResult.setFileList(fileList);
            callback.onStepFinish(TakePhotoFragment.this, stepResult);
        }
    }

    @Override
    public boolean onBackPressed() {
        // With photos taken, the back press is consumed and the user is asked to discard.
        // Confirming deletes and resets but stays on this screen. With no photos the back press
        // goes to the base class.
        if(fileList.size() > 0) {
            DialogTool.showTwoButtonDialog(getChildFragmentManager(), "退出后，已拍摄的照片将删除无法恢复。\n是否确定丢弃已拍摄的照片？",
                    new TwoButtonsDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(DialogFragment dialog, int which) {
                            if (TwoButtonsDialogFragment.Which_ButtonRight == which) {
                                deletePictureAndResetView();
                            }
                        }
                    });
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    //让聚焦快速移动到指定位置
    private void moveFouces(int x, int y) {
        // The touch point becomes the animation's centre, and the hide timer is restarted through
        // setOldMargin.
        videoFouces.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoFouces.getLayoutParams();
        videoFouces.setLayoutParams(layoutParams);
        mFoucesAnimation.setDuration(500);
        mFoucesAnimation.setRepeatCount(0);
        mFoucesAnimation.setOldMargin(x, y);
        videoFouces.startAnimation(mFoucesAnimation);
        // Focus is requested at the same view coordinates the tap came from.
        cameraHelper.requestFocus(x, y);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background thread is started before checkPermission may open the camera.
        if (cameraHelper != null) {
            cameraHelper.startBackgroundThread();
        }

        checkPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first pause after a view was created without permission skips closing the camera.
        // The flag is then cleared, so later pauses close the camera and stop the thread.
        if (isNoPremissionPause) {
            isNoPremissionPause = false;
            return;
        }
        //关闭摄像头
        cameraHelper.closeCamera();
        //停止线程
        cameraHelper.stopBackgroundThread();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQUEST_CODE_SELECT_ALBUM && resultCode == Activity.RESULT_OK) {
            List<String> pathList = Matisse.obtainPathResult(data);
            onSelectPhotoSuccess(pathList);
        }
    }

    /**
     * Stores the new mode and tints the toggle: white for single mode, accent colour for multi
     * mode.
     */
    protected void onChangeTakeMode(boolean newMode) {
        singleMode = newMode;
        if(newMode) {
            ivMultiTake.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(baseActivity.getApplicationContext(), R.color.white)));
            tvMultiTake.setTextColor(baseActivity.getColor(R.color.white));
            Toast.makeText(baseActivity.getApplicationContext(), "单页模式", Toast.LENGTH_SHORT).show();
        } else {
            ivMultiTake.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(baseActivity.getApplicationContext(), R.color.colorAccent)));
            tvMultiTake.setTextColor(baseActivity.getColor(R.color.colorAccent));
            Toast.makeText(baseActivity.getApplicationContext(), "多页模式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With photos present it swaps the album and mode buttons for discard and a preview of the
     * newest photo with the count. With an empty list it restores the start layout.
     */
    protected void onSetMultiModeView() {
        if(fileList.size() > 0) {
            llFromAlbum.setVisibility(View.GONE);
            llMultiTake.setVisibility(View.GONE);
            ivCancel.setVisibility(View.VISIBLE);
            rlMultiPreview.setVisibility(View.VISIBLE);
            // The newest photo is the last entry, so the preview shows the most recent shot.
            Glide.with(this).load(fileList.get(fileList.size() - 1)).into(ivMultiPreview);
            tvMultiPreview.setText(String.valueOf(fileList.size()));
        } else {
            ivCancel.setVisibility(View.GONE);
            rlMultiPreview.setVisibility(View.GONE);
            llFromAlbum.setVisibility(View.VISIBLE);
            llMultiTake.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes every listed file that still exists, empties the list and restores the start layout.
     */
    public void deletePictureAndResetView() {
        //删除已经拍摄的照片
        for (String path : fileList) {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        }
        fileList.clear();
        //重置按钮/视图
        onSetMultiModeView();
    }

    protected void onSelectPhotoSuccess(List<String> fileList) {
        Toast.makeText(baseActivity.getApplicationContext(), "选取成功", Toast.LENGTH_SHORT).show();
        StepResultEx stepResult = new StepResultEx(1, "选取成功");
        // Picked paths are appended to any photos already taken, so the result carries both.
        this.fileList.addAll(fileList);
        stepResult.setFileList(this.fileList);
        callback.onStepFinish(TakePhotoFragment.this, stepResult);
    }

    /**
     * Tells taps from drags and pinches. A single finger lifted within 500 ms of touching down,
     * without moving 10 px, counts as a tap.
     */
    private class HorizontalViewTouchListener implements View.OnTouchListener {
        private long mClickOn;
        private float mLastX;      //最后点下的坐标
        private float mLastY;      //最后点下的坐标

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (event.getPointerCount() == 1) {
                        mClickOn = System.currentTimeMillis();
                        mLastX = event.getX();
                        mLastY = event.getY();
                    }
                    // Returning true on down keeps the later move and up events coming to this
                    // listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 2) {
                        mCameraTouch.onScale(event);
                        return true;
                    }
                    float distanceX = event.getX() - mLastX;
                    float distanceY = event.getY() - mLastY;
                    // Moving 10 px or more on either axis zeroes the start time, so the elapsed
                    // time at lift is far above 500 ms and no focus happens.
                    if (Math.abs(distanceX) >= 10 || Math.abs(distanceY) >= 10) {
                        mClickOn = 0;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mCameraTouch.onScaleStart(event);
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    mCameraTouch.onScaleEnd(event);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (event.getPointerCount() == 1) {
                        // Down at 1000 ms and up at 1300 ms gives 300 ms, which counts as a tap
                        // and moves the focus.
                        long elapsed = System.currentTimeMillis() - mClickOn;
                        if (elapsed < 500) {
                            moveFouces((int) event.getX(), (int) event.getY());
                        }
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Shrinks the focus ring from 150 dp toward 65 dp around the tap point.
     */
    private class FoucesAnimation extends Animation {
        /**
         * Sizes are converted to pixels once, when the object is built, so the helper must exist
         * by then.
         */
        private int width = cameraHelper.dip2px(getContext(), 150);
        private int minWidth = cameraHelper.dip2px(getContext(), 65);
        private int oldMarginLeft;
        private int oldMarginTop;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            //基类提供的interpolatedTime是这个动画的改变的百分比
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoFouces.getLayoutParams();
            //这里是采用差值的方式做动画效果
            int size = (int) (width * (1 - interpolatedTime));
            // The ring stops at minWidth after about 57% of the animation, since 1 − 65/150 ≈
            // 0.57.
            size = size < minWidth ? minWidth : size;
            layoutParams.width = size;
            layoutParams.height = size;
            // Once the minimum size is reached, the margins are no longer changed, so the ring
            // stays where it last was.
            if (size == minWidth) {
                videoFouces.setLayoutParams(layoutParams);
            } else {
                layoutParams.leftMargin = oldMarginLeft - size / 2;
                // At density 2 the width is 300 px. At 40% of the animation the size is 180 px, so
                // the left margin is x−90 and the top margin is y+22.
                layoutParams.topMargin = oldMarginTop + size / 8;
                videoFouces.setLayoutParams(layoutParams);
            }
        }

        /**
         * Sets the centre for the next run and restarts the 500 ms hide timer.
         */
        public void setOldMargin(int oldMarginLeft, int oldMarginTop) {
            this.oldMarginLeft = oldMarginLeft;
            this.oldMarginTop = oldMarginTop;
            removeImageFoucesRunnable();
            imageFoucesDelayedHind();
        }
    }

    /**
     * Turns two-finger spread into a zoom value. It keeps the zoom level and spread offset from
     * the end of the previous pinch.
     */
    private class CameraTouch {
        private float mOldScale = 1.0f;     //上一次的缩放倍数
        private float mScale;
        private float mSpan = 0;
        private float mOldSpan;
        private float mFirstDistance = 0.0f;


        public void onScale(MotionEvent event) {
            if (event.getPointerCount() == 2) {
                // The first move after onScaleStart fixes the reference distance between the two
                // fingers.
                if (mFirstDistance == 0) {
                    mFirstDistance = distance(event);
                }
                float distance = distance(event);
                if (distance > mFirstDistance) {//放大
                    // Spreading adds 1 zoom step per 80 px. From 200 px to 360 px with mSpan 0
                    // gives 160/80 = 2.0.
                    mOldSpan = (distance - mFirstDistance);
                    mOldSpan /= 80;
                    mScale = mOldSpan = mOldSpan + mSpan;
                } else if (distance < mFirstDistance) {//缩小
                    // Pinching in scales the last settled zoom by the distance ratio. 100 px
                    // against 200 px with mOldScale 2.0 gives 1.0.
                    mOldSpan = distance / mFirstDistance;
                    mScale = mOldSpan * mOldScale;
                } else {
                    return;
                }
                cameraHelper.cameraZoom(mScale);
                // Mirrors the zoom on the bar; zoom below 1.0 puts the bar at 0.
                videoScale.setProgress((int) (mScale / cameraHelper.getMaxZoom() * videoScale.getMax()));
                if (mScale < 1.0f) {
                    videoScale.setProgress(0);
                }
            }
        }

        public void onScaleStart(MotionEvent event) {
            // Clearing the reference distance makes the next onScale take a fresh one.
            mFirstDistance = 0;
            // The bar's maximum comes from the integer part of maxZoom; 4.7 gives 400 steps.
            int max = (int) cameraHelper.getMaxZoom();
            setScaleMax(max);
            videoScaleBarLayout.setVisibility(View.VISIBLE);
            removeSeekBarRunnable();
        }

        private void onScaleEnd(MotionEvent event) {
            // The settled zoom is clamped to between 1.0 and maxZoom before the next pinch starts
            // from it.
            if (mScale < 1.0f) {
                mOldScale = 1.0f;
            } else if (mScale > cameraHelper.getMaxZoom()) {
                mOldScale = cameraHelper.getMaxZoom();
            } else {
                mOldScale = mScale;
            }
            // The spread offset carries over, so a later spread continues from this pinch's
            // result.
            mSpan = mOldSpan;
            // A null event comes from setScale after a bar drag, whose own end already schedules
            // the hide.
            if (event != null) {
                seekBarDelayedHind();
            }
        }

        /**
         * Puts the zoom state and the bar back at their starting values.
         */
        public void resetScale() {
            mOldScale = 1.0f;
            mSpan = 0.0f;
            mFirstDistance = 0.0f;
            videoScale.setProgress(0);
        }

        /**
         * Takes on a zoom set from the bar, so the next pinch starts from it.
         */
        public void setScale(float scale) {
            mScale = scale;
            mOldSpan = scale;
            this.onScaleEnd(null);
        }

        /**
         * 获得两点之间的距离
         */
        private float distance(MotionEvent event) {
            // Uses pointers 0 and 1, so it needs two fingers down; onScale checks that first.
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        }

        private void setScaleMax(int max) {
            // Gives the bar 100 steps per zoom unit, for example 400 steps for a 4x maximum.
            max *= 100;//得到最大放大倍数的精细度
            videoScale.setMax(max);
        }
    }

    /**
     * Run by imageFoucesDelayedHind to hide the focus ring.
     */
    private Runnable mImageFoucesRunnable = new Runnable() {
        @Override
        public void run() {
            videoFouces.setVisibility(View.GONE);
        }
    };

    /**
     * Run by seekBarDelayedHind to hide the zoom bar layout.
     */
    private Runnable SeekBarLayoutRunnalbe = new Runnable() {
        @Override
        public void run() {
            videoScaleBarLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Opens the camera when both permissions in the permissions array are held. Otherwise it asks
     * for them with request code 1234.
     */
    protected void checkPermission() {
        if (EasyPermissions.hasPermissions(baseActivity, permissions)) {
            //权限已全部获取
            if (videoTexture.isAvailable()) {
                //打开摄像头
                initCamera(mNowCameraType);
            } else {
                // When the surface is not ready yet, the camera opens from the callback once it
                // becomes available.
                videoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        //打开摄像头
                        initCamera(mNowCameraType);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning true lets TextureView release the SurfaceTexture when it is
                        // destroyed.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            }
        } else {
            EasyPermissions.requestPermissions(this, "请求必要的权限,拒绝权限可能会无法使用app",
                    1234, permissions);
        }

    }

    /**
     * A step result that can carry a single file or a list of paths alongside the base status and
     * message.
     */
    public static class StepResultEx extends StepResult {

        public StepResultEx(int resultStatus, String message) {
            super(resultStatus, message);
        }

        private File file;

        private ArrayList<String> fileList;

        public ArrayList<String> getFileList() {
            return fileList;
        }

        /**
         * Stores the list it is given, not a copy. The fragment passes its own fileList, so the
         * result and the fragment share one list.
         */
        public void setFileList(ArrayList<String> fileList) {
            this.fileList = fileList;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }

}
