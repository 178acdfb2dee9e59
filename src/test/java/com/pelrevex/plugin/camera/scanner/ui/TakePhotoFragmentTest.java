/*
 * Robolectric tests for TakePhotoFragment as the first step of MainActivity. It runs against one
 * fake back camera with a 4000x3000 active array, sensor orientation 90 and a maximum digital zoom
 * of 4, plus orientation and light sensors. The Session shadow records each still capture request
 * into caps and the latest repeating preview request into preview, while the Jpeg shadow serves
 * queued bytes from jpegs as image planes. Each test must call start first, because it clears the
 * static state, registers the camera, builds the activity and, when permissions are granted,
 * supplies the preview surface. shot queues a JPEG and presses capture, and idle drains the
 * camera's background looper and the main looper so the capture chain finishes before assertions.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.*;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.tools.ReflectTool;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TakePhotoFragmentTest.Session.class, TakePhotoFragmentTest.Jpeg.class})
public class TakePhotoFragmentTest {
    // Static because the shadow methods have no test instance; start clears it, and still() reads
    // its last entry.
    static final List<CaptureRequest> caps = new ArrayList<>();
    // Each getPlanes call consumes one queued JPEG; when the queue is empty the plane holds a
    // zero-length buffer.
    static final ArrayDeque<byte[]> jpegs = new ArrayDeque<>();
    // Holds the most recent repeating request; null means no preview was ever started.
    static CaptureRequest preview;
    static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    ActivityController<MainActivity> ctl;
    MainActivity act;
    TakePhotoFragment f;
    SensorManager sm;

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
            // Records the request and posts, on the supplied handler, a frame to each fake surface
            // target. This way a listener on that surface receives an image as if the camera had
            // delivered one. The capture callback is never called.
            caps.add(r);
            h.post(() -> r.getTargets().forEach(s -> {
                if (s.getClass().getName().endsWith("FakeSurface")) s.unlockCanvasAndPost(s.lockCanvas(null));
            }));
            return 1;
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
            // Keeps only the latest repeating request, so crop, AF region and AF trigger checks
            // see the current preview state.
            preview = r;
            return 1;
        }
    }

    // Image planes for ImageReader images: one plane whose buffer is the next queued JPEG, with
    // strides of 0 because the data is one compressed block.
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Jpeg extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer b = ByteBuffer.wrap(jpegs.isEmpty() ? new byte[0] : jpegs.poll());
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return b; }
            }};
        }
    }

    // granted decides whether the permissions are held before the activity starts; flash decides
    // whether the camera reports a flash unit.
    void start(boolean granted, boolean flash) throws Exception {
        caps.clear(); jpegs.clear(); preview = null;
        Context app = RuntimeEnvironment.getApplication();
        android.hardware.camera2.CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(cc);
        s.set(LENS_FACING, LENS_FACING_BACK);
        s.set(SENSOR_ORIENTATION, 90);
        // Zoom crops are centred in this array: at 2x the crop is 2000x1500, giving Rect(1000,
        // 750, 3000, 2250), and at the 4x maximum it is 1000x750.
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Without flash the FLASH_INFO_AVAILABLE key is left unset, not set to false.
        if (flash) s.set(FLASH_INFO_AVAILABLE, true);
        // Two output sizes are offered, 4000x3000 and 1440x1080, with empty duration tables.
        StreamConfiguration[] c = {new StreamConfiguration(0x21, 4000, 3000, false),
                new StreamConfiguration(0x22, 1440, 1080, false)};
        StreamConfigurationDuration[] d = {};
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(c, d, d, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, false));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Permissions are granted before setup so the fragment sees them from its first start.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        f = (TakePhotoFragment) step();
        // Robolectric's TextureView gets no surface on its own, so the test attaches one and calls
        // the listener by hand to trigger opening the camera.
        if (granted) {
            TextureView tv = v(R.id.textureView);
            SurfaceTexture st = new SurfaceTexture(0);
            tv.setSurfaceTexture(st);
            tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight());
            idle();
        }
    }

    Fragment step() { return act.getSupportFragmentManager().findFragmentById(android.R.id.content); }

    <T extends View> T v(int id) { return f.getView().findViewById(id); }

    // Three rounds let work that hops between the camera's background thread and the main thread
    // settle. backgroundThread is read again each round because it may be null before the camera
    // opens.
    void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            Object t = ReflectTool.getValue(ReflectTool.getValue(f, "cameraHelper"), "backgroundThread");
            if (t != null) shadowOf(((HandlerThread) t).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Encodes a blank 40x30 JPEG with ImageIO, queues it for the Jpeg shadow, advances the clock
    // one second, presses capture and drains the loopers. The returned bytes match those the
    // fragment should save.
    byte[] shot() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", o);
        jpegs.add(o.toByteArray());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v(R.id.iv_capture).performClick();
        idle();
        return o.toByteArray();
    }

    // Throws IndexOutOfBoundsException if no still capture has been issued yet.
    CaptureRequest still() { return caps.get(caps.size() - 1); }

    File[] docs() { return act.getExternalFilesDir("doc").listFiles(); }

    // Finds the two-button dialog by its tag among the fragment's child fragments and clicks the
    // given button inside it.
    void dialog(int button) throws Exception {
        DialogFragment d = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("twoButtonDialogTag");
        d.getDialog().findViewById(button).performClick();
        idle();
    }

    // Sends one light event with the given lux value to every listener registered on the light
    // sensor.
    void light(float lux) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[]{lux}).build());
    }

    // Builds one MotionEvent from x,y pairs, giving pointer i the id i. For example,
    // (100,100,600,100) makes two pointers 500 px apart; the event goes to rv_camera_container.
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        v(R.id.rv_camera_container).dispatchTouchEvent(obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void singleShotSavesJpegAndOpensCrop() throws Exception {
        start(true, false);
        light(5);
        byte[] jpeg = shot();
        File[] files = docs();
        assertEquals(1, files.length);
        assertArrayEquals(jpeg, Files.readAllBytes(files[0].toPath()));
        assertEquals(files[0], step().getArguments().getSerializable(CropFragment.EXTRA_CROPPED_FILE));
        assertTrue(step() instanceof CropFragment);
        assertFalse(shadowOf(sm).hasListener(f));
        assertNotEquals((Integer) CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, still().get(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void multiTakePreviewsDiscardsAndOpensMultiCrop() throws Exception {
        start(true, false);
        v(R.id.ll_multi_take).performClick();
        int accent = act.getColor(R.color.colorAccent);
        assertEquals(accent, ((TextView) v(R.id.tv_multi_take)).getCurrentTextColor());
        assertEquals(accent, ((ImageView) v(R.id.iv_multi_take)).getImageTintList().getDefaultColor());
        assertEquals("多页模式", ShadowToast.getTextOfLatestToast());
        shot();
        shot();
        assertEquals("2", ((TextView) v(R.id.tv_take_num)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.ll_multi_preview).getVisibility());
        assertEquals(View.GONE, v(R.id.ll_album).getVisibility());
        ImageView thumb = v(R.id.iv_preview);
        for (int i = 0; i < 250 && thumb.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(thumb.getDrawable());
        // Cancelling the back-press dialog keeps both files; confirming the iv_cancel dialog
        // deletes them and restores the single-shot UI.
        act.onBackPressed();
        idle();
        dialog(R.id.tv_cancel);
        assertEquals(2, docs().length);
        v(R.id.iv_cancel).performClick();
        idle();
        dialog(R.id.tv_enter);
        assertEquals(0, docs().length);
        assertEquals(View.VISIBLE, v(R.id.ll_album).getVisibility());
        assertEquals(View.GONE, v(R.id.ll_multi_preview).getVisibility());
        assertEquals(View.GONE, v(R.id.iv_cancel).getVisibility());
        shot();
        shot();
        // Tapping the preview strip passes the absolute paths of exactly the saved files to
        // MultiCropFragment.
        v(R.id.ll_multi_preview).performClick();
        idle();
        assertTrue(step() instanceof MultiCropFragment);
        Set<String> want = new HashSet<>();
        for (File d : docs()) want.add(d.getAbsolutePath());
        assertEquals(2, want.size());
        assertEquals(want, new HashSet<>((List<?>) step().getArguments().getSerializable(CropFragment.EXTRA_CROPPED_FILE)));
    }

    // Compares the crop region of the latest preview request with the expected rectangle.
    void crop(int l, int t, int r, int b) {
        assertEquals(new Rect(l, t, r, b), preview.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void seekBarAndPinchZoomCropTheActiveArray() throws Exception {
        start(true, false);
        SeekBar sb = v(R.id.sb_scale);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 50, true);
        crop(1000, 750, 3000, 2250);
        touch(ACTION_DOWN, 100, 100);
        // The pointer index shifted into the action makes this the second finger going down, which
        // also shows the zoom bar.
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        assertEquals(View.VISIBLE, v(R.id.scale_bar_layout).getVisibility());
        touch(ACTION_MOVE, 100, 100, 200, 100);
        touch(ACTION_MOVE, 100, 100, 600, 100);
        crop(1500, 1125, 2500, 1875);
        assertEquals(400, sb.getProgress());
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 600, 100);
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 500, 100);
        touch(ACTION_MOVE, 100, 100, 500, 100);
        touch(ACTION_MOVE, 100, 100, 300, 100);
        crop(1000, 750, 3000, 2250);
        touch(ACTION_MOVE, 100, 100, 150, 100);
        crop(0, 0, 4000, 3000);
        assertEquals(0, sb.getProgress());
    }

    // A down and up at one point must start autofocus on the last still request; the first AF
    // region's rectangle is returned.
    Rect tap(float x, float y) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
        assertEquals((Integer) CaptureRequest.CONTROL_AF_TRIGGER_START, still().get(CaptureRequest.CONTROL_AF_TRIGGER));
        return still().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
    }

    @Test
    public void tapFocusesOnTheTappedPointOfThePreview() throws Exception {
        start(true, false);
        View tv = v(R.id.textureView);
        Rect r = tap(tv.getLeft() + tv.getWidth() / 4f, tv.getTop() + tv.getHeight() / 2f);
        assertEquals(View.VISIBLE, v(R.id.iv_focus).getVisibility());
        assertEquals(2000, r.centerX(), 20);
        assertEquals(2250, r.centerY(), 20);
        assertEquals(400, r.width());
        assertEquals(r, preview.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        assertEquals((Integer) CaptureRequest.CONTROL_AF_TRIGGER_IDLE, preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // A tap at the right edge maps near sensor y 0, so the region is clipped to the array: top
        // 0, bottom 200.
        r = tap(v(R.id.rv_camera_container).getWidth() - 1, tv.getTop() + tv.getHeight() / 2f);
        assertEquals(0, r.top);
        assertEquals(200, r.bottom);
        assertEquals(2000, r.centerX(), 20);
    }

    @Test
    public void permissionsDeniedShowSettingsDialogGrantedOpenCameraOnResume() throws Exception {
        start(false, false);
        Intent req = shadowOf(act).getNextStartedActivity();
        String[] names = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.asList(names).contains(Manifest.permission.CAMERA));
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(act).receiveResult(req, -1, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        assertNull(preview);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        ((TextureView) v(R.id.textureView)).setSurfaceTexture(new SurfaceTexture(0));
        ctl.pause().resume();
        idle();
        assertNotNull(preview);
    }

    @Test
    public void jpegOrientationFlashAndColourTemperatureRules() throws Exception {
        start(true, true);
        // Multi-page mode keeps each shot on this fragment, so several captures can be checked in
        // a row.
        v(R.id.ll_multi_take).performClick();
        ShadowDisplay display = shadowOf(act.getWindowManager().getDefaultDisplay());
        // With sensor orientation 90 the JPEG orientation is (90 - display degrees + 360) % 360:
        // rotation 0 gives 90, 90 gives 0, and 270 gives 180.
        int[][] cases = {{Surface.ROTATION_0, 90}, {Surface.ROTATION_90, 0}, {Surface.ROTATION_270, 180}};
        for (int[] c : cases) {
            display.setRotation(c[0]);
            shot();
            assertEquals((Integer) c[1], still().get(CaptureRequest.JPEG_ORIENTATION));
        }
        // With a flash unit, 5 lux forces flash on the still request, while at 50 lux the request
        // leaves AE mode unset.
        light(5);
        shot();
        assertEquals((Integer) CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, still().get(CaptureRequest.CONTROL_AE_MODE));
        light(50);
        shot();
        assertNull(still().get(CaptureRequest.CONTROL_AE_MODE));
        // colorTemperature returns RGGB gains from 0 to 2. At 6500 K red is 2 and blue about 1.96,
        // at 1000 K blue is 0, and at 10000 K blue is 2 and red about 1.58.
        RggbChannelVector t = TakePhotoFragment.colorTemperature(6500);
        assertEquals(2f, t.getRed(), 1e-4);
        assertEquals(0.9965f, t.getGreenEven(), 1e-3);
        assertEquals(1.9611f, t.getBlue(), 1e-3);
        t = TakePhotoFragment.colorTemperature(1000);
        assertEquals(0f, t.getBlue(), 0);
        assertEquals(0.2664f, t.getGreenOdd(), 1e-3);
        t = TakePhotoFragment.colorTemperature(10000);
        assertEquals(1.582f, t.getRed(), 1e-3);
        assertEquals(0.8552f, t.getGreenEven(), 1e-3);
        assertEquals(2f, t.getBlue(), 0);
    }
}
