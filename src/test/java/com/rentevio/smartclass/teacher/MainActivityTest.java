package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;

import com.rentevio.PcServerRule;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.ControlPanelFragment;
import com.rentevio.ik.R;
import com.rentevio.ik.widget.KeyButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSeekBar;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final PcServerRule pc = new PcServerRule("windows");

    private View startApp(Uri data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(data);
        MainActivity main = pc.device.open(intent);
        assertTrue(pc.device.runUntil(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) != null
                && main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView() != null, 15000));
        assertTrue(AppContext.getSession().isReady());
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ControlPanelFragment);
        return main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    private static KeyButton keyButton(View view, String text) {
        if (view instanceof KeyButton && ((KeyButton) view).getText().toString().equals(text)) {
            return (KeyButton) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                KeyButton found = keyButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theAppFindsThePcAndItsControlPanelReachesIt() {
        View panel = startApp(null);
        keyButton(panel, "Up").performClick();
        assertTrue(pc.received("MsgKeyEventEx", "\"keyCode\":38", "\"flags\":0"));
        keyButton(panel, "Copy").performClick();
        assertTrue(pc.received("MsgKeyEventEx", "\"keyCode\":67", "\"flags\":2"));
        panel.findViewById(R.id.close).performClick();
        assertTrue(pc.received("MsgKeyEventEx", "\"keyCode\":115", "\"flags\":4"));

        SeekBar volume = panel.findViewById(R.id.seekBar);
        volume.setProgress(70);
        ShadowSeekBar.class.cast(org.robolectric.shadow.api.Shadow.extract(volume)).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue(pc.received("\"command\":\"volume\"", "\"value\":70"));
        panel.findViewById(R.id.volume).performClick();
        assertTrue(pc.received("\"command\":\"volume\"", "\"value\":0"));
        assertEquals(0, volume.getProgress());
        panel.findViewById(R.id.fullscreen).performClick();
        assertTrue(pc.received("\"command\":\"fullscreen\""));
        assertTrue(panel.findViewById(R.id.keyboard).isEnabled());

        panel.findViewById(R.id.keyboard).performClick();
        InputMethodManager imm = (InputMethodManager) panel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        EditText input = (EditText) panel.findViewById(R.id.keyboardInput);
        input.append("a.,-(&1 ");
        assertTrue(pc.received("MsgKeyEvent\"", "\"keyCode\":32"));
        // punctuation has no key of its own: only a, 1 and space reach the PC
        assertTrue(pc.received("MsgKeyEvent\"", "\"keyCode\":65"));
        assertTrue(pc.received("MsgKeyEvent\"", "\"keyCode\":49"));
        assertEquals(3, pc.server.received.stream().filter(line -> line.contains("MsgKeyEvent\"")).count());
        panel.findViewById(R.id.keyboard).performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void anAndroidPcGetsTheBackHomeRecentPanel() {
        pc.server.stop();
        pc.server = new pcserver.ClassroomPcServer("Tablet PC", "android");
        try {
            pc.server.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        View panel = startApp(null);
        assertNull(panel.findViewById(R.id.keyboard));
        panel.findViewById(R.id.back).performClick();
        assertTrue(pc.received("MsgKeyEvent", "\"keyCode\":4"));
        panel.findViewById(R.id.home).performClick();
        assertTrue(pc.received("MsgKeyEvent", "\"keyCode\":3"));
        panel.findViewById(R.id.recent).performClick();
        assertTrue(pc.received("MsgKeyEvent", "\"keyCode\":187"));
    }

    @Test
    public void eachFileTheAppIsOpenedWithOpensOnThePc() throws Exception {
        File movie = new File(Environment.getExternalStorageDirectory(), "lesson.mp4");
        File report = new File(Environment.getExternalStorageDirectory(), "Lab Report.pdf");
        for (File file : new File[]{movie, report}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[10]);
            }
        }
        startApp(Uri.fromFile(movie));
        assertTrue(pc.received("\"command\":\"play-video\"", "lesson.mp4"));
        assertNotNull(App.getRemoteService());

        // the screen is finished while the app, its session and the service binding live on
        pc.device.top().finish();
        pc.device.run(100);
        startApp(Uri.fromFile(report));
        assertTrue(pc.received("\"command\":\"open-document\"", "Lab"));
    }
}
