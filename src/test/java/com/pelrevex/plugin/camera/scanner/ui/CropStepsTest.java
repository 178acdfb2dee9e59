/*
 * Drives MainActivity's crop steps under Robolectric with native graphics on JPEGs drawn here: a
 * light four-sided shape on a dark 400x300 ground, whose corners the auto crop should find. Tests
 * cover the single-page crop, back discarding photos, the multi-page crop with turning, deleting
 * and completing, the crop task's outcomes, album picks and the Glide thumbnail. Every helper that
 * clicks or reads the current step first idles the main looper, so fragment transactions and
 * posted work have finished before anything is checked.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.model.Result;
import com.pelrevex.plugin.camera.scanner.tools.GlideImageEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import me.pqpo.smartcropperlib.view.CropImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropStepsTest {
    /**
     * Corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left; FULL is
     * the whole 400x300 picture.
     */
    static final int[] A = {60, 40, 340, 50, 330, 260, 70, 250}, B = {100, 60, 220, 60, 220, 260, 100, 260},
            FULL = {0, 0, 400, 0, 400, 300, 0, 300};
    MainActivity a;

    @Before
    public void start() {
        // Granted before the activity is built so the steps can use camera and storage without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only shape A gets a dark 40x40 square near its top-left corner, which later shows which way
     * a saved crop was turned.
     */
    File pic(String name, int[] q) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF202020);
        Path p = new Path();
        p.moveTo(q[0], q[1]);
        for (int i = 2; i < 8; i += 2) p.lineTo(q[i], q[i + 1]);
        Paint w = new Paint();
        w.setColor(0xFFF0F0F0);
        c.drawPath(p, w);
        w.setColor(0xFF202020);
        if (q == A) c.drawRect(100, 80, 140, 120, w);
        File f = new File(a.getExternalFilesDir("doc"), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        return f;
    }

    Fragment step() {
        idle();
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button of the two-button dialog the fragment shows as a child under the tag
     * "twoButtonDialogTag".
     */
    static void confirm(Fragment f, int button) {
        click((DialogFragment) f.getChildFragmentManager().findFragmentByTag("twoButtonDialogTag"), button);
    }

    static Point[] pts(int... q) {
        Point[] p = new Point[4];
        for (int i = 0; i < 4; i++) p[i] = new Point(q[2 * i], q[2 * i + 1]);
        return p;
    }

    static void near(int[] q, Point[] p) {
        // Each coordinate may differ by up to 6 px; even indexes are x and odd are y of point i/2.
        for (int i = 0; i < 8; i++) assertEquals(q[i], i % 2 == 0 ? p[i / 2].x : p[i / 2].y, 6);
    }

    static Bitmap sized(String path, int w, int h) {
        Bitmap b = BitmapFactory.decodeFile(path);
        assertEquals(w, b.getWidth(), 8);
        assertEquals(h, b.getHeight(), 8);
        return b;
    }

    static boolean light(int c) {
        // The ground's green channel is 0x20 and the shape's 0xF0, so 128 splits them even after
        // JPEG loss.
        return Color.green(c) > 128;
    }

    int icon(Fragment f) {
        // Reads the resource id the crop-mode icon was created from, to tell the auto and
        // full-border icons apart.
        return shadowOf(((ImageView) f.getView().findViewById(R.id.iv_icon_crop)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void singleCrop() throws Exception {
        FragmentEntry.openCropFragment(a, pic("a.jpg", A));
        Fragment f = step();
        CropImageView iv = f.getView().findViewById(R.id.iv_crop);
        Point[] auto = iv.getCropPoints();
        near(A, auto);
        // The first click switches to the full border and labels the button with the mode the next
        // click returns to; the second click restores exactly the auto points.
        click(f, R.id.ll_crop_mode);
        near(FULL, iv.getCropPoints());
        assertEquals("自动", text(f, R.id.tv_icon_crop));
        assertEquals(R.drawable.ic_auto_crop, icon(f));
        click(f, R.id.ll_crop_mode);
        assertArrayEquals(auto, iv.getCropPoints());
        assertEquals("全部", text(f, R.id.tv_icon_crop));
        assertEquals(R.drawable.ic_all_border, icon(f));
        // The first shape has three corners on one line and the second crosses itself; both must
        // be refused with a toast while the step stays.
        for (int[] bad : new int[][]{{0, 0, 100, 100, 200, 200, 0, 300}, {0, 0, 400, 300, 400, 0, 0, 300}}) {
            iv.setCropPoints(pts(bad));
            click(f, R.id.ll_next_step);
            assertEquals("cannot crop correctly", ShadowToast.getTextOfLatestToast());
            assertSame(f, step());
        }
        iv.setCropPoints(auto);
        click(f, R.id.ll_turn_right);
        ConfigurationInfo ci = new ConfigurationInfo();
        ci.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) a.getSystemService(Activity.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(ci);
        // A plain file named "crop" sits where the crop folder must be created, so saving fails
        // with the error toast; once it is deleted, the save succeeds.
        File blocked = new File(a.getExternalFilesDir(null), "crop");
        assertTrue(blocked.createNewFile());
        click(f, R.id.ll_next_step);
        assertEquals("保存图片时发生了错误", ShadowToast.getTextOfLatestToast());
        assertSame(f, step());
        assertTrue(blocked.delete());
        click(f, R.id.ll_next_step);
        Fragment r = step();
        assertTrue(r instanceof ResultFragment);
        File out = (File) r.getArguments().getSerializable(CropFragment.EXTRA_CROPPED_FILE);
        assertEquals(a.getExternalFilesDir("crop"), out.getParentFile());
        // Shape A spans about 280x210, and the quarter turn makes it 210x280; the dark square
        // moves from the top left to the top right, so (150, 60) is dark and (60, 60) light.
        Bitmap b = sized(out.getPath(), 210, 280);
        assertFalse(light(b.getPixel(150, 60)));
        assertTrue(light(b.getPixel(60, 60)));
    }

    @Test
    public void backDiscardsPhotos() throws Exception {
        // Runs once with the single-page step and once with the multi-page step: cancelling the
        // dialog keeps the step and the photo, while confirming after a system back deletes every
        // photo in the doc folder and returns to taking photos.
        for (int i = 0; i < 2; i++) {
            File x = pic("a.jpg", A), y = pic("b.jpg", B);
            if (i == 0) FragmentEntry.openCropFragment(a, x);
            else FragmentEntry.openMultiCropFragment(a, new ArrayList<>(List.of(x.getPath(), y.getPath())));
            Fragment f = step();
            click(f, R.id.btn_back);
            confirm(f, R.id.tv_cancel);
            assertSame(f, step());
            assertTrue(x.exists());
            a.onBackPressed();
            idle();
            confirm(f, R.id.tv_enter);
            assertEquals(0, a.getExternalFilesDir("doc").list().length);
            assertTrue(step() instanceof TakePhotoFragment);
        }
    }

    @Test
    public void multiCrop() throws Exception {
        File x = pic("a.jpg", A);
        FragmentEntry.openMultiCropFragment(a, new ArrayList<>(List.of(x.getPath(), pic("b.jpg", B).getPath())));
        MultiCropFragment f = (MultiCropFragment) step();
        List<MultiCropFragment.CropBean> d = f.mMyAdapter.getData();
        assertNotNull(d.get(0).getBitmap());
        near(A, d.get(0).getAutoPoints());
        // After three seconds of looper time the indicator reads 2/2, so the second page, shape B,
        // is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2/2", text(f, R.id.tv_Indicator));
        CropImageView iv = f.ivCrop;
        click(f, R.id.ll_crop_mode);
        assertEquals("自动", text(f, R.id.tv_icon_crop));
        near(FULL, iv.getCropPoints());
        click(f, R.id.ll_crop_mode);
        Point[] auto = iv.getCropPoints();
        near(B, auto);
        click(f, R.id.ll_turn_right);
        Point[] turned = iv.getCropPoints();
        // Turning right shifts the corners by one place: the new first point is the old last one.
        assertEquals(auto[3], turned[0]);
        // A drag that settles on the same page must leave the turned points untouched.
        settle(f.mRecyclerView);
        assertArrayEquals(turned, iv.getCropPoints());
        MultiCropFragment.CropBean bean = d.get(1);
        // Rebinding page two first shows the turned points the bean remembered; after
        // setAutoCrop(false) rebinding shows the full border.
        for (int i = 0; i < 2; i++) {
            f.mMyAdapter.notifyItemChanged(1);
            idle();
            Point[] now = ((MultiCropFragment.CropAdapter.CropViewHolder) f.mRecyclerView.findViewHolderForAdapterPosition(1)).ivCrop.getCropPoints();
            if (i == 0) assertArrayEquals(turned, now);
            else near(FULL, now);
            bean.setAutoCrop(false);
        }
        // Deleting the current page leaves only the first photo.
        click(f, R.id.ll_delete);
        confirm(f, R.id.tv_enter);
        assertEquals(1, d.size());
        assertEquals(x.getPath(), d.get(0).getFilePath());
        CropImageView left = ((MultiCropFragment.CropAdapter.CropViewHolder) f.mRecyclerView.findViewHolderForAdapterPosition(0)).ivCrop;
        Point[] before = left.getCropPoints();
        click(f, R.id.ll_turn_right);
        assertEquals(before[3], left.getCropPoints()[0]);
        // Runs the crop task inline, so the whole crop finishes during the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(f, R.id.iv_complete);
        assertEquals("正在处理，请稍后...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File[] out = a.getExternalFilesDir("result").listFiles();
        assertEquals(1, out.length);
        assertEquals("{\"data\":[\"" + out[0] + "\"],\"errMsg\":\"拍照裁剪成功\",\"success\":true}",
                shadowOf(a).getResultIntent().getStringExtra("respond"));
        // The remaining page, shape A turned once, is saved upright at 210x280.
        sized(out[0].getPath(), 210, 280);
    }

    /** A drag that settles back on the same page, as RecyclerView reports it. */
    static void settle(RecyclerView rv) throws Exception {
        // setScrollState is private in RecyclerView, so reflection is the way to report a drag
        // that ends without a scroll.
        Method m = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        m.setAccessible(true);
        m.invoke(rv, RecyclerView.SCROLL_STATE_DRAGGING);
        m.invoke(rv, RecyclerView.SCROLL_STATE_IDLE);
        idle();
    }

    @Test
    public void onePageTurnsAndDeletingEveryPageLeavesNothingToCrop() throws Exception {
        // With one page turning still works, and deleting it then completing returns to the
        // take-photo step instead of finishing.
        FragmentEntry.openMultiCropFragment(a, new ArrayList<>(List.of(pic("a.jpg", A).getPath())));
        MultiCropFragment f = (MultiCropFragment) step();
        CropImageView iv = ((MultiCropFragment.CropAdapter.CropViewHolder) f.mRecyclerView.findViewHolderForAdapterPosition(0)).ivCrop;
        Point[] auto = iv.getCropPoints();
        click(f, R.id.ll_turn_right);
        assertEquals(auto[3], iv.getCropPoints()[0]);
        click(f, R.id.ll_delete);
        confirm(f, R.id.tv_enter);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(f, R.id.iv_complete);
        assertTrue(step() instanceof TakePhotoFragment);
    }

    /**
     * Builds a crop task over beans for the given paths and either cancels it before it runs or
     * runs it inline; the result callback is posted to the main looper, hence the idle, and the
     * method returns null if it never fired.
     */
    Result run(boolean cancel, String... paths) {
        List<MultiCropFragment.CropBean> beans = new ArrayList<>();
        for (String p : paths) beans.add(new MultiCropFragment.CropBean(p));
        Result[] r = new Result[1];
        CropAsyncTask t = new CropAsyncTask(beans, a, new CropAsyncTask.Callback() {
            public void onProgress(String m) {
            }

            public void onResult(Result res) {
                r[0] = res;
            }
        });
        if (cancel) t.cancel(true);
        else t.executeOnExecutor(Runnable::run);
        idle();
        return r[0];
    }

    static void is(Result r, boolean ok, String msg) {
        assertEquals(ok, r.isSuccess());
        assertEquals(msg, r.getErrMsg());
    }

    @Test
    public void cropTaskOutcomes() throws Exception {
        String p = pic("a.jpg", A).getPath(), no = p + ".gone";
        // An empty list fails; one good and one missing path succeed with a partial-failure
        // message and one file in the result folder, at 280x210 since nothing was turned; two
        // missing paths fail; a cancelled task fails with the cancel message.
        is(run(false), false, "待裁剪的照片为空！");
        Result r = run(false, p, no);
        is(r, true, "部分裁剪失败");
        List<String> out = (List<String>) r.getData();
        assertEquals(1, out.size());
        assertEquals(a.getExternalFilesDir("result"), new File(out.get(0)).getParentFile());
        sized(out.get(0), 280, 210);
        is(run(false, no, no), false, "裁剪失败");
        is(run(true, p), false, "用户取消操作");
    }

    /**
     * Clicks the album button on the current step, checks that it asks for content with multiple
     * choice allowed, and feeds the given result back to the activity.
     */
    void pick(int code, Intent data) {
        click(step(), R.id.ll_album);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertTrue(r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(a).receiveResult(r.intent, code, data);
    }

    @Test
    public void album() throws Exception {
        File x = pic("a.jpg", A), y = pic("b.jpg", B);
        // A cancelled pick stays on the take-photo step, and a single data Uri opens the
        // single-page crop step with that file.
        pick(Activity.RESULT_CANCELED, null);
        assertTrue(step() instanceof TakePhotoFragment);
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(x)));
        Fragment f = step();
        assertTrue(f instanceof CropFragment);
        assertEquals(x, f.getArguments().getSerializable(CropFragment.EXTRA_CROPPED_FILE));
        // A fresh activity is needed because the first one has moved on to cropping; two ClipData
        // items open the multi-page step with both paths in order.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClipData c = ClipData.newRawUri("", Uri.fromFile(x));
        c.addItem(new ClipData.Item(Uri.fromFile(y)));
        Intent data = new Intent();
        data.setClipData(c);
        pick(Activity.RESULT_OK, data);
        f = step();
        assertTrue(f instanceof MultiCropFragment);
        assertEquals(List.of(x.getPath(), y.getPath()), f.getArguments().getSerializable(CropFragment.EXTRA_CROPPED_FILE));
    }

    @Test
    public void glideThumbnail() throws Exception {
        ImageView iv = new ImageView(a);
        new GlideImageEngine().loadThumbnail(a, 100, null, iv, Uri.fromFile(pic("a.jpg", A)));
        // Glide loads asynchronously, so this polls up to 250 times 20 ms for the bitmap.
        for (int i = 0; i < 250 && !(iv.getDrawable() instanceof BitmapDrawable); i++) {
            idle();
            Thread.sleep(20);
        }
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertEquals(100, b.getWidth());
        assertEquals(100, b.getHeight());
        // The thumbnail's centre lands inside the light shape and its top edge on the dark ground.
        assertTrue(light(b.getPixel(50, 50)));
        assertFalse(light(b.getPixel(50, 3)));
    }
}
