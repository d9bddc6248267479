package com.rentevio.ik.msg;

import com.c.message.Message2;

/**
 * A command for the PC: a feature switched ON or OFF, a value such as the volume, or a file's url.
 */
public class MsgControl extends Message2 {
    /**
     * url is set apart from the constructor and stays null otherwise.
     */
    public String command;
    public int value;
    public String url;

    public MsgControl(String command, int value) {
        this.command = command;
        this.value = value;
    }
}
