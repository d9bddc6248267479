/*
 * Returns the default display's full physical size in pixels as a landscape Point whose x is the
 * longer side. It uses the best source each Android level offers, with the plain display metrics
 * as the fallback.
 */
package com.rentevio.capture;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

final class DisplayUtils {
    public static Point getRealDisplaySize(Context context) {
        int realWidth = 0;
        int realHeight = 0;

        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        // These metrics can leave out space taken by system decorations, so they are kept only
        // below API 14 or when a reflective call fails.
        defaultDisplay.getMetrics(metrics);

        realWidth = metrics.widthPixels;
        realHeight = metrics.heightPixels;

        // On API 14 to 16 the raw sizes come from getRawWidth and getRawHeight through reflection,
        // and each call that throws keeps its metrics value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                realWidth = (Integer) defaultDisplay.getClass().getMethod("getRawWidth").invoke(defaultDisplay);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                realHeight = (Integer) defaultDisplay.getClass().getMethod("getRawHeight").invoke(defaultDisplay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            defaultDisplay.getRealSize(size);
            realWidth = size.x;
            realHeight = size.y;
        }

        // Ordering by length removes rotation: both 1080 x 2340 and 2340 x 1080 readings return
        // (2340, 1080).
        int shortSide, longSide;
        if (realWidth >= realHeight) {
            shortSide = realHeight;
            longSide = realWidth;
        } else {
            shortSide = realWidth;
            longSide = realHeight;
        }

        // landscape size: x is the longer side
        return new Point(longSide, shortSide);
    }
}
