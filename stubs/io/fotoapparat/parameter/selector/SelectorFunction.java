// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served: picks one of the
// available values, or returns null when none fits.
package io.fotoapparat.parameter.selector;

import java.util.Collection;

public interface SelectorFunction<T> {

    T select(Collection<T> available);
}
