// Stand-in for Fotoapparat 1.5.0 (io.fotoapparat.fotoapparat:library), not served.
package io.fotoapparat.parameter.selector;

import java.util.Collection;

public final class Selectors {

    private Selectors() {
    }

    /** The choice of the first selector that finds something. */
    @SafeVarargs
    public static <T> SelectorFunction<T> firstAvailable(final SelectorFunction<T>... selectors) {
        return new SelectorFunction<T>() {
            @Override
            public T select(Collection<T> available) {
                for (SelectorFunction<T> selector : selectors) {
                    T selected = selector.select(available);
                    if (selected != null) {
                        return selected;
                    }
                }
                return null;
            }
        };
    }
}
