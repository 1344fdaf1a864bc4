// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served. A camera is a
// device and the stand-in drives none: start() picks the lens among the cameras the device reports
// and then tells the error callback that no preview can be shown. stop() has nothing to release.
package io.fotoapparat;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.error.CameraErrorCallback;
import io.fotoapparat.hardware.CameraException;
import io.fotoapparat.parameter.LensPosition;

public class Fotoapparat {

    private final FotoapparatBuilder settings;

    Fotoapparat(FotoapparatBuilder settings) {
        this.settings = settings;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    public void start() {
        List<LensPosition> available = new ArrayList<>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            available.add(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? LensPosition.FRONT : LensPosition.BACK);
        }
        LensPosition lens = settings.lensPositionSelector != null
                ? settings.lensPositionSelector.select(available)
                : (available.isEmpty() ? null : available.get(0));
        CameraErrorCallback callback = settings.cameraErrorCallback;
        if (callback != null) {
            callback.onError(new CameraException(lens == null
                    ? "No camera with the requested lens position"
                    : "No camera preview in this stand-in (" + lens + " camera found)"));
        }
    }

    public void stop() {
    }
}
