package com.rentevio.miracast;

import android.app.Service;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.c.message.Message2;
import com.link.core.NetUtils;
import com.rentevio.capture.AudioEncoder;
import com.rentevio.capture.ScreenStreamManager;
import com.rentevio.common.util.IoUtils;
import com.rentevio.control.msg.MsgAdtsData;
import com.rentevio.control.msg.MsgMediaDataV;
import com.rentevio.control.msg.MsgMediaStart;
import com.rentevio.control.msg.MsgMediaStop;
import com.rentevio.ik.ClientSession;
import com.rentevio.njodin.teacher.R;
import com.rentevio.smartclass.teacher.sr.RequestScreenRecord;
import com.rentevio.smartclass.teacher.sr.ScreenRecordService;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors this device's screen and sound to the PC's receiver: it finds the receiver on the local
 * network, asks the user for screen capture, then streams the video and ADTS audio to it, framed
 * as the session frames messages. The toolbar shows while it runs.
 */
public class MiracastService extends Service implements HostScanner.HostFoundListener,
        ScreenStreamManager.Listener, AudioEncoder.AudioCallback {
    private static final String TAG = "MiracastService";
    private static final int NOTIFICATION_ID = 2;

    /**
     * One thread connects, starts and sends everything, so frames leave in the order they were
     * made and never mix on the socket.
     */
    private final HandlerThread sendThread = new HandlerThread(TAG);
    private Handler sendHandler;
    private MiracastToolbar toolbar;
    private HostScanner scanner;
    private MediaProjection projection;
    private AudioEncoder audioEncoder;
    /**
     * Set on the send thread and read on others, such as startStreaming from onStartCommand.
     */
    private volatile Socket receiver;
    /**
     * Only read and written inside the synchronized startStreaming, and later in onDestroy.
     */
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must run before its looper can back the handler.
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper());
        toolbar = new MiracastToolbar(this);
        toolbar.attach();
        MirrorState.activate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Two kinds of start: the first brings the port and starts the scan and the consent
        // request; the second brings the consent result.
        if (intent != null && "setup_media_projection".equals(intent.getStringExtra("cmd"))) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent data = intent.getParcelableExtra("data");
            // a media projection is given only to a foreground service of that type
            startForeground(NOTIFICATION_ID, ScreenRecordService.buildNotification(this, R.string.screen_mirror));
            projection = manager.getMediaProjection(intent.getIntExtra("resultCode", 0), data);
            // Streaming needs both the projection and a receiver; whichever of the two arrives
            // second starts it.
            startStreaming();
        } else if (intent != null && scanner == null) {
            scanner = new HostScanner(localHosts(), intent.getIntExtra("port", 0), this);
            scanner.start();
            Intent consent = new Intent(this, RequestScreenRecord.class);
            consent.putExtra("service", MiracastService.class.getName());
            consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(consent);
        }
        return START_NOT_STICKY;
    }

    /**
     * The hosts of the /24 network of each local address.
     */
    private static List<String> localHosts() {
        List<String> hosts = new ArrayList<>();
        for (InterfaceAddress address : NetUtils.getInterfaceAddresses()) {
            byte[] ip = address.getAddress().getAddress();
            String prefix = (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + ".";
            for (int i = 1; i < 255; i++) {
                hosts.add(prefix + i);
            }
        }
        return hosts;
    }

    /**
     * The first receiver found is used; it greets each connection with the int 0.
     */
    @Override
    public void onHostFound(final String host, final int port) {
        // Connect posts run one at a time, so the first host that answers wins and later ones
        // return here.
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                if (receiver != null) {
                    return;
                }
                try {
                    Socket socket = new Socket(host, port);
                    // Blocks until the 4-byte greeting arrives. On failure the receiver stays
                    // null, so the next host found can try.
                    new DataInputStream(socket.getInputStream()).readInt();
                    receiver = socket;
                    Log.i(TAG, "receiver " + host + ":" + port);
                } catch (IOException e) {
                    Log.e(TAG, "receiver failed: " + e);
                }
            }
        });
        // Posted after the connect, so it sees its outcome.
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                startStreaming();
            }
        });
    }

    /**
     * Synchronized since it is called from onStartCommand and from the send thread.
     */
    private synchronized void startStreaming() {
        if (!streaming && receiver != null && projection != null) {
            streaming = true;
            // the video's start message reads the audio's format
            audioEncoder = new AudioEncoder(this);
            // Started before the video listener, since onFormat reads its sample rate and channel
            // count.
            audioEncoder.start();
            ScreenStreamManager.getInstance().addListener(this, projection, this);
        }
    }

    private void send(final Message2 msg) {
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                Socket socket = receiver;
                byte[] bytes = msg.toBytes();
                // Messages from before a receiver is set are dropped.
                if (socket == null || bytes == null) {
                    return;
                }
                try {
                    ClientSession.writeFrame(socket.getOutputStream(), bytes);
                } catch (IOException e) {
                    Log.e(TAG, "send failed: " + e);
                    // A failed write ends the service, and onDestroy cleans up.
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onFormat(ScreenStreamManager source, MediaFormat format) {
        MsgMediaStart start = new MsgMediaStart();
        start.width = source.getWidth();
        start.height = source.getHeight();
        start.frameRate = source.getFrameRate();
        start.bitrate = source.getBitrate();
        start.sampleRate = audioEncoder.getSampleRate();
        start.channelCount = audioEncoder.getChannelCount();
        start.setData(source.getConfigBytes());
        send(start);
    }

    @Override
    public void onData(ScreenStreamManager source, byte[] buffer, int offset, int size, long timestamp, int flags) {
        byte[] config = source.getConfigBytes();
        // Room for the config bytes plus the frame; length says how many bytes were filled.
        byte[] sample = new byte[size + (config != null ? config.length : 0)];
        int length = source.prependConfig(buffer, offset, size, flags, sample);
        MsgMediaDataV frame = new MsgMediaDataV();
        frame.pts = timestamp;
        frame.flags = flags;
        frame.setBuffer(sample, 0, length);
        send(frame);
    }

    @Override
    public void onStop(ScreenStreamManager source) {
    }

    @Override
    public void onFormat(AudioEncoder source, MediaFormat format) {
    }

    @Override
    public void onData(AudioEncoder source, byte[] buffer, int offset, int size, long timestamp, int flags) {
        // Room for the 7-byte ADTS header without CRC before the AAC frame, e.g. 512 bytes become
        // 519.
        byte[] adts = new byte[size + 7];
        source.addAdtsHeader(buffer, offset, size, adts);
        MsgAdtsData frame = new MsgAdtsData();
        frame.pts = timestamp;
        frame.flags = flags;
        frame.setData(adts);
        send(frame);
    }

    @Override
    public void onStop(AudioEncoder source) {
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.interrupt();
        }
        // Without streaming, the projection was never handed on, so it is stopped here.
        if (streaming) {
            ScreenStreamManager.getInstance().removeListener(this, true);
            audioEncoder.stop();
        } else if (projection != null) {
            projection.stop();
        }
        // The stop message and the close are queued on the send thread. quitSafely still runs
        // them, and it does so after earlier frames.
        send(new MsgMediaStop());
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                IoUtils.closeQuietly(receiver);
            }
        });
        sendThread.quitSafely();
        stopForeground(true);
        toolbar.detach();
        MirrorState.deactivate();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
