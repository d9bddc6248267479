package com.rentevio.ik.msg;

import com.c.message.Message2;

/**
 * The PC's answer to the discovery broadcast.
 */
public class MsgServerInfo extends Message2 {
    /**
     * Plain public fields, set from the PC's answer.
     */
    public boolean useable;
    public String name;
    public String platform;
}
