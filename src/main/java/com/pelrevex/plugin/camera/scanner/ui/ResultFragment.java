/*
 * Shows the cropped photo in a GPUImageView above a horizontal strip of filter previews. Tapping a
 * preview puts a fresh instance of that filter on the main view and applies the slider's midpoint.
 * Moving the slider maps 0–100 onto that filter's own parameter range. The confirm button saves
 * the filtered image to the public Pictures folder, deletes the cropped input and reports code 1
 * with the saved path. Back asks first, then deletes the input and reports code 0. The filter
 * field links the tap handler and the slider handler, and stays null until the first tap.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.tools.DialogTool;
import com.pelrevex.plugin.camera.scanner.ui.base.BaseFragment;
import com.pelrevex.plugin.camera.scanner.widget.TwoButtonsDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

/**
 * 滤镜化处理
 */
public class ResultFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    /**
     * Argument key whose value must be a serializable File. Without it, onCreateView sets up
     * neither the image nor the preview strip.
     */
    public static final String EXTRA_CROPPED_FILE = "extra_cropped_file";

    protected File photoFile = null;

    protected GPUImageView ivShow = null;

    protected EffectAdapter mMyAdapter = null;

    protected SeekBar seekBar = null;

    /**
     * The filter instance currently on ivShow, replaced on each preview tap. While it is null, any
     * slider change hides the slider and changes nothing.
     */
    protected GPUImageFilter filter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_result, container, false);
        ivShow = rootView.findViewById(R.id.gpuimage);
        seekBar = rootView.findViewById(R.id.seekBar);

        rootView.findViewById(R.id.iv_complete).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // With no arguments or no file, the view is returned with an empty image and no adapter,
        // so neither previews nor slider effects work.
        if (getArguments() != null) {
            photoFile = (File) getArguments().getSerializable(EXTRA_CROPPED_FILE);
            if (photoFile != null) {
                ivShow.setImage(photoFile);
                RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
                // List order sets the adapter positions. These constructor arguments shape the
                // previews only; the main view's copy is built separately on tap.
                List<EffectBean> list = Arrays.asList(
                        new EffectBean(new GPUImageContrastFilter(2.0f), "对比度"),
                        new EffectBean(new GPUImageGrayscaleFilter(), "灰度图"),
                        new EffectBean(new GPUImageMonochromeFilter(1.0f,
                                new float[]{0.6f, 0.45f, 0.3f, 1.0f}), "黑白"),
                        new EffectBean(new GPUImageSharpenFilter(), "锐化"),
                        new EffectBean(new GPUImagePixelationFilter(), "像素化")
                );
                mMyAdapter = new EffectAdapter(list, photoFile);
                mMyAdapter.setOnItemClickListener(new EffectAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(EffectAdapter.EffectViewHolder holder, EffectBean bean, int position) {
                        Log.i("test", "点击了：" + position);
                        // ivShow gets a new instance of the tapped effect: the thumbnail's own
                        // instance lives in the thumbnail's GL context, and a GPUImageView
                        // destroys the filter it replaces, so one instance cannot serve both.
                        // The slider then changes ivShow's instance only.
                        try {
                            // newInstance calls the class's public no-argument constructor, so
                            // arguments such as the contrast 2.0 above are not carried over. A
                            // class without such a constructor ends in IllegalStateException.
                            filter = bean.getFilter().getClass().newInstance();
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        ivShow.setFilter(filter);
                        // Applies the midpoint without moving the slider's thumb. For example,
                        // contrast becomes range(50, 0, 2) = 1.0 and sharpness range(50, -4, 4) =
                        // 0.0. For grayscale this hides the slider.
                        onChangeSeekBar(seekBar, 50);
                    }
                });
                // baseActivity comes from BaseFragment and serves as the context for the
                // horizontal layout.
                recyclerView.setLayoutManager(new LinearLayoutManager(baseActivity, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(mMyAdapter);
            }
        }
        return rootView;
    }


    /**
     * Clearing photoFile after deleting makes a second call do nothing. A path that no longer
     * exists is left in the field.
     */
    protected void deletePicture() {
        if (photoFile != null && photoFile.exists()) {
            photoFile.delete();
            photoFile = null;
        }
    }

    /**
     * Returns true every time, so BaseActivity skips its default back handling and only the
     * dialog's answer can end the step.
     */
    @Override
    public boolean onBackPressed() {
        DialogTool.showTwoButtonDialog(getChildFragmentManager(), "你将丢弃此图片，是否继续？", new TwoButtonsDialogFragment.OnClickListener() {
            @Override
            public void onClick(DialogFragment dialogFragment, int button) {
                // Only the confirm button discards the picture and ends the step with code 0. Any
                // other button leaves the screen as it is.
                if (TwoButtonsDialogFragment.Which_ButtonRight == button) {
                    deletePicture();
                    callback.onStepFinish(ResultFragment.this,
                            new StepResultEx(0, "用户取消"));
                }
            }
        });
        return true;
    }


    /**
     * The file name comes from the current time in milliseconds. The album name passed to
     * saveToPictures must match the folder used to rebuild the path in onPictureSaved.
     */
    private void saveImage() {
        String fileName = System.currentTimeMillis() + ".jpg";
        ivShow.saveToPictures("裁剪插件", fileName, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {
                // The cropped input is removed only after the filtered copy is saved. The step
                // then reports code 1 with that copy's path: the file saveToPictures wrote in the
                // public Pictures folder (uri is the media store's, not a file's).
                deletePicture();
                StepResultEx stepResult = new StepResultEx(1, "操作成功");
                List<String> fileList = new ArrayList<>();
                // Rebuilds the saved file's path from the same album name and fileName given to
                // saveToPictures.
                fileList.add(new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "裁剪插件/" + fileName).getPath());
                stepResult.setFileList(fileList);
                callback.onStepFinish(ResultFragment.this, stepResult);
            }
        });

    }

    private int calculateSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > 1000 || width > 1000) {

            // Ratios of height and width to the 1000 pixel limit
            final int heightRatio = height / 1000;
            final int widthRatio = width / 1000;

            // Choose the largest ratio as inSampleSize value
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize < 1 ? 1 : inSampleSize;
    }


    /**
     * Runs for programmatic changes as well as user drags, because fromUser is ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onChangeSeekBar(seekBar, progress);
    }

    /**
     * Returns true when the current filter has a parameter the slider can set. Returns false, and
     * hides the slider, for a null filter or any other class such as grayscale. For pixelation,
     * value 0 gives 1 and value 100 gives 100.
     */
    protected boolean onChangeSeekBar(SeekBar seekBar, int value) {
        if (filter == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return false;
        }
        if (filter instanceof GPUImageContrastFilter) {
            ((GPUImageContrastFilter) filter).setContrast(range(value, 0.0f, 2.0f));
        } else if (filter instanceof GPUImageMonochromeFilter) {
            ((GPUImageMonochromeFilter) filter).setIntensity(range(value, 0.0f, 1.0f));
        } else if (filter instanceof GPUImageSharpenFilter) {
            ((GPUImageSharpenFilter) filter).setSharpness(range(value, -4.0f, 4.0f));
        } else if (filter instanceof GPUImagePixelationFilter) {
            ((GPUImagePixelationFilter) filter).setPixel(range(value, 1.0f, 100.0f));
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            return false;
        }
        // Reveals the slider again after an earlier unsupported filter hid it.
        if (!seekBar.isShown()) {
            seekBar.setVisibility(View.VISIBLE);
        }
        // Asks the main view to redraw so the changed filter parameter appears.
        ivShow.requestRender();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_complete) {
            saveImage();
        } else if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Maps a percentage linearly, so 0 gives start and 100 gives end. For example, range(25, -4,
     * 4) = 8 × 25 / 100 − 4 = −2.0. Values outside 0–100 extrapolate past the ends.
     */
    protected float range(final int percentage, final float start, final float end) {
        return (end - start) * percentage / 100.0f + start;
    }


    /**
     * Binds one preview per EffectBean. Each holder's GPUImageView loads photoFile once when
     * created, and binding only swaps the filter, so photoFile must be set before any holder is
     * made.
     */
    public static class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

        private List<EffectBean> data;

        protected File photoFile = null;

        protected OnItemClickListener itemClickListener;

        public EffectAdapter(List<EffectBean> data, File photoFile) {
            this.data = data;
            this.photoFile = photoFile;
        }

        @NonNull
        @Override
        public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EffectViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_effect, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
            EffectBean bean = data.get(position);
            holder.tvHint.setText(bean.getHint());
            // Recycled holders take whichever bean's own filter instance sits at the new position,
            // then redraw with it.
            holder.imageView.setFilter(bean.getFilter());
            holder.imageView.requestRender();
        }

        @Override
        public int getItemCount() {
            // A null list shows an empty strip rather than failing.
            return data == null ? 0 : data.size();
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public class EffectViewHolder extends RecyclerView.ViewHolder {

            public GPUImageView imageView;
            public TextView tvHint;

            public EffectViewHolder(View view) {
                super(view);
                // The position is read at click time, so the bean passed matches the item shown
                // even after recycling.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClicked(EffectViewHolder.this,
                                    data.get(getAdapterPosition()), getAdapterPosition()
                            );
                        }
                    }
                });
                imageView = view.findViewById(R.id.iv_effect);
                // The image is loaded once per holder, not on each bind.
                imageView.setImage(photoFile);

                tvHint = view.findViewById(R.id.tv_effect);
            }

        }

        public interface OnItemClickListener {
            void onItemClicked(EffectViewHolder holder, EffectBean bean, int position);
        }

    }

    /**
     * Pairs a preview's filter instance with its label. The instance belongs to whichever preview
     * view shows it, and the main view only borrows its class.
     */
    public static class EffectBean {
        private GPUImageFilter filter;

        private String hint;

        public EffectBean(GPUImageFilter filter, String hint) {
            this.filter = filter;
            this.hint = hint;
        }

        public GPUImageFilter getFilter() {
            return filter;
        }

        public void setFilter(GPUImageFilter filter) {
            this.filter = filter;
        }

        public String getHint() {
            return hint;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }
    }


    /**
     * Adds the list of output paths to a step result. Only a successful save sets it; otherwise it
     * stays null.
     */
    public static class StepResultEx extends BaseFragment.StepResult {

        private List<String> fileList;

        public StepResultEx(int resultCode, String resultMsg) {
            super(resultCode, resultMsg);
        }

        public List<String> getFileList() {
            return fileList;
        }

        public void setFileList(List<String> fileList) {
            this.fileList = fileList;
        }
    }

}
