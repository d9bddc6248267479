package com.rentevio.capture;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A MediaCodec encoder run on its own thread: it feeds the queued input buffers to the codec and
 * hands on each encoded buffer and format change.
 */
abstract class MediaEncoder {
    private static final long TIMEOUT_US = 10000;

    final MediaCodec codec;
    private final BlockingQueue<byte[]> inputs = new LinkedBlockingQueue<>();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private volatile Thread thread;

    MediaEncoder(MediaFormat format) throws IOException {
        codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    void startLoop() {
        codec.start();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    void stopLoop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            Log.e(getClass().getSimpleName(), "stop", e);
        }
        codec.release();
    }

    void queue(byte[] input) {
        inputs.offer(input);
    }

    private void loop() {
        try {
            while (thread == Thread.currentThread()) {
                byte[] input = inputs.poll(TIMEOUT_US, TimeUnit.MICROSECONDS);
                if (input != null) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        buffer.clear();
                        int size = Math.min(input.length, buffer.remaining());
                        buffer.put(input, 0, size);
                        codec.queueInputBuffer(index, 0, size, presentationTimeUs(size), 0);
                    }
                    inputDone(input);
                }
                drain();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "encoding failed", e);
        }
    }

    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                formatChanged(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    encoded(buffer, info);
                }
                codec.releaseOutputBuffer(index, false);
            } else if (index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return;
            }
        }
    }

    /**
     * The time of the input of this many bytes that is queued now.
     */
    abstract long presentationTimeUs(int size);

    abstract void inputDone(byte[] input);

    abstract void formatChanged(MediaFormat format);

    abstract void encoded(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
