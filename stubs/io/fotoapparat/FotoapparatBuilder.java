// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served: the settings
// that Fotoapparat.with(context) collects.
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.error.CameraErrorCallback;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.view.CameraView;

public class FotoapparatBuilder {

    final Context context;
    CameraView cameraView;
    /**
     * Left null, Fotoapparat.start takes the first camera reported, whereas Fotoapparat defaults
     * to the back lens.
     */
    SelectorFunction<LensPosition> lensPositionSelector;
    CameraErrorCallback cameraErrorCallback;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView cameraView) {
        this.cameraView = cameraView;
        return this;
    }

    public FotoapparatBuilder lensPosition(SelectorFunction<LensPosition> selector) {
        this.lensPositionSelector = selector;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorCallback callback) {
        this.cameraErrorCallback = callback;
        return this;
    }

    public Fotoapparat build() {
        if (cameraView == null) {
            throw new IllegalStateException("CameraView is not set");
        }
        return new Fotoapparat(this);
    }
}
