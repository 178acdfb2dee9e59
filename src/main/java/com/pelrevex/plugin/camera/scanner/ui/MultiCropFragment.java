/*
 * Shows a set of photo files as horizontally swiped pages, each with a crop frame, and hands the
 * final crop settings to CropAsyncTask. The file paths arrive in the arguments, and each becomes a
 * CropBean in one list that the fragment and CropAdapter share. The bean keeps the page's bitmap,
 * points and mode between binds. The mode, rotate and delete buttons act on the page at
 * currentVisibleItemPosition, which is updated when scrolling stops. Completing saves the page on
 * screen, runs the task, shows its progress in a dialog and reports a StepResultEx to callback.
 * Back, after confirmation, deletes the files in the "doc" folder and ends the step.
 */
package com.pelrevex.plugin.camera.scanner.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrevex.plugin.camera.scanner.R;
import com.pelrevex.plugin.camera.scanner.model.Result;
import com.pelrevex.plugin.camera.scanner.tools.DialogTool;
import com.pelrevex.plugin.camera.scanner.ui.base.BaseFragment;
import com.pelrevex.plugin.camera.scanner.widget.ProgressDialog;
import com.pelrevex.plugin.camera.scanner.widget.TwoButtonsDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.pqpo.smartcropperlib.SmartCropper;
import me.pqpo.smartcropperlib.view.CropImageView;

