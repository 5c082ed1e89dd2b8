// Stand-in for the ortiz TouchImageView: an ImageView zoomed by pinch or double tap and panned by drag.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Zoom runs from the layout's fit (1x) to 4x; a double tap toggles 2x and 1x. While zoomed the
 * image draws through a matrix and the parent may not steal the drag; at 1x the layout's own scale
 * type is back. A new image resets the zoom.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ScaleType fitType;
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    resetZoom();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom <= 1f) {
                    return false;
                }
                matrix.postTranslate(-dx, -dy);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        if (zoom == 1f) {
            fitType = getScaleType();
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(next / zoom, next / zoom, focusX, focusY);
        zoom = next;
        setImageMatrix(matrix);
        if (zoom == 1f) {
            resetZoom();
        }
    }

    private void resetZoom() {
        zoom = 1f;
        if (fitType != null) {
            setScaleType(fitType);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (zoom > 1f) {
            resetZoom();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        super.onTouchEvent(event);
        return true;
    }
}
