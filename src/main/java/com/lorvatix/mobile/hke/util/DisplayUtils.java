/*
 * Reads the density from the context's resources on every call; nothing is cached.
 */
package com.lorvatix.mobile.hke.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes and the label set for the screen the keyboard shows on.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds half up: 10 dp at density 2.75 is 27.5 px, which returns 28.
        return Math.round(dpToPxFloat(context, dp));
    }

    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The variant is the screen's density in dpi.
     */
    public static int getVariant(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The denser screens, from xxhdpi on, take the alternate (larger) labels.
     */
    public static boolean isAlternateVariant(int variant) {
        // DENSITY_XXHIGH is 480, so 480 and 640 dpi take the alternate labels and 440 does not.
        return variant >= DisplayMetrics.DENSITY_XXHIGH;
    }
}
