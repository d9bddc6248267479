package com.rentevio.ik;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityAnyOrientationTest {

    @Test
    public void theScannerOpensInLandscape() {
        // scanned as IntentIntegrator.setOrientationLocked(false) asks, so that zxing keeps the orientation
        Intent intent = new Intent().putExtra(Intents.Scan.ORIENTATION_LOCKED, false);
        CaptureActivityAnyOrientation activity = Robolectric.buildActivity(CaptureActivityAnyOrientation.class, intent).create().get();
        // Even with the orientation unlocked, the scanner asks for sensor landscape: either way up
        // in landscape, never portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
