package com.rentevio.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import com.rentevio.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Native graphics are needed so that drawing the view puts real pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingPlayerActivityTest {
    private final Device device = new Device();

    private DrawingPlayerActivity play(String content) throws Exception {
        // The same file name is used every time, so each call overwrites the last drawing.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drawing.json");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawingPlayerActivity.class).setData(Uri.fromFile(file));
        return device.open(intent);
    }

    /**
     * x and y are fractions of the view's size. On a 200×200 view, (0.5, 0.25) reads pixel (100,
     * 50); a fraction of 1 would fall one past the edge.
     */
    private static int pixel(DrawingView view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(Math.round(x * view.getWidth()), Math.round(y * view.getHeight()));
    }

    @Test
    public void twoStrokesPlayInTimeAndSeekingJumps() throws Exception {
        // a red line across the top half by 1 s, a blue one across the bottom half from 3 s to 4 s
        DrawingPlayerActivity activity = play("{\"width\":100,\"height\":100,\"strokes\":["
                + "{\"color\":-65536,\"width\":8,\"points\":[{\"x\":0,\"y\":25,\"t\":0},{\"x\":100,\"y\":25,\"t\":1000}]},"
                + "{\"color\":-16776961,\"width\":8,\"points\":[{\"x\":0,\"y\":75,\"t\":3000},{\"x\":100,\"y\":75,\"t\":4000}]}]}");
        DrawingView view = activity.findViewById(R.id.drawingView);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The seek bar's maximum becomes the last point's time, 4000 ms, once the file has loaded.
        assertTrue(device.runUntil(() -> seekBar.getMax() == 4000, 3000));

        // At about 1.8 s the red stroke, done by 1 s, is drawn, and the blue one, starting at 3 s,
        // is not yet.
        device.run(1800);
        assertEquals(Color.RED, pixel(view, 0.5f, 0.25f));
        assertEquals(Color.WHITE, pixel(view, 0.5f, 0.75f));

        // setProgress alone does not seek. Playback jumps when the touch is released, so the
        // listener is called as a release would call it.
        seekBar.setProgress(3900);
        ((ShadowSeekBar) Shadow.extract(seekBar)).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        device.run(400);
        // From 3.9 s, 400 ms in carries playback past 4 s, so the blue stroke is complete across
        // its middle.
        assertEquals(Color.BLUE, pixel(view, 0.5f, 0.75f));
        assertTrue(device.runUntil(() -> seekBar.getProgress() == 4000, 2000));
        // Elapsed time is shown as mm:ss, so 4000 ms reads 00:04.
        assertEquals("00:04", ((android.widget.TextView) activity.findViewById(R.id.min)).getText().toString());
        // once played through, nothing is left to update
        device.run(400);
        // A next task time of zero means nothing is scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aFileThatIsNotADrawingShowsTheError() throws Exception {
        play("not a drawing");
        device.run(300);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.drawing_player_error), ShadowToast.getTextOfLatestToast());
    }
}
