package com.rentevio.smartclass.teacher.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.PcServerRule;
import com.rentevio.ScreenCapture;
import com.rentevio.capture.ScreenStreamManager;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.ik.AppContext;
import com.rentevio.njodin.teacher.R;
import com.rentevio.remote.RemoteControl;
import com.rentevio.smartclass.teacher.ExternalControlService;
import com.rentevio.smartclass.teacher.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    @Rule
    public final PcServerRule pc = new PcServerRule("windows");

    private RemoteControl control;

    private RequestScreenRecord askConsent() throws Exception {
        pc.connect();
        control = RemoteControl.Stub.asInterface(Robolectric.setupService(ExternalControlService.class).onBind(new Intent()));
        control.startRecording();
        assertTrue(pc.device.runUntil(() -> pc.device.top() instanceof RequestScreenRecord, 3000));
        return (RequestScreenRecord) pc.device.top();
    }

    private static FloatFrameLayout recorderWindow() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (view instanceof FloatFrameLayout && view.findViewById(R.id.recorderInfo) != null) {
                return (FloatFrameLayout) view;
            }
        }
        return null;
    }

    @Test
    public void grantedConsentRecordsTheScreenAndMicIntoATimestampedMp4() throws Exception {
        RequestScreenRecord request = askConsent();
        ShadowActivity.IntentForResult consent = shadowOf(request).getNextStartedActivityForResult();
        shadowOf(request).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, ScreenCapture.granted());
        assertTrue(pc.device.runUntil(() -> pc.device.service(ScreenRecordService.class) != null, 3000));
        FloatFrameLayout window = recorderWindow();
        assertNotNull(window);
        ImageView start = window.findViewById(R.id.start);
        ImageView pause = window.findViewById(R.id.pause);
        TextView time = window.findViewById(R.id.text);

        start.performClick();
        // Robolectric renders no screen: the test plays the screen's encoder, with a key frame every
        // half second
        Runnable frames = new Runnable() {
            long pts;

            @Override
            public void run() {
                pts += 33000;
                int flags = pts % 500000 < 33000 ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
                ScreenStreamManager.getInstance().onData(new byte[100], 0, 100, pts, flags);
                AppContext.getHandler().postDelayed(this, 33);
            }
        };
        ScreenStreamManager.getInstance().onFormat(MediaFormat.createVideoFormat("video/avc", 464, 320));
        frames.run();
        assertTrue(pc.device.runUntil(pause::isEnabled, 5000));
        assertEquals(R.drawable.btn_record_stop, image(start));
        pc.device.run(1500);
        assertTrue(time.getText().toString().matches("00:0[1-9]"));

        pause.performClick();
        assertTrue(pc.device.runUntil(() -> image(pause) == R.drawable.btn_record_resume, 2000));
        pause.performClick();
        assertTrue(pc.device.runUntil(() -> image(pause) == R.drawable.btn_record_pause, 2000));
        start.performClick();
        assertTrue(pc.device.runUntil(() -> image(start) == R.drawable.btn_record, 2000));
        AppContext.getHandler().removeCallbacks(frames);
        assertFalse(pause.isEnabled());

        File[] records = FileUtils.screenRecordDir.listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertTrue(records[0].length() > 0);

        control.stopRecording();
        assertTrue(pc.device.runUntil(() -> pc.device.service(ScreenRecordService.class) == null, 2000));
        assertEquals(null, recorderWindow());
    }

    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void refusingConsentThreeTimesFinishesWithoutTheService() throws Exception {
        RequestScreenRecord request = askConsent();
        for (int i = 0; i < 3; i++) {
            ShadowActivity.IntentForResult consent = shadowOf(request).getNextStartedActivityForResult();
            assertNotNull(consent);
            shadowOf(request).callOnActivityResult(consent.requestCode, Activity.RESULT_CANCELED, null);
        }
        assertTrue(request.isFinishing());
        pc.device.run(200);
        assertEquals(null, pc.device.service(ScreenRecordService.class));
    }

    @Test
    public void aStartWithoutTheProjectionCommandStopsTheService() {
        Context context = RuntimeEnvironment.getApplication();
        context.startService(new Intent(context, ScreenRecordService.class));
        pc.device.run(100);
        assertEquals(null, pc.device.service(ScreenRecordService.class));
    }
}
