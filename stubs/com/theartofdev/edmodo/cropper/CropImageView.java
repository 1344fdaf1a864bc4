// Stand-in for Android-Image-Cropper 2.7 (com.theartofdev.edmodo:android-image-cropper), not served.
// The app never shows this view; it only passes these options to CropImage.activity(..).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** When the crop window's guidelines are drawn (CropImageActivity has no crop window). */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }
}
