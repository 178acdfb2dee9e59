package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Small replacement for the SmartCropper library (not served): finds a document page that stands
 * out from its background and warps a quadrilateral into an upright rectangle. Points are in the
 * bitmap's pixels, ordered top-left, top-right, bottom-right, bottom-left.
 */
public class SmartCropper {

    /** Longest side of the copy that scan looks at. */
    private static final int SCAN_SIZE = 256;

    /**
     * The corners of the page in the picture: the largest connected region on the page's side of
     * an Otsu threshold, the page's side being the one that the picture's border mostly lacks.
     * The picture's own corners when no page is found.
     */
    public static Point[] scan(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        float factor = Math.min(1f, (float) SCAN_SIZE / Math.max(width, height));
        int sw = Math.max(1, Math.round(width * factor));
        int sh = Math.max(1, Math.round(height * factor));
        Bitmap small = Bitmap.createScaledBitmap(source, sw, sh, true);
        int n = sw * sh;
        int[] pixels = new int[n];
        small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
        int[] gray = new int[n];
        int[] histogram = new int[256];
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            gray[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            histogram[gray[i]]++;
        }
        int threshold = otsu(histogram, n);
        int border = 0;
        int borderBright = 0;
        for (int i = 0; i < n; i++) {
            int x = i % sw;
            int y = i / sw;
            if (x == 0 || y == 0 || x == sw - 1 || y == sh - 1) {
                border++;
                if (gray[i] > threshold) {
                    borderBright++;
                }
            }
        }
        boolean pageBright = borderBright * 2 < border;
        boolean[] page = new boolean[n];
        for (int i = 0; i < n; i++) {
            page[i] = (gray[i] > threshold) == pageBright;
        }
        int[] region = largestRegion(page, sw, sh);
        if (region.length < n / 20) {
            return fullImagePoints(source);
        }
        // Corners of the region: the extremes of x + y and x - y, on the pixels' outer edges.
        int tl = region[0], tr = region[0], br = region[0], bl = region[0];
        for (int p : region) {
            if (sum(p, sw) < sum(tl, sw)) tl = p;
            if (sum(p, sw) > sum(br, sw)) br = p;
            if (diff(p, sw) > diff(tr, sw)) tr = p;
            if (diff(p, sw) < diff(bl, sw)) bl = p;
        }
        float sx = (float) width / sw;
        float sy = (float) height / sh;
        return new Point[]{
                new Point(Math.round(tl % sw * sx), Math.round(tl / sw * sy)),
                new Point(Math.round((tr % sw + 1) * sx), Math.round(tr / sw * sy)),
                new Point(Math.round((br % sw + 1) * sx), Math.round((br / sw + 1) * sy)),
                new Point(Math.round(bl % sw * sx), Math.round((bl / sw + 1) * sy))
        };
    }

    private static int sum(int p, int stride) {
        return p % stride + p / stride;
    }

    private static int diff(int p, int stride) {
        return p % stride - p / stride;
    }

    /** Otsu's threshold: the grey level that best separates the histogram into two classes. */
    private static int otsu(int[] histogram, int total) {
        long sumAll = 0;
        for (int i = 0; i < 256; i++) {
            sumAll += (long) i * histogram[i];
        }
        long sumBelow = 0;
        int countBelow = 0;
        double bestVariance = -1;
        int best = 0;
        for (int t = 0; t < 256; t++) {
            countBelow += histogram[t];
            sumBelow += (long) t * histogram[t];
            int countAbove = total - countBelow;
            if (countBelow == 0 || countAbove == 0) {
                continue;
            }
            double meanBelow = (double) sumBelow / countBelow;
            double meanAbove = (double) (sumAll - sumBelow) / countAbove;
            double variance = (double) countBelow * countAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (variance > bestVariance) {
                bestVariance = variance;
                best = t;
            }
        }
        return best;
    }

    /** The indices of the largest 4-connected region of set pixels. */
    private static int[] largestRegion(boolean[] set, int width, int height) {
        int n = set.length;
        int[] label = new int[n];
        int[] stack = new int[n];
        int bestLabel = 0;
        int bestSize = 0;
        int next = 0;
        for (int start = 0; start < n; start++) {
            if (!set[start] || label[start] != 0) {
                continue;
            }
            next++;
            int size = 0;
            int top = 0;
            stack[top++] = start;
            label[start] = next;
            while (top > 0) {
                int p = stack[--top];
                size++;
                int x = p % width;
                int y = p / width;
                int[] neighbours = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1,
                        y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int q : neighbours) {
                    if (q >= 0 && set[q] && label[q] == 0) {
                        label[q] = next;
                        stack[top++] = q;
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                bestLabel = next;
            }
        }
        int[] region = new int[bestSize];
        for (int i = 0, k = 0; i < n && k < bestSize; i++) {
            if (label[i] == bestLabel) {
                region[k++] = i;
            }
        }
        return region;
    }

    /** The picture's own corners. */
    public static Point[] fullImagePoints(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
    }

    /**
     * The quadrilateral points warped into an upright rectangle: points[0] goes to the top-left,
     * and the sides are the longer of each opposite pair.
     */
    public static Bitmap crop(Bitmap source, Point[] points) {
        Point tl = points[0], tr = points[1], br = points[2], bl = points[3];
        int width = (int) Math.max(Math.hypot(tr.x - tl.x, tr.y - tl.y), Math.hypot(br.x - bl.x, br.y - bl.y));
        int height = (int) Math.max(Math.hypot(bl.x - tl.x, bl.y - tl.y), Math.hypot(br.x - tr.x, br.y - tr.y));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[]{tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y}, 0,
                new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
