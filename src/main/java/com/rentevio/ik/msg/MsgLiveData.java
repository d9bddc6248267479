package com.rentevio.ik.msg;

import com.c.message.Message2;

/**
 * A frame of the live camera stream; the frame bytes travel as the binary data.
 */
public class MsgLiveData extends Message2 {
    /**
     * The camera test expects 1 here on the first frame.
     */
    public int flag;
}
