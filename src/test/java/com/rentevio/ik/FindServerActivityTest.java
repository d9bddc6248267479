package com.rentevio.ik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.rentevio.PcServerRule;
import com.rentevio.ik.net.ServerEntry;
import com.rentevio.ik.net.ServerSearcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FindServerActivityTest {
    @Rule
    public final PcServerRule pc = new PcServerRule("windows");

    private FindServerActivity open(boolean autoConnect) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindServerActivity.class);
        // With auto_connect the first server found is connected without a pick.
        intent.putExtra("auto_connect", autoConnect);
        return pc.device.open(intent);
    }

    private static ListView list(FragmentActivity activity) {
        // The dialog is a fragment with this tag and must already be showing when the activity has
        // been set up.
        FindServerDialog dialog = (FindServerDialog) activity.getSupportFragmentManager().findFragmentByTag("FindServerDialog");
        return ((AlertDialog) dialog.getDialog()).getListView();
    }

    @Test
    public void pickingTheListedServerConnectsAndFinishesOk() {
        ClientSession before = AppContext.getSession();
        FindServerActivity activity = open(false);
        ListView list = list(activity);
        assertTrue(pc.device.runUntil(() -> list.getCount() == 1, 10000));
        // An entry is the server's name, two spaces, then its address.
        assertEquals("Test PC  127.0.0.1", list.getItemAtPosition(0));
        // Listing servers alone does not replace the session.
        assertSame(before, AppContext.getSession());

        shadowOf(list).performItemClick(0);
        assertTrue(pc.device.runUntil(activity::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(pc.device.runUntil(() -> AppContext.getSession().isReady(), 5000));
    }

    @Test
    public void autoConnectConnectsWithoutAPick() {
        FindServerActivity activity = open(true);
        assertTrue(pc.device.runUntil(activity::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(pc.device.runUntil(() -> AppContext.getSession().isReady(), 5000));
    }

    @Test
    public void theCancelButtonFinishesCanceled() {
        ClientSession before = AppContext.getSession();
        FindServerActivity activity = open(false);
        FindServerDialog dialog = (FindServerDialog) activity.getSupportFragmentManager().findFragmentByTag("FindServerDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(pc.device.runUntil(activity::isFinishing, 5000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertSame(before, AppContext.getSession());
    }

    @Test
    public void withNoServerTheListStaysEmpty() {
        // With the server stopped nothing answers, so auto-connect has nothing to take and the
        // activity stays open.
        pc.server.stop();
        ClientSession before = AppContext.getSession();
        FindServerActivity activity = open(true);
        pc.device.run(3000);
        assertEquals(0, list(activity).getCount());
        assertFalse(activity.isFinishing());
        assertSame(before, AppContext.getSession());
    }

    @Test
    public void aReplyWithItsLengthOutOfRangeIsSkipped() throws Exception {
        // The server is stopped so that this test's socket can take the port and answer the search
        // itself.
        pc.server.stop();
        byte[] good = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(10).array();
        // receive has no timeout, so the test hangs if the searcher never sends its greeting.
        try (DatagramSocket pcSocket = new DatagramSocket(AppContext.PORT)) {
            List<ServerEntry> found = new CopyOnWriteArrayList<>();
            ServerSearcher searcher = new ServerSearcher(AppContext.PORT);
            searcher.start(found::add);
            // A 16-byte buffer holds "hello"; anything longer would be cut off.
            DatagramPacket hello = new DatagramPacket(new byte[16], 16);
            pcSocket.receive(hello);
            assertEquals("hello", new String(hello.getData(), 0, hello.getLength(), StandardCharsets.UTF_8));
            byte[] info = serverInfo();
            // The same payload is sent three times, differing only in its declared length. The
            // searcher must drop 0 and 16385 and accept the true length.
            for (int length : new int[]{0, 16385, info.length}) {
                byte[] reply = ByteBuffer.allocate(4 + info.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(length).put(info).array();
                pcSocket.send(new DatagramPacket(reply, reply.length, hello.getSocketAddress()));
            }
            assertTrue(pc.device.runUntil(() -> !found.isEmpty(), 5000));
            // The extra half second lets a wrongly accepted reply show up before the count is
            // checked.
            pc.device.run(500);
            searcher.stop();
            assertEquals(1, found.size());
            assertEquals("PC 7", found.get(0).getName());
        }
    }

    private static byte[] serverInfo() {
        com.rentevio.ik.msg.MsgServerInfo info = new com.rentevio.ik.msg.MsgServerInfo();
        info.useable = true;
        info.name = "PC 7";
        info.platform = "windows";
        return info.toBytes();
    }
}
