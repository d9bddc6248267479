/*
 * Captures remote-submix audio at 48000 Hz stereo through an AudioRecorder, queues each raw frame
 * into an AAC AudioCodec, and passes every encoded buffer to an AudioCallback. The recorder is
 * built in the constructor, but the codec exists only between start and stop, and start starts it
 * before the recorder. The started flag links the two lifecycle reports: onFormat goes out when
 * the codec's output format arrives, and stop reports onStop only if that happened.
 */
package com.rentevio.capture;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频编码器，输出编码后的 AAC 帧数据。
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class AudioEncoder implements AudioRecorder.Callback, AudioCodec.Callback {

    private AudioCallback listener;

    private AudioRecorder recorder;

    private byte[] adtsBuffer;

    private AudioCodec encoder;

    private AtomicBoolean running;

    /**
     * Fills the 7-byte header in packet[0..6], where audioLen is the whole frame length including
     * these 7 bytes.
     */
    private void writeAdtsHeader(byte[] packet, int audioLen) {
        int profile = 2; //AAC LC
        int freqIdx = 3; //48KHz
        int chanCfg = 2; //CPE

        // fill in ADTS data
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The 13-bit length is split across three bytes: the bits above 11 go here, the middle 8
        // go into packet[4] and the low 3 into packet[5]. For audioLen 107 the parts are 0, 13 and
        // 3, so packet[5] = (3 << 5) + 0x1F = 127.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (audioLen >> 11));
        packet[4] = (byte) ((audioLen & 0x7FF) >> 3);
        packet[5] = (byte) (((audioLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * output must hold size + 7 bytes, so a 100-byte payload returns 107. onEncodedBuffer does not
     * call this and passes codec output on without a header.
     */
    public int addAdtsHeader(byte[] input, int offset, int size, byte[] output) {
        int realSize = 7 + size;
        writeAdtsHeader(output, realSize);
        System.arraycopy(input, offset, output, 7, size);
        return realSize;
    }

    public AudioEncoder(AudioCallback listener) {
        this.listener = listener;
        this.running = new AtomicBoolean(false);
        recorder = new AudioRecorder(MediaRecorder.AudioSource.REMOTE_SUBMIX, 48000, 2);
        recorder.setCallback(this);
    }

    public void start() {
        if (!running.get()) {
            running.set(true);
            try {
                encoder = new AudioCodec("audio/mp4a-latm", recorder.getSampleRate(), recorder.getChannelCount(), getBitrate(), this);
                encoder.start();
                recorder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set only by onOutputFormatChanged and cleared by stop, so onStop never reaches the listener
     * without an onFormat earlier in the same run.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    public void stop() {
        if (running.get()) {
            running.set(false);
            // Stopping the recorder first ends the flow of raw frames before the codec they are
            // queued into is stopped and dropped.
            recorder.stop();
            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }
            bufferPool.clear();
            if (started.get()) {
                started.set(false);
                if (listener != null) {
                    listener.onStop(this);
                }
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        started.set(true);
        if (listener != null) {
            listener.onFormat(this, format);
        }
    }

    @Override
    public void onEncodedBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // adtsBuffer is reused and grows only when a larger buffer arrives, so the array given to
        // onData is overwritten by the next frame and must be used or copied inside the callback.
        if (listener != null) {
            int remaining = byteBuffer.remaining();
            if (adtsBuffer == null || adtsBuffer.length < remaining) {
                adtsBuffer = new byte[remaining];
            }
            byteBuffer.get(adtsBuffer, 0, remaining);
            listener.onData(this, adtsBuffer, 0, remaining, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }

    private ObjectPool<byte[]> bufferPool = new ObjectPool<byte[]>() {
        @Override
        public byte[] create() {
            return null;
        }
    };

    @Override
    public void onRawFrame(byte[] buffer) {
        // The codec gets its own copy of each frame: a pooled array if one is large enough,
        // otherwise a new one of the frame's length. returnBuffer puts it back in the pool.
        byte[] realBuffer = bufferPool.obtain();
        if (realBuffer == null || realBuffer.length < buffer.length) {
            realBuffer = new byte[buffer.length];
        }
        System.arraycopy(buffer, 0, realBuffer, 0, buffer.length);
        encoder.queueInput(realBuffer);
    }

    @Override
    public void returnBuffer(byte[] buffer) {
        bufferPool.recycle(buffer);
    }

    public int getSampleRate() {
        return 48000;
    }

    public int getChannelCount() {
        return 2;
    }

    public int getBitrate() {
        return 128000;
    }

    public interface AudioCallback {
        void onFormat(AudioEncoder source, MediaFormat format);

        void onData(AudioEncoder source, byte[] buffer, int offset, int size, long timestamp, int flags);

        void onStop(AudioEncoder source);
    }
}
