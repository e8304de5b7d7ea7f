/*
 * Reads two facts from the context's resources: whether the configured screen size class is large
 * or above, and the display width in density-independent pixels.
 */
package com.brirator.nissaisyahINS;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen.
 */
final class ScreenUtils {
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getDisplayWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels over density gives dp, truncated toward zero: 1080 px at density 2.625 gives
        // 411.43, so 411.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
