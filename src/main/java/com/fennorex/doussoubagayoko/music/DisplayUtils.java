/*
 * Screen-size helpers that read the context's current configuration and display metrics.
 */
package com.fennorex.doussoubagayoko.music;

import android.content.Context;
import android.util.TypedValue;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A tablet is a screen at least 600dp wide in its narrowest orientation. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The width of a typical phone screen, 360dp, in pixels, the unit of View.getWidth(). */
    static int getPhoneWidth(Context context) {
        // applyDimension multiplies by the display density, so at density 2.0 the result is 720
        // pixels. The cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360,
                context.getResources().getDisplayMetrics());
    }
}
