package com.fennorex.doussoubagayoko.music;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A tablet is a screen at least 600dp wide in its narrowest orientation. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels, the unit of View.getWidth(). */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
