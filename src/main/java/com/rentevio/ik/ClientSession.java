package com.rentevio.ik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.c.message.Message2;
import com.link.core.Dispatcher;
import com.link.core.Session;
import com.rentevio.common.util.IoUtils;
import com.rentevio.control.msg.MsgSession;
import com.rentevio.control.msg.MsgStartMiracast;
import com.rentevio.control.msg.MsgStopMiracast;
import com.rentevio.ik.fileserver.FileHttpServer;
import com.rentevio.ik.filemanager.FileTypes;
import com.rentevio.ik.msg.MsgControl;
import com.rentevio.ik.msg.MsgHeartbeat;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.net.LiveFrameSender;
import com.rentevio.ik.net.ServerEntry;
import com.rentevio.miracast.MiracastService;
import com.rentevio.miracast.MirrorState;
import com.rentevio.smartclass.teacher.sr.RequestScreenRecord;
import com.rentevio.smartclass.teacher.sr.ScreenRecordService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The TCP session with the classroom PC. Each frame is a 4-byte little-endian length and then
 * Message2.toBytes(). Messages are written on the session's own thread, read on another, and the
 * listeners are told on the main thread.
 */
public class ClientSession implements Session, MirrorState.MirrorListener {
    private static final String TAG = "ClientSession";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int HEARTBEAT_INTERVAL = 5000;
    /**
     * The PC answers every heartbeat, so a longer silence means the connection is lost.
     */
    private static final int READ_TIMEOUT = 3 * HEARTBEAT_INTERVAL;
    /**
     * 16 MiB, that is 16,777,216 bytes.
     */
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    /**
     * Static, so it is shared by every session and survives reconnects.
     */
    private static volatile String startupPath;

    private final ServerEntry server;
    private final Context context = AppContext.getContext();
    /**
     * One send thread per session. close quits it, so a closed session can't be reconnected, and
     * AppContext.connect makes a new one.
     */
    private final HandlerThread sendThread = new HandlerThread(TAG);
    private final Handler sendHandler;
    private final Dispatcher dispatcher = new Dispatcher();
    private final LiveFrameSender liveFrameSender = new LiveFrameSender();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile Socket socket;
    private volatile boolean connected;
    private volatile boolean ready;
    private long readyTime;
    private FileHttpServer fileServer;
    private SessionListener sessionListener;
    private StateListener stateListener;

    private volatile boolean videoPlaying, cameraOn, paused, audioMuted, micMuted;
    private volatile boolean screenSharing, documentActive;
    private volatile int volume = 50;
    private int rotation;

