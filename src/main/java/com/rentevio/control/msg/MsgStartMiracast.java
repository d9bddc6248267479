package com.rentevio.control.msg;

/**
 * The PC asks for this device's screen, to be streamed to its receiver on the given port.
 */
public class MsgStartMiracast extends Msg2 {
    /**
     * ClientSession passes it to MiracastService as the "port" extra.
     */
    public int port;
}
