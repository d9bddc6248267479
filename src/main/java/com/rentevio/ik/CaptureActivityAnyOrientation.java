/*
 * Barcode capture activity from the journeyapps library, fixed to sensor landscape, with two
 * static helpers that start a camera app to save a photo into the public Pictures folder. The two
 * helpers run the same steps: create the folder if needed, name a timestamped JPEG, pass an output
 * URI in an ACTION_IMAGE_CAPTURE intent, and start it for a result. They differ only in whether an
 * Activity or a Fragment starts the intent and so receives the result for requestCode.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;

import com.rentevio.common.util.ResourceUtils;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;

/**
 * Barcode capture activity locked to sensor landscape, with helpers that
 * launch the camera app to take a photo.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {

    /**
     * Returns a file URI for where the photo will be written, or null when the Pictures folder is
     * missing and cannot be created, or when no activity handles the capture intent.
     */
    public static Uri takePhotoFromActivity(Activity context, int requestCode) {
        File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (parent != null) {
            if (parent.isDirectory() || parent.mkdirs()) {
                // The name comes from ResourceUtils.appendTimestamp with a Photo_ prefix and a
                // .jpg suffix.
                File file = new File(parent, ResourceUtils.appendTimestamp("Photo_") + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri out;
                // Above API 23, a content URI from FileProvider with authority packageName +
                // ".fileprovider" is sent with a read grant. That provider must be declared with
                // that authority and a path covering this folder, or getUriForFile throws. On API
                // 23 and below, a plain file URI is sent.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    out = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    out = Uri.fromFile(file);
                }
                try {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
                    context.startActivityForResult(intent, requestCode);
                    // Returns the file URI even when a content URI was sent to the camera, so
                    // callers always get a path-based URI.
                    return Uri.fromFile(file);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static Uri takePhotoFromFragment(Fragment f, int requestCode) {
        File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (parent != null) {
            if (parent.isDirectory() || parent.mkdirs()) {
                File file = new File(parent, ResourceUtils.appendTimestamp("Photo_") + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri out;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // The fragment must be attached here, because getContext returns null
                    // otherwise.
                    Context context = f.getContext();
                    out = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    out = Uri.fromFile(file);
                }
                try {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
                    f.startActivityForResult(intent, requestCode);
                    return Uri.fromFile(file);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate so the capture screen is set up already
        // in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
