/*
 * Floating overlay control that starts, pauses, resumes and stops a screen recording, and shows
 * its elapsed time. show inflates the panel into a window from WindowManager and wires its
 * buttons; the start button builds a ScreenRecorder from the MediaProjection given through
 * setProjection, and the recorder's listener callbacks set the recording and paused flags. Those
 * flags drive a main-looper handler that refreshes the time text every 330 ms and redraws the
 * buttons. hide detaches the window, stops any recording, releases the projection and drops every
 * view reference, so show must run again before the controls can be used.
 */
package com.rentevio.smartclass.teacher.sr;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.common.util.ResourceUtils;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.njodin.teacher.R;
import com.rentevio.smartclass.teacher.util.FileUtils;

import java.io.File;

public final class ScreenRecordManager {

    private WindowManager.LayoutParams layoutParams;

    private FloatFrameLayout floatLayout;
    private View infoView;
    private TextView timeText;
    private ImageView cameraIcon;
    private View closeButton;
    private ImageView startButton;
    private ImageView pauseButton;

    /**
     * True while the panel is at its full width; toggled by tapping the info area and set back to
     * true on each show.
     */
    private boolean expanded;
    /**
     * Pixel widths computed from density in show and used as animation targets by expand and
     * collapse.
     */
    private int expandedWidth, collapsedWidth;
    /**
     * Written only by the recorder listener callbacks, so they follow what the recorder reports
     * rather than the button taps.
     */
    private boolean recording, paused;
    private MediaProjection projection;
    private ScreenRecorder recorder;

    /**
     * True between a successful addView in show and removeView in hide; guards against adding the
     * window twice and stops refreshControls from touching views once they are released.
     */
    private boolean attached;

    private Context context;

    ScreenRecordManager(Context context) {
        this.context = context;
    }

    /**
     * Stops the projection and drops the reference, so a fresh one must be passed to setProjection
     * before another recording can start.
     */
    private void releaseProjection() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    private void startRecording() {
        // Does nothing if a recorder already exists or no projection has been set, so repeated
        // taps before onStarted arrives cannot create a second recorder.
        if (recorder == null && projection != null) {
            // Records into the screen recording directory; 44100 and 2 are passed to the recorder
            // as given.
            recorder = new ScreenRecorder(FileUtils.screenRecordDir, 44100, 2);
            ScreenRecorder.RecordingListener listener = new ScreenRecorder.RecordingListener() {
                @Override
                public void onStarted() {
                    recording = true;
                    startTicking();
                }

                @Override
                public void onPaused() {
                    paused = true;
                    stopTicking();
                }

                @Override
                public void onResumed() {
                    paused = false;
                    startTicking();
                }

                @Override
                public void onStopped() {
                    recording = false;
                    paused = false;
                    stopTicking();
                }
            };
            // If start throws, the half-built recorder is stopped and cleared, so the next tap on
            // start can try again from a clean state.
            try {
                recorder.start(context, projection, listener);
            } catch (Exception e) {
                e.printStackTrace();
                recorder.stop();
                recorder = null;
            }
        }
    }

    private void pauseRecording() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    private void resumeRecording() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    /**
     * The recorder reference is cleared right after stop, so pause and resume become no-ops and
     * the next start builds a new recorder.
     */
    private void stopRecording() {
        if (recorder != null) {
            File outputFile = recorder.getOutputFile();
            recorder.stop();
            recorder = null;
            if (outputFile != null && outputFile.exists()) {
            }
        }
    }