public class MultiCropFragment extends BaseFragment implements
        View.OnClickListener, CropAsyncTask.Callback {

    /**
     * Argument key whose value is read as a serializable ArrayList of file paths; each path
     * becomes one page, in list order.
     */
    public static final String EXTRA_CROPPED_FILE = "extra_cropped_file";   //用于传递裁剪的源文件

    /**
     * Crop view of whichever page last settled or was acted on by a button; updateCropMode works
     * on it, so it must be set before that call.
     */
    protected CropImageView ivCrop; //裁剪视图
    protected ImageView ivIconCrop; //裁剪模式图标
    protected TextView tvIconCrop;  //裁剪模式文字
    /**
     * Mode of the page on screen; copied into that page's CropBean when a drag starts or on
     * completion, and read back from the bean when a page settles.
     */
    protected boolean autoCrop = true;  //默认处于自动裁剪模式
    protected TextView tvIndicator; //页码，现在辅助作用

    protected RecyclerView mRecyclerView = null;    //我们的列表
    protected CropAdapter mMyAdapter = null;    //适配器

    /**
     * Adapter index of the page on screen; the button handlers, the drag save and the completion
     * save all use it to pick from the shared list.
     */
    protected int currentVisibleItemPosition = 0;   //我们当前显示的页

    /**
     * Created on the first onProgress, reused for later messages, and nulled on result so the next
     * run shows a new one.
     */
    protected ProgressDialog progressDialog = null; //进度条


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments no views are wired and the step ends at once with code 0, but the
        // inflated view is still returned.
        rootView = inflater.inflate(R.layout.fragment_multi_crop, container, false);
        if (getArguments() != null) {
            ivIconCrop = rootView.findViewById(R.id.iv_icon_crop);
            tvIconCrop = rootView.findViewById(R.id.tv_icon_crop);
            tvIndicator = rootView.findViewById(R.id.tv_Indicator);
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);
            rootView.findViewById(R.id.iv_complete).setOnClickListener(this);
            rootView.findViewById(R.id.ll_new_take).setOnClickListener(this);
            rootView.findViewById(R.id.ll_crop_mode).setOnClickListener(this);
            rootView.findViewById(R.id.ll_delete).setOnClickListener(this);
            rootView.findViewById(R.id.ll_turn_right).setOnClickListener(this);

            // Unchecked cast; a null value leaves mRecyclerView and mMyAdapter null, so the page
            // list never appears.
            ArrayList<String> mCroppedFiles = (ArrayList<String>) getArguments().getSerializable(EXTRA_CROPPED_FILE);
            if (mCroppedFiles != null) {
                mRecyclerView = rootView.findViewById(R.id.recyclerView);
                List<CropBean> items = new ArrayList<>();
                for (String path : mCroppedFiles) {
                    items.add(new CropBean(path));
                }
                //设置Helper来对齐
                final SnapHelper snapHelper = new LinearSnapHelper();
                // With a LinearSnapHelper a fling settles with a single page aligned rather than
                // stopping between two.
                snapHelper.attachToRecyclerView(mRecyclerView);
                mMyAdapter = new CropAdapter(items);
                // Horizontal and not reversed, so page 0 is leftmost and swiping left moves to
                // higher indexes.
                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(baseActivity, LinearLayoutManager.HORIZONTAL, false);
                mRecyclerView.setLayoutManager(linearLayoutManager);
                mRecyclerView.setAdapter(mMyAdapter);
                //item的触控监听
                mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        // Asks ancestors not to intercept once a touch lands on a page, so drags
                        // on the crop frame stay with it; returning false still lets the
                        // RecyclerView handle its own scrolling.
                        if (e != null) {
                            View item = rv.findChildViewUnder(e.getX(), e.getY());//得到被触控的item
                            if (item != null) {
                                rv.getChildViewHolder(item);
                                //阻止父元素的触控，避免焦点事件冲突
                                rv.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                    }

                    // Nothing is passed on when a child disallows interception.
                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                    }
                });
                //item的滚动监听
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        switch (newState) {
                            // When scrolling stops, the first visible page becomes current and its
                            // saved mode is read back; e.g. settling on the third of five pages
                            // gives position 2 and the indicator "3/5".
                            case RecyclerView.SCROLL_STATE_IDLE:
                                //滑动结束，这时动态改变后面Button的菜单显示
                                currentVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                                Log.i("onScrollStateChanged", "滑动停止时处于：" + currentVisibleItemPosition);
                                CropAdapter.CropViewHolder holder = (CropAdapter.CropViewHolder)
                                        mRecyclerView.findViewHolderForAdapterPosition(currentVisibleItemPosition);
                                ivCrop = holder.ivCrop;
                                autoCrop = mMyAdapter.getData().get(currentVisibleItemPosition).isAutoCrop();
                                // The page keeps the points it shows (found on load, restored or
                                // moved by hand): updateCropMode's rescan is for a mode change.
                                Point[] shownPoints = ivCrop.getCropPoints();
                                // Also switches the mode icon and label to match the page that
                                // just settled.
                                updateCropMode(autoCrop);
                                ivCrop.setCropPoints(shownPoints);
                                //顺便更新下页码显示
                                tvIndicator.setText(String.format(Locale.CHINA, "%1$d/%2$d", currentVisibleItemPosition + 1, mMyAdapter.getItemCount()));
                                break;
                            // A drag is about to move away from the current page, so its mode and
                            // current points are saved into its bean first; otherwise a rebind
                            // would restore older points.
                            case RecyclerView.SCROLL_STATE_DRAGGING:
                                //正在被外部拖拽,一般为用户正在用手指滚动
                                holder = (CropAdapter.CropViewHolder)
                                        mRecyclerView.findViewHolderForAdapterPosition(currentVisibleItemPosition);
                                CropBean bean = mMyAdapter.getData().get(currentVisibleItemPosition);
                                bean.setAutoCrop(autoCrop);
                                bean.setAutoPoints(holder.ivCrop.getCropPoints());
                                //更新对应裁剪对象的状态
                                break;
                            default:
                                break;
                        }
                    }
                });
                //滚动提示
                if (items.size() > 1) {
                    // After 500 ms, nudges the list 300 px to the right to show more pages exist;
                    // when that scroll stops, the idle branch picks the current page.
                    mRecyclerView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mRecyclerView.smoothScrollBy(300, 0);
                        }
                    }, 500);
                }
            }
        } else {
            // Code 0 is this class's failure code; onResult uses 1 for success.
            callback.onStepFinish(this, new StepResult(0, "参数错误"));
        }
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so back is handled here and the step only ends when the user
        // confirms.
        DialogTool.showTwoButtonDialog(getChildFragmentManager(), "你将丢弃所有图片，是否继续？", new TwoButtonsDialogFragment.OnClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                // Only the confirm button discards the photos and ends the step. Any other value
                // leaves everything as it was.
                if (TwoButtonsDialogFragment.Which_ButtonRight == which) {     //用户确认清空图片
                    deleteAllPhoto();
                    callback.onStepFinish(MultiCropFragment.this,
                            new StepResult(0, "用户取消"));
                }
            }
        });
        return true;
    }

    //删除所有文件
    protected void deleteAllPhoto() {
        // App-specific external folder, which can be null when storage is unavailable; only its
        // direct entries are deleted, and File.delete fails on a directory that still has
        // contents.
        File imgFolder = baseActivity.getExternalFilesDir("doc");
        if (imgFolder != null) {
            if (imgFolder.exists()) {
                for (File file : imgFolder.listFiles()) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; btn_back goes through the same confirmation as the
        // system back key.
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        } else if (v.getId() == R.id.iv_complete) {
            //完成裁剪，输出到指定的文件夹
            //同时把最后修改的裁剪信息保存到数组中
            //更新对应裁剪对象的状态
            CropAdapter.CropViewHolder holder = (CropAdapter.CropViewHolder)
                    mRecyclerView.findViewHolderForAdapterPosition(currentVisibleItemPosition);
            // Only a drag saves page state, so the page still on screen must be saved here before
            // the crop task reads the whole list. With every page deleted there is none, and the
            // task reports that nothing is left to crop.
            if (holder != null) {
                CropBean bean = mMyAdapter.getData().get(currentVisibleItemPosition);
                bean.setAutoCrop(autoCrop);
                bean.setAutoPoints(holder.ivCrop.getCropPoints());
            }
            //然后执行裁剪
            new CropAsyncTask(mMyAdapter.getData(), baseActivity,
                    this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Toast.makeText(baseActivity.getApplicationContext(), "暂不支持", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.ll_crop_mode) {
            //模式切换
            ivCrop = currentCropView();
            // Null when no page is laid out at the current position, e.g. after every page is
            // deleted; then the mode is left unchanged.
            if (ivCrop != null) {
                // The flipped mode lives only in this field until a drag or completion copies it
                // into the page's bean.
                autoCrop = !autoCrop;
                updateCropMode(autoCrop);
            }
        } else if (v.getId() == R.id.ll_turn_right) {
            //向右旋转
            ivCrop = currentCropView();
            if (ivCrop != null) {
                // Rotation is applied to the view only; this handler writes nothing to the page's
                // CropBean.
                ivCrop.turnCropRight();
            }
        } else if (v.getId() == R.id.ll_new_take) {
            //重新拍照
            Toast.makeText(baseActivity.getApplicationContext(), "暂不支持", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.ll_delete) {
            //删除当前图片
            DialogTool.showTwoButtonDialog(getChildFragmentManager(), "确认删除？", new TwoButtonsDialogFragment.OnClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    // Only the confirm button removes the page. Any other keeps it.
                    if (TwoButtonsDialogFragment.Which_ButtonRight == which) {
                        //确认删除，则从当前列表中选择删除
                        mMyAdapter.getData().remove(currentVisibleItemPosition);
                        // Removes by index from the list shared with the adapter and tells it
                        // which item went, rather than rebinding all. Example: removing index 3 of
                        // four pages leaves three, and the position becomes min(3, 2) = 2;
                        // removing index 1 keeps 1, now the following page; removing the only page
                        // gives -1.
                        mMyAdapter.notifyItemRemoved(currentVisibleItemPosition);
                        // Deleting the last page leaves the one before it on screen.
                        currentVisibleItemPosition = Math.min(currentVisibleItemPosition, mMyAdapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * The crop view of the page on screen, looked up when a button needs it: a single page never
     * settles, and a deleted page's view goes with it. Null when no page is laid out there.
     */
    protected CropImageView currentCropView() {
        CropAdapter.CropViewHolder holder = (CropAdapter.CropViewHolder)
                mRecyclerView.findViewHolderForAdapterPosition(currentVisibleItemPosition);
        return holder == null ? null : holder.ivCrop;
    }

    //更新裁剪模式
    protected void updateCropMode(boolean autoCrop) {
        // Expects ivCrop to be set and holding its bitmap. Auto mode places the frame on the edges
        // SmartCropper.scan finds in that bitmap, and full mode frames the whole image; the icon
        // and text name the mode a tap would switch to.
        if (autoCrop) {
            //自动裁剪
            ivCrop.setCropPoints(SmartCropper.scan(ivCrop.getBitmap()));
            ivIconCrop.setImageResource(R.drawable.ic_all_border);
            tvIconCrop.setText("全部");
        } else {
            //全图裁剪
            ivCrop.setFullImgCrop();
            ivIconCrop.setImageResource(R.drawable.ic_auto_crop);
            tvIconCrop.setText("自动");
        }
    }

    @Override
    public void onProgress(String message) {
        // The first message opens the dialog and later ones only change its text.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgressDialog(getChildFragmentManager(), message);
        } else {
            progressDialog.updateMessage(message);
        }
    }

    @Override
    public void onResult(Result result) {
        if (progressDialog != null) {
            // dismissAllowingStateLoss lets the dialog close even after the fragment's state has
            // been saved, where a plain dismiss would throw.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }

        StepResultEx ret;
        // On success code 1 is sent with the task's data, cast unchecked to the list of output
        // files; on failure code 0 is sent with the error message and fileList stays null.
        if (result.isSuccess()) {
            ret = new StepResultEx(1, result.getErrMsg());
            ret.setFileList((List<String>) result.getData());
        } else {
            ret = new StepResultEx(0, result.getErrMsg());
        }
        //通知上层，我们完成了
        callback.onStepFinish(this, ret);
    }

    //这个内部类方便我们传递裁剪结果信息
    public static class StepResultEx extends StepResult {

        /**
         * Null unless onResult sets it on success.
         */
        private List<String> fileList;

        public StepResultEx(int errorCode, String retMsg) {
            super(errorCode, retMsg);
        }

        public List<String> getFileList() {
            return fileList;
        }

        public void setFileList(List<String> fileList) {
            this.fileList = fileList;
        }
    }

    //这个类用于我们初始化Adapter
    public static class CropBean {
        private String filePath;    //文件路径，后面也要用来导出图片
        /**
         * Decoded once on first bind and then kept, so rebinding a scrolled-back page reuses it
         * without reading the file again.
         */
        private Bitmap bitmap;  //图片，为空时需要从文件加载并检测默认裁剪坐标
        /**
         * Points read from the page's view on load, drag or completion; a rebind restores them
         * only while autoCrop is true.
         */
        private Point[] autoPoints; //对应的裁剪坐标
        /**
         * Defaults to true, matching the fragment's starting mode.
         */
        private boolean autoCrop = true;    //是否处于自动裁剪模式

        public CropBean(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Point[] getAutoPoints() {
            return autoPoints;
        }

        public void setAutoPoints(Point[] autoPoints) {
            this.autoPoints = autoPoints;
        }

        public boolean isAutoCrop() {
            return autoCrop;
        }

        public void setAutoCrop(boolean autoCrop) {
            this.autoCrop = autoCrop;
        }
    }

    //自定义Adapter
    public static class CropAdapter extends RecyclerView.Adapter<CropAdapter.CropViewHolder> {

        /**
         * The fragment's own list, not a copy, so its removals and state writes act directly on
         * what this adapter binds.
         */
        private List<CropBean> data;   //用于存放初始化数组

        public CropAdapter(List<CropBean> data) {
            this.data = data;
        }

        public class CropViewHolder extends RecyclerView.ViewHolder {
            /**
             * Each page has one crop view, which the fragment reaches through
             * findViewHolderForAdapterPosition.
             */
            public CropImageView ivCrop;    //每页只需要一个截图视图

            public CropViewHolder(View itemView) {
                super(itemView);
                ivCrop = itemView.findViewById(R.id.iv_crop);
            }
        }

        @NonNull
        @Override
        public CropViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Log.i("onCreateViewHolder", "我创建了一个页面");
            //创建默认的Item视图
            return new CropViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_crop, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CropViewHolder holder, int position) {
            Log.i("onBindViewHolder",
                    String.format(Locale.CHINA, "position: %1d, adapterPosition: %2d, oldPosition: %3d",
                            position, holder.getAdapterPosition(), holder.getOldPosition()));
            //在这里我们绑定数据，没有bitmap说明是新的，有说明是已经加载过的旧的
            CropBean bean = data.get(position);
            // A null bitmap marks a page that has not been loaded. Its file is decoded here during
            // binding, and the points setImageToCrop gives the view become its starting auto
            // points. Otherwise the kept bitmap is shown with the saved points, or a full-image
            // frame when auto mode is off.
            if (bean.getBitmap() == null) {
                //需要我自己去加载，并获取它的默认检测位置
                try (FileInputStream in = new FileInputStream(new File(bean.getFilePath()))) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    holder.ivCrop.setImageToCrop(bitmap);
                    bean.setBitmap(bitmap);
                    bean.setAutoPoints(holder.ivCrop.getCropPoints());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(holder.itemView.getContext(), "加载图片时发生了错误", Toast.LENGTH_SHORT).show();
                }
            } else {
                //以前已经裁剪过了，所以需要直接加载以前的来显示
                holder.ivCrop.setImageBitmap(bean.getBitmap());
                if (bean.isAutoCrop()) {
                    holder.ivCrop.setCropPoints(bean.getAutoPoints());
                } else {
                    holder.ivCrop.setFullImgCrop();
                }

            }
        }

        @Override
        public int getItemCount() {
            // Null-safe count, so an adapter with no list shows no pages.
            return data == null ? 0 : data.size();
        }

        public List<CropBean> getData() {
            return data;
        }
    }
}
