package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.rentevio.Device;
import com.rentevio.ik.filemanager.FileViewer;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalFilePickerTest {
    private final Device device = new Device();

    private ExternalFilePicker open(boolean crop, boolean capture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalFilePicker.class)
                .putExtra("crop", crop).putExtra("capture", capture);
        return device.open(intent);
    }

    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void aFilePickedInTheBrowserComesBack() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File picture = file(new File(storage, "Pictures"), "board.jpg");
        file(storage, "notes.txt");
        ExternalFilePicker picker = open(false, false);
        device.run(100);
        FileViewer viewer = (FileViewer) device.top();
        ListView list = (ListView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // folders first, then files, each by name
        assertEquals("notes.txt", list.getItemAtPosition(list.getCount() - 1));
        assertEquals("Pictures/", list.getItemAtPosition(list.getCount() - 2));
        shadowOf(list).performItemClick(list.getCount() - 2);
        assertEquals(1, list.getCount());
        assertEquals("board.jpg", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertTrue(device.runUntil(picker::isFinishing, 2000));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(picture), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void cancellingReturnsNoUri() {
        ExternalFilePicker picker = open(false, false);
        device.run(100);
        device.top().onBackPressed();
        assertTrue(device.runUntil(picker::isFinishing, 2000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void aPickedPictureIsCroppedFirstWhenAskedTo() throws Exception {
        ExternalFilePicker picker = Robolectric.buildActivity(ExternalFilePicker.class,
                new Intent().putExtra("crop", true)).setup().get();
        ShadowActivity shadow = shadowOf(picker);
        ShadowActivity.IntentForResult browse = shadow.getNextStartedActivityForResult();
        assertEquals(FileViewer.class.getName(), browse.intent.getComponent().getClassName());
        Uri picture = Uri.fromFile(file(Environment.getExternalStorageDirectory(), "face.png"));
        shadow.callOnActivityResult(browse.requestCode, Activity.RESULT_OK, new Intent().putExtra("uri", picture));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picture, crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadow.callOnActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        assertTrue(picker.isFinishing());
        assertEquals(cropped, shadow.getResultIntent().getData());
    }

    @Test
    public void aPhotoTakenSidewaysComesBackUpright() throws Exception {
        // as on a device, the public folders lie in the shared storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ActivityController<ExternalFilePicker> controller = Robolectric.buildActivity(ExternalFilePicker.class,
                new Intent().putExtra("capture", true)).setup();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the tablet turns while the camera is open: the picker is made anew and waits on
        controller.recreate();
        ExternalFilePicker picker = controller.get();
        ShadowActivity shadow = shadowOf(picker);
        assertNull(shadow.getNextStartedActivityForResult());
        // the camera app writes a 40 x 20 photo whose EXIF says to turn it by 90 degrees
        String name = camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment();
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadow.callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        Uri result = shadow.getResultIntent().getData();
        Bitmap upright = BitmapFactory.decodeFile(result.getPath());
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }
}
