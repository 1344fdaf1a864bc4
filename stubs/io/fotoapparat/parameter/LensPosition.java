// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served: which way a
// camera faces.
package io.fotoapparat.parameter;

public enum LensPosition {
    FRONT, BACK
}