    ClientSession(ServerEntry server) {
        this.server = server;
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper());
        // Incoming messages reach LiveFrameSender first, and those it takes never reach onMessage.
        dispatcher.addInterceptor(liveFrameSender);
        MirrorState.setListener(this);
    }

    /**
     * The file that the app was opened with, or null.
     */
    public static void setStartupPath(String path) {
        startupPath = path;
    }

    public String getStartupPath() {
        return startupPath;
    }

    void connect() {
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = new Socket();
                    // Stored before connecting, so a close() from another thread closes this
                    // socket and aborts a connect in progress.
                    socket = s;
                    s.connect(new InetSocketAddress(server.getHost(), AppContext.commandPort), CONNECT_TIMEOUT);
                    // With 5 s heartbeats this allows 15 s of silence. The timeout surfaces as an
                    // IOException in readLoop, which closes the session.
                    s.setSoTimeout(READ_TIMEOUT);
                    // Set before the reader and heartbeat start, as write() drops everything while
                    // it is false.
                    connected = true;
                    Log.i(TAG, "connected to " + server.getHost());
                    // Reads block, so they get their own thread, while writes stay on the send
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readLoop();
                        }
                    }, TAG + "-reader").start();
                    // The first heartbeat goes 5 s after connecting. Each one then schedules the
                    // next until the send thread quits.
                    sendHandler.postDelayed(heartbeat, HEARTBEAT_INTERVAL);
                    AppContext.notifyStateChanged(ClientSession.this);
                } catch (IOException e) {
                    Log.e(TAG, "connect failed: " + e);
                    close();
                }
            }
        });
    }

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            write(new MsgHeartbeat());
            sendHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[4];
            while (!closed.get()) {
                in.readFully(header);
                // Header bytes 10 00 00 00 give a length of 16.
                int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // Checked before allocating, so a corrupt header can't demand a huge buffer.
                if (length <= 0 || length > MAX_FRAME) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                Message2 msg = Message2.fromBytes(frame, 0, length);
                // A frame that fromBytes returns null for is skipped, and the session stays open.
                if (msg != null) {
                    onMessage(msg);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "connection closed: " + e);
        } finally {
            // Every end of the loop closes the session: end of stream, a read timeout, a bad
            // length or a runtime error.
            close();
        }
    }

    /**
     * Runs on the reader thread; anything for the UI is posted to the main thread.
     */
    private void onMessage(Message2 msg) {
        if (dispatcher.intercept(this, null, msg)) {
            return;
        }
        if (msg instanceof MsgSession) {
            Log.i(TAG, "session ready\n" + msg);
            // readyTime is written before the volatile ready, so a thread that sees ready also
            // sees readyTime.
            readyTime = SystemClock.uptimeMillis();
            ready = true;
            liveFrameSender.scheduleRefresh();
            AppContext.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the post runs, so one set in the meantime is the
                    // one told.
                    if (sessionListener != null) {
                        sessionListener.onSessionConnected(ClientSession.this);
                    }
                }
            });
            AppContext.notifyStateChanged(this);
        } else if (msg instanceof MsgStartMiracast) {
            Intent intent = new Intent(context, MiracastService.class);
            intent.putExtra("port", ((MsgStartMiracast) msg).port);
            context.startService(intent);
        } else if (msg instanceof MsgStopMiracast) {
            context.stopService(new Intent(context, MiracastService.class));
        }
    }

    private void close() {
        // Runs once, from whichever of the reader, the send thread or a caller gets here first.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Cleared first so write() stops sending. Closing the socket then unblocks the reader's
        // readFully.
        connected = false;
        ready = false;
        IoUtils.closeQuietly(socket);
        // quitSafely runs messages already due and drops later ones, such as the next heartbeat.
        sendThread.quitSafely();
        liveFrameSender.reset();
        if (fileServer != null) {
            fileServer.stop();
        }
        AppContext.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (sessionListener != null) {
                    sessionListener.onSessionDisconnected(ClientSession.this);
                }
            }
        });
        AppContext.notifyStateChanged(this);
    }

    public void disconnect() {
        close();
    }

    private void write(Message2 msg) {
        Socket s = socket;
        // Runs on the send thread. A message whose toBytes is null is dropped.
        byte[] bytes = msg.toBytes();
        if (s == null || !connected || bytes == null) {
            return;
        }
        try {
            writeFrame(s.getOutputStream(), bytes);
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
            // Any write failure ends the session.
            close();
        }
    }

    /**
     * Writes one frame: the 4-byte little-endian length of the message's bytes, then the bytes.
     */
    public static void writeFrame(OutputStream out, byte[] bytes) throws IOException {
        // A 300-byte message is prefixed with 2C 01 00 00. Each frame is flushed so nothing waits
        // in a buffer.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
        out.write(bytes);
        out.flush();
    }

    @Override
    public void post(Runnable runnable) {
        // After close the send thread has quit, and the runnable is dropped.
        sendHandler.post(runnable);
    }

    /**
     * Live camera frames pass through the LiveFrameSender before they are written.
     */
    @Override
    public void send(String receiverId, final Message2 msg) {
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                // Live frames go to liveFrameSender.send and are then written like any other
                // message. receiverId is not used.
                if (msg instanceof MsgLiveData) {
                    liveFrameSender.send(msg);
                }
                write(msg);
            }
        });
    }

    public void sendMessage(String receiverId, Message2 msg) {
        send(receiverId, msg);
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isAndroidDevice() {
        return "android".equalsIgnoreCase(server.getPlatform());
    }

    public long getElapsedTime() {
        // 0 until MsgSession arrives, and again after close.
        return ready ? SystemClock.uptimeMillis() - readyTime : 0L;
    }

    /**
     * Tells the PC and the observers that a feature is now on or off.
     */
    private boolean switchTo(String command, boolean on) {
        // switchTo(msg) always returns true, so this returns on: the flag follows the request, not
        // a reply from the PC.
        return switchTo(new MsgControl(command, on ? Message2.ON : Message2.OFF)) && on;
    }

    /**
     * Mirroring is on while MiracastService runs; the PC starts and stops it.
     */
    public boolean isMirroring() {
        return MirrorState.isActive();
    }

    public boolean isScreenMirroring() {
        return MirrorState.isActive();
    }

    public void toggleMirror() {
        // Only asks the PC. isMirroring changes when MirrorState reports a start or stop through
        // onStart or onStop.
        switchTo("mirror", !isMirroring());
    }

    @Override
    public void onStart() {
        if (stateListener != null) stateListener.onMirrorStarted(this);
        AppContext.notifyStateChanged(this);
    }

    @Override
    public void onStop() {
        if (stateListener != null) stateListener.onMirrorStopped(this);
        AppContext.notifyStateChanged(this);
    }

    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    public boolean isMediaPlaying() {
        return videoPlaying;
    }

    public void toggleVideo() {
        videoPlaying = switchTo("video", !videoPlaying);
        if (stateListener != null) {
            if (videoPlaying) stateListener.onVideoStarted(this);
            else stateListener.onVideoStopped(this);
        }
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isCameraActive() {
        return cameraOn;
    }

    public void toggleCamera() {
        cameraOn = switchTo("camera", !cameraOn);
        if (stateListener != null) {
            if (cameraOn) stateListener.onCameraOpened(this);
            else stateListener.onCameraClosed(this);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void togglePause() {
        paused = switchTo("pause", !paused);
        if (stateListener != null) {
            if (paused) stateListener.onPaused(this);
            else stateListener.onResumed(this);
        }
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void toggleAudioMute() {
        audioMuted = switchTo("audio-mute", !audioMuted);
        if (stateListener != null) {
            if (audioMuted) stateListener.onAudioMuted(this);
            else stateListener.onAudioUnmuted(this);
        }
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void toggleMic() {
        micMuted = switchTo("mic-mute", !micMuted);
    }

    public boolean isScreenSharing() {
        return screenSharing;
    }

    public void setScreenSharing(boolean start) {
        screenSharing = switchTo("screen-sharing", start);
    }

    /**
     * No whiteboard is opened from this app.
     */
    public boolean isWhiteboardActive() {
        return false;
    }

    public boolean isDocumentActive() {
        return documentActive;
    }

    public void toggleRotation() {
        // Cycles 0, 90, 180, 270, then back to 0 (270 + 90 = 360, and 360 % 360 = 0).
        rotation = (rotation + 90) % 360;
        send(null, new MsgControl("rotate", rotation));
    }

    public void requestRefresh() {
        send(null, new MsgControl("refresh", Message2.ON));
    }

    public void toggleFullscreen() {
        send(null, new MsgControl("fullscreen", Message2.ON));
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
        send(null, new MsgControl("volume", volume));
    }

    public void sendKeyCode(int keyCode) {
        send(null, new MsgKeyEvent(keyCode));
    }

    public void startRecording() {
        Intent intent = new Intent(context, RequestScreenRecord.class);
        // Starting an activity from the application context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void stopRecording() {
        context.stopService(new Intent(context, ScreenRecordService.class));
    }

    /**
     * Opens the file on the PC by its type: image, then video, then audio; anything else opens as
     * a document. A null path is ignored.
     */
    public void openFile(String path) {
        if (path != null) {
            String extension = FileTypes.getExtension(path);
            if (FileTypes.contains(FileTypes.IMAGE, extension)) {
                showImage(Uri.parse(path));
            } else if (FileTypes.contains(FileTypes.VIDEO, extension)) {
                playVideo(Uri.parse(path));
            } else if (FileTypes.contains(FileTypes.AUDIO, extension)) {
                playAudio(Uri.parse(path));
            } else {
                openDocument(Uri.parse(path));
            }
        }
    }

    public void showImage(Uri uri) {
        documentActive = sendFile("show-image", uri);
    }

    public void openDocument(Uri uri) {
        documentActive = sendFile("open-document", uri);
    }

    public void playVideo(Uri uri) {
        videoPlaying = sendFile("play-video", uri);
    }

    public void playAudio(Uri uri) {
        // Audio shares the videoPlaying flag, so isVideoPlaying and isMediaPlaying report it too.
        videoPlaying = sendFile("play-audio", uri);
    }

    /**
     * Hands the PC the file's address on this device's file server, started on first use.
     */
    private synchronized boolean sendFile(String command, Uri uri) {
        // synchronized so two callers can't start two servers. A failed start leaves fileServer
        // null so the next call retries, and returns false for the state flag.
        if (fileServer == null) {
            fileServer = new FileHttpServer();
            try {
                fileServer.start();
            } catch (IOException e) {
                Log.e(TAG, "file server failed: " + e);
                fileServer = null;
                return false;
            }
        }
        MsgControl msg = new MsgControl(command, Message2.ON);
        msg.url = FileHttpServer.buildFileUrl(new File(uri.getPath()));
        return switchTo(msg);
    }

    private boolean switchTo(MsgControl msg) {
        send(null, msg);
        // The notice is posted, so when the caller is on the main thread the observers run after
        // it has stored the new flag.
        AppContext.notifyStateChanged(this);
        return true;
    }
}
