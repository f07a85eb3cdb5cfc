/*
 * Wraps ImageView so the drawn matrix is always the fit-to-view matrix followed by zoomMatrix.
 * updateImageMatrix rebuilds it whenever the drawable, the size or the zoom changes.
 * dispatchTouchEvent splits each gesture: while multiTouch is false, single-finger events go to
 * super and so to any listener. From the second finger on, track measures focus and span, and
 * applyZoom turns their changes into scale and pan of zoomMatrix. applyZoom then clamps the
 * result, so the zoom stays between the fit and maxZoom and no gap opens inside the fitted area.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the photo fitted to the view. Two fingers pinch-zoom and pan it; single-finger events go
 * on to the OnTouchListener. All zoom and pan is kept in the image matrix and the view is never
 * scrolled, so inverting getImageMatrix() maps a touch back to a bitmap pixel.
 */
public class ZoomPanImageView extends ImageView {

    /**
     * Limits the zoom matrix's scale, so the photo shows at most 8 times its fitted size.
     */
    private final float maxZoom = 8;
    /**
     * The user's zoom and pan, applied after the fit-to-view matrix.
     */
    private Matrix zoomMatrix;
    /**
     * True from the second finger down until the last finger is up; those events are not handed
     * on to the listener.
     */
    private boolean multiTouch = false;
    /**
     * False when the listener turned down the first finger; the rest of that gesture is not
     * handed on either, but a pinch still works.
     */
    private boolean listenerTracking = false;
    private float lastFocusX, lastFocusY, lastSpan;

    public ZoomPanImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        zoomMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        updateImageMatrix();
    }

    /**
     * Back to the photo fitted to the view.
     */
    public void resetZoom() {
        zoomMatrix.reset();
        updateImageMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    /**
     * Image matrix = fit-to-view (centered, whole photo shown) followed by the user's zoom.
     */
    private Matrix fitMatrix() {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        Matrix m = new Matrix();
        // CENTER scales uniformly and centres the photo: a 4000 by 3000 photo in a 1000 by 1000
        // view is scaled by 0.25 to 1000 by 750, 125 pixels from the top.
        m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        return m;
    }

    private void updateImageMatrix() {
        // the ImageView constructor sets a drawable before zoomMatrix exists
        if (zoomMatrix == null) {
            return;
        }
        Matrix m = fitMatrix();
        if (m != null) {
            // postConcat applies the zoom after the fit, in view coordinates, so touch positions
            // serve as the zoom focus directly. A new drawable or a new size keeps the zoom; only
            // resetZoom clears it.
            m.postConcat(zoomMatrix);
            setImageMatrix(m);
        }
    }

    /**
     * Keeps the zoom between the fitted view and maxZoom, and keeps the zoomed photo covering the
     * area the fitted photo covers.
     */
    private void applyZoom(float scale, float focusX, float focusY, float dx, float dy) {
        Matrix fit = fitMatrix();
        if (fit == null) {
            return;
        }
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        float current = values[Matrix.MSCALE_X];
        // Clamps the step so the total scale stays within 1 to maxZoom: at scale 4, a step of 3
        // becomes 2, reaching 8. Only MSCALE_X is read, which works because every step scales both
        // axes alike.
        scale = Math.max(1 / current, Math.min(scale, maxZoom / current));
        zoomMatrix.postScale(scale, scale, focusX, focusY);
        zoomMatrix.postTranslate(dx, dy);

        Drawable d = getDrawable();
        RectF fitted = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        fit.mapRect(fitted);
        RectF zoomed = new RectF();
        zoomMatrix.mapRect(zoomed, fitted);
        float tx = 0, ty = 0;
        // The zoom is at least 1, so the zoomed rectangle is never smaller than the fitted one,
        // and at most one side per axis leaves a gap. For fitted 0 to 1000 and zoomed 50 to 2050,
        // tx is -50.
        if (zoomed.left > fitted.left) {
            tx = fitted.left - zoomed.left;
        } else if (zoomed.right < fitted.right) {
            tx = fitted.right - zoomed.right;
        }
        if (zoomed.top > fitted.top) {
            ty = fitted.top - zoomed.top;
        } else if (zoomed.bottom < fitted.bottom) {
            ty = fitted.bottom - zoomed.bottom;
        }
        zoomMatrix.postTranslate(tx, ty);
        updateImageMatrix();
    }

    /**
     * Remembers the focus (mean position) and span (mean distance to the focus) of the fingers,
     * leaving out the one at skipIndex.
     */
    private void track(MotionEvent e, int skipIndex) {
        float sumX = 0, sumY = 0;
        int n = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += e.getX(i);
                sumY += e.getY(i);
                n++;
            }
        }
        // With no fingers left, the previous focus and span stay.
        if (n == 0) {
            return;
        }
        lastFocusX = sumX / n;
        lastFocusY = sumY / n;
        float span = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i != skipIndex) {
                span += (float) Math.hypot(e.getX(i) - lastFocusX, e.getY(i) - lastFocusY);
            }
        }
        lastSpan = span / n;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
            // super runs any OnTouchListener and onTouchEvent, and its answer decides whether the
            // rest of the gesture goes to them.
            listenerTracking = super.dispatchTouchEvent(e);
            // the gesture is kept even when the listener turns it down, so a pinch can follow
            return true;
        }
        if (!multiTouch) {
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // the listener sees the second finger come down (it ends a brush stroke), then
                // nothing more of this gesture
                if (listenerTracking) {
                    super.dispatchTouchEvent(e);
                }
                multiTouch = true;
                track(e, -1);
                return true;
            }
            if (listenerTracking) {
                super.dispatchTouchEvent(e);
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                track(e, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting finger is still in this event, so it is left out. The focus
                // therefore moves to the remaining fingers now rather than jumping on the next
                // move.
                track(e, e.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger left over from a pinch moves nothing until it lifts, since multiTouch
                // stays true.
                if (e.getPointerCount() >= 2) {
                    float focusX = lastFocusX, focusY = lastFocusY, span = lastSpan;
                    track(e, -1);
                    // The span ratio is the scale step, so going from 100 to 150 zooms by 1.5.
                    // Scaling about the old focus and then moving by the focus shift keeps the
                    // photo under the fingers.
                    float scale = span > 0 && lastSpan > 0 ? lastSpan / span : 1;
                    applyZoom(scale, focusX, focusY, lastFocusX - focusX, lastFocusY - focusY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                multiTouch = false;
                break;
            default:
                break;
        }
        return true;
    }
}
