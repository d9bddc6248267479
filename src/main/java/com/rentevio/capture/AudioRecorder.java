package com.rentevio.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.util.Arrays;

/**
 * Reads 16-bit PCM from an AudioRecord on its own thread and hands each frame to its callback.
 * While muted, or not enabled, silence of the same length is handed on instead.
 */
public final class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    private final int audioSource;
    private final int sampleRate;
    private final int channelCount;
    private Callback callback;
    private volatile boolean enabled = true;
    private volatile boolean muted;
    private volatile Thread thread;

    public AudioRecorder(int audioSource, int sampleRate, int channelCount) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        thread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record() {
        int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // 1024 samples a channel: one AAC frame
        int frameSize = 1024 * 2 * channelCount;
        AudioRecord record = null;
        try {
            // whole frames, at least two
            int bufferSize = frameSize * Math.max(2, (minSize + frameSize - 1) / frameSize);
            record = new AudioRecord(audioSource, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
            byte[] frame = new byte[frameSize];
            while (thread == Thread.currentThread()) {
                int read = record.read(frame, 0, frame.length);
                if (read < 0) {
                    Log.e(TAG, "read failed: " + read);
                    break;
                }
                if (read > 0 && callback != null) {
                    byte[] pcm = read == frame.length ? frame : Arrays.copyOf(frame, read);
                    if (muted || !enabled) {
                        Arrays.fill(pcm, (byte) 0);
                    }
                    callback.onRawFrame(pcm);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
        } finally {
            if (record != null) {
                record.release();
            }
        }
    }

    public interface Callback {
        /**
         * The frame is reused for the next read; copy it to keep it.
         */
        void onRawFrame(byte[] buffer);
    }
}
