package com.rentevio.ik.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentevio.ik.AppContext;
import com.rentevio.ik.msg.MsgLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveFrameSenderTest {

    private static boolean hasStartCode(byte[] data) {
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 0 && data[i + 3] == 1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anUnauthorizedAppsLiveFramesAreMarked() {
        assertFalse(AppContext.isAuthorized());
        MsgLiveData frame = new MsgLiveData();
        byte[] data = new byte[64];
        Arrays.fill(data, (byte) 0x55);
        frame.setData(data);
        new LiveFrameSender().send(frame);
        assertTrue(hasStartCode(frame.data));
    }
}
