/*
 * Picks colours for profile screens: the most common colour in a bitmap, found with the support
 * Palette library, and a darkness score for any colour int. Both methods are static and neither
 * reads or writes shared state.
 */
package f.industries.fakemessages.Profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaletteHelper {

    private static int cachedColor = Color.TRANSPARENT;

    /**
     * Sorts a copy of the swatches by pixel population, largest first, and returns the top
     * swatch's RGB. When Palette finds no swatch, the app's colorPrimary resource is returned
     * instead.
     */
    public static int getDominantColor(Context context, Bitmap image) {
        Palette palette = Palette.from(image).generate();
        List<Palette.Swatch> swatches = palette.getSwatches();
        List<Palette.Swatch> sortedSwatches = new ArrayList<>(swatches);
        Collections.sort(sortedSwatches, new Comparator<Palette.Swatch>() {
            @Override
            public int compare(Palette.Swatch first, Palette.Swatch second) {
                return second.getPopulation() - first.getPopulation();
            }
        });
        if (sortedSwatches.size() > 0) {
            return sortedSwatches.get(0).getRgb();
        } else {
            return ContextCompat.getColor(context, R.color.colorPrimary);
        }
    }

    /**
     * Turns the weighted luminance into a 0–1 scale and inverts it: white gives 0, black gives 1,
     * and pure red (255,0,0) gives 1 − 0.299 = 0.701.
     */
    public static double getDarkness(int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

}
