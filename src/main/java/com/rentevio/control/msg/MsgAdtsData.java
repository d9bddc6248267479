package com.rentevio.control.msg;

/**
 * A media frame; its bytes travel as the binary data.
 */
public class MsgAdtsData extends Msg2 {
    public long pts;
    public int flags;
}
