// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served: told on the main
// thread when the camera cannot be used.
package io.fotoapparat.error;

import io.fotoapparat.hardware.CameraException;

public interface CameraErrorCallback {

    void onError(CameraException e);
}
