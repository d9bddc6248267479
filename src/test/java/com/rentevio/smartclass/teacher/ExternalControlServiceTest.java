package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Environment;

import com.rentevio.PcServerRule;
import com.rentevio.ipc.IConnectionStateListener;
import com.rentevio.miracast.MiracastService;
import com.rentevio.remote.ControlStateCallback;
import com.rentevio.remote.RemoteControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExternalControlServiceTest {
    @Rule
    public final PcServerRule pc = new PcServerRule("windows");

    private final List<String> heard = new CopyOnWriteArrayList<>();

    private RemoteControl bind() throws Exception {
        ExternalControlService service = Robolectric.setupService(ExternalControlService.class);
        RemoteControl control = RemoteControl.Stub.asInterface(service.onBind(new Intent()));
        control.setControlCallback(new IConnectionStateListener.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void onConnected() {
                heard.add("connected");
            }

            @Override
            public void onDisconnected() {
                heard.add("disconnected");
            }
        });
        control.setStateCallback(new ControlStateCallback.Stub() {
            @Override
            public void onCameraStateChanged(boolean on) {
                heard.add("camera " + on);
            }

            @Override
            public void onAudioStateChanged(boolean muted) {
                heard.add("audio muted " + muted);
            }

            @Override
            public void onPauseStateChanged(boolean paused) {
                heard.add("paused " + paused);
            }

            @Override
            public void onVideoStateChanged(boolean playing) {
                heard.add("video " + playing);
            }

            @Override
            public void onMirrorStateChanged(boolean mirroring) {
                heard.add("mirror " + mirroring);
            }
        });
        return control;
    }

    private long messagesReceived() {
        return pc.server.received.stream().filter(line -> line.startsWith("session received")).count();
    }

    @Test
    public void anotherAppDrivesTheSessionAndHearsItsStates() throws Exception {
        RemoteControl control = bind();
        pc.connect();
        assertTrue(pc.device.runUntil(() -> heard.contains("connected"), 5000));
        assertTrue(control.isConnected());

        control.openCamera();
        control.muteAudio();
        control.pause();
        control.startVideo();
        control.startMirror();
        assertTrue(pc.received("\"command\":\"mirror\"", "\"value\":1"));
        // mirroring is on while the mirroring service, which the PC starts, runs
        assertTrue(pc.device.runUntil(() -> heard.contains("mirror true"), 5000));
        assertNotNull(pc.device.service(MiracastService.class));
        assertTrue(control.isMirroring());
        control.stopMirror();
        assertTrue(pc.received("\"command\":\"mirror\"", "\"value\":0"));
        assertTrue(pc.device.runUntil(() -> heard.contains("mirror false"), 5000));
        assertNull(pc.device.service(MiracastService.class));
        assertFalse(control.isMirroring());
        assertEquals(List.of("connected", "camera true", "audio muted true", "paused true", "video true",
                "mirror true", "mirror false"), heard);

        control.pressUp();
        assertTrue(pc.received("MsgKeyEventEx", "\"keyCode\":38"));
        control.closeActiveWindow();
        assertTrue(pc.received("MsgKeyEventEx", "\"keyCode\":115", "\"flags\":4"));

        String[][] files = {{"a.JPG", "show-image"}, {"b.mp4", "play-video"}, {"c.mp3", "play-audio"}, {"d.pdf", "open-document"}};
        for (String[] file : files) {
            control.openFile(new File(Environment.getExternalStorageDirectory(), file[0]).getPath());
            assertTrue(file[0], pc.received("\"command\":\"" + file[1] + "\"", file[0]));
        }
        long count = messagesReceived();
        control.openFile(null);
        pc.device.run(300);
        assertEquals(count, messagesReceived());

        pc.server.stop();
        assertTrue(pc.device.runUntil(() -> heard.contains("disconnected"), 5000));
        assertFalse(control.isConnected());
    }
}
