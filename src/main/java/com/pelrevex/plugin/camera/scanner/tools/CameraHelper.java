/*
 * Runs one camera through Camera2 for the camera step. openCamera picks the camera, sizes a JPEG
 * ImageReader and the texture view from the largest sizes, and opens the device; onOpened builds
 * the preview session, and its onConfigured starts the repeating preview and tells CameraReady.
 * takePhoto queues the path and orientation of each still, and savePhoto, run when the JPEG
 * arrives, takes the oldest entry, writes the bytes and calls TakePhotoListener. cameraZoom and
 * requestFocus change the shared previewBuilder and cropRegion, so stills taken later keep the
 * zoom. All camera callbacks and captures go to backgroundHandler, which only
 * startBackgroundThread creates; closeCamera releases session, device and reader.
 */
package com.pelrevex.plugin.camera.scanner.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.pelrevex.plugin.camera.scanner.widget.AutoFitTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Camera2 preview and still capture for the camera step: a repeating preview on the texture view,
 * JPEG stills written to a file, digital zoom, tap to focus and flash in the dark.
 */
public class CameraHelper {

    private static final String TAG = "CameraHelper";
    /** Below this ambient light (lux) a still capture fires the flash. */
    private static final float DARK_LUX = 10f;

    private final Context context;
    private final CameraManager cameraManager;
    /**
     * A non-null backgroundThread marks the running camera thread, so extra start or stop calls do
     * nothing.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private AutoFitTextureView textureView;
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private ImageReader imageReader;
    private Size previewSize;
    /**
     * Zoom crop in active-array coordinates, or null before any zoom; takePhoto copies it into
     * each still and requestFocus maps taps into it.
     */
    private Rect cropRegion;
    /**
     * A Surface.ROTATION_* value from 0 to 3; getSensorTurn multiplies it by 90.
     */
    private int deviceRotation;
    /**
     * Starts at Float.MAX_VALUE, so until setLight is called no still ever asks for the flash.
     */
    private float light = Float.MAX_VALUE;
    /** Path and JPEG orientation of each still asked for, in the order its JPEG arrives. */
    private final Queue<Pair<String, Integer>> pendingPhotos = new ConcurrentLinkedQueue<>();
    private ICamera2.TakePhotoListener takePhotoListener;
    private ICamera2.CameraReady cameraReady;

