package com.android.grafika;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentevio.capture.ScreenEncoder;
import com.rentevio.capture.VideoCodec;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.ClientSession;
import com.rentevio.ik.msg.MsgLiveData;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows the camera and sends its picture, H.264-encoded, to the PC as MsgLiveData frames, after
 * the stream's parameter sets.
 */
public class CameraLiveActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, VideoCodec.Callback {
    private static final String TAG = "CameraLive";
    private static final int FRAME_RATE = 15;

    private Camera camera;
    private VideoCodec codec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            codec = new VideoCodec("video/avc", size.width, size.height, FRAME_RATE, size.width * size.height * 2, this, false);
            codec.prepare();
            codec.start();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera failed", e);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (codec != null) {
            codec.stop();
            codec = null;
        }
    }

    /**
     * The preview comes as NV21 (V before U); the encoder takes NV12 (U before V).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        byte[] frame = data.clone();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = size.width * size.height; i + 1 < frame.length; i += 2) {
            frame[i] = data[i + 1];
            frame[i + 1] = data[i];
        }
        if (codec != null) {
            codec.queueFrame(frame);
        }
    }

    /**
     * The encoder's parameter sets (SPS, PPS) go to the PC ahead of the frames that need them.
     */
    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        byte[] csd = ScreenEncoder.extractCsd(format);
        if (csd != null) {
            onSampleReady(csd);
        }
    }

    @Override
    public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
    }

    @Override
    public void onSampleReady(byte[] sample) {
        ClientSession session = AppContext.getSession();
        if (session != null) {
            MsgLiveData liveData = new MsgLiveData();
            liveData.flag = 1;
            liveData.setData(sample);
            session.send(null, liveData);
        }
    }
}
