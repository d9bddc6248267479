package com.rentevio.miracast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.rentevio.PcServerRule;
import com.rentevio.ScreenCapture;
import com.rentevio.capture.ScreenStreamManager;
import com.rentevio.drawing.DrawingView;
import com.rentevio.njodin.teacher.R;
import com.rentevio.remote.RemoteControl;
import com.rentevio.smartclass.teacher.ExternalControlService;
import com.rentevio.smartclass.teacher.sr.RequestScreenRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiracastServiceTest {
    @Rule
    public final PcServerRule pc = new PcServerRule("windows");

    private final Context context = RuntimeEnvironment.getApplication();

    private View window(int id) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theMirrorSwitchStreamsTheScreenToThePcsReceiverInTheForegroundUntilItStops() throws Exception {
        pc.connect();
        RemoteControl control = RemoteControl.Stub.asInterface(Robolectric.setupService(ExternalControlService.class).onBind(new Intent()));
        control.startMirror();
        // the PC answers the switch by asking for the screen
        assertTrue(pc.device.runUntil(() -> pc.device.top() instanceof RequestScreenRecord, 5000));
        assertTrue(control.isMirroring());
        assertNotNull(window(R.id.miracast));

        RequestScreenRecord request = (RequestScreenRecord) pc.device.top();
        ShadowActivity.IntentForResult consent = shadowOf(request).getNextStartedActivityForResult();
        shadowOf(request).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, ScreenCapture.granted());
        MiracastService service = pc.device.service(MiracastService.class);
        assertTrue(pc.device.runUntil(() -> ScreenStreamManager.getInstance().hasListener(service), 10000));
        // a device gives the projection only to a service in the foreground
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Robolectric renders no screen: the test plays the screen's encoder
        ScreenStreamManager.getInstance().onFormat(MediaFormat.createVideoFormat("video/avc", 464, 320));
        ScreenStreamManager.getInstance().onData(new byte[100], 0, 100, 1000, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
        assertTrue(pc.received("receiver received", "\"cmd\":\"media-start\"", "\"width\":464"));
        assertTrue(pc.received("receiver received", "\"cmd\":\"video-data\"", "+ 100 bytes"));
        assertTrue(pc.received("receiver received", "\"cmd\":\"audio-frame-data\""));

        control.stopMirror();
        assertTrue(pc.received("receiver received", "\"cmd\":\"media-stop\""));
        assertFalse(control.isMirroring());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(window(R.id.miracast));
        assertNull(pc.device.service(MiracastService.class));
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void theBrushDrawsOnTheOverlayWithThePalettesColourAndSize() {
        context.startService(new Intent(context, MiracastService.class).putExtra("port", 37380));
        assertTrue(pc.device.runUntil(() -> window(R.id.brush) != null, 3000));
        View brush = window(R.id.brush).findViewById(R.id.brush);
        brush.performClick();
        View overlay = window(R.id.drawingView);
        assertEquals(View.INVISIBLE, brush.getVisibility());
        DrawingView drawing = overlay.findViewById(R.id.drawingView);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 400, 300);
        drag(drawing, 20, 50, 380, 50);
        assertEquals(Color.RED, pixel(drawing, 200, 50));

        overlay.findViewById(R.id.palette).performClick();
        PopupWindow palette = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SeekBar size = palette.getContentView().findViewById(R.id.seekBar);
        size.setProgress(10);
        ((ShadowSeekBar) Shadow.extract(size)).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        GridLayout colours = palette.getContentView().findViewById(R.id.presetColors);
        colours.getChildAt(3).performClick();
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(10 * density, drawing.getBrush().getWidth(), 0.01);
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("session_prefs", "");
        assertTrue(saved, saved.contains("\"brush_color\":\"" + 0xFF1E88E5 + "\"") && saved.contains("\"brush_size\":\"" + Math.round(10 * density) + "\""));

        drag(drawing, 20, 200, 380, 200);
        assertEquals(0xFF1E88E5, pixel(drawing, 200, 200));
        assertEquals(Color.RED, pixel(drawing, 200, 50));

        overlay.findViewById(R.id.close).performClick();
        assertNull(window(R.id.drawingView));
        assertEquals(View.VISIBLE, brush.getVisibility());
        window(R.id.miracast).findViewById(R.id.miracast).performClick();
        assertTrue(pc.device.runUntil(() -> pc.device.service(MiracastService.class) == null, 2000));
        assertFalse(MirrorState.isActive());
    }
}
