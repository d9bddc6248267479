package com.rentevio.drawing;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.model.Point2;
import com.rentevio.drawing.model.Stroke;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays a drawing file into a DrawingView in time. The file is JSON:
 * {"width":W,"height":H,"strokes":[{"color":ARGB,"width":W,"points":[{"x":X,"y":Y,"t":MS}]}]},
 * with each point's time in milliseconds from the start of the drawing; the strokes are scaled
 * from W x H to the view.
 */
public class DrawingPlayer {
    /**
     * Pause between rendered frames in milliseconds, about 33 frames a second.
     */
    private static final int FRAME_DELAY = 30;

    private final File file;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DrawingView drawingView;
    private PlayerListener listener;
    private Drawing drawing;
    private long duration;
    private long startTime;
    private int width, height;
    private boolean playing;

    public DrawingPlayer(File file) {
        this.file = file;
    }

    public DrawingPlayer setDrawingView(DrawingView view) {
        this.drawingView = view;
        return this;
    }

    public DrawingPlayer setListener(PlayerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Reads the file and starts playing it; a missing or unreadable file gives onPlayerError.
     */
    public void start() {
        // The listener and view must be set before this runs, since both are used without a null
        // check.
        try (Reader reader = new FileReader(file)) {
            drawing = new Gson().fromJson(reader, Drawing.class);
            // A null strokes or points list fails inside these loops and also ends as
            // onPlayerError.
            for (StrokeRecord stroke : drawing.strokes) {
                for (Point2 p : stroke.points) {
                    // duration is the time of the latest point: points at 0, 400 and 1500 ms give
                    // 1500.
                    duration = Math.max(duration, p.t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            drawing = null;
        }
        if (drawing == null || drawing.strokes == null || drawing.width <= 0 || drawing.height <= 0) {
            listener.onPlayerError(this);
            return;
        }
        // The view's size is taken once here, so the view must be laid out before start. Later
        // resizes are not followed.
        width = drawingView.getWidth();
        height = drawingView.getHeight();
        playing = true;
        startTime = SystemClock.uptimeMillis();
        listener.onPlayerStart(this);
        handler.post(frame);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long position = getPosition();
            render(position);
            // Reaching duration renders the full drawing once more and then stops. A drawing whose
            // points are all at 0 completes on the first frame.
            if (position >= duration) {
                playing = false;
                listener.onPlayerComplete(DrawingPlayer.this);
            } else {
                handler.postDelayed(this, FRAME_DELAY);
            }
        }
    };

    /**
     * Shows every point drawn up to the position.
     */
    private void render(long position) {
        // A 1000 x 800 drawing on a 500 x 400 view gives sx = sy = 0.5, so a 6-wide stroke draws 3
        // wide. Stroke width follows sx only.
        float sx = (float) width / drawing.width;
        float sy = (float) height / drawing.height;
        List<Stroke> shown = new ArrayList<>();
        for (StrokeRecord record : drawing.strokes) {
            Stroke stroke = new Stroke(new PenBrush(record.width * sx, record.color));
            for (Point2 p : record.points) {
                if (p.t <= position) {
                    stroke.getPoints().add(new Point2(p.x * sx, p.y * sy, p.t));
                }
            }
            // Strokes whose first point is still ahead are left out.
            if (!stroke.getPoints().isEmpty()) {
                shown.add(stroke);
            }
        }
        // The view shows this fresh list in place of its own strokes.
        drawingView.setStrokes(shown);
    }

    public long getPosition() {
        // While playing, this is the elapsed time capped at duration. Otherwise (before start,
        // after completion or release) it is the whole drawing's time.
        return playing ? Math.min(duration, SystemClock.uptimeMillis() - startTime) : duration;
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long position) {
        // Moves the start back so the elapsed time equals the clamped position: seekTo(2000) on a
        // 1500 ms drawing gives 1500. Only valid after a successful start, since render needs the
        // drawing.
        startTime = SystemClock.uptimeMillis() - Math.max(0, Math.min(position, duration));
        render(getPosition());
    }

    public void release() {
        handler.removeCallbacks(frame);
        // onPlayerStop is given only when stopping mid-play, not after completion or an error.
        if (playing) {
            playing = false;
            listener.onPlayerStop(this);
        }
    }

    public interface PlayerListener {
        void onPlayerStart(DrawingPlayer drawingPlayer);

        void onPlayerComplete(DrawingPlayer drawingPlayer);

        void onPlayerStop(DrawingPlayer drawingPlayer);

        void onPlayerError(DrawingPlayer drawingPlayer);
    }

    private static class Drawing {
        int width;
        int height;
        List<StrokeRecord> strokes;
    }

    private static class StrokeRecord {
        int color;
        float width;
        List<Point2> points;
    }
}
