// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), not served. An ImageView that, while
// zoomable, zooms with a pinch (1x to 3x), pans while zoomed, resets on a double tap, and reports
// single taps on or beside the drawn image. When not zoomable it behaves as a plain ImageView.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private boolean zoomable = true;
    private OnPhotoTapListener photoTapListener;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private OnScaleChangedListener scaleChangeListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF shown = getDisplayRect();
                if (shown != null && shown.contains(e.getX(), e.getY())) {
                    if (photoTapListener != null) {
                        photoTapListener.onPhotoTap(PhotoView.this,
                                (e.getX() - shown.left) / shown.width(), (e.getY() - shown.top) / shown.height());
                    }
                } else if (outsidePhotoTapListener != null) {
                    outsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap always resets the zoom to 1x here, unlike PhotoView, which steps up
                // through its medium and maximum scales before returning to the minimum.
                setScale(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() <= MIN_SCALE) {
                    return false;
                }
                float scale = getScale();
                float maxX = getWidth() * (scale - 1) / 2f;
                float maxY = getHeight() * (scale - 1) / 2f;
                setTranslationX(clamp(getTranslationX() - dx * scale, -maxX, maxX));
                setTranslationY(clamp(getTranslationY() - dy * scale, -maxY, maxY));
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = clamp(getScale() * detector.getScaleFactor(), MIN_SCALE, MAX_SCALE);
                float factor = target / getScale();
                setScale(target, detector.getFocusX(), detector.getFocusY());
                if (scaleChangeListener != null) {
                    scaleChangeListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            setScale(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /** The current zoom, 1 when not zoomed. */
    public float getScale() {
        return getScaleX();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        // The parent may intercept only while the image is at 1x with a single finger down, unlike
        // PhotoView, which also hands the gesture to the parent once the zoomed image is panned to
        // its edge.
        if (getParent() != null) {
            // A pager may page only while the image is not zoomed.
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Zooms around the view's centre, moving the image so that the focus point stays in place. */
    private void setScale(float scale, float focusX, float focusY) {
        float oldScale = getScale();
        float maxX = getWidth() * (scale - 1) / 2f;
        float maxY = getHeight() * (scale - 1) / 2f;
        // This stub zooms by scaling and translating the whole view, unlike PhotoView, which
        // leaves the view untransformed and changes the matrix it draws the image with.
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(clamp(getTranslationX() + (oldScale - scale) * (focusX - getWidth() / 2f), -maxX, maxX));
        setTranslationY(clamp(getTranslationY() + (oldScale - scale) * (focusY - getHeight() / 2f), -maxY, maxY));
    }

    /** Where the drawable is drawn, in this view's own coordinates, or null without a drawable. */
    private RectF getDisplayRect() {
        if (getDrawable() == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        if (rect.isEmpty()) {
            rect.set(0, 0, getWidth(), getHeight());
        } else {
            getImageMatrix().mapRect(rect);
        }
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
