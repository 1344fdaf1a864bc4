// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served: the place where
// the camera preview would go. The stand-in has no camera driver, so it stays empty.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
