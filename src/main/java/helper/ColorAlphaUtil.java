package helper;

import android.graphics.Color;

public class ColorAlphaUtil {

    /** The colour with each channel reduced by the fraction (0.2 = 20 % darker), alpha kept. */
    public static int darken(int color, double fraction) {
        double f = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f), (int) (Color.blue(color) * f));
    }
}
