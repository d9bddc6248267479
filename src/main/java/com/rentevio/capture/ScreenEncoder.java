/*
 * Mirrors the screen into an H.264 VideoCodec by creating a virtual display that renders into the
 * codec's input surface. The display comes from the MediaProjection when one is given, and from
 * DisplayManager otherwise. chooseSize fixes the output size before start. The codec callbacks
 * keep the SPS/PPS bytes from the output format and pass the format and each encoded buffer to an
 * EncoderCallback. stop tears down the codec, the display and optionally the projection.
 */
package com.rentevio.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScreenEncoder implements VideoCodec.Callback {

    private Context context;
    private int width;
    private int height;
    private int frameRate;
    private int bitrate;
    private VideoCodec videoEncoder;
    private VirtualDisplay display;
    private EncoderCallback callback;
    private byte[] configBytes;
    private MediaProjection projection;
    private final AtomicBoolean formatReady = new AtomicBoolean(false);

    ScreenEncoder(Context context, MediaProjection projection, int frameRate, int bitrate, EncoderCallback callback) {
        this.context = context;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.projection = projection;
        this.callback = callback;
        // Sets a default size so start has valid dimensions even if chooseSize is not called
        // again.
        chooseSize(1920, 1080);
    }

    int getBitrate() {
        return bitrate;
    }

    void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Fits the screen's aspect ratio within maxWidth by maxHeight. Width is capped first and
     * height derived from it; if either still exceeds its bound, height is capped and width
     * derived instead. For a 2340 x 1080 screen and a 1920 x 1080 cap this gives 1920 and 1920 *
     * 1080 / 2340 = 886, which fits.
     */
    void chooseSize(int maxWidth, int maxHeight) {
        Point screenSize = DisplayUtils.getRealDisplaySize(context);
        int w1;
        if (maxWidth > 0) {
            w1 = Math.min(maxWidth, screenSize.x);
        } else {
            w1 = screenSize.x;
        }

        int h1 = w1 * screenSize.y / screenSize.x;
        if (w1 > maxWidth || h1 > maxHeight) {
            int h2;
            if (maxHeight > 0) {
                h2 = Math.min(maxHeight, screenSize.y);
            } else {
                h2 = screenSize.y;
            }
            // With a 1920 x 1200 screen and a 1280 x 720 cap, the first pass gives 1280 x 800;
            // since 800 > 720, h2 = 720 and w1 = 720 * 1920 / 1200 = 1152.
            w1 = h2 * screenSize.x / screenSize.y;
            h1 = h2;
        }

        // align both dimensions down to a multiple of 16
        width = w1 & ~15;
        // The 886 from the first example becomes 880, while 1920, 1152 and 720 are already
        // multiples of 16.
        height = h1 & ~15;
        Log.i("ScreenStream", String.format("output screen size : (%d, %d)", width, height));
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        // Config bytes are stored before onFormat runs, so getConfigBytes already returns them
        // inside that callback.
        configBytes = extractCsd(format);
        // Marks that onStop is owed to the callback when stop runs.
        formatReady.set(true);
        if (callback != null) {
            callback.onFormat(format);
        }
    }

    private byte[] frameBuffer;

    @Override
    public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // frameBuffer is reused and grows only when too small, so the bytes passed to onData are
        // overwritten by the next encoded buffer.
        if (callback != null) {
            int remaining = buffer.remaining();
            if (frameBuffer == null || frameBuffer.length < remaining) {
                frameBuffer = new byte[remaining];
            }
            buffer.get(frameBuffer, 0, buffer.remaining());
            callback.onData(frameBuffer, 0, remaining, info.presentationTimeUs, info.flags);
        }
    }

    @Override
    public void onSampleReady(byte[] sample) {

    }

    byte[] getConfigBytes() {
        return configBytes;
    }

    public void start() {
        if (width > 0 && height > 0 && frameRate > 0 && bitrate > 0) {
            try {
                videoEncoder = new VideoCodec("video/avc", width, height, frameRate, bitrate, this, true);
                // The codec is prepared before its input surface goes to the virtual display, and
                // it is started only after that display exists.
                videoEncoder.prepare();
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                int dpi = dm.densityDpi;

                String displayName = "mirror-display-" + dpi;
                int displayFlags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

                if (projection != null) {
                    // With a projection the mirror goes through MediaProjection; without one the
                    // DisplayManager path is used. Android 14 wants a callback registered first.
                    projection.registerCallback(new MediaProjection.Callback() {
                    }, null);
                    display = projection.createVirtualDisplay(displayName, width, height, dpi, displayFlags, videoEncoder.getInputSurface(), null, null);
                } else {
                    DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                    display = manager.createVirtualDisplay(displayName, width, height, dpi, videoEncoder.getInputSurface(), displayFlags);
                }
                videoEncoder.start();
                Log.i(getClass().getSimpleName(), "start() success!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ScreenStream", "无效的参数！");
        }
    }

    /**
     * Releases the codec, then the virtual display, and then the projection only when
     * stopProjection is true; otherwise this encoder keeps its projection.
     */
    public void stop(boolean stopProjection) {
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }

        if (display != null) {
            display.release();
            display = null;
        }

        if (projection != null && stopProjection) {
            projection.stop();
            projection = null;
        }

        // onStop is sent only when a format arrived since the last stop, and configBytes is
        // cleared so getConfigBytes returns null until a new format arrives.
        if (formatReady.get()) {
            formatReady.set(false);
            if (callback != null) {
                callback.onStop();
            }
        }

        configBytes = null;
        Log.i(getClass().getSimpleName(), "stop() success!");
    }

    interface EncoderCallback {
        void onFormat(MediaFormat format);

        void onData(byte[] buffer, int offset, int size, long timestamp, int flags);

        void onStop();
    }

    /* The util methods */

    public static byte[] extractCsd(MediaFormat format) {
        // Joins csd-0 and csd-1 in that order: with 20 and 8 bytes the result is 28 bytes, with
        // csd-1 at offset 20. Returns null when neither key holds bytes. Copying from the backing
        // arrays leaves the buffers' positions unmoved.
        byte[] csd = null;
        int dstPos = 0, cnt = 0;
        ByteBuffer csdBuffer0 = null, csdBuffer1 = null;
        if (format.containsKey("csd-0")) {// SPS
            csdBuffer0 = format.getByteBuffer("csd-0");
            cnt += csdBuffer0.remaining();
        }
        if (format.containsKey("csd-1")) {// PPS
            csdBuffer1 = format.getByteBuffer("csd-1");
            cnt += csdBuffer1.remaining();
        }
        if (cnt > 0) {
            csd = new byte[cnt];
            if (csdBuffer0 != null) {
                cnt = csdBuffer0.remaining();
                System.arraycopy(csdBuffer0.array(), csdBuffer0.position(), csd, dstPos, cnt);
                dstPos += cnt;
            }
            if (csdBuffer1 != null) {
                cnt = csdBuffer1.remaining();
                System.arraycopy(csdBuffer1.array(), csdBuffer1.position(), csd, dstPos, cnt);
            }
        }
        return csd;
    }
}
