/*
 * Writes the screen's encoded video stream and microphone audio into one MP4 file, with pause and
 * resume. start creates a timestamp-named file in a MediaMuxer, starts the AAC encoder and the
 * microphone recorder, and registers with ScreenStreamManager for video. The muxer is started only
 * once both the encoder and the video stream have reported a format. Both sources then write
 * samples under one lock, with timestamps shifted so the file begins at zero and paused spans
 * leave no gap. stop tears everything down and resets the per-file state.
 */
package com.rentevio.smartclass.teacher.sr;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

import com.rentevio.capture.AudioCodec;
import com.rentevio.capture.AudioRecorder;
import com.rentevio.capture.ObjectPool;
import com.rentevio.capture.ScreenStreamManager;
import com.rentevio.common.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class ScreenRecorder implements AudioRecorder.Callback, AudioCodec.Callback, ScreenStreamManager.Listener {

    interface RecordingListener {
        // 开始录制
        void onStarted();

        // 暂停录制
        void onPaused();

        // 恢复录制
        void onResumed();

        // 停止录制
        void onStopped();
    }

    private final File outputDir;
    private MediaMuxer muxer;
    private File outputFile;
    private AudioRecorder audioRecorder;
    private AudioCodec audioEncoder;
    private RecordingListener listener;

    /**
     * These flags are set by start, pause, resume and stop without the lock, and are read inside
     * the locked callbacks, hence atomics.
     */
    private final AtomicBoolean recording = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);

    private boolean videoStarted, videoPaused;
    private boolean audioPaused;
    private boolean muxerStarted;

    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    /**
     * -1 means not yet set; once set, each holds the source timestamp that maps to time zero in
     * the file, moved forward after every resume.
     */
    private long videoBaseTimeUs = -1;
    private long audioBaseTimeUs = -1;
    /**
     * Source timestamps at the moment a pause took effect; a resume subtracts them to measure the
     * gap.
     */
    private long audioPauseTimeUs;
    private long videoPauseTimeUs;

    /**
     * Serialises adding tracks, starting the muxer and writing samples across the audio encoder
     * and video stream callbacks.
     */
    private final Object lock = new Object();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    ScreenRecorder(File saveFolder, int sampleRate, int channelCount) {
        outputDir = saveFolder;

        audioRecorder = new AudioRecorder(MediaRecorder.AudioSource.MIC, sampleRate, channelCount);
        audioRecorder.setCallback(this);
        audioRecorder.setEnabled(true);
        audioRecorder.setMuted(true);
    }

    private void notifyStarted() {
        if (listener != null) listener.onStarted();
    }

    private void notifyPaused() {
        if (listener != null) listener.onPaused();
    }

    private void notifyResumed() {
        if (listener != null) listener.onResumed();
    }

    private void notifyStopped() {
        if (listener != null) listener.onStopped();
    }

    File getOutputFile() {
        return outputFile;
    }

    void start(Context context, MediaProjection projection, RecordingListener listener) throws IOException {
        if (!recording.get()) {
            // If the folder neither exists nor can be created, start does nothing and recording
            // stays false.
            if (outputDir.exists() || outputDir.mkdirs()) {
                recording.set(true);
                this.listener = listener;

                outputFile = new File(outputDir, ResourceUtils.appendTimestamp(null) + ".mp4");

                muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                if (audioRecorder != null) {
                    // AAC ("audio/mp4a-latm") at 128 * 1000 = 128000 bit/s, using the recorder's
                    // sample rate and channel count; this object receives both encoded buffers and
                    // returned input arrays.
                    audioEncoder = new AudioCodec("audio/mp4a-latm",
                            audioRecorder.getSampleRate(),
                            audioRecorder.getChannelCount(),
                            128 * 1000, this);
                    audioEncoder.start();
                    audioRecorder.start();
                }

                // Video arrives through the onFormat, onData and onStop callbacks below.
                ScreenStreamManager.getInstance()
                        .addListener(context, projection, this);
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        synchronized (lock) {
            // The encoder's format callback adds the audio track once; later format changes keep
            // the first track.
            if (audioTrackIndex == -1) {
                audioTrackIndex = muxer.addTrack(format);
            }

            // All tracks must be added before MediaMuxer.start, so whichever format callback
            // (audio or video) arrives second starts the muxer, and notifyStarted fires once.
            if (!muxerStarted && videoTrackIndex >= 0 && audioTrackIndex >= 0) {
                muxer.start();
                muxerStarted = true;
                notifyStarted();
            }
        }
    }

    @Override
    public void onStop(ScreenStreamManager stream) {
        synchronized (lock) {
            // Only reports the stop to the listener; the muxer itself is finalised in stop().
            if (muxerStarted) {
                notifyStopped();
            }
        }
    }

    @Override
    public void onFormat(ScreenStreamManager stream, MediaFormat format) {
        synchronized (lock) {
            if (videoTrackIndex == -1) {
                videoTrackIndex = muxer.addTrack(format);
            }

            if (!muxerStarted && videoTrackIndex >= 0 && audioTrackIndex >= 0) {
                muxer.start();
                muxerStarted = true;
                notifyStarted();
            }
        }
    }

    @Override
    public void onData(ScreenStreamManager stream, byte[] data, int offset, int size, long ptsUs, int frameFlags) {
        synchronized (lock) {
            final boolean isSyncFrame = ScreenStreamManager.isSyncFrame(frameFlags);

            if (muxerStarted) {
                // Video begins at the first sync frame after the muxer starts, so the file opens
                // on a decodable frame; a sync frame at pts 5000000 becomes time 0.
                if (!videoStarted && isSyncFrame) {
                    videoStarted = true;
                    videoBaseTimeUs = ptsUs;
                }

                if (videoStarted) {
                    // A pause takes effect on the next non-sync frame after paused is set, and a
                    // resume only on a sync frame, so playback after a gap restarts on a key
                    // frame.
                    if (!isSyncFrame) {
                        if (!videoPaused && paused.get()) {
                            videoPaused = true;
                            videoPauseTimeUs = ptsUs;
                            notifyPaused();
                        }
                    } else {
                        if (videoPaused && !paused.get()) {
                            videoPaused = false;
                            // Moving the base by the paused length closes the gap: base 1000000,
                            // paused at 4000000, resumed on a sync frame at 9000000 gives base
                            // 6000000, so that frame is written at 3000000, right after the last
                            // written time.
                            videoBaseTimeUs += ptsUs - videoPauseTimeUs;
                            notifyResumed();
                        }
                    }

                    if (!videoPaused) {
                        // Stored as the time of the latest written video sample, read through
                        // getVideoTimeUs.
                        videoTimeUs = ptsUs - videoBaseTimeUs;
                        bufferInfo.set(offset, size, videoTimeUs, frameFlags);
                        muxer.writeSampleData(videoTrackIndex, ByteBuffer.wrap(data, offset, size), bufferInfo);
                    }
                }
            }
        }
    }

    @Override
    public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bi) {
        synchronized (lock) {
            // Audio is written only once video has started, so audio from before the first sync
            // frame is dropped and the audio base is the first buffer's time after that.
            if (muxerStarted && videoStarted) {
                if (audioBaseTimeUs == -1) audioBaseTimeUs = bi.presentationTimeUs;

                if (!audioPaused) {
                    bi.presentationTimeUs -= audioBaseTimeUs;
                    muxer.writeSampleData(audioTrackIndex, buffer, bi);

                    // The buffer that arrives while paused is set is still written; its source
                    // time, recovered by adding the base back, becomes the pause time.
                    if (paused.get()) {
                        audioPaused = true;
                        audioPauseTimeUs = bi.presentationTimeUs + audioBaseTimeUs;
                    }
                } else if (!paused.get()) {
                    audioPaused = false;
                    audioBaseTimeUs += bi.presentationTimeUs - audioPauseTimeUs;
                }

            }
        }
    }

    private ObjectPool<byte[]> byteArrayPool = new ObjectPool<byte[]>() {
        @Override
        public byte[] create() {
            // create() returns null, so onRawFrame allocates whenever the pool is empty or holds a
            // buffer that is too small.
            return null;
        }
    };

    @Override
    public void onRawFrame(byte[] data) {
        byte[] arr = byteArrayPool.obtain();
        if (arr == null || arr.length < data.length) {
            arr = new byte[data.length];
        }
        // Copies only data.length bytes into an array that may be longer.
        System.arraycopy(data, 0, arr, 0, data.length);
        // The copy is queued because the recorder may reuse the data array; the encoder returns it
        // through returnBuffer.
        audioEncoder.queueInput(arr);
    }

    /**
     * Updated only by onData and reset to 0 by stop.
     */
    private long videoTimeUs;

    long getVideoTimeUs() {
        return videoTimeUs;
    }

    @Override
    public void returnBuffer(byte[] buffer) {
        byteArrayPool.recycle(buffer);
    }

    boolean pause() {
        boolean accepted;
        // Pause and resume are refused until the first sync frame has been written; they only set
        // the flag, and the callbacks act on it at the next suitable frame.
        if (!recording.get() || !videoStarted) {
            accepted = false;
        } else {
            accepted = true;
            paused.set(true);
        }
        return accepted;
    }

    boolean resume() {
        boolean accepted;
        if (!recording.get() || !videoStarted) {
            accepted = false;
        } else {
            accepted = true;
            paused.set(false);
        }
        return accepted;
    }

    void stop() {
        if (recording.get()) {
            recording.set(false);
            paused.set(false);

            // Video delivery is removed and audio stopped before the muxer is finalised, so no
            // source is still writing when it stops.
            ScreenStreamManager.getInstance().removeListener(this, false);

            if (audioRecorder != null) {
                audioRecorder.stop();
            }

            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder = null;
            }

            if (muxer != null) {
                try {
                    // MediaMuxer.stop throws if the muxer never started, as when one format never
                    // arrived; the exception is printed and release still runs.
                    muxer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                muxer.release();
                muxer = null;
            }

            // release buffer pool
            byteArrayPool.clear();

            // Back to -1, so the next start adds fresh tracks to its new muxer and takes new base
            // times.
            videoTrackIndex = audioTrackIndex = -1;
            videoBaseTimeUs = audioBaseTimeUs = -1;

            videoPaused = audioPaused = false;
            videoStarted = false;
            muxerStarted = false;

            videoTimeUs = 0;
        }
    }
}
