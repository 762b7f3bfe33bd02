/*
 * Colour arithmetic on packed ARGB ints.
 */
package app.core.common;

import android.graphics.Color;

public class ColorHelper {
    /**
     * The colour with its red, green and blue lowered by the given fraction.
     */
    public static int darken(int color, double fraction) {
        // Alpha is kept; with fraction 0.25 a channel of 200 becomes (int) 150.0 = 150.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - fraction)),
                (int) (Color.green(color) * (1 - fraction)), (int) (Color.blue(color) * (1 - fraction)));
    }
}
