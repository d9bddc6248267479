/*
 * Plays a recorded drawing file, named by the intent's data URI, onto a disabled DrawingView, with
 * a seek bar and elapsed and total time labels. A player is created only once the view has a
 * non-zero size, either from onStart or from a layout change. It is released in onStop, and
 * rebuilt if the view size stops matching the player's. Player callbacks drive a progress runnable
 * that refreshes the bar while playing.
 */
package com.rentevio.drawing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class DrawingPlayerActivity extends AppCompatActivity implements View.OnLayoutChangeListener, SeekBar.OnSeekBarChangeListener, DrawingPlayer.PlayerListener {
    private Uri videoUri;
    private DrawingView drawingView;
    private DrawingPlayer player;
    /**
     * Starts on the main looper but is replaced by the drawing view's handler in onPlayerStart.
     * The stop callbacks remove the runnable from whichever handler is current.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SeekBar seekBar;
    private TextView minTimeView;
    private TextView maxTimeView;

    /**
     * Turns milliseconds into mm:ss and adds hours only when needed. 3,725,000 ms is 3725 s,
     * giving h=1, m=2, s=5 and "01:02:05", while 65,000 ms gives "01:05".
     */
    private String formatTime(long time) {
        int total = (int) (time / 1000);
        int s = total % 60;
        int m = (total / 60) % 60;
        int h = total / 3600;
        return h > 0 ?
                String.format(Locale.US, "%02d:%02d:%02d", h, m, s) :
                String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Repeats every 300 ms while playing; once playback stops it pins the bar and the elapsed
     * label to the full duration and posts itself no more.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                seekBar.setProgress((int) player.getPosition());
                minTimeView.setText(formatTime(player.getPosition()));
                handler.postDelayed(this, 300);
            } else {
                seekBar.setProgress(seekBar.getMax());
                minTimeView.setText(formatTime(seekBar.getMax()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_drawing_player);

        drawingView = findViewById(R.id.drawingView);
        drawingView.setEnabled(false);
        drawingView.addOnLayoutChangeListener(this);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        minTimeView = findViewById(R.id.min);
        maxTimeView = findViewById(R.id.max);

        videoUri = getIntent().getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        drawingView.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int w = drawingView.getWidth();
        final int h = drawingView.getHeight();
        // Layout can report a zero size before the view is measured, so nothing starts until both
        // dimensions are positive.
        if (w > 0 && h > 0) {
            if (!isPlaying()) {
                startPlayer();
            } else {
                // 开始播放后视图大小发生改变
                if (player.getWidth() != w || player.getHeight() != h) {
                    stopPlayer();
                    startPlayer();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        videoUri = intent.getData();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Mirrors the size check in onLayoutChange; if the view is not laid out yet, the first
        // layout change starts playback instead.
        if (!isPlaying() && drawingView.getWidth() > 0 && drawingView.getHeight() > 0) {
            startPlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isPlaying()) {
            // Seeks only when the thumb is released and only while playing. Progress is in the
            // player's duration units, because setMax used getDuration.
            player.seekTo(seekBar.getProgress());
        }
    }

    private void startPlayer() {
        if (player == null) {
            // The null guard makes repeated calls do nothing, so a running player must go through
            // stopPlayer before another can be built.
            player = new DrawingPlayer(new File(videoUri.getPath()));
            player.setDrawingView(drawingView).setListener(this).start();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public void onPlayerStart(DrawingPlayer drawingPlayer) {
        // Sets the maximum before the first update so that the progress value falls inside the
        // bar's range.
        seekBar.setMax((int) drawingPlayer.getDuration());
        maxTimeView.setText(formatTime(drawingPlayer.getDuration()));
        handler = drawingView.getHandler();
        handler.postDelayed(progressUpdater, 300);
        progressUpdater.run();
    }

    @Override
    public void onPlayerComplete(DrawingPlayer drawingPlayer) {
        // Removes pending posts first and then runs once. When the player reports that it is not
        // playing, this takes the other branch and pins the bar to the end.
        handler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    @Override
    public void onPlayerStop(DrawingPlayer drawingPlayer) {
        handler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    @Override
    public void onPlayerError(DrawingPlayer drawingPlayer) {
        handler.removeCallbacks(progressUpdater);
        // Unlike the other stop callbacks, this leaves the bar where it was instead of pinning it
        // to the end.
        Toast.makeText(this, R.string.drawing_player_error, Toast.LENGTH_SHORT).show();
    }
}
