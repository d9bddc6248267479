/*
 * Looks up StatusBarManager methods by reflection once at class load and uses the collapse method
 * to close the notification panels.
 */
package com.rentevio.common.util;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public final class StatusBarUtils {
    private static Method disableMethod;
    private static Method collapseMethod;
    private static Method expandMethod;
    private static Method disable2Method;

    static {
        try {
            Class<?> clazz = Class.forName("android.app.StatusBarManager");
            disableMethod = clazz.getMethod("disable", int.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapseMethod = clazz.getMethod("collapsePanels");
                expandMethod = clazz.getMethod("expandNotificationsPanel");
            } else {
                collapseMethod = clazz.getMethod("collapse");
                expandMethod = clazz.getMethod("expand");
            }
            // A failed lookup skips the remaining ones and leaves their fields null; disable2
            // comes last, so its absence does not affect the others.
            disable2Method = clazz.getMethod("disable2", int.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object getStatusBarService(Context context) {
        return context.getSystemService("statusbar");
    }

    public static void collapsePanels(Context context) {
        try {
            // If the lookup failed, collapseMethod is null and the resulting exception is caught
            // and printed like any invoke failure.
            collapseMethod.invoke(getStatusBarService(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
