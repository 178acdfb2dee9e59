package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.pqpo.smartcropperlib.SmartCropper;

/**
 * Replacement for SmartCropper's crop view (see SmartCropper): shows a picture with its crop
 * quadrilateral drawn over it, the edge that becomes the top of the crop marked in blue. A turn
 * reorders the points, so the crop of this view, and of a bitmap cropped with its points, comes
 * out a quarter turn that way.
 */
public class CropImageView extends ImageView {

    private Bitmap bitmap;
    private Point[] cropPoints;
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint topEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        edgePaint.setColor(0xFFFFFFFF);
        edgePaint.setStrokeWidth(2 * density);
        topEdgePaint.setColor(0xFF2E9BFF);
        topEdgePaint.setStrokeWidth(4 * density);
    }

    /** Shows bitmap with the corners that SmartCropper finds in it. */
    public void setImageToCrop(Bitmap bitmap) {
        setImageBitmap(bitmap);
        setCropPoints(bitmap == null ? null : SmartCropper.scan(bitmap));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Point[] getCropPoints() {
        return copy(cropPoints);
    }

    public void setCropPoints(Point[] points) {
        cropPoints = copy(points);
        invalidate();
    }

    /** Crops the whole picture. */
    public void setFullImgCrop() {
        if (bitmap != null) {
            setCropPoints(SmartCropper.fullImagePoints(bitmap));
        }
    }

    /** True when the four points form a convex quadrilateral. */
    public boolean canRightCrop() {
        if (cropPoints == null || cropPoints.length != 4) {
            return false;
        }
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            Point a = cropPoints[i], b = cropPoints[(i + 1) % 4], c = cropPoints[(i + 2) % 4];
            long cross = (long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x);
            int turn = cross > 0 ? 1 : -1;
            if (cross == 0 || (sign != 0 && turn != sign)) {
                return false;
            }
            sign = turn;
        }
        return true;
    }

    public Bitmap crop() {
        return SmartCropper.crop(bitmap, cropPoints);
    }

    /** The crop comes out a quarter turn anticlockwise: the right edge becomes its top. */
    public void turnCropLeft() {
        shiftPoints(1);
    }

    /** The crop comes out a quarter turn clockwise: the left edge becomes its top. */
    public void turnCropRight() {
        shiftPoints(3);
    }

    private void shiftPoints(int by) {
        if (cropPoints == null) {
            return;
        }
        Point[] shifted = new Point[4];
        for (int i = 0; i < 4; i++) {
            shifted[i] = cropPoints[(i + by) % 4];
        }
        setCropPoints(shifted);
    }

    private static Point[] copy(Point[] points) {
        if (points == null) {
            return null;
        }
        Point[] copy = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            copy[i] = new Point(points[i]);
        }
        return copy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropPoints == null) {
            return;
        }
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            pts[2 * i] = cropPoints[i].x;
            pts[2 * i + 1] = cropPoints[i].y;
        }
        getImageMatrix().mapPoints(pts);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(pts[2 * i], pts[2 * i + 1], pts[2 * j], pts[2 * j + 1], i == 0 ? topEdgePaint : edgePaint);
        }
        canvas.restore();
    }
}
