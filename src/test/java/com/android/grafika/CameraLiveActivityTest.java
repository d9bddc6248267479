package com.android.grafika;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.rentevio.PcServerRule;
import com.rentevio.remote.RemoteControl;
import com.rentevio.smartclass.teacher.ExternalControlService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveActivityTest {
    @Rule
    public final PcServerRule pc = new PcServerRule("windows");

    @Test
    public void theCameraPictureReachesThePcAsLiveFrames() throws Exception {
        // The PC connects first so the session exists before the camera is asked for.
        pc.connect();
        // The camera is asked for through the external control binder, as another app would call
        // it.
        RemoteControl.Stub.asInterface(Robolectric.setupService(ExternalControlService.class).onBind(new Intent()))
                .showCameraLive();
        // Waits up to 3000 ms for the activity to come up.
        assertTrue(pc.device.runUntil(() -> pc.device.top() instanceof CameraLiveActivity, 3000));
        CameraLiveActivity activity = (CameraLiveActivity) pc.device.top();

        // the device makes the preview's surface, then the camera delivers frames
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Robolectric makes no real surface, so its callbacks are run by hand.
            callback.surfaceCreated(holder);
        }
        // the encoder's output format carries the stream's parameter sets
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // csd-0 is 10 bytes and csd-1 is 6, so 16 bytes together; the last check counts them.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 1, 2}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, 3}));
        activity.onOutputFormatChanged(format);
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 3; i++) {
            // Each frame is width * height * 3 / 2 bytes, e.g. 320 x 240 gives 115200.
            activity.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        }
        assertTrue(pc.received("session received", "MsgLiveData", "\"flag\":1", "bytes"));
        // The first live frame carries the 16 bytes of csd-0 and csd-1 together.
        assertTrue(pc.server.received.stream().filter(line -> line.contains("MsgLiveData")).findFirst().get()
                .endsWith("+ 16 bytes"));
    }
}
