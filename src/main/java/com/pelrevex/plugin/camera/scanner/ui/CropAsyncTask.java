/*
 * Crops a list of photos off the main thread and reports a single Result. For each entry it loads
 * the bitmap from the file path when none is set, then crops with the stored points or, if there
 * are none, with the points found by SmartCropper.scan. Each crop is saved as a JPEG in the app's
 * external "result" folder, and the Result carries the saved paths and says whether all, some or
 * none succeeded. Progress and the final Result reach the Callback on the main thread, after which
 * the task drops its callback, context and list.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.pelrevex.plugin.camera.scanner.model.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.pqpo.smartcropperlib.SmartCropper;

/**
 * 用异步线程的方法
 */

public class CropAsyncTask extends AsyncTask<Void, String, Result> {

    private List<MultiCropFragment.CropBean> cropList;
    private Callback callback;
    private Context context;


    public CropAsyncTask(List<MultiCropFragment.CropBean> cropList, Context context, Callback callback) {
        this.cropList = cropList;
        this.callback = callback;
        // Only the application context is kept, so a running task holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Result doInBackground(Void... p1) {
        if (cropList != null && !cropList.isEmpty()) {
            // Sent once before the loop; onProgressUpdate forwards it to the callback.
            publishProgress("正在处理，请稍后...");
            List<String> imgList = new ArrayList<String>();
            for (MultiCropFragment.CropBean cropBean : cropList) {
                if (cropBean.getBitmap() == null) {
                    // The decoded bitmap is stored back on the bean, so the caller's list ends up
                    // holding it.
                    cropBean.setBitmap(readBitmap(cropBean.getFilePath()));
                }
                // Entries whose file could not be decoded are skipped and count as failures.
                if (cropBean.getBitmap() != null) {
                    Bitmap resultBitmap;
                    if (cropBean.getAutoPoints() != null) {
                        resultBitmap = SmartCropper.crop(cropBean.getBitmap(), cropBean.getAutoPoints());
                    } else {
                        Point[] points = SmartCropper.scan(cropBean.getBitmap());
                        resultBitmap = SmartCropper.crop(cropBean.getBitmap(), points);
                    }
                    if (resultBitmap != null) {
                        // Named after the current time in milliseconds, inside the app's external
                        // "result" folder.
                        File cropFile = new File(context.getExternalFilesDir("result"),System.currentTimeMillis() + ".jpg");
                        if (saveImage(resultBitmap, cropFile)) {
                            imgList.add(cropFile.getAbsolutePath());
                        }
                    }
                }
            }
            // Example: 3 entries with 2 saved gives success with 2 paths and the partial-failure
            // message, while 0 saved gives a failure Result with no paths.
            if (imgList.isEmpty()) {
                return new Result(false,"裁剪失败");
            } else if (imgList.size() != cropList.size()) {
                return new Result(true,"部分裁剪失败",imgList);
            } else {
                return new Result(true,"裁剪成功",imgList);
            }

        }
        // Null or empty input returns a failure Result without sending any progress message.
        return new Result(false,"待裁剪的照片为空！");
    }

    protected Bitmap readBitmap(String path) {
        try (FileInputStream in = new FileInputStream(new File(path))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns false when the file could not be written. */
    private boolean saveImage(Bitmap resultBitmap, File cropFile) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(cropFile);
            // The return value of compress, not only the absence of an exception, decides whether
            // the path is reported.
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
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if(callback != null){
            callback.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onResult(result);
            // Clearing the callback means it is called at most once, from here or from
            // onCancelled.
            callback = null;
        }
        context = null;
        cropList = null;
    }

    /**
     * Runs in place of onPostExecute when the task was cancelled and reports a failure Result to
     * the callback.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onResult(new Result(false,"用户取消操作"));
            callback = null;
        }
        context = null;
        cropList = null;
    }

    public interface Callback{
        void onProgress(String content);
        void onResult(Result result);
    }
}
