package com.rentevio.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A video encoder fed either through its input Surface or with YUV 4:2:0 semi-planar frames.
 * Each encoded frame reaches the callback twice: as the codec's buffer, then as a copy.
 */
public final class VideoCodec {
    private final String mime;
    private final int width, height, frameRate, bitrate;
    private final Callback callback;
    private final boolean surfaceInput;
    private Encoder encoder;
    private Surface inputSurface;

    public VideoCodec(String mime, int width, int height, int frameRate, int bitrate, Callback callback, boolean surfaceInput) {
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.callback = callback;
        this.surfaceInput = surfaceInput;
    }

    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, surfaceInput
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = new Encoder(format);
        if (surfaceInput) {
            inputSurface = encoder.codec.createInputSurface();
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void start() {
        encoder.startLoop();
    }

    /**
     * Queues one frame, when the codec takes frames rather than a Surface.
     */
    public void queueFrame(byte[] frame) {
        encoder.queue(frame);
    }

    public void stop() {
        if (encoder != null) {
            encoder.stopLoop();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    private final class Encoder extends MediaEncoder {
        Encoder(MediaFormat format) throws IOException {
            super(format);
        }

        @Override
        long presentationTimeUs(int size) {
            return SystemClock.elapsedRealtimeNanos() / 1000;
        }

        @Override
        void inputDone(byte[] input) {
        }

        @Override
        void formatChanged(MediaFormat format) {
            callback.onOutputFormatChanged(format);
        }

        @Override
        void encoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            callback.onEncodedBuffer(buffer.duplicate(), info);
            byte[] sample = new byte[info.size];
            buffer.get(sample);
            callback.onSampleReady(sample);
        }
    }

    public interface Callback {
        void onOutputFormatChanged(MediaFormat format);

        void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onSampleReady(byte[] sample);
    }
}
