// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), not served: tap beside the drawn image.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {

    void onOutsidePhotoTap(ImageView view);
}
