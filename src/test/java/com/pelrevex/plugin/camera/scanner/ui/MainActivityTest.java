/*
 * Robolectric tests that drive MainActivity through its chain of step fragments. Each step reports
 * a StepResult to onStepFinish, and the tests then read the fragment in android.R.id.content to
 * see which step comes next. Two shadows support the filter screen: GPUImageView.capture returns a
 * fixed 8x8 bitmap, and MediaScannerConnection.scanFile records its path and calls back at once.
 * This lets the filter screen save its picture inside the JVM. The @Before method reports GLES 2
 * support before any activity is built, and openFilter puts a ResultFragment on screen for the
 * three filter tests.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.tools.ReflectTool;
import com.pelrevex.plugin.camera.scanner.ui.base.BaseFragment;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listing the GPUImage package under instrumentedPackages makes Robolectric instrument that
 * library, which is what lets the GPUImageView shadow take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.cyberagent.android.gpuimage",
        shadows = {MainActivityTest.ShadowCapture.class, MainActivityTest.ShadowScan.class})
public class MainActivityTest {
    // Set by openFilter; routesEachStepResult sets only this field and builds its own activities.
    MainActivity a;
    ResultFragment f;
    File in;

    // GPUImageView.capture always returns a fresh 8x8 ARGB bitmap, whatever the view holds.
    @Implements(GPUImageView.class)
    public static class ShadowCapture extends ShadowViewGroup {
        @Implementation
        protected Bitmap capture() {
            return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        }
    }

    /** The device's media scanner: keeps the path it was given and answers with a media-store uri. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScan {
        /**
         * Static and never reset, so it keeps the last scanned path across tests; only
         * filterCompleteSavesPicture reads it.
         */
        static String scanned;

        @Implementation
        protected static void scanFile(Context c, String[] p, String[] t, MediaScannerConnection.OnScanCompletedListener l) {
            // Only the first path is recorded and reported, and the listener runs synchronously on
            // the calling thread.
            scanned = p[0];
            l.onScanCompleted(p[0], Uri.parse("content://media/external/images/media/41"));
        }
    }

    @Before
    public void gl() {
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reports OpenGL
        // ES 2.0 to code that reads the device configuration.
        ConfigurationInfo ci = new ConfigurationInfo();
        ci.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(ci);
    }

    // The fragment must be a ResultFragment once the main looper is drained, or the cast throws;
    // the input JPEG lives in the app's files dir.
    void openFilter() throws Exception {
        a = Robolectric.setupActivity(MainActivity.class);
        in = jpeg(a.getFilesDir(), "in.jpg");
        FragmentEntry.openResultFragment(a, in);
        f = (ResultFragment) step(a);
    }

    // Draining the main looper after the click lets posted work such as dialogs and fragment
    // transactions run before the caller asserts.
    void click(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Creates the directory if needed and overwrites any existing file with a blank 60x80 image at
    // JPEG quality 90.
    static File jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    // Idles first so pending fragment transactions commit; returns null if no fragment sits in the
    // content container.
    static BaseFragment step(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    // Hands the result to whichever step is showing, then checks the class of the step that
    // replaces it.
    static void go(MainActivity a, BaseFragment.StepResult r, Class<?> next) {
        a.onStepFinish(step(a), r);
        assertEquals(next, step(a).getClass());
    }

    static TakePhotoFragment.StepResultEx shot(String... paths) {
        // Code 1 with "ok" is the success result these tests use; code 0 results send the flow
        // back to taking photos.
        TakePhotoFragment.StepResultEx r = new TakePhotoFragment.StepResultEx(1, "ok");
        r.setFileList(new ArrayList<>(Arrays.asList(paths)));
        return r;
    }

    @Test
    public void routesEachStepResult() throws Exception {
        // One shot path leads to CropFragment and two lead to MultiCropFragment. A failed crop or
        // multi-crop returns to TakePhotoFragment, and a successful single crop goes on to
        // ResultFragment.
        a = Robolectric.setupActivity(MainActivity.class);
        File doc = a.getExternalFilesDir("doc");
        String p1 = jpeg(doc, "1.jpg").getPath(), p2 = jpeg(doc, "2.jpg").getPath();
        assertEquals(TakePhotoFragment.class, step(a).getClass());
        go(a, shot(p1), CropFragment.class);
        go(a, new BaseFragment.StepResult(0, "x"), TakePhotoFragment.class);
        go(a, shot(p1, p2), MultiCropFragment.class);
        go(a, new MultiCropFragment.StepResultEx(0, "x"), TakePhotoFragment.class);
        go(a, shot(p1), CropFragment.class);
        CropFragment.StepResultEx crop = new CropFragment.StepResultEx(1, "ok");
        crop.setFile(jpeg(a.getExternalFilesDir("crop"), "c.jpg"));
        go(a, crop, ResultFragment.class);
        // Reaching ResultFragment does not finish the activity; only the filter screen or a
        // multi-crop success does.
        assertFalse(a.isFinishing());

        // A fresh activity checks that a successful multi-crop ends the activity directly, with no
        // filter step.
        a = Robolectric.setupActivity(MainActivity.class);
        go(a, shot(p1, p2), MultiCropFragment.class);
        MultiCropFragment.StepResultEx multi = new MultiCropFragment.StepResultEx(1, "ok");
        multi.setFileList(List.of("/r/1.jpg", "/r/2.jpg"));
        a.onStepFinish(step(a), multi);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The expected respond extra is compared as an exact string, so key order and spacing in
        // the JSON matter.
        assertEquals("{\"data\":[\"/r/1.jpg\",\"/r/2.jpg\"],\"errMsg\":\"拍照裁剪成功\",\"success\":true}",
                shadowOf(a).getResultIntent().getStringExtra("respond"));
    }

    @Test
    public void filterEffectsMapSlider() throws Exception {
        openFilter();
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        SeekBar bar = f.getView().findViewById(R.id.seekBar);
        assertEquals(5, rv.getAdapter().getItemCount());
        String[] field = {"contrast", null, "intensity", "sharpness", "pixel"};
        float[][] ends = {{0, 2}, null, {0, 1}, {-4, 4}, {1, 100}};
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 100);
        for (int i = 0; i < 5; i++) {
            var holder = (ResultFragment.EffectAdapter.EffectViewHolder) rv.findViewHolderForAdapterPosition(i);
            holder.itemView.performClick();
            GPUImageFilter filter = f.ivShow.getFilter();
            // The preview gets a separate instance of the thumbnail's filter class, so moving the
            // slider cannot change the thumbnail.
            assertNotSame(holder.imageView.getFilter(), filter);
            assertSame(holder.imageView.getFilter().getClass(), filter.getClass());
            if (field[i] == null) {
                assertEquals(View.INVISIBLE, bar.getVisibility());
                continue;
            }
            assertEquals(View.VISIBLE, bar.getVisibility());
            float lo = ends[i][0], hi = ends[i][1];
            assertEquals((lo + hi) / 2, (float) ReflectTool.getValue(filter, field[i]), 1e-4);
            bar.setProgress(100);
            assertEquals(hi, (float) ReflectTool.getValue(filter, field[i]), 1e-4);
            bar.setProgress(0);
            assertEquals(lo, (float) ReflectTool.getValue(filter, field[i]), 1e-4);
        }
    }

    @Test
    public void filterCompleteSavesPicture() throws Exception {
        openFilter();
        click(f.getView(), R.id.iv_complete);
        for (long end = System.currentTimeMillis() + 30000; !a.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject r = JSON.parseObject(shadowOf(a).getResultIntent().getStringExtra("respond"));
        assertEquals("拍照裁剪成功", r.getString("errMsg"));
        assertTrue(r.getBoolean("success"));
        File saved = new File(r.getJSONArray("data").getString(0));
        // The path handed to the media scanner must equal the path reported in the result data.
        assertEquals(ShadowScan.scanned, saved.getPath());
        // The picture is saved as a file in a directory whose name ends with the given text, and
        // the input JPEG is deleted.
        assertTrue(saved.getPath(), saved.isFile() && saved.getParent().endsWith("裁剪插件"));
        assertFalse(in.exists());
    }

    @Test
    public void filterBackDiscardsPicture() throws Exception {
        openFilter();
        click(f.getView(), R.id.btn_back);
        // Back opens a confirmation dialog as the fragment's first child fragment; pressing
        // tv_enter deletes the input and cancels the activity.
        DialogFragment d = (DialogFragment) f.getChildFragmentManager().getFragments().get(0);
        click(d.getView(), R.id.tv_enter);
        assertFalse(in.exists());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
