package com.rentevio.ik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.c.message.Message2;
import com.rentevio.PcServerRule;
import com.rentevio.control.msg.MsgStartMiracast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ClientSessionTest {
    @Rule
    public final PcServerRule pc = new PcServerRule("windows");

    @Test
    public void keysTogglesAndVolumeReachThePcAndChangeTheQueries() {
        ClientSession session = pc.connect();
        session.sendKeyCode(38);
        assertTrue(pc.received("MsgKeyEvent", "\"keyCode\":38"));
        session.toggleMirror();
        session.toggleVideo();
        session.toggleCamera();
        session.togglePause();
        session.toggleAudioMute();
        // From off, each toggle sends the value 1. Each one is checked by content, not by order.
        for (String command : new String[]{"mirror", "video", "camera", "pause", "audio-mute"}) {
            assertTrue(command, pc.received("\"command\":\"" + command + "\"", "\"value\":1"));
        }
        // mirroring follows the PC's answer, which the app handles in its own time
        assertTrue(pc.device.runUntil(() -> session.isMirroring() && session.isVideoPlaying() && session.isCameraOn()
                && session.isPaused() && session.isAudioMuted(), 5000));
        // A second toggle sends 0.
        session.toggleMirror();
        assertTrue(pc.received("\"command\":\"mirror\"", "\"value\":0"));
        assertTrue(pc.device.runUntil(() -> !session.isScreenMirroring(), 5000));

        // Volume 0 must be sent too, not dropped; the volume reported afterwards is the last one
        // set.
        session.setVolume(0);
        session.setVolume(70);
        assertTrue(pc.received("\"command\":\"volume\"", "\"value\":0"));
        assertTrue(pc.received("\"command\":\"volume\"", "\"value\":70"));
        assertEquals(70, session.getVolume());
    }

    @Test
    public void anOpenedPictureIsServedToThePc() throws Exception {
        // The space in the name shows up encoded as "+" in the command checked below.
        File picture = new File(Environment.getExternalStorageDirectory(), "board photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[1234]);
        }
        ClientSession session = pc.connect();
        session.showImage(Uri.parse(picture.getPath()));
        assertTrue(pc.received("\"command\":\"show-image\"", "board+photo.jpg"));
        // The file is served over HTTP on port 8009 of this machine, and the server fetches all
        // 1234 bytes.
        assertTrue(pc.received("fetched http://127.0.0.1:8009/", ": 1234 bytes"));
        assertTrue(session.isDocumentActive());
        // the app's own files lie outside the shared storage and are not served
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(own)) {
            out.write(new byte[10]);
        }
        // Asking for a path under the app's own files directory must give 404.
        URL url = new URL("http://127.0.0.1:8009" + own.getPath());
        assertEquals(404, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    @Test
    public void stoppingThePcReportsTheSessionDisconnected() {
        ClientSession session = pc.connect();
        AtomicBoolean disconnected = new AtomicBoolean();
        session.setSessionListener(new SessionListener() {
            @Override
            public void onSessionConnected(ClientSession s) {
            }

            @Override
            public void onSessionDisconnected(ClientSession s) {
                disconnected.set(true);
            }
        });
        // Only the disconnect can reach the listener, since it is set after connecting.
        pc.server.stop();
        assertTrue(pc.device.runUntil(disconnected::get, 5000));
        assertFalse(session.isConnected() || session.isReady());
    }

    /**
     * A frame is a 4-byte little-endian length of the UTF-8 JSON header, then the header, then raw
     * data. A 10-byte header with 2 data bytes makes 16 bytes, starting 0A 00 00 00.
     */
    private static byte[] controlMessage(String json, byte[] data) {
        byte[] header = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + header.length + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(header.length).put(header).put(data).array();
    }

    @Test
    public void controlMessagesDecodeByTheirCmd() {
        // An unknown cmd decodes to null rather than throwing.
        byte[] unknown = controlMessage("{\"cmd\":\"no-such-cmd\",\"msg\":{}}", new byte[0]);
        assertNull(Message2.fromBytes(unknown, 0, unknown.length));

        // The bytes after the header become the message's data.
        byte[] start = controlMessage("{\"cmd\":\"request-desktop-live\",\"msg\":{\"port\":4000}}", new byte[]{7, 8});
        MsgStartMiracast decoded = (MsgStartMiracast) Message2.fromBytes(start, 0, start.length);
        assertEquals(4000, decoded.port);
        assertArrayEquals(new byte[]{7, 8}, decoded.data);

        // toBytes writes the same layout, so decoding it again must give the same port and data.
        byte[] again = decoded.toBytes();
        MsgStartMiracast roundTrip = (MsgStartMiracast) Message2.fromBytes(again, 0, again.length);
        assertEquals(4000, roundTrip.port);
        assertArrayEquals(new byte[]{7, 8}, roundTrip.data);
    }
}
