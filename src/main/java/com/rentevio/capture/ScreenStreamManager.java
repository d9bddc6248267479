/*
 * Shares one ScreenEncoder among any number of Listener objects: the first addListener starts it,
 * and removing the last listener stops it. Encoder callbacks are fanned out under lock to
 * per-listener Sink records. A sink counts as started once it has received a format. A listener
 * that joins after the format has gone out waits for the next sync frame, then gets the stored
 * format followed by that frame.
 */
package com.rentevio.capture;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.List;

public final class ScreenStreamManager implements ScreenEncoder.EncoderCallback {

    private static ScreenStreamManager instance;

    private ScreenEncoder encoder;

    /**
     * One Sink per distinct listener, matched by identity and only touched while holding lock.
     */
    private final List<Sink> sinks = new ArrayList<>(4);

    private final Object lock = new Object();

    public static ScreenStreamManager getInstance() {
        if (instance == null) {
            synchronized (ScreenStreamManager.class) {
                if (instance == null) {
                    instance = new ScreenStreamManager();
                }
            }
        }
        return instance;
    }

    private MediaFormat format;

    private final int frameRate = 15;

    private Quality quality = Quality.ORIGINAL;

    private ScreenStreamManager() {
    }
    
    private synchronized void startEncoder(Context context, MediaProjection projection) {
        if (encoder == null) {
            // Quality applies only here, when no encoder exists yet. ORIGINAL keeps the 1920 x
            // 1080 cap that the ScreenEncoder constructor sets.
            encoder = new ScreenEncoder(context, projection, frameRate, 2048 * 1000, this);
            if (quality == Quality.MAX_1080P) {
                encoder.chooseSize(1920, 1080);
            } else if (quality == Quality.MAX_720P) {
                encoder.chooseSize(1280, 720);
            } else if (quality == Quality.MAX_480P) {
                encoder.chooseSize(854, 480);
            }
            // The 2048000 placeholder gives way to short side times 2048, so an 880-pixel-high
            // output gets 880 * 2048 = 1802240 bits per second.
            int bitrate = Math.min(getWidth(), getHeight()) * 2048;
            encoder.setBitrate(bitrate);
            encoder.start();
        }
    }
    
    private void stopEncoder(boolean stopProjection) {
        if (encoder != null) {
            encoder.stop(stopProjection);
            encoder = null;
            // Each new encoder starts at ORIGINAL unless setQuality is called again before the
            // next addListener.
            quality = Quality.ORIGINAL;
        }
    }

    public static boolean isSyncFrame(int flags) {
        return (flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME;
    }

    /**
     * A sync frame with config bytes present is written after the config, so output must hold
     * config.length + size: 28 config bytes and a 5000-byte frame return 5028. It reads the config
     * from the current encoder, so an encoder must exist.
     */
    public int prependConfig(byte[] buffer, int offset, int size, int flags, byte[] output) {
        int actualSize = size;
        byte[] config = getConfigBytes();
        if (config == null || !isSyncFrame(flags)) {
            System.arraycopy(buffer, offset, output, 0, size);
        } else {
            System.arraycopy(config, 0, output, 0, config.length);
            System.arraycopy(buffer, offset, output, config.length, size);
            actualSize += config.length;
        }
        return actualSize;
    }

    /**
     * A listener that is already present makes this return without touching the encoder.
     */
    public void addListener(Context context, MediaProjection projection, Listener listener) {
        assert listener != null;
        synchronized (lock) {
            for (Sink s : sinks) {
                if (s.listener == listener) {
                    return;
                }
            }
            sinks.add(new Sink(listener));
        }
        startEncoder(context, projection);
    }

    @Override
    public void onFormat(MediaFormat format) {
        synchronized (lock) {
            // The format is stored for later joiners, and every current sink is marked started so
            // it takes each following frame.
            this.format = format;
            for (Sink sink : sinks) {
                sink.listener.onFormat(this, format);
                sink.started = true;
            }
        }
    }

    public void removeListener(Listener listener, boolean stopProjection) {
        assert listener != null;
        synchronized (lock) {
            for (Sink sink : sinks) {
                if (sink.listener == listener) {
                    // The loop breaks right after the remove, so iteration never continues over
                    // the changed list.
                    sinks.remove(sink);
                    if (sink.started) {
                        sink.listener.onStop(this);
                        sink.started = false;
                    }
                    break;
                }
            }
        }
        // The size check and the stop hold the manager, as startEncoder does, so a listener added
        // meanwhile either keeps the encoder or starts a new one.
        synchronized (this) {
            if (sinks.size() == 0) {
                stopEncoder(stopProjection);
            }
        }
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    @Override
    public void onData(byte[] buffer, int offset, int size, long timestamp, int flags) {
        // An unstarted sink skips frames until a sync frame, then receives the stored format just
        // before it.
        synchronized (lock) {
            for (Sink sink : sinks) {
                if (sink.started) {
                    sink.listener.onData(this, buffer, offset, size, timestamp, flags);
                } else if (isSyncFrame(flags)) {
                    sink.listener.onFormat(this, format);
                    sink.listener.onData(this, buffer, offset, size, timestamp, flags);
                    sink.started = true;
                }
            }
        }
    }

    public boolean hasListener(Listener listener) {
        assert listener != null;
        synchronized (lock) {
            for (Sink s : sinks) {
                if (s.listener == listener) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class Sink {
        private Listener listener;
        private boolean started;

        Sink(Listener listener) {
            this.listener = listener;
        }
    }

    @Override
    public void onStop() {
        synchronized (lock) {
            // Clearing format and the started flags makes any remaining sinks wait for a fresh
            // format or sync frame in the next run.
            this.format = null;
            for (Sink sink : sinks) {
                if (sink.started) {
                    sink.listener.onStop(this);
                    sink.started = false;
                }
            }
        }
    }

    public byte[] getConfigBytes() {
        return encoder.getConfigBytes();
    }

    public int getWidth() {
        return encoder.getWidth();
    }

    public int getHeight() {
        return encoder.getHeight();
    }

    public int getBitrate() {
        return encoder.getBitrate();
    }

    public int getFrameRate() {
        return frameRate;
    }

    public enum Quality {
        ORIGINAL, MAX_1080P, MAX_720P, MAX_480P
    }

    public interface Listener {
        void onFormat(ScreenStreamManager source, MediaFormat format);

        void onData(ScreenStreamManager source, byte[] buffer, int offset, int size, long timestamp, int flags);

        void onStop(ScreenStreamManager source);
    }
}
