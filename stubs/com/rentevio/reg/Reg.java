package com.rentevio.reg;

import android.content.Context;

/**
 * STAND-IN for the licence module, which is not available here. It always refuses: no device is
 * registered, whatever model is set.
 */
public final class Reg {
    private static String productModel;

    private Reg() {
    }

    public static void setProductModel(String model) {
        productModel = model;
    }

    public static boolean isRegistered(Context context) {
        return false;
    }
}
