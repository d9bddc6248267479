/*
 * Activity that returns a file Uri to its caller, either picked in FileViewer or captured with the
 * camera, optionally passing images through a crop screen first. onCreate launches the first step.
 * onActivityResult sends browse or capture results either to startCrop or straight to
 * finishWithResult, and the crop result ends the flow. pendingUri carries the capture target
 * across the camera round trip.
 */
package com.rentevio.smartclass.teacher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.ImageUtils;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.ik.filemanager.FileViewer;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ExternalFilePicker extends BaseActivity {

    /**
     * Set once from the launching intent's crop extra; decides whether results go through
     * startCrop.
     */
    private boolean cropRequested;
    /**
     * Where the camera writes its photo; replaced by a rotated copy when the EXIF data calls for
     * one.
     */
    private Uri pendingUri;

    public ExternalFilePicker() {
    }

    /**
     * Only a non-null uri sets RESULT_OK; otherwise the caller sees the default cancelled
     * result.
     */
    private void finishWithResult(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent();
            intent.setData(uri);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void startCrop(Uri uri) {
        // If the Crop folder cannot be created, the picker finishes with a cancelled result
        // instead of cropping.
        File cropDir = new File(AppContext.getAppDir(), "Crop");
        if (!cropDir.exists()) {
            if (!cropDir.mkdirs()) {
                finishWithResult(null);
                return;
            }
        }
        // The crop output takes the source's last path segment as its name, so cropping the same
        // file twice writes to one destination.
        File destFile = new File(cropDir, uri.getLastPathSegment());
        Crop.of(uri, Uri.fromFile(destFile)).start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getParcelableExtra("uri");
                // Only image MIME types are cropped; other files return as picked even when a crop
                // was requested.
                if (cropRequested && com.rentevio.smartclass.teacher.util.FileUtils.getMimeType(uri).startsWith("image/")) {
                    startCrop(uri);
                } else {
                    finishWithResult(uri);
                }
            } else {
                finishWithResult(null);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK && pendingUri != null) {
                FileUtils.scanMediaFile(AppContext.getApplication(), pendingUri);
                // Treats the Uri path as a local file; the EXIF check is skipped when that file
                // does not exist.
                File photoFile = new File(pendingUri.getPath());
                if (photoFile.exists()) {
                    int degree = ImageUtils.getExifRotation(photoFile.getAbsolutePath());
                    // A photo tagged, for example, 90 degrees is decoded, rotated by 90, and saved
                    // as a new JPEG named from nanoTime in .temp, and pendingUri moves to that
                    // copy. A rotation that returns the same bitmap, or a failed save, keeps the
                    // original Uri.
                    if (degree != 0) {
                        Log.e("图片旋转了", degree + "度");
                        Bitmap src = ImageUtils.decodeBitmap(AppContext.getApplication(), photoFile);
                        if (src != null) {
                            Bitmap dst = ImageUtils.rotateBitmap(src, degree);
                            if (dst != null && src != dst) {
                                File outFile = ImageUtils.saveBitmap(dst, new File(AppContext.getAppDir(), ".temp"), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                if (outFile != null && outFile.exists()) {
                                    pendingUri = Uri.fromFile(outFile);
                                }
                            }
                            ImageUtils.recycleBitmap(dst);
                            ImageUtils.recycleBitmap(src);
                        }
                    }
                }
                // Crop or finish uses whichever Uri survived the rotation step.
                if (cropRequested) {
                    startCrop(pendingUri);
                } else {
                    finishWithResult(pendingUri);
                }
            } else {
                finishWithResult(null);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // The cropped image Uri comes from the EXTRA_OUTPUT extra; a null one ends as a
                // cancelled result.
                Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (uri != null) {
                    Log.d("Crop photo", uri.toString());
                    FileUtils.scanMediaFile(AppContext.getApplication(), uri);
                }
                finishWithResult(uri);
            } else {
                finishWithResult(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "crop" and "capture" extras pick the flow; capture uses request code 2, browsing
        // uses 1. A recreated picker keeps waiting for the screen it already opened.
        cropRequested = getIntent().getBooleanExtra("crop", false);
        if (savedInstanceState != null) {
            pendingUri = savedInstanceState.getParcelable("pendingUri");
        } else if (getIntent().getBooleanExtra("capture", false)) {
            pendingUri = CaptureActivityAnyOrientation.takePhotoFromActivity(this, 2);
        } else {
            startActivityForResult(new Intent(this, FileViewer.class), 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingUri", pendingUri);
    }
}
