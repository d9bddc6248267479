package com.rentevio.ik.msg;

import com.c.message.Message2;

/**
 * A key press for the PC.
 */
public class MsgKeyEvent extends Message2 {
    /**
     * The code the PC gets, e.g. 65 for 'A', 8 for backspace, 13 for enter.
     */
    public int keyCode;

    public MsgKeyEvent(int keyCode) {
        this.keyCode = keyCode;
    }
}
