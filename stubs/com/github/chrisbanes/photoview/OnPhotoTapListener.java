// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), not served: tap on the drawn image.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /** x and y are the tap position relative to the drawn image, from 0 to 1. */
    void onPhotoTap(ImageView view, float x, float y);
}
