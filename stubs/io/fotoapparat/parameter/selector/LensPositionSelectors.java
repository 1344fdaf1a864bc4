// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served.
package io.fotoapparat.parameter.selector;

import java.util.Collection;

import io.fotoapparat.parameter.LensPosition;

public final class LensPositionSelectors {

    private LensPositionSelectors() {
    }

    public static SelectorFunction<LensPosition> front() {
        return lens(LensPosition.FRONT);
    }

    public static SelectorFunction<LensPosition> back() {
        return lens(LensPosition.BACK);
    }

    private static SelectorFunction<LensPosition> lens(final LensPosition position) {
        return new SelectorFunction<LensPosition>() {
            @Override
            public LensPosition select(Collection<LensPosition> available) {
                return available.contains(position) ? position : null;
            }
        };
    }
}
