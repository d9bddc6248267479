package com.rentevio.ik.msg;

/**
 * A key press with its modifier keys held.
 */
public class MsgKeyEventEx extends MsgKeyEvent {
    public static final int FLAG_SHIFT = 1;
    public static final int FLAG_CTRL = 2;
    public static final int FLAG_ALT = 4;

    /**
     * Bit mask of the FLAG_ values, e.g. shift with ctrl gives 1 | 2 = 3; the setters only add
     * bits.
     */
    public int flags;

    public MsgKeyEventEx(int keyCode) {
        super(keyCode);
    }

    public void setShiftFlag() {
        flags |= FLAG_SHIFT;
    }

    public void setCtrlFlag() {
        flags |= FLAG_CTRL;
    }

    public void setAltFlag() {
        flags |= FLAG_ALT;
    }
}