    public CameraHelper(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setTakePhotoListener(ICamera2.TakePhotoListener takePhotoListener) {
        this.takePhotoListener = takePhotoListener;
    }

    public void setCameraReady(ICamera2.CameraReady cameraReady) {
        this.cameraReady = cameraReady;
    }

    public void setTextureView(AutoFitTextureView textureView) {
        this.textureView = textureView;
    }

    public void startBackgroundThread() {
        if (backgroundThread != null) {
            return;
        }
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages already queued run before the looper stops, and join blocks until
     * the thread has ended; if the wait is interrupted it is logged and the fields are still
     * cleared.
     */
    public void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stopBackgroundThread", e);
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Opens the first camera facing the given way; the preview starts once the device is open and
     * CameraReady hears of it.
     */
    @SuppressLint("MissingPermission")
    public void openCamera(ICamera2.CameraType type) {
        try {
            // Only the first camera whose LENS_FACING equals type.lensFacing is used, since the
            // return ends the loop; if none matches, nothing opens and CameraReady is never
            // called.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != type.lensFacing) {
                    continue;
                }
                // Stored first because getSensorTurn, a few lines down, reads it.
                characteristics = cc;
                StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size jpegSize = largest(map.getOutputSizes(ImageFormat.JPEG));
                // The reader keeps at most two images open at once; savePhoto closes each image
                // before writing its file, which frees the slot.
                imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        savePhoto(reader);
                    }
                }, backgroundHandler);
                // Picked by pixel count alone, whatever the view's own shape.
                previewSize = largest(map.getOutputSizes(SurfaceTexture.class));
                // The sensor is landscape; at a quarter turn the view shows it upright.
                if (getSensorTurn() % 180 == 90) {
                    // E.g. sensor orientation 90 at ROTATION_0 gives a turn of 90, so a 1920x1080
                    // preview sets the view to a 1080:1920 ratio.
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                } else {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                }
                // onOpened stores the device and builds the session on the camera thread; on
                // disconnect or error the device is closed and the field nulled, so takePhoto and
                // a late onConfigured see no camera.
                cameraManager.openCamera(id, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        cameraDevice = camera;
                        createPreviewSession();
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        camera.close();
                        cameraDevice = null;
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        Log.e(TAG, "camera error " + error);
                        camera.close();
                        cameraDevice = null;
                    }
                }, backgroundHandler);
                return;
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "openCamera", e);
        }
    }

    /**
     * Compares width times height as long so large sizes cannot overflow int; ties keep the
     * earlier size, e.g. {640x480, 1920x1080, 1280x720} gives 1920x1080.
     */
    private static Size largest(Size[] sizes) {
        Size best = sizes[0];
        for (Size size : sizes) {
            if ((long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }

    /**
     * The texture buffer is sized to previewSize so frames match the ratio given to the view, and
     * the session is configured with both the preview surface and the JPEG reader surface, because
     * a capture request may target only surfaces the session was created with.
     */
    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device may have been closed by onDisconnected, onError or
                            // closeCamera while the session was being configured; then neither the
                            // preview nor CameraReady starts.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            updatePreview();
                            if (cameraReady != null) {
                                cameraReady.onCameraReady();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "preview session configuration failed");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createPreviewSession", e);
        }
    }

    /**
     * Builds a new request from previewBuilder each time and replaces the running repeating
     * request, so builder changes from zoom or focus take effect only through this call.
     */
    private void updatePreview() {
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "updatePreview", e);
        }
    }

    /**
     * Leaves the background thread running; pendingPhotos is cleared so paths waiting for stills
     * that never arrived are not matched to JPEGs from a later open.
     */
    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        pendingPhotos.clear();
    }

    /**
     * A new JPEG path in the app's external "doc" folder, or null when there is no such storage.
     */
    public String getPhotoFilePath() {
        // getExternalFilesDir returns null when external storage is not available; the file name
        // is the current time in milliseconds.
        File dir = context.getExternalFilesDir("doc");
        if (dir == null) {
            return null;
        }
        return new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * @param rotation the display rotation, one of Surface.ROTATION_*
     */
    public void setDeviceRotation(int rotation) {
        this.deviceRotation = rotation;
    }

    /**
     * The latest ambient reading in lux; takePhoto compares it with DARK_LUX at capture time.
     */
    public void setLight(float lux) {
        this.light = lux;
    }

    /**
     * Clockwise turn that shows the sensor's picture upright on the display as it is now.
     */
    private int getSensorTurn() {
        // Adding 360 keeps the sum non-negative, and a missing orientation counts as 0; e.g.
        // sensor 90 at ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return ((sensorOrientation == null ? 0 : sensorOrientation) - deviceRotation * 90 + 360) % 360;
    }

    /**
     * Captures one still into path; the JPEG is written on the camera thread and then handed to
     * the TakePhotoListener.
     */
    public void takePhoto(String path, ICamera2.MediaType mediaType) {
        // Before the session is configured the call returns without capturing and the listener is
        // never called.
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            // Computed at request time and queued with the path, so a rotation before the JPEG
            // arrives does not change what the listener receives.
            int photoOrientation = getSensorTurn();
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, photoOrientation);
            // Keeps the still at the same zoom as the preview.
            if (cropRegion != null) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            // Flash only below 10 lux and only when the camera reports a flash unit;
            // Boolean.TRUE.equals also treats a missing key as no flash.
            if (light < DARK_LUX && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            }
            // Queued before capture so the entry already exists when the image arrives; entries
            // pair with images strictly in arrival order.
            pendingPhotos.add(new Pair<>(path, photoOrientation));
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "takePhoto", e);
        }
    }

    /**
     * Runs on the camera thread; a null image returns before polling, so the queue stays in step
     * with the images.
     */
    private void savePhoto(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        Pair<String, Integer> photo = pendingPhotos.poll();
        int width = image.getWidth();
        int height = image.getHeight();
        // A JPEG image holds the whole compressed file in its single plane; the bytes are copied
        // out and the image closed before the slower file write.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        image.close();
        File file = new File(photo.first);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "savePhoto", e);
            return;
        }
        if (takePhotoListener != null) {
            takePhotoListener.onTakePhotoFinish(file, width, height, photo.second);
        }
    }

    /**
     * The camera's maximum digital zoom; 1 when it has none or is not open.
     */
    public float getMaxZoom() {
        Float max = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return max == null ? 1f : max;
    }

    /**
     * Zooms the preview and later stills to scale, kept within 1..getMaxZoom(), by cropping the
     * centre of the active array.
     */
    public void cameraZoom(float scale) {
        if (previewBuilder == null || captureSession == null) {
            return;
        }
        // E.g. active array 4000x3000, scale 2 and max zoom 4: zoom 2 gives a 2000x1500 crop with
        // left 1000 and top 750, i.e. Rect(1000, 750, 3000, 2250); a scale of 0.5 is raised to 1,
        // the full array.
        float zoom = Math.max(1f, Math.min(scale, getMaxZoom()));
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int width = (int) (active.width() / zoom);
        int height = (int) (active.height() / zoom);
        int left = (active.width() - width) / 2;
        int top = (active.height() - height) / 2;
        cropRegion = new Rect(left, top, left + width, top + height);
        previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        updatePreview();
    }

    /**
     * Focuses on the point (x, y) of the texture view's parent, where the preview sits centred:
     * the point, held within the preview, is mapped onto the sensor's active array (within the
     * zoom crop) as the AF region, then an AF scan is triggered.
     */
    public void requestFocus(int x, int y) {
        // A width of 0 means the view is not laid out yet; returning then also avoids dividing by
        // zero below.
        if (previewBuilder == null || captureSession == null || textureView.getWidth() == 0) {
            return;
        }
        // x and y are in the parent's coordinates, so the view's left and top are subtracted; the
        // fractions are clamped to 0..1, so a tap beside the preview focuses on its nearest edge.
        float u = Math.max(0f, Math.min(1f, (float) (x - textureView.getLeft()) / textureView.getWidth()));
        float v = Math.max(0f, Math.min(1f, (float) (y - textureView.getTop()) / textureView.getHeight()));
        float sensorX;
        float sensorY;
        // Turns view fractions back into sensor fractions; e.g. at a turn of 90 a tap at the
        // view's top left (u 0, v 0) maps to sensor x 0, y 1.
        switch (getSensorTurn()) {
            case 90:
                sensorX = v;
                sensorY = 1 - u;
                break;
            case 180:
                sensorX = 1 - u;
                sensorY = 1 - v;
                break;
            case 270:
                sensorX = 1 - v;
                sensorY = u;
                break;
            default:
                sensorX = u;
                sensorY = v;
        }
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect area = cropRegion != null ? cropRegion : new Rect(0, 0, active.width(), active.height());
        // E.g. unzoomed 4000x3000 area and the centre tapped: centre (2000, 1500), half 200, focus
        // Rect(1800, 1300, 2200, 1700); the square's side is a tenth of the area's width.
        int centerX = area.left + (int) (sensorX * area.width());
        int centerY = area.top + (int) (sensorY * area.height());
        int half = area.width() / 20;
        // Clamped to the active array so the region never reaches past the sensor.
        Rect focus = new Rect(Math.max(0, centerX - half), Math.max(0, centerY - half),
                Math.min(active.width(), centerX + half), Math.min(active.height(), centerY + half));
        previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                new MeteringRectangle[]{new MeteringRectangle(focus, MeteringRectangle.METERING_WEIGHT_MAX)});
        // AUTO mode lets the trigger run a single scan; this method does not put continuous focus
        // back.
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            // The one-shot capture carries TRIGGER_START; the builder is then set back to IDLE
            // before the repeating request, so the scan is not restarted on every frame.
            captureSession.capture(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "requestFocus", e);
        }
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        updatePreview();
    }

    public int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel for non-negative values, e.g. 10 dp at density
        // 2.75 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
