/*
 * Chooses a readable text colour for a background colour string.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * White on a dark background, black on a light one.
     */
    public static int getForegroundColor(String backgroundColor) {
        // A string that Color.parseColor cannot read makes it throw IllegalArgumentException.
        int color = Color.parseColor(backgroundColor);
        // Weighted luma: pure red gives 0.299, below 0.5, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
