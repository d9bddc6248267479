package com.rentevio.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * The clockwise rotation in degrees that the photo's EXIF orientation asks for, or 0.
     */
    public static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Decodes the file, halving its size until neither side exceeds the screen's longer side.
     */
    public static Bitmap decodeBitmap(Context context, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int max = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > max) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * A copy turned clockwise by degree, or the same bitmap when there is nothing to turn.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree) {
        if (degree % 360 == 0) {
            return src;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Saves the bitmap as dir/name.jpg (or .png), returning the file, or null when it failed.
     */
    public static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, name + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out) ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
