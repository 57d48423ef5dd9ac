/*
 * Stand-in for the image view of the maker's viewer library (co.papy.papyviewerlib), which can't
 * be had. Written from the app's callers only: an ImageView that shows a page fitted to the view
 * and scales and pans it within a minimum and maximum zoom. getScale() is relative to the fit.
 */
package co.papy.papyviewerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

    public enum DisplayType { FIT_TO_SCREEN, FIT_TO_DEF }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private Bitmap bitmap;
    private Matrix userMatrix;
    protected float minZoom = 1f;
    protected float maxZoom = 4f;
    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;
    private float defScale = 0f;
    private boolean defScalePending = false;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        this.bitmap = bitmap;
        this.userMatrix = matrix;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        super.setImageBitmap(bitmap);
        suppMatrix.reset();
        if (getWidth() > 0) {
            layoutImage();
        }
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    /** Absolute scale (screen pixels per bitmap pixel) used by FIT_TO_DEF, applied at layout. */
    public void setDefScale(float scale) {
        defScale = scale;
        defScalePending = true;
        if (getWidth() > 0) {
            layoutImage();
        }
    }

    /** Zoom relative to the page fitted to the view: 1 is fitted, above 1 is zoomed in. */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && bitmap != null) {
            layoutImage();
        }
    }

    private void layoutImage() {
        float vw = getWidth(), vh = getHeight();
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        baseMatrix.reset();
        if (userMatrix != null) {
            baseMatrix.set(userMatrix);
        } else {
            float fit = Math.min(vw / bw, vh / bh);
            baseMatrix.postScale(fit, fit);
            baseMatrix.postTranslate((vw - bw * fit) / 2f, (vh - bh * fit) / 2f);
        }
        if (displayType == DisplayType.FIT_TO_DEF && defScalePending && defScale > 0f) {
            defScalePending = false;
            baseMatrix.getValues(values);
            suppMatrix.reset();
            float relative = Math.max(minZoom, Math.min(maxZoom, defScale / values[Matrix.MSCALE_X]));
            // the page's top edge stays at the top of the view
            suppMatrix.postScale(relative, relative, vw / 2f, 0f);
        }
        applyMatrix();
    }

    /** Scales to the given zoom (clamped to min..max) around a point of the view. */
    protected void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.max(minZoom, Math.min(maxZoom, scale));
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        applyMatrix();
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    private RectF displayRect() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the page on screen: centred where it is smaller than the view, edge to edge where larger. */
    private void applyMatrix() {
        if (bitmap == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = displayRect();
        float dx = limit(rect.left, rect.right, getWidth());
        float dy = limit(rect.top, rect.bottom, getHeight());
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    private static float limit(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0f;
    }

    /** A zoomed page can still pan towards the given side: the ViewPager turns the page only after. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (bitmap == null) {
            return false;
        }
        RectF rect = displayRect();
        return direction > 0 ? rect.right > getWidth() + 1f : rect.left < -1f;
    }
}
