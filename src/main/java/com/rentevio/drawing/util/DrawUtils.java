/*
 * Small drawing helpers that convert between color strings and ARGB ints and scale dp values to
 * pixels using the system display density.
 */
package com.rentevio.drawing.util;

import android.content.res.Resources;

public class DrawUtils {
    /**
     * Computed once at class load, so it reflects the system density at that moment.
     */
    public static final float DP_UNIT = dpToPx(1.0f);

    public static int parseColor(String color) {
        return android.graphics.Color.parseColor(color);
    }

    public static String colorToHex(int colorInt) {
        int alpha = android.graphics.Color.alpha(colorInt);
        int red = android.graphics.Color.red(colorInt);
        int green = android.graphics.Color.green(colorInt);
        int blue = android.graphics.Color.blue(colorInt);

        // toHexString adds no leading zero, so channels below 16 are padded: alpha 255, red 10,
        // green 0, blue 171 give #ff0a00ab, always lowercase #AARRGGBB.
        String sa = Integer.toHexString(alpha);
        String sr = Integer.toHexString(red);
        String sg = Integer.toHexString(green);
        String sb = Integer.toHexString(blue);
        StringBuilder builder = new StringBuilder("#");
        // 每个分量补足两位十六进制
        if (alpha > 15)
            builder.append(sa);
        else
            builder.append("0").append(sa);
        if (red > 15)
            builder.append(sr);
        else
            builder.append("0").append(sr);
        if (green > 15)
            builder.append(sg);
        else
            builder.append("0").append(sg);
        if (blue > 15)
            builder.append(sb);
        else
            builder.append("0").append(sb);
        return builder.toString();
    }

    public static float dpToPx(float dp) {
        // Uses the system Resources, so the density is the device's and not one adjusted by the
        // app's own configuration.
        return Resources.getSystem().getDisplayMetrics().density * dp;
    }
}
