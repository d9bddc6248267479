package com.rentevio.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AAC-LC encoder of 16-bit PCM; each queued buffer is given back through returnBuffer once the
 * codec has taken it.
 */
public final class AudioCodec extends MediaEncoder {
    private final Callback callback;
    private final int bytesPerSecond;
    private long queuedBytes;

    public AudioCodec(String mime, int sampleRate, int channelCount, int bitrate, Callback callback) throws IOException {
        super(createFormat(mime, sampleRate, channelCount, bitrate));
        this.callback = callback;
        this.bytesPerSecond = sampleRate * channelCount * 2;
    }

    private static MediaFormat createFormat(String mime, int sampleRate, int channelCount, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        return format;
    }

    public void start() {
        startLoop();
    }

    public void stop() {
        stopLoop();
    }

    public void queueInput(byte[] pcm) {
        queue(pcm);
    }

    @Override
    long presentationTimeUs(int size) {
        long pts = queuedBytes * 1000000L / bytesPerSecond;
        queuedBytes += size;
        return pts;
    }

    @Override
    void inputDone(byte[] input) {
        callback.returnBuffer(input);
    }

    @Override
    void formatChanged(MediaFormat format) {
        callback.onOutputFormatChanged(format);
    }

    @Override
    void encoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        callback.onEncodedBuffer(buffer, info);
    }

    public interface Callback {
        void onOutputFormatChanged(MediaFormat format);

        void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void returnBuffer(byte[] buffer);
    }
}
