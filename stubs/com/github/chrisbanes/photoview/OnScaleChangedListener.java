// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), not served: pinch-zoom steps.
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {

    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