    /**
     * Bound to the main looper so the view updates in handleMessage run on the UI thread. Once a
     * message arrives it reposts itself with the same what every 330 ms until stopTicking removes
     * it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Counts ticks across the handler's life and is never reset.
        private int tickCount;

        @Override
        public void handleMessage(Message msg) {
            if (recorder != null) {
                // The recorder reports video time in microseconds; dividing by 1000 hands
                // milliseconds to the formatter.
                timeText.setText(ResourceUtils.formatDuration(recorder.getVideoTimeUs() / 1000L));
                // Masking with 0x03 makes every fourth tick true, so while not paused the glow
                // backplate shows for one tick in four, about once every 1.3 s.
                if ((tickCount++ & 0x03) == 0 && !paused) {
                    infoView.setBackgroundResource(R.drawable.ui_controls_backplate_minimized_glow);
                } else {
                    infoView.setBackgroundResource(R.drawable.ui_controls_backplate_minimized);
                }
            }
            // update the time display every 330ms
            sendEmptyMessageDelayed(msg.what, 330);
        }
    };

    /**
     * The first tick is delayed 330 ms, while the control refresh is posted to run on the main
     * looper as soon as possible.
     */
    private void startTicking() {
        handler.sendEmptyMessageDelayed(1, 330);
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshControls();
            }
        });
    }

    /**
     * Removing message 1 ends the self-reposting tick loop; the controls are then redrawn for the
     * new state.
     */
    private void stopTicking() {
        handler.removeMessages(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshControls();
            }
        });
    }

    private void refreshControls() {
        if (!attached) {
            return;
        }
        // Pause is only usable while recording.
        pauseButton.setEnabled(recording);
        if (recording) {
            cameraIcon.setImageDrawable(null);
            startButton.setImageResource(R.drawable.btn_record_stop);
            if (paused) {
                pauseButton.setImageResource(R.drawable.btn_record_resume);
            } else {
                pauseButton.setImageResource(R.drawable.btn_record_pause);
            }
        } else {
            // Not recording: clears the timer text and drops the glow, restoring the idle panel.
            timeText.setText("");
            infoView.setBackgroundResource(R.drawable.ui_controls_backplate_minimized);
            cameraIcon.setImageResource(R.drawable.ui_camera_icon);
            startButton.setImageResource(R.drawable.btn_record);
            pauseButton.setImageResource(R.drawable.btn_record_pause);
        }
    }

    private void collapse() {
        if (expanded) {
            expanded = false;
            // The animator runs from the current window width to the collapsed width; the actual
            // width change is applied in the update listener through updateViewLayout.
            ObjectAnimator animator = ObjectAnimator.ofInt(floatLayout, "xxx", layoutParams.width, collapsedWidth);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (floatLayout != null) {
                        // Background alpha falls as the animation advances; at fraction 0.5 it is
                        // 255 minus round(127.5), so 127, and it reaches 0 at the end.
                        floatLayout.getBackground().setAlpha(0xff - Math.round(0xff * animator.getAnimatedFraction()));
                        WindowManager wm = (WindowManager) floatLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
                        if (wm != null) {
                            layoutParams.width = (Integer) animator.getAnimatedValue();
                            wm.updateViewLayout(floatLayout, layoutParams);
                        }
                    }
                }
            });
            animator.start();
        }
    }

    private void expand() {
        if (!expanded) {
            expanded = true;
            ObjectAnimator animator = ObjectAnimator.ofInt(floatLayout, "xxx", layoutParams.width, expandedWidth);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (floatLayout != null) {
                        // Background alpha rises with the fraction; at 0.5 it is round(127.5), so
                        // 128, reaching 255 at the end.
                        floatLayout.getBackground().setAlpha(Math.round(0xff * animator.getAnimatedFraction()));
                        WindowManager wm = (WindowManager) floatLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
                        if (wm != null) {
                            layoutParams.width = (Integer) animator.getAnimatedValue();
                            wm.updateViewLayout(floatLayout, layoutParams);
                        }
                    }
                }
            });
            animator.start();
        }
    }

    void show() {
        if (attached) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float density = dm.density;
        // Sizes are in dp scaled by density; at density 2.0 the panel is 192 px high, 464 px
        // expanded, 192 px collapsed, and placed 50 px from the top.
        int height = Math.round(96 * density);
        expandedWidth = Math.round(232 * density);
        collapsedWidth = Math.round(96 * density);
        // Set before the width is chosen, so the panel always opens at its expanded width.
        expanded = true;

        layoutParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is the overlay type for API 26 and newer; older versions use
        // TYPE_PHONE.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = Math.round(density * 25);
        layoutParams.width = expanded ? expandedWidth : collapsedWidth;
        layoutParams.height = height;
        // FLAG_NOT_FOCUSABLE lets key input reach the app underneath while the panel still takes
        // touches.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        LayoutInflater inflater = LayoutInflater.from(context);
        floatLayout = (FloatFrameLayout) inflater.inflate(R.layout.view_screen_recorder, null);
        closeButton = floatLayout.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // The close button only stops the service; cleanup of this panel is left to
                // whoever calls hide.
                context.stopService(new Intent(context, ScreenRecordService.class));
            }
        });

        infoView = floatLayout.findViewById(R.id.recorderInfo);
        cameraIcon = infoView.findViewById(R.id.image);
        timeText = infoView.findViewById(R.id.text);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });

        startButton = floatLayout.findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recording) {
                    stopRecording();
                } else {
                    // Recording starts asynchronously, so the panel collapses right away and the
                    // controls update later when onStarted fires.
                    startRecording();
                    collapse();
                }
            }
        });
        pauseButton = floatLayout.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the paused flag set by the recorder callbacks, not the button image, to
                // choose between resume and pause.
                if (paused) {
                    resumeRecording();
                    collapse();
                } else {
                    pauseRecording();
                }
            }
        });

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        // attached is set only after addView, so a missing WindowManager leaves the manager
        // detached and show can be called again.
        windowManager.addView(floatLayout, layoutParams);
        attached = true;
        // Dragging the panel reports new coordinates, which are stored in layoutParams so later
        // width animations keep the dragged position.
        floatLayout.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View view, int x, int y) {
                layoutParams.x = x;
                layoutParams.y = y;
                windowManager.updateViewLayout(floatLayout, layoutParams);
            }
        });
    }

    void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    void hide() {
        if (!attached) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // attached is cleared only when the view is actually removed.
            windowManager.removeView(floatLayout);
            attached = false;
        }
        // Recording is stopped and the projection released before the view references are cleared
        // below.
        stopRecording();
        releaseProjection();

        floatLayout.setOnUpdateViewPositionListener(null);

        infoView.setOnClickListener(null);
        startButton.setOnClickListener(null);
        pauseButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);

        layoutParams = null;
        floatLayout = null;
        infoView = null;
        timeText = null;
        cameraIcon = null;
        startButton = null;
        pauseButton = null;
        closeButton = null;
    }
}
